/*
 * Turns SFL hardware-description source into a list of AST nodes. The companion object's parse
 * first runs a line-level pipeline: LineParser, then CommentEraser, Include and Macro, then
 * LineParser.expandLines back into one string. It then hands that string to a token-based grammar
 * in the class. The class pairs StandardTokenParsers with the SLexical lexer, whose delimiters and
 * reserved words are registered as the object is built. Any failure is printed to stdout and
 * turned into an empty list.
 */
package sflc.sfl.parser1
import scala.util.parsing.combinator.syntactical.StandardTokenParsers
import scala.util.parsing.combinator.ImplicitConversions
import scala.util.parsing.input.{ CharArrayReader, StreamReader }
import java.io.Reader

import SFLASTs._
import sflc.verilog.CommentSkipReader

/**
 * Entry point that runs the preprocessing stages and then the grammar.
 */
object NewSFLParser {
  /**
   * Each stage takes the previous stage's output, so the order Include before Macro before
   * expansion is fixed here. A successful grammar parse never yields an empty list, because
   * compilation_unit needs at least one definition, so an empty result always means a failure that
   * was printed.
   */
  def parse(reader: Reader): List[AST] = {
    val parser = new NewSFLParser
    val result1 = LineParser.parse(reader)
    if (!result1.successful) {
      println("error: " + result1)
      List()
    } else {
      // Stages run only when the line parse succeeded; get would throw on a failed result.
      val lines2 = CommentEraser.eraseComment(result1.get)
      val lines3 = Include.handleLines(lines2)
      val lines4 = Macro.handleLines(lines3)
      val source = LineParser.expandLines(lines4)
      // Uses the String overload, so the already-expanded text is scanned without the
      // CommentSkipReader wrapper.
      val parseResult = parser.parse(source)
      parseResult match {
        case Left(_) =>
          println("error: " + parseResult)
          List()
        case Right(ast) => ast
      }
    }
  }
}

/**
 * Grammar for SFL declarations, modules and circuits, producing SFLASTs nodes; ImplicitConversions
 * lets the ^^ patterns destructure ~ chains.
 */
class NewSFLParser extends StandardTokenParsers with ImplicitConversions {  
  /**
   * Must stay a val that is initialised before the delimiter and reserved-word registration at the
   * bottom of the class body, since that code runs in constructor order and reads lexical.
   */
  override val lexical = new SLexical
  
  /**
   * Wraps the raw reader so that CommentSkipReader filters the characters before scanning. phrase
   * demands that all tokens be consumed, so trailing text after the last definition gives Left.
   */
  def parse(in: Reader): Either[String, List[AST]] = {
    val reader = StreamReader(new CommentSkipReader(in))
    val tokens = new lexical.Scanner(reader)
    phrase(compilation_unit)(tokens) match {
      case Success(ast, _) => Right(ast)
      case e: NoSuccess => Left("parse error: " + e.msg)
    }
  }

  /**
   * Same as the Reader overload but scans the string as-is, with no comment skipping.
   */
  def parse(in: String): Either[String, List[AST]] = {
    val reader = new CharArrayReader(in.toCharArray)
    val tokens = new lexical.Scanner(reader)
    phrase(compilation_unit)(tokens) match {
      case Success(ast, _) => Right(ast)
      case e: NoSuccess => Left("parse error: " + e.msg)
    }
  }
  
  /*-------------------------------------------------------------------*
   *
   *  grammer rules
   * 
   *-------------------------------------------------------------------*/
  def compilation_unit:Parser[List[AST]] =
    	// One or more definitions; the d~rep(d) then cons pattern used throughout builds non-empty
    	// lists.
    	definition~rep(definition) ^^
      	{case d~ds => d::ds} 

  /**
   * Each alternative starts with a distinct keyword, so at most one can get past its first token.
   */
  def definition:Parser[AST] =
      	module_declaration |
        module_definition |
        circuit_definition 

  /**
   * Terminal definitions must come before instr_arg parameters inside a declare block.
   */
  def module_declaration:Parser[AST] =
        "declare"~identifier~"{"~opt(external_terminal_definition_list)~opt(parameter_declaration_list)~"}" ^^
        {case _~id~_~td~pd~_ => ModuleDecl(id,td,pd)} 

  def module_definition:Parser[AST] =
        "module"~identifier~module_or_circuit_body ^^
        {case _~id~b => ModuleDef(id, b)} 

  def circuit_definition:Parser[AST] =
        "circuit"~identifier~module_or_circuit_body ^^
        {case _~id~b => CircuitDef(id, b)} 

