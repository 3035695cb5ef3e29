/*
 * Parses Verilog source text into a list of AST nodes using Scala token-parser combinators. parse
 * wraps the Reader in CommentSkipReader and StreamReader and scans it with VLexical, which the
 * constructor configures with the delimiter and reserved sets. It then runs top under phrase, so
 * the whole input must be consumed. A file holds modules and `define constants; a module body
 * holds declarations followed by statements, and statements nest through stat1. Expressions
 * descend a chain of precedence levels, each folding repeated operators left into BinOp.
 * Alternatives are tried in order with backtracking, so their order decides which form wins where
 * prefixes overlap.
 */
package sflc.verilog

import scala.util.parsing.combinator.syntactical.StandardTokenParsers
import scala.util.parsing.combinator.ImplicitConversions
import scala.util.parsing.input.StreamReader
import java.io.Reader
import sflc.verilog.ASTs._

class NewVerilogParser extends StandardTokenParsers with ImplicitConversions {
  /**
   * Success carries the node list built by top; Failure and Error both match NoSuccess and become
   * Left with the combinator message prefixed by "parse error: ". Because of phrase, tokens left
   * after the last complete definition also give Left rather than a shorter list.
   */
  def parse(in: Reader): Either[String, List[AST]] = {
    val reader: StreamReader = StreamReader(new CommentSkipReader(in))
    val tokens = new lexical.Scanner(reader)
    phrase(top)(tokens) match {
      case Success(ast, _) => Right(ast)
      case e: NoSuccess => Left(s"parse error: ${e.msg}")
    }    
  }
  
  /**
   * This override must stay above the delimiters and reserved additions: a class body initialises
   * in order, so moving it below would make those statements run against an uninitialised lexical.
   */
  override val lexical = new VLexical
  import lexical._

  // Every operator or punctuation string that the rules below use as a keyword is listed here so
  // the lexer emits it as one token; being a Set, the repeated "=" and "<=" entries count once.
  lexical.delimiters ++=
    Set(";", ",", "(", ")", "=", "#", "[", "]", ":", ".", "=",
      "<=", "@", "*", "?", "{", "}", "~&", "~|", "~^", "|", "||",
      "&", "&&", "^", "'", "===", "!==", "==", "!=", "<=", "<",
      "<=", ">", ">=", "<<", ">>", "<<<", ">>>", "+", "-", "/",
      "%", "**", "!", "~")

  // Reserved words are emitted as keywords, so id and ident do not match them; this is what stops
  // rep1sep(id, ",") in inout_decl from swallowing a following "output".
  lexical.reserved ++=
    Set("module", "endmodule", "parameter", "input", "output", "inout",
      "reg", "wire", "integer", "genvar", "generate", "endgenerate",
      "assign", "function", "endfunction", "initial", "always",
      "repeat", "posedge", "negedge", "begin", "end", "or",
      "if", "else", "case", "endcase", "default", "for", "`define")

  /**
   * At least one definition is required, so empty input gives Left.
   */
  def top: Parser[List[AST]] = def1 ~ rep(def1) ^^ { case d ~ ds => d :: ds }

  def def1: Parser[AST] =
    module_def |
    constant_def

  /**
   * The value must be a literal (based or plain number), not a general expression.
   */
  def constant_def: Parser[AST] = ("`define" ~ id ~ literal) ^^ { case _ ~ name ~ cst => Define(name, cst) }

  /**
   * The first form needs a parenthesised port part. inout_decls is tried first and needs an input
   * or output keyword, so a plain list such as "(a, b)" falls through to portlist, and "()" yields
   * Some(Nil) through repsep. The bare form records None for both ports and parameters.
   */
  def module_def: Parser[AST] =
    (("module" ~ module_name ~ opt(parameter_part) ~ "(" ~ (inout_decls | portlist) ~ ")" ~ ";" ~ module_body ~ "endmodule") ^^ {
      case _ ~ n ~ p ~ _ ~ ds ~ _ ~ _ ~ bd ~ _ => ModuleDef(n, Some(ds), p, bd)
    }) |
    (("module" ~ module_name ~ ";" ~ module_body ~ "endmodule") ^^ {
      case _ ~ n ~ _ ~ bd ~ _ => ModuleDef(n, None, None, bd)
    })

  def module_name = id

