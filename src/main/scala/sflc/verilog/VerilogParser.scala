/*
 * Parses a subset of Verilog source into ASTs nodes with Scala parser combinators, yielding the
 * list of module and `define definitions. Both parse entry points run parseAll on top, so any
 * input left unconsumed makes the result a failure rather than a partial match. Declarations and
 * statements descend from module_body through stat and stat1, while expressions pass down a
 * precedence chain from expr to factor in which each binary level folds left. Number terminals
 * keep both the Int value and the digit text, and getWidth uses that text to size unsized
 * literals.
 */
package sflc.verilog

import scala.util.parsing.combinator._
import java.io.Reader

class VerilogParser extends JavaTokenParsers {
  import ASTs._

  def parse(in:String) = parseAll(top,in)
  /**
   * Unlike the String overload, the Reader is wrapped in CommentSkipReader before parseAll runs.
   */
  def parse(in:Reader) = parseAll(top,new CommentSkipReader(in))

  /**
   * Requires at least one definition, so empty input is a parse failure.
   */
  def top:Parser[List[AST]] = def1~rep(def1) ^^ { case d~ds => d::ds }
  def def1: Parser[AST] = module_def | constant_def
  def constant_def:Parser[AST] = 
    "`define"~id~literal ^^ { case _~name~const => Define(name,const) }
  /**
   * The port-list form is tried first; a header written as "module m;" fails at "(" and falls
   * through to the second form, which stores None for both ports and parameters.
   */
  def module_def: Parser[AST] = (
    "module"~module_name~opt(parameter_part)~"("~(inout_decls|portlist)~")"~";"~module_body~"endmodule" ^^ 
    { case _~n~p~_~ds~_~_~bd~_ => ModuleDef(n,Some(ds),p,bd) }
    |"module"~module_name~";"~module_body~"endmodule" ^^ 
    { case _~n~_~bd~_ => ModuleDef(n,None,None,bd) }
  )
  def module_name:Parser[String] = id
  def parameter_part:Parser[List[AST]] = 
    "#"~"("~repsep(parameter_decl,",")~")" ^^ { case _~_~ps~_ => ps }

  def parameter_decl:Parser[AST] =
    "parameter"~id~"="~expr ^^ { case _~i~_~e => ParamDecl(i,e) }

  def portlist:Parser[List[AST]] = repsep(port1,",")
  def port1:Parser[AST] = id ^^ { s=> Var(s) }

  def inout_decls:Parser[List[AST]] =
    // Each ANSI-style declaration here names exactly one identifier, so "input a, b" fails;
    // portlist is then tried, and it accepts an empty "()" as well.
    inout_decl~rep(","~>inout_decl) ^^ { case d1~dl => d1::dl }

  def inout_decl:Parser[AST] =
    "input"~opt("reg"|"wire")~opt(width_part)~id ^^ 
    { case _~rw~w~i => PortDecl("input",List(i),w,rw) }
  | "output"~opt("reg"|"wire")~opt(width_part)~id ^^ 
    { case _~rw~w~i => PortDecl("output",List(i),w,rw) }

// Module body
  def module_body:Parser[List[AST]] = 
    // decl_part is a rep and accepts zero declarations, so the wire_or_reg_decls form is reached
    // only when this whole sequence fails.
    decl_part~stats ^^ { case ds~ss => ds:::ss }
    | wire_or_reg_decls~stats ^^ { case ds~ss => ds:::ss }

  def decl_part:Parser[List[AST]] = 
    rep(port_decl | net_decl | reg_decl | param_decl | var_decl )

  def decls1:Parser[List[AST]] = 
    rep(net_decl | reg_decl | param_decl | var_decl )

  def port_decl:Parser[AST] = input_port_decl | output_port_decl