  /**
   * Every section is optional but must appear in exactly this order. For example, a body with an
   * instruct followed by an instr_arg fails, because the instr_arg slot has already been passed
   * and "}" is expected.
   */
  def module_or_circuit_body:Parser[AST] =
        "{"~opt(module_declaration_list)~opt(external_terminal_definition_or_element_definition_list)~opt(control_terminal_parameter_definition_list)~
        opt(stage_and_task_parameter_definition_list)~opt(common_action_definition)~opt(action_definition_list)~opt(stage_operation_definition_list)~"}" ^^
        {case _~mdl~etdedl~ctpdl~stpdl~cac~adl~sodl~_ => MCBody(mdl,etdedl,ctpdl,stpdl,cac,adl,sodl)} 

  def module_declaration_list:Parser[List[AST]] =
        module_declaration~rep(module_declaration) ^^
        {case md~mds => md::mds} 

  def external_terminal_definition_or_element_definition_list:Parser[List[AST]] =
        external_terminal_definition_or_element_definition~
        rep(external_terminal_definition_or_element_definition) ^^
        {case d~ds => d::ds} 

  /**
   * Lets terminals and elements interleave in any order; the identity maps only widen the result
   * type to AST.
   */
  def external_terminal_definition_or_element_definition:Parser[AST] =
        external_terminal_definition ^^ {x => x} |
        element_definition ^^ {x => x}

  def external_terminal_definition_list:Parser[List[AST]] =
        external_terminal_definition~rep(external_terminal_definition) ^^
        {case d~ds => d::ds} 

  /**
   * input, output and bidirect take declarators that may carry widths, while instrin and instrout
   * take bare identifiers; the keyword string is kept as the first field of TerminalDef.
   */
  def external_terminal_definition:Parser[AST] =
        "input"~terminal_declarator_list~";" ^^
        {case _~ds~_ => TerminalDef("input",ds)} |
        "output"~terminal_declarator_list~";" ^^
        {case _~ds~_ => TerminalDef("output",ds)} |
        "bidirect"~terminal_declarator_list~";" ^^
        {case _~ds~_ => TerminalDef("bidirect",ds)} |
        "instrin"~terminal_list~";" ^^
        {case _~ts~_ => TerminalDef("instrin",ts)} |
        "instrout"~terminal_list~";" ^^
        {case _~ts~_ => TerminalDef("instrout",ts)} 

  def terminal_declarator_list:Parser[List[AST]]=
        terminal_declarator~rep("," ~> terminal_declarator) ^^
        {case t~ts => t::ts} 

  /**
   * For example, a<8> gives Terminal(Id("a"), Some(IntConst(8))), and a with no width gives a None
   * width.
   */
  def terminal_declarator:Parser[AST] =
        identifier~opt("<"~>int_constant<~">") ^^
        {case id~n => Terminal(id,n)} 

  def terminal_list:Parser[List[AST]] =
        identifier~rep("," ~> identifier) ^^
        {case t~ts => t::ts}