  /**
   * Each entry repeats the keyword: "#(parameter W = 8, parameter D = 4)" gives two ParamDecl
   * nodes.
   */
  def parameter_part: Parser[List[AST]] = ("#" ~ "(" ~ repsep(parameter_decl, ",") ~ ")") ^^ { case _ ~ _ ~  ps ~ _ => ps }

  def parameter_decl: Parser[AST] = ("parameter" ~ id ~ "=" ~ expr) ^^ { case _ ~ i ~ _ ~ e => ParamDecl(i, e) }

  def portlist: Parser[List[AST]] = repsep(port1, ",")

  def port1: Parser[AST] =
    id ^^ { s => Var(s.toString) }

  /**
   * For "input a, b, output c", the input rule's rep1sep takes a and b and stops at ", output"
   * because output is not an id; this rep then consumes ", output c".
   */
  def inout_decls: Parser[List[AST]] = inout_decl ~ rep("," ~> inout_decl) ^^ { case d1  ~ lists => d1 :: lists }

  /**
   * An input may name several ports, but an output names exactly one, so each output needs its own
   * keyword. The optional reg or wire word is kept as an Option.
   */
  def inout_decl: Parser[AST] =
    ("input" ~ opt("reg" | "wire") ~ opt(width_part) ~ rep1sep(id, ",")) ^^ {
      case _ ~ rw ~ w ~ is => PortDecl("input", is, w, rw)
    } |
    ("output" ~ opt("reg" | "wire") ~ opt(width_part) ~ id) ^^ {
      case _ ~ rw ~ w ~ i => PortDecl("output", List(i.toString), w, rw)
    }

  /**
   * Declarations are collected before statements and the lists concatenated. A declaration after
   * the first statement is left unconsumed, "endmodule" is then not found, and parse returns Left.
   */
  def module_body: Parser[List[AST]] =
    (decl_part ~ stats) ^^ { case ds ~ ss => ds ::: ss } |
    (wire_or_reg_decls ~ stats) ^^ { case ds ~ ss => ds ::: ss }

  def decl_part: Parser[List[AST]] =
    rep(port_decl | net_decl | reg_decl | param_decl | var_decl)

  /**
   * Like decl_part without port declarations; used by blocks and function bodies.
   */
  def decls1: Parser[List[AST]] =
    rep(net_decl | reg_decl | param_decl | var_decl)

  def port_decl: Parser[AST] =
    input_port_decl |
    output_port_decl

  def input_port_decls: Parser[List[AST]] = rep(input_port_decl)
    
  /**
   * repsep accepts zero names, so "input;" gives a PortDecl with an empty list. Without "[" the
   * width form fails at once and the plain form runs.
   */
  def input_port_decl: Parser[AST] = 
    ("input" ~ width_part ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ w ~ is ~ _ => PortDecl("input", is, Some(w), None)
    } |
    ("input" ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ is ~ _ => PortDecl("input", is, None, None)
    }
    
  def output_port_decl: Parser[AST] =
    ("output" ~ width_part ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ w ~ is ~ _ => PortDecl("output", is, Some(w), None)
    } |
    ("output" ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ is ~ _ => PortDecl("output", is, None, None)
    }

  /**
   * Bounds are kept as unevaluated expressions: "[W-1:0]" gives Width(BinOp("-", Var(W), IConst(1,
   * "1")), IConst(0, "0")).
   */
  def width_part: Parser[Width] =
    ("[" ~ expr ~ ":" ~ expr ~ "]") ^^ {
      case _ ~ e1 ~ _ ~ e2 ~ _ => Width(e1, e2)
    }

  def net_decl: Parser[AST] =
    ("wire" ~ width_part ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ w ~ is ~ _ => NetDecl(is, Some(w))
    } |
    ("wire" ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ is ~ _ => NetDecl(is, None)
    }

  
  /**
   * For "reg [7:0] mem [0:255];" the first form stops at the second "[" where it expects ";". The
   * second form finds no name and fails at ";". The third form builds RegArrayDecl. "reg x;" fails
   * the first form at "[" and matches the second.
   */
  def reg_decl: Parser[AST] =
    ("reg" ~ width_part ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ w ~ is ~ _ => RegDecl(is, Some(w))
    } |
    ("reg" ~ repsep(id, ",") ~ ";") ^^ {
      case _ ~ is ~ _ => RegDecl(is, None)
    } |
    ("reg" ~ width_part ~ id ~ size_part ~ ";") ^^ {
      case _ ~ w ~ i ~ s ~ _ => RegArrayDecl(i, s, Some(w))
    } |
    ("reg" ~ id ~ size_part ~ ";") ^^ {
      case _ ~ i ~ s ~ _ => RegArrayDecl(i, s, None)
    }