  def input_port_decls:Parser[List[AST]] = rep(input_port_decl)
  /**
   * The width form comes first because it is recognised by the "[" after the keyword; without "["
   * the plain form gives a PortDecl whose width is None.
   */
  def input_port_decl:Parser[AST] = 
    "input"~width_part~repsep(id,",")~";" ^^ { case _~w~is~_ => PortDecl("input",is,Some(w),None) }
    | "input"~repsep(id,",")~";" ^^ { case _~is~_ => PortDecl("input",is,None,None) }

  def output_port_decl:Parser[AST] = (
    "output"~width_part~repsep(id,",")~";" ^^ { case _~w~is~_ => PortDecl("output",is,Some(w),None) }
    | "output"~repsep(id,",")~";" ^^ { case _~is~_ => PortDecl("output",is,None,None) }
  )

  def width_part:Parser[Width] =
    "["~expr~":"~expr~"]" ^^ { case _~e1~_~e2~_ => Width(e1,e2) }

  def net_decl:Parser[AST] =
    "wire"~width_part~repsep(id,",")~";" ^^ { case _~w~is~_ => NetDecl(is,Some(w)) }
    | "wire"~repsep(id,",")~";" ^^ { case _~is~_ => NetDecl(is,None) }

  /**
   * For "reg [7:0] mem [0:3];" the first form reads "mem" and then fails at "[" where it wants
   * ";", so backtracking reaches the RegArrayDecl forms.
   */
  def reg_decl:Parser[AST] = (
    "reg"~width_part~repsep(id,",")~";" ^^ { case _~w~is~_ => RegDecl(is,Some(w)) }
    | "reg"~repsep(id,",")~";" ^^ { case _~is~_ => RegDecl(is,None) }
    | "reg"~width_part~id~size_part~";" ^^ { case _~w~i~s~_ => RegArrayDecl(i,s,Some(w)) }
    | "reg"~id~size_part~";" ^^ { case _~i~s~_ => RegArrayDecl(i,s,None) }
  )
  def size_part:Parser[ArrayRange] =
    "["~expr~":"~expr~"]" ^^ { case _~e1~_~e2~_ => ArrayRange(e1,e2) }

  def param_decl:Parser[AST] =
    "parameter"~id~"="~expr~";" ^^ { case _~i~_~e~_ => ParamDecl(i,e) }

  def var_decl:Parser[AST] =
    "integer"~id~";" ^^ { case _~i~_ => VarDecl("integer",i) }
    | "genvar"~id~";" ^^ { case _~i~_ => VarDecl("genvar",i) }

  /**
   * Each wire_or_reg_decl yields ASTNil, so this list holds one placeholder per declaration and
   * keeps no names.
   */
  def wire_or_reg_decls:Parser[List[AST]] =
    rep(wire_or_reg_decl)
  // simple wire/reg declarations are dropped
  def wire_or_reg_decl:Parser[AST] = 
      "wire"~id~";" ^^ { case _~_~_ => ASTNil }
    | "reg"~id~";" ^^ { case _~_~_ => ASTNil }

  def stats:Parser[List[AST]] = rep(stat)

  def stat: Parser[ASTs.AST] = (
    generate_stat
    | assign_stat
    | initial_stat
    | always_stat
    | function_def
    | if_stat
    | for_stat
    | module_instance
  )

  def generate_stat: Parser[AST] =
    "generate"~decl_part~stats~"endgenerate" ^^
    { case _~ds~ss~_ => Generate(ds:::ss) } 

  def module_instance: Parser[AST] =
    // The unparameterised form needs two identifiers in a row, for example "adder u1 (a, b);"
    // gives ModuleInstance("adder", None, "u1", ports).
    id~id~"("~ports~")"~";" ^^ 
    { case mn~in~_~ps~_~_ => ModuleInstance(mn,None,in,ps) }
    | id~"#"~"("~params~")"~id~"("~ports~")"~";" ^^
    { case mn~_~_~pp~_~in~_~ps~_~_ => ModuleInstance(mn,Some(pp),in,ps) }