  /**
   * Keyword forms are tried first. Any other leading identifier is read as a submodule instance,
   * so adder a1, a2; gives Submodule(Id("adder"), List(Id("a1"), Id("a2"))).
   */
  def element_definition:Parser[AST] =
        "instrself"~terminal_list~";" ^^
        {case _~ts~_ => ElementDef("instrself",ts)} |
        "bus"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("bus",ts)} |
        "sel"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("sel",ts)} |
        "bus_v"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("bus_v",ts)} |
        "sel_v"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("sel_v",ts)} |
        "reg"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("reg",ts)} |
        "reg_ws"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("reg_ws",ts)} |
        "reg_wr"~terminal_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("reg_wr",ts)} |
        "mem"~memory_declarator_list~";" ^^
        {case _~ts~_ => ElementDef("mem",ts)} | 
        identifier~module_list~";" ^^
        {case id~ms~_ => Submodule(id,ms)}

  def memory_declarator_list:Parser[List[AST]] =
        memory_declarator~rep("," ~> memory_declarator) ^^
        {case d~ds => d::ds} 

  /**
   * For example, m[256]<8> gives MemDecl(Id("m"), IntConst(256), Some(IntConst(8))); the width in
   * angle brackets is optional.
   */
  def memory_declarator:Parser[AST] =
        identifier~"["~int_constant~"]"~opt("<"~>int_constant<~">") ^^
        {case id~_~sz~_~w => MemDecl(id,sz,w)} 

  def module_list:Parser[List[AST]] =
        identifier_list

  def parameter_declaration_list:Parser[List[AST]] =
        parameter_declaration~rep(parameter_declaration) ^^
        {case d~ds => d::ds} 

  /**
   * Inside declare, the argument list uses terminal_list and the target must be a plain
   * identifier.
   */
  def parameter_declaration:Parser[AST] =
        "instr_arg"~identifier~"("~opt(terminal_list)~")"~";" ^^
        {case _~id~_~ids~_~_ => InstrArg(id,ids)} 

  def control_terminal_parameter_definition_list:Parser[List[AST]] =
        control_terminal_parameter_definition~rep(control_terminal_parameter_definition) ^^
        {case d~ds => d::ds} 

  /**
   * If the first alternative sees "." instead of "(", it fails and the dotted form is tried,
   * producing a DotRef target.
   */
  def control_terminal_parameter_definition:Parser[AST] =
        "instr_arg"~identifier~"("~opt(identifier_list)~")"~";" ^^
        {case _~id~_~ids~_~_ => InstrArg(id,ids)} |
        "instr_arg"~identifier~"."~identifier~"("~opt(identifier_list)~")"~";" ^^
        {case _~id1~_~id2~_~ids~_~_ => InstrArg(DotRef(id1,id2),ids)} 

  def stage_and_task_parameter_definition_list:Parser[List[AST]] =
        stage_and_task_parameter_definition~rep(stage_and_task_parameter_definition) ^^
        {case d~ds => d::ds} 

  def stage_and_task_parameter_definition:Parser[AST] =
        "stage_name"~identifier~"{"~opt(task_parameter_definition_list)~"}" ^^
        {case _~id~_~tps~_ => StageDef(id,tps)} 

  def task_parameter_definition_list:Parser[List[AST]] =
        task_parameter_definition~rep(task_parameter_definition) ^^
        {case d~ds => d::ds} 

  def task_parameter_definition:Parser[AST]= 
        "task"~identifier~"("~opt(identifier_list)~")"~";" ^^
        {case _~id~_~ids~_~_ => TaskDef(id,ids)} 

  def common_action_definition:Parser[AST] =
        action

  def action_definition_list:Parser[List[AST]] =
        action_definition~rep(action_definition) ^^
        {case d~ds => d::ds} 

  /**
   * The dotted form swaps its order, so instruct s.t act gives Instruct(Id("t"), Some(Id("s")),
   * act), with the second name first.
   */
  def action_definition:Parser[AST] =
        "instruct"~identifier~action ^^ 
        {case _~id~a => Instruct(id,None,a)} |
        "instruct"~identifier~"."~identifier~action ^^ 
        {case _~id1~_~id2~a => Instruct(id2,Option(id1),a)} 

  def stage_operation_definition_list:Parser[List[AST]] =
        stage_operation_definition~rep(stage_operation_definition) ^^
        {case d~ds => d::ds} 

  /**
   * Like the module body, each section is optional but the order is fixed.
   */
  def stage_operation_definition :Parser[AST]=
        "stage"~identifier~"{"~opt(state_definition_list)~opt(segment_definition_list)~
        opt(first_state_definition)~opt(common_action_definition)~opt(state_action_definition_list)~
        opt(segment_action_definition_list)~"}" ^^ 
        {case _~id~_~s1~s2~fs~ca~a1~a2~_ => Stage(id,s1,s2,fs,ca,a1,a2)} 

  def state_definition_list:Parser[List[AST]] =
        state_definition~rep(state_definition) ^^
        {case d~ds => d::ds} 

  def state_definition:Parser[AST] =
        "state_name"~identifier_list~";" ^^
        {case _~ids~_ => StateDef(ids)} 

  def segment_definition_list:Parser[List[AST]] =
        segment_definition~rep(segment_definition) ^^
        {case d~ds => d::ds} 

  def segment_definition:Parser[AST] =
        "segment_name"~identifier_list~";" ^^
        {case _~ids~_ => SegmentDef(ids)} 

  def first_state_definition:Parser[AST] =
        "first_state"~identifier~";" ^^
        {case _~id~_ => FirstState(id)} 

  def state_action_definition_list:Parser[List[AST]] = 
        state_action_definition~rep(state_action_definition) ^^
        {case d~ds => d::ds} 

  def state_action_definition :Parser[AST]=
        "state"~identifier~action ^^
        {case _~id~a => StateAction(id,a)} 

  def segment_action_definition_list:Parser[List[AST]] =
        segment_action_definition~rep(segment_action_definition) ^^
        {case d~ds => d::ds} 

  /**
   * Unlike stage, a segment must have a first_state definition.
   */
  def segment_action_definition:Parser[AST]=
        "segment"~identifier~"{"~opt(state_definition_list)~first_state_definition~
        opt(common_action_definition)~opt(state_action_definition_list)~"}" ^^ 
        {case _~id~_~ss~fs~ca~sa~_ => SegmentAction(id,ss,fs,ca,sa)} 

  /**
   * if has no else branch; two-way choice goes through alt or any. Keyword-led forms come first,
   * and anything else falls through to single_action.
   */
  def action:Parser[AST] =
        "par"~"{"~opt(action_list)~"}" ^^ 
        {case _~_~as~_ => ParBlock(as)} |
        "alt"~alt_any_body ^^
        {case _~b => AltBlock(b)} |
        "any"~alt_any_body ^^
        {case _~b => AnyBlock(b)} |
        "if"~"("~condition~")"~action ^^
        {case _~_~c~_~a => IfBlock(c,a)} |
        single_action ^^ {case a => a}

  def action_list:Parser[List[AST]] =
        action~rep(action) ^^
        {case a~as => a::as} 

  /**
   * Needs at least one condition: action pair; an else, if present, must be last.
   */
  def alt_any_body:Parser[AST] =
        "{"~conditional_action_list~opt(else_action)~"}" ^^
        {case _~cas~ea~_ => AltAnyBody(cas,ea)} 

  def conditional_action_list:Parser[List[AST]] =
        conditional_action~rep(conditional_action) ^^
        {case a~as => a::as} 

  def conditional_action:Parser[AST] =
        condition~":"~action ^^ 
        {case c~_~a => ConditionalAction(c,a)} 

  def condition:Parser[AST] = expression 
  
  def else_action:Parser[AST] =
        "else"~":"~action ^^
        {case _~_~a => ElseAction(a)} 

  /**
   * Alternatives sharing a leading identifier are ordered so that a failure on the second token
   * backtracks to the next one. For example, a.b(x); fails at "=" in the assignment forms and
   * reaches the dotted InvokeStat. call takes at most one identifier argument, and a lone ";"
   * gives EmptyStat.
   */
  def single_action:Parser[AST] =
        identifier~"="~expression~";" ^^ 
        {case id~_~e~_ => Move(id,e)} |
        identifier~"."~identifier~"="~expression~";" ^^ 
        {case id1~_~id2~_~e~_ => Move(DotRef(id1,id2),e)} |
        identifier~":="~expression~";" ^^ 
        {case id~_~e~_ => WriteToReg(id,e)} |
        identifier~"["~expression~"]"~":="~expression~";" ^^ 
        {case id~_~e1~_~_~e2~_ => WriteToMem(id,e1,e2)} |
        "goto"~identifier~";" ^^
        {case _~id~_ => Goto(id)} |
        "call"~identifier~"("~opt(identifier)~")"~";" ^^ 
        {case _~id~_~id2~_~_ => SegmentCall(id,id2)} |
        "return"~";" ^^
        {case _~_ => Return()} |
        "generate"~identifier~"."~identifier~"("~opt(expression_list)~")"~";" ^^ 
        {case _~id1~_~id2~_~es~_~_ => Generate(id1,id2,es)} |
        "relay"~identifier~"."~identifier~"("~opt(expression_list)~")"~";" ^^ 
        {case _~id1~_~id2~_~es~_~_ => Relay(id1,id2,es)} |
        "finish"~";" ^^
        {case _~_ => Finish()} |
        identifier~"("~opt(expression_list)~")"~";" ^^ 
        {case id~_~es~_~_ => InvokeStat(id,es)} |
        identifier~"."~identifier~"("~opt(expression_list)~")"~";" ^^
        {case id1~_~id2~_~es~_~_ => InvokeStat(DotRef(id1,id2),es)} |
        ";" ^^
        {_ => EmptyStat()}

  def expression_list:Parser[List[AST]] =
        expression~rep("," ~> expression) ^^
        {case e~es => e::es}
  
  /**
   * Right-recursive with one precedence level, so all binary operators group to the right. a + b |
   * c gives Expr("+", a, Expr("|", b, c)), and other groupings need parentheses.
   */
  def expression:Parser[AST] =
        term~("||" | "@" | "&" | "|" | 
          "+" | ">>" | "<<" | "==")~expression ^^
        {case t~op~e => Expr(op,t,e)} |
        term ^^ {case t => t}
  
  /**
   * Prefix operators apply to a whole term, so ^^x nests two UnaryExpr nodes. 8#x gives SignExt(x,
   * IntConst(8)), with the expression first. x<7:0> gives BitExtract(x, IntConst(7),
   * Some(IntConst(0))), while x<3> leaves the second position None.
   */
  def term:Parser[AST] =
        ("^" | "/|"| "/@"| "/&"| "/" | "\\")~term ^^
        {case op~e => UnaryExpr(op,e)} |
        int_constant~"#"~term ^^
        {case n~_~e => SignExt(e,n)} |
        element~"<"~int_constant~opt(":"~>int_constant)~">" ^^
        {case e~_~pos1~pos2~_ => BitExtract(e,pos1,pos2)} |
        element ^^ {case e => e}
  
  /**
   * Longer forms come before their prefixes because alternation stops at the first success. If a.b
   * were tried before a.b(args).c, it would succeed and leave "(" for the caller, which would then
   * fail.
   */
  def element:Parser[AST] =
        "("~expression~")" ^^
        {case _~e~_ => e} |
        (hex_constant | oct_constant | bin_constant) ^^ { c => c } |
        identifier~"["~expression~"]" ^^ 
        {case id~_~e~_ => MemRef(id,e)} |
        identifier~"."~identifier~"("~opt(expression_list)~")"~"."~identifier ^^ 
        {case id1~_~id2~_~args~_~_~id3 =>InvokeRef(InvokeAct(DotRef(id1,id2),args),id3)} |
        identifier~"."~identifier ^^ 
        {case id1~_~id2 => DotRef(id1,id2)} |
        identifier~"("~opt(expression_list)~")"~"."~identifier ^^
        {case id1~_~args~_~_~id2 => InvokeRef(InvokeAct(id1,args),id2)} |
        identifier ^^ { id => id }
  
  /**
   * Wraps the scanned identifier text in Id; reserved words never reach here as identifiers.
   */
  def identifier:Parser[AST] =
    		ident ^^ { id => Id(id.toString) }

  def identifier_list:Parser[List[AST]] =
        identifier~rep("," ~> identifier) ^^
        {case id~ids => id::ids} 
        
  /**
   * toLong throws NumberFormatException if the token text is not a valid Long, and that exception
   * escapes parse instead of becoming a Left.
   */
  def int_constant:Parser[AST] =
        decLiteral ^^ {x => IntConst(x.toLong)}
        
  /**
   * Binary, octal and hex constants keep their raw token text; no numeric value is computed here.
   */
  def bin_constant:Parser[AST] =
        binLiteral ^^ {x => BinConst(x)}
  
  def oct_constant:Parser[AST] =
        octLiteral ^^ {x => OctConst(x)}
        
  def hex_constant:Parser[AST] =
        hexLiteral ^^ {x => HexConst(x)}
     
  /**
   * Matches by SLexical token class rather than by text, and returns the token's characters.
   */
  def hexLiteral:Parser[String] =
    elem("hex literal", _.isInstanceOf[lexical.NumericHexLit]) ^^ (_.chars)

  def octLiteral:Parser[String] =
    elem("oct literal", _.isInstanceOf[lexical.NumericOctLit]) ^^ (_.chars)

  def binLiteral:Parser[String] =
    elem("bin literal", _.isInstanceOf[lexical.NumericBinLit]) ^^ (_.chars)

  def decLiteral:Parser[String] =
    elem("dec literal", _.isInstanceOf[lexical.NumericLit]) ^^ (_.chars)
  
  def macroSymbol:Parser[String] =
    elem("macro symbol", _.isInstanceOf[lexical.MacroSymbol]) ^^ (_.chars)
        
  // register the language's delimiters and keywords with the lexer
  lexical.delimiters ++= Set(";", ",", "(", ")", "=", ":=", "[", "]",
    ":", ".", "{", "}", "||", "|", "@", "&", "+", ">>", "<<", "==", "^", "/|", "/@", "/&",
    "/", "\\", "#", "<" , ">")

  // Words listed here are scanned as keyword tokens, so they can never be identifiers, and the
  // grammar's matching string literals can match them. A keyword used in the grammar but left out
  // of this set would be scanned as an identifier and never match.
  lexical.reserved   ++= Set("module", "circuit", "declare", "input", "output" ,
      "bidirect", "instrin", "instrout", "instrself", "instr_arg", "bus", "sel", "bus_v",
      "sel_v", "reg", "reg_ws", "reg_wr", "mem", "stage", "stage_name", "task", "segment",
      "state", "state_name", "first_state", "segment_name", "instruct", "par", "alt",
      "any", "if", "else", "goto", "call", "return", "generate", "relay", "finish")
}