  /**
   * Same syntax as width_part but yields ArrayRange, so memory depth stays distinct from word
   * width.
   */
  def size_part: Parser[ArrayRange] =
    ("[" ~ expr ~ ":" ~ expr ~ "]") ^^ {
      case _ ~ e1 ~ _ ~ e2 ~ _ => ArrayRange(e1, e2)
    }

  def param_decl: Parser[AST] =
    ("parameter" ~ id ~ "=" ~ expr ~ ";") ^^ {
      case _ ~ i ~ _ ~ e ~ _ => ParamDecl(i, e)
    }

  /**
   * Each declaration takes exactly one name.
   */
  def var_decl: Parser[AST] =
    ("integer" ~ id ~ ";") ^^ {
      case _ ~ i ~ _ => VarDecl("integer", i)
    } |
    ("genvar" ~ id ~ ";") ^^ {
      case _ ~ i ~ _ => VarDecl("genvar", i)
    }

  def wire_or_reg_decls: Parser[List[AST]] = rep(wire_or_reg_decl)

  /**
   * Both forms discard the name and yield ASTNil.
   */
  def wire_or_reg_decl: Parser[AST] =
    ("wire" ~ id ~ ";") ^^ { case _ ~ _ ~ _ => ASTNil } |
    ("reg" ~ id ~ ";") ^^ { case _ ~ _ ~ _ => ASTNil }

  def stats: Parser[List[AST]] = rep(stat)

  /**
   * module_instance comes last because it opens with a bare id; each other alternative opens with
   * its own keyword.
   */
  def stat: Parser[AST] =
    generate_stat |
    assign_stat |
    initial_stat |
    always_stat |
    function_def |
    if_stat |
    for_stat |
    module_instance

  /**
   * Declarations and statements are flattened into one list inside Generate.
   */
  def generate_stat: Parser[AST] = ("generate" ~ decl_part ~ stats ~ "endgenerate") ^^ { case _ ~ ds ~ ss ~ _ => Generate(ds ::: ss) }

  /**
   * For "counter #(8) u1 (a, b);" the first form fails at "#" because it is not an id, and the
   * second form reads the parameter list.
   */
  def module_instance: Parser[AST] =
    (id ~ id ~ "(" ~ ports ~ ")" ~ ";") ^^ { case mn ~ in ~ _ ~ ps ~ _ ~ _ => ModuleInstance(mn,  None, in, ps) } |
      (id ~ "#" ~ "(" ~ params  ~ ")" ~ id ~ "(" ~ ports ~ ")" ~ ";") ^^ {
      case mn ~ _ ~ _ ~ pp  ~ _ ~ in ~ _ ~ ps ~ _ ~ _ => ModuleInstance(mn,  Some(pp), in, ps)
    }

  def params: Parser[List[AST]] = repsep(param, ",")
  
  /**
   * A named ".N(expr)" binding is tried first; anything else is a positional expression.
   */
  def param: Parser[AST] =
    ("." ~ id ~ "(" ~ expr ~ ")") ^^ { case _ ~ n1 ~ _ ~ e1 ~ _ => Param(n1, e1) } | expr

  def ports: Parser[List[AST]] = repsep(port, ",")

  def port: Parser[AST] =
    ("." ~ id ~ "(" ~ net ~ ")") ^^ { case _ ~ n1 ~ _ ~ n2 ~ _ => Port(n1, n2) } | net

  /**
   * A connection is only a name or a one-bit select: "x[3]" gives Bit(Var(x), IConst(3, "3"));
   * without "[" the plain id form runs.
   */
  def net: Parser[AST] =
    (id ~ "[" ~ expr ~ "]") ^^ { case i ~ _ ~ e ~ _ => Bit(Var(i.toString), e) } | id ^^ { i => Var(i.toString) }
    