  def params:Parser[List[AST]] = repsep(param,",")
  /**
   * A named ".N(e)" binding is tried before a bare positional expression, and both may appear in
   * one list.
   */
  def param:Parser[AST] =
    "."~id~"("~expr~")" ^^ { case _~n1~_~e1~_ => Param(n1,e1) }
    | expr

  def ports:Parser[List[AST]] = repsep(port,",")
  def port:Parser[AST] =
    "."~id~"("~net~")" ^^ { case _~n1~_~n2~_ => Port(n1,n2) }
    | net

  def net:Parser[AST] =
    // The bit-select form is tried first; a plain name fails at "[" and falls back to Var.
    id~"["~expr~"]" ^^ { case i~_~e~_ => Bit(Var(i),e) }
    | id ^^ { case i => Var(i) }

  def assign_stat:Parser[AST] = (
    "assign"~id~"="~expr~";" ^^ { case _~i~_~e~_ => Assign(Var(i),e) }
    |"assign"~id~"["~expr~"]"~"="~expr~";" ^^ 
    { case _~i~_~e1~_~_~e2~_ => Assign(Bit(Var(i),e1),e2) }
  )

  /**
   * The concatenation target is tried first, then a plain name; "a[i] <= x;" fails the plain-name
   * form at "[" and ends as NBAssign(ARef("a", i), x).
   */
  def non_blocking_assign:Parser[AST] = (
    concat_expr ~ "<=" ~ expr ~ ";" ^^ { case l~_~e~_ => NBAssign(l,e) }
    | id ~ "<=" ~ expr ~ ";" ^^ { case i~_~e~_ => NBAssign(Var(i),e) }
    | id~"["~expr~"]"~"<="~expr~";" ^^
    { case i~_~e1~_~_~e2~_ => NBAssign(ARef(i,e1),e2) }
  )

  def blocking_assign:Parser[AST] = (
    concat_expr ~ "=" ~ expr ~ ";" ^^ { case l~_~e~_ => BAssign(l,e) }
    | id ~ "=" ~ expr ~ ";" ^^ { case i~_~e~_ => BAssign(Var(i),e) }
    | id~"["~expr~"]"~"="~expr~";" ^^
    { case i~_~e1~_~_~e2~_ => BAssign(ARef(i,e1),e2) }
  )

  /**
   * function_body returns a triple that is spread into FunctionDef's last three arguments: input
   * declarations, other declarations and the single body statement.
   */
  def function_def:Parser[AST] =
    "function"~width_part~id~";"~function_body~"endfunction" ^^ 
    { case _~w~n~_~bd~_ => FunctionDef(n,w,bd._1,bd._2,bd._3) }

  def function_body:Parser[(List[AST],List[AST],AST)] =
    input_port_decls~decls1~stat1 ^^ { case is~ds~ss => (is,ds,ss) }

  def initial_stat:Parser[AST] =
    "initial"~stat1 ^^ { case _~s => Initial(s) }

  def always_stat:Parser[AST] =
    "always"~opt(event_control)~always_block ^^ 
    { case _~ec~s => Always(ec,s) }
  /**
   * "#(5)" is matched by the first Delay form, because constant_expr accepts a parenthesised
   * expression; "#(1:2:3)" fails there at ":" and reaches the MinTypMax form.
   */
  def timing_control:Parser[AST] = (
    event_control
    | "#"~constant_expr ^^ { case _~e => Delay(e) }
    | "#"~"("~min_typ_max_constant_expr~")" ^^ { case _~_~e~_ => Delay(e) }
    | "repeat"~"("~expr~")"~event_control ^^ 
    { case _~_~e~_~ec => Repeat(e,ec) }
  )
  def min_typ_max_constant_expr:Parser[AST] = (
    constant_expr~":"~constant_expr~":"~constant_expr ^^ 
    { case e1~_~e2~_~e3 => MinTypMax(e1,e2,e3) }
  )

  def event_control:Parser[AST] = (
    "@"~id ^^ { case _~i => At(Var(i)) }
    |"@"~"*" ^^ { case _~_ => At(ASTStar) }
    |"@"~"("~"*"~")" ^^ { case _~_~_~_ => At(ASTStar) }
    |"@"~"("~event_expr~")" ^^ { case _~_~e~_ => At(e) }
  )
  def event_expr:Parser[AST] =
    // "or" and "," both become BinOp with the separator text kept, so "posedge clk or negedge rst"
    // gives BinOp("or", PosEdge(Var(clk)), NegEdge(Var(rst))).
    event_expr1~rep(("or"|",")~event_expr1) ^^ {
      case e1~lists => lists.foldLeft(e1){
        case (x,op~e) => BinOp(op,x,e)
      }
    }

  def event_expr1:Parser[AST] = (
    "posedge"~id ^^ { case _~e => PosEdge(Var(e)) }
    |"negedge"~id ^^ { case _~e => NegEdge(Var(e)) }
    |id ^^ { case i => Var(i) }
  )

  def sensitivity_list:Parser[List[AST]] = 
    repsep(sensitivity_object,"or")

  def sensitivity_object:Parser[AST] = 
      "posedge"~id ^^ { case _~name => PosEdge(Var(name)) } 
    | "negedge"~id ^^ { case _~name => NegEdge(Var(name)) }
    | id ^^ { case name => Var(name) }

  def always_block:Parser[AST] = stat1
  /**
   * Order matters: block1 claims "begin", and the assignment parsers come after the keyword
   * statements so that a keyword is never read as an assignment target.
   */
  def stat1:Parser[AST] =
    block1 | delay_stat | if_stat | case_stat | for_stat | non_blocking_assign
    | blocking_assign | system_task | assign_stat | always_stat | module_instance

  /**
   * The leading "$" is taken as a separate token here and added back to the name, so "$finish;"
   * gives SystemTaskFun0("$finish").
   */
  def system_task:Parser[AST] =
    "$"~id~";" ^^ { case _~n~_ => SystemTaskFun0("$"+n) }
    | "$"~id~"("~args~")"~";" ^^ { case _~n~_~as~_~_ => SystemTaskFun("$"+n,as) }

  def args:Parser[List[AST]] = 
    // Right-recursive: for "a, b" the first form takes a, then recursion on "b" finds no comma and
    // falls back to the single form, giving List(a, b).
    expr~","~args ^^ { case e~_~as => e::as }
    | expr ^^ { case e => List(e) }

  def block1:Parser[AST] =
    "begin"~opt(":"~>id)~decls1~rep(stat1)~"end" ^^ 
    { case _~n~ds~ss~_ => Block(n,ds:::ss) }

  /**
   * The bare "#e;" form comes second and stores ASTNil as its statement.
   */
  def delay_stat:Parser[AST] =
    "#"~expr~stat1 ^^ { case _~e~s => DelayStat(e,s) }
    | "#"~expr~";" ^^ { case _~e~_ => DelayStat(e,ASTNil) }

  /**
   * The form with else is tried first at every level, so in "if (a) if (b) x; else y;" the else
   * binds to the inner if.
   */
  def if_stat:Parser[AST] = (
    "if"~"("~expr~")"~stat1~"else"~stat1 ^^ 
    { case _~_~e~_~s1~_~s2 => IfStat(e,s1,s2) }
    | "if"~"("~expr~")"~stat1 ^^ 
    { case _~_~e~_~s1 => IfStat(e,s1,ASTNil) }
  )

  def case_stat:Parser[AST] = 
    "case"~"("~expr~")"~case_body~"endcase" ^^ 
    { case _~_~e~_~b~_ => CaseStat(e,b) }