  def assign_stat: Parser[AST] = 
    ("assign" ~ id ~ "=" ~ expr ~ ";") ^^ {
      case _ ~ i ~ _ ~ e ~ _ => Assign(Var(i.toString), e)
    } | 
    ("assign" ~ id ~ "[" ~ expr ~ "]" ~ "=" ~ expr ~ ";") ^^ { 
      case _ ~ i ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => Assign(Bit(Var(i.toString), e1), e2)
    }

  /**
   * In stat1 this runs before blocking_assign. The right side is a full expression whose
   * relational level also reads "<=", so "a <= b <= c;" gives NBAssign(Var(a), BinOp("<=", Var(b),
   * Var(c))). An indexed target becomes ARef, not the Bit used by assign_stat.
   */
  def non_blocking_assign: Parser[AST] =
    (concat_expr ~ "<=" ~ expr ~ ";") ^^ {
      case l ~ _ ~ e ~ _ => NBAssign(l, e)
    } |
    (id ~ "<=" ~ expr ~ ";") ^^ {
      case i ~ _ ~ e ~ _ => NBAssign(Var(i), e)
    } |
    (id ~ "[" ~ expr ~ "]" ~ "<=" ~ expr ~ ";") ^^ {
      case i ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => NBAssign(ARef(i, e1), e2)
    }

  /**
   * For "m[i] = d;" the plain id form fails at "[" and the last form yields BAssign(ARef(m,
   * Var(i)), Var(d)).
   */
  def blocking_assign: Parser[AST] =
    (concat_expr ~ "=" ~ expr ~ ";") ^^ {
      case l ~ _ ~ e ~ _ => BAssign(l, e)
    } |
    (id ~ "=" ~ expr ~ ";") ^^ {
      case i ~ _ ~ e ~ _ => BAssign(Var(i), e)
    } |
    (id ~ "[" ~ expr ~ "]" ~ "=" ~ expr ~ ";") ^^ {
      case i ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => BAssign(ARef(i, e1), e2)
    }
    
  def function_def: Parser[AST] =
    ("function" ~ width_part ~ id ~ ";" ~ function_body ~ "endfunction") ^^ { 
      case _ ~ w ~ n ~ _ ~ bd ~ _ => FunctionDef(n, w, bd._1, bd._2, bd._3) 
    }
  
  /**
   * Input declarations come first, each ended by ";", then other declarations, then exactly one
   * statement, whose result fills the third tuple slot.
   */
  def function_body: Parser[(List[AST], List[AST], AST)] = 
    input_port_decls ~ decls1 ~ stat1 ^^ { 
      case is ~ ds ~ ss => (is, ds, ss)
    }
    
  def initial_stat: Parser[AST] =
    ("initial" ~ stat1) ^^ { case _ ~ s => Initial(s) }

  /**
   * The event control is optional: "always #5 clk = ~clk;" gets None, and its body parses through
   * stat1 as a delay_stat.
   */
  def always_stat: Parser[AST] =
    ("always" ~ opt(event_control) ~ always_block) ^^ { case _ ~ ec ~ s => Always(ec, s) }

  /**
   * For "#(1:2:3)" the plain delay fails because the parenthesised expression meets ":" where it
   * expects ")", so the min:typ:max form is tried next.
   */
  def timing_control: Parser[AST] = 
    event_control | 
    ("#" ~ constant_expr) ^^ { case _ ~ e => Delay(e) } |
    ("#" ~ "(" ~ min_typ_max_constant_expr ~ ")") ^^ { case _ ~ _ ~ e ~ _ => Delay(e) } |
    ("repeat" ~ "(" ~ expr ~ ")" ~ event_control) ^^ { case _ ~ _ ~ e ~ _ ~ ec => Repeat(e, ec) }

  def min_typ_max_constant_expr: Parser[AST] =
    (constant_expr ~ ":" ~ constant_expr ~ ":" ~ constant_expr) ^^ {
      case e1 ~ _ ~ e2 ~ _ ~ e3 => MinTypMax(e1, e2, e3)
    }
  
  def event_control: Parser[AST] =
    ("@" ~ id) ^^ { case _ ~ i => At(Var(i.toString)) } |
    ("@" ~ "*") ^^ { case _ ~ _ => At(ASTStar) } |
    ("@" ~ "(" ~ "*"  ~ ")") ^^ { case _ ~ _ ~ _ ~ _ => At(ASTStar) } |
    ("@" ~ "(" ~ event_expr ~ ")") ^^ { case _ ~ _ ~ e1 ~ _ => At(e1) }

  /**
   * Both separators fold left with the separator text as operator: "posedge clk or negedge rst"
   * gives BinOp("or", PosEdge(Var(clk)), NegEdge(Var(rst))).
   */
  def event_expr: Parser[AST] =
    (event_expr1 ~ rep(("or" | ",") ~ event_expr1)) ^^ { case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e) } }

  def event_expr1: Parser[AST] =
    ("posedge" ~ id) ^^ { case _ ~ e =>  PosEdge(Var(e.toString)) } |
    ("negedge" ~ id) ^^ { case _ ~ e =>  NegEdge(Var(e.toString)) } | 
    id ^^ { i => Var(i.toString) }

  def sensitivity_list: Parser[List[AST]] = repsep(sensitivity_object, "or")

  def sensitivity_object: Parser[AST] =
    ("posedge" ~ id) ^^ { case _ ~ name =>  PosEdge(Var(name.toString)) } |
    ("negedge" ~ id) ^^ { case _ ~ name =>  NegEdge(Var(name.toString)) } |
    id ^^ { name =>  Var(name.toString) }

  def always_block: Parser[AST] = stat1

  def stat1: Parser[AST] = 
    block1 | 
    delay_stat |
    if_stat |
    case_stat |
    for_stat |
    non_blocking_assign |
    blocking_assign | 
    system_task |  
    assign_stat | 
    always_stat | 
    module_instance

  /**
   * stat1 tries this before module_instance, so "f(x);" becomes SystemTaskFun, while "m u(x);"
   * fails both forms here and reaches module_instance.
   */
  def system_task: Parser[AST] =
    // With parentheses at least one argument is required, because args always needs one expr.
    id ~ "(" ~ args ~ ")" ~ ";" ^^ {
      case n ~ _ ~ as ~ _ ~ _ => SystemTaskFun(n.toString, as)
    } |
    id ~ ";" ^^ { case n ~ _ => SystemTaskFun0(n.toString) }
  
  /**
   * For "a, b" the first form reads a and the comma, then recurses. On b no comma follows, so the
   * recursion falls back to the single-expression form and the result is List(a, b).
   */
  def args: Parser[List[AST]] =
    expr ~ "," ~ args ^^ { case e ~ _ ~ as => e :: as} |
    expr ^^ { List(_) }
    
  /**
   * The optional ": name" labels the block; its declarations are placed ahead of its statements in
   * one list.
   */
  def block1: Parser[AST] =
    ("begin" ~ opt(":" ~> id) ~ decls1 ~ rep(stat1) ~ "end") ^^ { case _ ~ n ~ ds  ~ ss ~ _ => n match {
        case Some(s) => Block(Some(s.toString), ds ::: ss)
        case None =>  Block(None, ds ::: ss)
      }
    }

  /**
   * "#10;" fails the first form because stat1 cannot start at ";", so the second gives
   * DelayStat(IConst(10, "10"), ASTNil).
   */
  def delay_stat: Parser[AST] =
    ("#" ~ expr ~ stat1) ^^ { case _ ~ e ~ s => DelayStat(e, s) } |
    ("#" ~ expr ~ ";") ^^ { case _ ~ e ~ _ => DelayStat(e, ASTNil) }

  /**
   * The else form is tried first at every level, so in "if (a) if (b) x = 1; else y = 2;" the
   * inner if takes the else. The outer if then finds no else, backtracks and gets ASTNil.
   */
  def if_stat: Parser[AST] =
    ("if" ~ "(" ~ expr ~ ")" ~ stat1 ~ "else" ~ stat1) ^^ { case _ ~ _ ~ e ~ _ ~ s1 ~ _ ~ s2 => IfStat(e, s1, s2) } |
    ("if" ~ "(" ~ expr ~ ")" ~ stat1) ^^ { case _ ~ _ ~ e ~ _ ~ s1 => IfStat(e, s1, ASTNil) }

  def case_stat: Parser[AST] =
    ("case" ~ "(" ~ expr ~ ")" ~ case_body ~ "endcase") ^^ 
      { case _ ~ _ ~ e ~ _ ~ b ~ _ => CaseStat(e, b) }

  def case_body: Parser[List[AST]] =
    rep(case_body_stat)

  /**
   * Each item carries one label: default, a literal or a macro symbol; a plain identifier is not a
   * label.
   */
  def case_body_stat: Parser[AST] =
    ("default" ~ ":" ~ stat1) ^^ { case _ ~ _ ~ s => Default(s) } |
    (literal ~ ":" ~ stat1) ^^ { case v ~ _ ~ s => Case(v, s) } |
    (macroSymbol ~ ":" ~ stat1) ^^ { case n ~ _ ~ s => Case(Sym(n.toString), s) }

  /**
   * Init and step must each be "name = expr", as in "for (i = 0; i < N; i = i + 1)".
   */
  def for_stat: Parser[AST] =
    ("for" ~ "(" ~ assign_expr ~ ";" ~ expr ~ ";" ~ assign_expr ~ ")" ~ stat1) ^^ {
      case _ ~ _ ~ e1 ~ _ ~ e2 ~ _ ~ e3 ~ _ ~ s => ForStat(e1, e2, e3, s)
    }

  def assign_expr: Parser[AST] = id ~ "=" ~ expr ^^ { case i ~ _ ~ e => AssignExpr(i, e) }

  def expr: Parser[AST] = expr1

  def expr1: Parser[AST] =
    concat_expr |
    expr2

  /**
   * The third operand is a full expression, so "a ? b : c ? d : e" nests to the right as
   * CondExpr(a, b, CondExpr(c, d, e)).
   */
  def expr2: Parser[AST] =
    (logicalor_expr ~ opt("?" ~ expr ~ ":" ~ expr)) ^^ {
      case e1 ~ None => e1
      case e1 ~ Some(_ ~ e2 ~ _ ~ e3) => CondExpr(e1, e2, e3)
    } 

  /**
   * Replication needs a plain number: "{4{b}}" gives ConcatExpr2(IConst(4, "4"), Var(b)). The
   * plain form takes exactly two expressions.
   */
  def concat_expr: Parser[AST] = 
    ("{" ~ num ~ "{" ~ expr ~ "}" ~ "}") ^^ { case _ ~ n ~ _ ~ e ~ _ ~ _ => ConcatExpr2(n, e) } |
    ("{" ~ expr ~ "," ~ expr  ~ "}") ^^ { case _ ~ e1 ~ _ ~ e2  ~ _ => ConcatExpr(List(e1, e2)) }

  /**
   * Each level from here down parses the next tighter level and folds repeats left, so "a || b ||
   * c" gives BinOp("||", BinOp("||", a, b), c).
   */
  def logicalor_expr: Parser[AST] =
    (logicaland_expr ~ rep("||" ~ logicaland_expr)) ^^ 
      { case e1 ~ lists => (e1 /: lists){ case (x, op ~ e) => BinOp(op, x, e) } }

  def logicaland_expr: Parser[AST] =
    (bitor_expr ~ rep("&&" ~ bitor_expr)) ^^
      { case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e) } }

  def bitor_expr: Parser[AST] =
    (bitexor_expr ~ rep("|" ~ bitexor_expr)) ^^
      { case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e) } }

  def bitexor_expr: Parser[AST] =
    (bitand_expr ~ rep(("^" | "^~" | "~^") ~ bitand_expr)) ^^
      { case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e) } }

  def bitand_expr: Parser[AST] =
    (relational_expr ~ rep("&" ~ relational_expr)) ^^
      { case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e) } }

  /**
   * Equality and ordering operators share this single level.
   */
  def relational_expr: Parser[AST] =
    (shift_expr ~ rep(("==="| "!==" | "==" | "!=" | "<=" | "<" | ">=" | ">") ~ shift_expr)) ^^ 
      { case e1 ~ lists => (e1 /: lists) { case (x, op ~ e) => BinOp(op, x, e) } }

  def shift_expr: Parser[AST] =
    (additive_expr ~ rep(("<<" | ">>" | "<<<" | ">>>") ~ additive_expr)) ^^ 
      { case e1 ~ lists => (e1 /: lists){ case (x, op ~ e) => BinOp(op, x, e) } }

  def additive_expr: Parser[AST] =
    (term ~ rep("+" ~ term | "-" ~ term)) ^^ 
      { case e1 ~ lists => (e1 /: lists){ case (x, op ~ t) => BinOp(op, x, t) } }

  def term: Parser[AST] =
    (term2 ~ rep(("*" | "/" | "%") ~ term2)) ^^ 
      { case e1 ~ lists => (e1 /: lists){ case (x, op ~ p) => BinOp(op, x, p) } }

  /**
   * "**" also folds left: "2**3**2" gives BinOp("**", BinOp("**", 2, 3), 2).
   */
  def term2: Parser[AST] =
    (prefix_expr ~ rep("**" ~ prefix_expr)) ^^ 
      { case e1 ~ lists => (e1 /: lists){ case (x, op ~ p) => BinOp(op, x, p) } }

  /**
   * The operand is simple_expr, so a prefix binds tighter than "**": "-a ** 2" gives BinOp("**",
   * UnaryOp("-", Var(a)), IConst(2, "2")). A second prefix needs parentheses, as in "-(-a)".
   */
  def prefix_expr: Parser[AST] =
    (("~&" | "&" | "~|" | "~^" | "-" | "!" | "~") ~ simple_expr) ^^ { case op ~ e => UnaryOp(op, e) } |
    simple_expr

  def simple_expr: Parser[AST] =
    simple_expr1

  def simple_expr1: Parser[AST] = 
    factor
    
  /**
   * The slice form precedes the index form: "x[7:0]" gives Bits, while "x[3]" fails the slice at
   * "]" and becomes ARef. A call takes exactly one argument.
   */
  def factor: Parser[AST] = 
    ("(" ~> expr <~ ")") | 
    literal |
    (ident ~ "[" ~ expr ~ ":" ~ expr ~ "]") ^^ { case n ~ _ ~ e1 ~ _ ~ e2 ~ _ => Bits(Var(n.toString), e1, e2) } |
    (ident ~ "[" ~ expr ~ "]") ^^ { case n ~ _ ~ e ~ _ => ARef(n.toString, e) } |
    (ident ~ "(" ~ expr ~ ")") ^^ { case n ~ _ ~ e ~ _ => Funcall(n.toString, e) } |
    (ident) ^^ { n => Var(n.toString) } |
    macroSymbol ^^ { s => Sym(s.toString) } |
    stringLiteral ^^ { s => StrL(s.toString) }

  /**
   * Based literals keep their raw token text; a plain number becomes an IConst, which is itself
   * used as an AST node.
   */
  def literal: Parser[AST] =
    binLiteral ^^ { x => BinLit(x) } |
    octLiteral ^^ { x =>  OctLit(x)  } |
    hexLiteral ^^ { x =>  HexLit(x)  } |
    decLiteral ^^ { x =>  DecLit(x)  } |
    num ^^ { n => n }

  def constant_expr: Parser[AST] = expr
  
  def id: Parser[String] = ident
  
  /**
   * "101" gives IConst(5, "101"); the second field keeps the source text.
   */
  def binnum2: Parser[IConst] = numericLit ^^ { (ss: String) =>  IConst(Integer.parseInt(ss, 2), ss) }
  def octnum: Parser[IConst] = numericLit ^^ { ss =>  IConst(Integer.parseInt(ss, 8), ss) }
  /**
   * Values above 2147483647 fail to parse, so parse returns Left.
   */
  def num: Parser[IConst] = numericLit ^? { case n if BigInt(n).isValidInt =>  IConst(n.toInt, n) }
  
  /**
   * Each helper accepts only a token of the named VLexical class and returns its text unconverted,
   * leaving the numeric value to the AST node.
   */
  def hexLiteral: Parser[String] = elem("hex literal", _.isInstanceOf[NumericHexLit]) ^^ (_.chars)
  def octLiteral: Parser[String] = elem("oct literal", _.isInstanceOf[NumericOctLit]) ^^ (_.chars)
  def binLiteral: Parser[String] = elem("bin literal", _.isInstanceOf[NumericBinLit]) ^^ (_.chars)
  def decLiteral: Parser[String] = elem("dec literal", _.isInstanceOf[NumericDecLit]) ^^ (_.chars)
  def macroSymbol: Parser[String] = elem("macro symbol", _.isInstanceOf[MacroSymbol]) ^^ (_.chars)
  def stringLiteral: Parser[String] = elem("string literal", _.isInstanceOf[StringLit]) ^^ (_.chars)
}