  def case_body:Parser[List[AST]] = rep(case_body_stat)
  /**
   * Labels may be literals or backquoted macro names, and a macro name is stored as Sym with its
   * backquote.
   */
  def case_body_stat:Parser[AST] = 
    "default"~":"~stat1 ^^ { case _~_~s => Default(s) }
    | literal~":"~stat1 ^^ { case v~_~s => Case(v,s) }
    | "`"~id~":"~stat1 ^^ { case _~n~_~s => Case(Sym("`"+n),s) }

  def for_stat:Parser[AST] =
    "for"~"("~assign_expr~";"~expr~";"~assign_expr~")"~stat1 ^^ 
    { case _~_~e1~_~e2~_~e3~_~s => ForStat(e1,e2,e3,s) }

  def assign_expr:Parser[AST] =
    id~"="~expr ^^ { case i~_~e => AssignExpr(i,e) }

  def expr:Parser[AST] = expr1
  def expr1:Parser[AST] = concat_expr | expr2
  /**
   * A "?" is optional; without it the logical-or result is returned unchanged, and otherwise both
   * branches are full expressions.
   */
  def expr2:Parser[AST] = (
    logicalor_expr~opt("?"~expr~":"~expr) ^^ { 
      case e1~None => e1
      case e1~Some(_~e2~_~e3) => CondExpr(e1,e2,e3)
    })
  def concat_expr:Parser[AST] = (
    "{"~repsep(expr,",")~"}" ^^ { case _~es~_ => ConcatExpr(es) }
    | "{"~num~"{"~expr~"}"~"}" ^^ { case _~n~_~e~_~_ => ConcatExpr2(n,e) }
  )
  /**
   * Every binary level has this shape: for "a - b - c" the fold gives BinOp("-", BinOp("-", a, b),
   * c).
   */
  def logicalor_expr:Parser[AST] = 
    logicaland_expr~rep("||"~logicaland_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def logicaland_expr:Parser[AST] = 
    bitor_expr~rep("&&"~bitor_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def bitor_expr:Parser[AST] = 
    bitexor_expr~rep("|"~bitexor_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def bitexor_expr:Parser[AST] = 
    // The two-character xnor spellings are listed before "^" so that "^~" is not split into "^"
    // and a unary "~".
    bitand_expr~rep(("^~"|"~^"|"^")~bitand_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def bitand_expr:Parser[AST] = 
    // The negative lookahead keeps "&" from taking the first half of "&&", which must be left for
    // logicaland_expr.
    relational_expr~rep("&(?!&)".r~relational_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def relational_expr:Parser[AST] = 
    // Longer operators come first, so "===" is not read as "==" followed by "=", and "<=" is not
    // read as "<".
    shift_expr~rep(("==="|"!=="|"=="|"!="|"<="|"<"|">="|">")~shift_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def shift_expr:Parser[AST] = 
    additive_expr~rep(("<<<"|">>>"|"<<"|">>")~additive_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def additive_expr:Parser[AST] = 
    term~rep("+"~term|"-"~term) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def term:Parser[AST] = 
    term2~rep(("*"|"/"|"%")~term2) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  def term2:Parser[AST] = 
    prefix_expr~rep("**"~prefix_expr) ^^ { 
      case e1~lists => lists.foldLeft(e1){
        case(x,op~e) => BinOp(op,x,e)
      }
  }
  /**
   * A unary operator applies to a single simple_expr, and "~&" and "~|" are listed before "~".
   */
  def prefix_expr:Parser[AST] = (
    ("&"|"~&"|"~|"|"-"|"!"|"~")~simple_expr ^^ { case op~e => UnaryOp(op,e) }
    | simple_expr
  )
  def simple_expr:Parser[AST] = simple_expr1
  def simple_expr1:Parser[AST] = factor

  /**
   * The slice "n[a:b]" is tried before the index "n[a]"; an index fails the slice form at "]" and
   * backtracks. Quotes are stripped from string literals.
   */
  def factor:Parser[AST] = (
    literal
    | ident~"["~expr~":"~expr~"]" ^^{ case n~_~e1~_~e2~_ => Bits(Var(n),e1,e2) }
    | ident~"["~expr~"]" ^^ { case n~_~e~_ => ARef(n,e) }
    | ident~"("~expr~")" ^^ { case n~_~e~_ => Funcall(n,e) }
    | ident ^^ { case n => Var(n) }
    | "`"~ident ^^ { case _~n => Sym("`"+n) }
    | stringLiteral ^^ { case n => StrL(n.drop(1).dropRight(1)) }
    |"("~>expr<~")"
  )

  /**
   * Width comes from bits per digit times the count of digit characters, so 'hFF gives 2*4 = 8 and
   * 'b1x0 gives 3*1 = 3; any other base gives 0.
   */
  private def getWidth(cst:IConst,base:Int):Int={
    val k = base match {
      case 2 => 1
      case 8 => 3
      case 16 => 4
      case _ => 0
    }
    // The pattern keeps only the digit text of the constant.
    if (cst!=null) { val IConst(_,s) = cst; s.length*k}
    else {
      println("*** VerilogParser: getWidth: cst="+cst)
      0
    }
  }
  /**
   * The unsized forms get their width from getWidth, while the sized forms use the leading number.
   * A bare num is tried last because it would also match the width prefix of a sized literal.
   */
  def literal:Parser[AST] = (
    "'"~("b"|"B")~binnum2 ^^ { case _~_~n => Lit(getWidth(n,2),n,2) }
    | "'"~("o"|"O")~octnum ^^ { case _~_~n => Lit(getWidth(n,8),n,8) }
    | "'"~("h"|"H")~hexnum ^^ { case _~_~n => Lit(getWidth(n,16),n,16) }
    | num~"'"~("b"|"B")~binnum2 ^^ { 
      case w~_~_~n => Lit(w.intValue,n,2) }
    | num~"'"~("o"|"O")~octnum ^^ { 
      case w~_~_~n => Lit(w.intValue,n,8) }
    | num~"'"~("h"|"H")~hexnum ^^ { 
      case w~_~_~n => Lit(w.intValue,n,16) }
    | num~"'"~("d"|"D")~num ^^ { 
      // Decimal literals are always sized here, and "8'd255" gives Lit(8, IConst(255, "255"), 10).
      case w~_~_~n => Lit(w.intValue,n,10) }
    | num ^^ { case n => n}
  )
  def constant_expr:Parser[AST] = expr
  /**
   * Allows identifiers that start with "$", keeping the "$" in the returned name.
   */
  def id:Parser[String] = (
    "$"~ident ^^ { case _~id => "$"+id}
    | ident
  )
  // terminal patterns
  def binnum:Parser[IConst] = 
     "[01]+".r ^^ { case s => IConst(Integer.parseUnsignedInt(s,2),s)}
  /**
   * Each x is read as 0 for the numeric value, but the original text is kept, so "1x0" gives
   * IConst(4, "1x0").
   */
  def binnum2:Parser[IConst] = 
     """[01x]+""".r ^^ { case s => IConst(Integer.parseUnsignedInt(s.replaceAll("x","0"),2),s)}
  def octnum:Parser[IConst] = 
     "[0-7]+".r ^^ { case s => IConst(Integer.parseUnsignedInt(s,8),s)}
  /**
   * The partial function rejects digit strings too large for an Int, so "3000000000" does not
   * parse as num.
   */
  def num:Parser[IConst] = 
     "\\d+".r ^? { case n if BigInt(n).isValidInt => IConst(n.toInt,n)}
  /**
   * parseUnsignedInt reads up to 32 bits, so "FFFFFFFF" is stored as the Int -1 while its text
   * stays "FFFFFFFF".
   */
  def hexnum:Parser[IConst] = 
     "[a-fA-F\\d]+".r ^^ { case s => IConst(Integer.parseUnsignedInt(s,16),s)}
}
