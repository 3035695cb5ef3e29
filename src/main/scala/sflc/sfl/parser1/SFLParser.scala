/*
 * Turns SFL hardware-description source into a list of AST nodes from SFLASTs. The companion
 * object's parse prepares the text first: LineParser splits the reader into lines, CommentEraser,
 * Include and Macro rewrite that line list in turn, and LineParser.expandLines joins it back into
 * one string for the grammar. The class is a combinator grammar on JavaTokenParsers, so whitespace
 * between tokens is skipped and `|` tries alternatives in the order written, backtracking on
 * failure. Both parse stages print the failed result and give an empty list, and a successful
 * parse always holds at least one definition.
 */
package sflc.sfl.parser1

import SFLASTs._
import util.parsing.combinator.JavaTokenParsers

/**
 * Runs the full pipeline from a reader to an AST list. Callers get no exception or result object,
 * so an empty list is the only failure signal.
 */
object SFLParser {
  def parse(reader: java.io.Reader): List[AST] = {
    val parser = new SFLParser()
    // `case result` is a plain binding that matches anything, so this match only names the
    // line-parse result.
    LineParser.parse(reader) match {
      case result => {
        // A failed line split stops the pipeline before preprocessing and prints the failure,
        // which carries its position and message.
        if (! result.successful) {
          println("error: " + result)
          List()
        }
        else {
          // Comments are removed before include and macro handling, so those stages see only
          // comment-free lines. Each stage takes the previous stage's list.
          val lines2 = CommentEraser.eraseComment(result.get)
          val lines3 = Include.handleLines(lines2)
          val lines4 = Macro.handleLines(lines3)
          val source = LineParser.expandLines(lines4)
          // This calls the String overload, so the grammar works on the expanded text rather than
          // on the reader.
          parser.parse(source) match {
            case result => {
              if (! result.successful) {
                println("error: " + result)
                List()
              }
              else {
                result.get
              }
            }
          }
        }
      }
    }
  }
}
/**
 * Each rule is a def, so parsers are built on demand and rules can refer to each other
 * recursively. Rules for one-or-more lists use the pattern `x ~ rep(x)`, consed into a non-empty
 * List.
 */
class SFLParser extends JavaTokenParsers {
  /**
   * parseAll fails unless the whole input is consumed, so trailing text that no definition accepts
   * makes the parse fail.
   */
  def parse(in: String): ParseResult[List[AST]] = {
    parseAll(compilation_unit, in)
  }

  def parse(reader: java.io.Reader): ParseResult[List[AST]] = {
    parseAll(compilation_unit, reader)
  }

  /**
   * Requires at least one top-level definition. An input holding only whitespace fails here.
   */
  def compilation_unit: Parser[List[AST]] =
      definition ~ rep(definition) ^^ { case d ~ ds => d :: ds } 

  def definition: Parser[AST] =
      module_declaration | module_definition | circuit_definition

  /**
   * Terminal and parameter sections are each optional but must come in this order. A missing
   * section becomes None in ModuleDecl.
   */
  def module_declaration: Parser[AST] =
      "declare" ~ identifier ~ "{" ~ opt(external_terminal_definition_list) ~ opt(parameter_declaration_list) ~ "}" ^^
        { case e1 ~ id ~ e2 ~ td ~ pd ~ e3 => ModuleDecl(id, td, pd) }

  def module_definition: Parser[AST] =
      "module" ~ identifier ~ module_or_circuit_body ^^
        { case e ~ id ~ body => ModuleDef(id, body) }

  def circuit_definition: Parser[AST] =
      "circuit" ~ identifier ~ module_or_circuit_body ^^
        { case e ~ id ~ body => CircuitDef(id, body) }

  /**
   * The seven body sections must appear in exactly this order, each at most once as a group. A
   * section placed out of order fails the body.
   */
  def module_or_circuit_body: Parser[AST] =
      "{" ~
        opt(module_declaration_list) ~
        opt(external_terminal_definition_or_element_definition_list) ~
        opt(control_terminal_parameter_definition_list) ~
        opt(stage_and_task_parameter_definition_list) ~
        opt(common_action_definition) ~
        opt(action_definition_list) ~
        opt(stage_operation_definition_list) ~
      "}" ^^
        { case e1 ~ mdl ~ etdedl ~ ctpdl ~ stpdl ~ cac ~ adl ~ sodl ~ e2 =>
             MCBody(mdl, etdedl, ctpdl, stpdl, cac, adl, sodl) }

  def module_declaration_list: Parser[List[AST]] =
      module_declaration ~ rep(module_declaration) ^^ { case md ~ mds => md :: mds }

  def external_terminal_definition_or_element_definition_list: Parser[List[AST]] =
      external_terminal_definition_or_element_definition ~
        rep(external_terminal_definition_or_element_definition) ^^ { case d ~ ds => d :: ds }

  /**
   * Keyword-led terminal definitions are tried first. element_definition ends with a bare
   * identifier form that would also accept words such as "input".
   */
  def external_terminal_definition_or_element_definition: Parser[AST] =
      external_terminal_definition ^^ { case x => x } |
      element_definition ^^ { case x => x }

  def external_terminal_definition_list: Parser[List[AST]] =
      external_terminal_definition ~ rep(external_terminal_definition) ^^  { case d ~ ds => d :: ds }

  /**
   * The kind keyword is stored as a string in TerminalDef. instrin and instrout take plain names
   * with no width, while the others accept an optional width.
   */
  def external_terminal_definition: Parser[AST] =
      "input" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ds ~ e => TerminalDef("input", ds) } |
      "output" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ds ~ e => TerminalDef("output", ds) } |
      "bidirect" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ds ~ e => TerminalDef("bidirect", ds) } |
      "instrin" ~ terminal_list ~ ";" ^^ { case k ~ ts ~ e => TerminalDef("instrin", ts) } |
      "instrout" ~ terminal_list ~ ";" ^^ { case k ~ ts ~ e => TerminalDef("instrout", ts) }

  def terminal_declarator_list: Parser[List[AST]] =
      terminal_declarator ~ rep("," ~> terminal_declarator) ^^ { case t ~ ts => t :: ts }

  /**
   * For example, "a<8>" gives Terminal(Id("a"), Some(IntConst(8))), and a plain "a" gives
   * Terminal(Id("a"), None).
   */
  def terminal_declarator: Parser[AST] =
      identifier ~ opt("<" ~> int_constant <~ ">") ^^ { case id ~ n => Terminal(id, n) }

  def terminal_list: Parser[List[AST]] =
      identifier ~ rep("," ~> identifier) ^^ { case t ~ ts => t :: ts }

  /**
   * The last alternative declares submodule instances. For example, "adder a1, a2;" gives
   * Submodule(Id("adder"), List(Id("a1"), Id("a2"))). It comes last because its leading identifier
   * would accept any of the keywords above.
   */
  def element_definition: Parser[AST] =
      "instrself" ~ terminal_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("instrself", ts) } |
      "bus" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("bus", ts) } |
      "sel" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("sel", ts) } |
      "bus_v" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("bus_v", ts) } |
      "sel_v" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("sel_v", ts) } |
      "reg" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("reg", ts) } |
      "reg_ws" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("reg_ws", ts) } |
      "reg_wr" ~ terminal_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("reg_wr", ts) } |
      "mem" ~ memory_declarator_list ~ ";" ^^ { case k ~ ts ~ e => ElementDef("mem", ts) } |
      identifier ~ module_list ~ ";" ^^ { case id ~ ms ~ e => Submodule(id, ms) }

  def memory_declarator_list: Parser[List[AST]] =
      memory_declarator ~ rep("," ~> memory_declarator) ^^ { case d ~ ds => d :: ds }

  /**
   * For example, "m[256]<8>" gives MemDecl(Id("m"), IntConst(256), Some(IntConst(8))). The word
   * count is required, and the width may be omitted.
   */
  def memory_declarator: Parser[AST] =
      identifier ~ "[" ~ int_constant ~ "]" ~ opt("<" ~> int_constant <~ ">") ^^
        { case id ~ e1 ~ sz ~ e2 ~ w => MemDecl(id, sz, w) }

  def module_list: Parser[List[AST]] =
      identifier_list

  def parameter_declaration_list: Parser[List[AST]] =
      parameter_declaration ~ rep(parameter_declaration) ^^ { case d ~ ds => d :: ds }

  /**
   * Inside a declaration, the argument list may be empty, for example "instr_arg f();", which
   * gives InstrArg(Id("f"), None).
   */
  def parameter_declaration: Parser[AST] =
      "instr_arg" ~ identifier ~ "(" ~ opt(terminal_list) ~ ")" ~ ";" ^^
        { case k ~ id ~ e1 ~ ids ~ e2 ~ e3 => InstrArg(id, ids) }

  def control_terminal_parameter_definition_list: Parser[List[AST]] =
      control_terminal_parameter_definition ~ rep(control_terminal_parameter_definition) ^^
         { case d ~ ds => d :: ds }

  /**
   * The plain form is tried first. For "instr_arg sub.f(x);" it fails at "." and backtracks to the
   * dotted form, giving InstrArg(DotRef(Id("sub"), Id("f")), Some(List(Id("x")))).
   */
  def control_terminal_parameter_definition: Parser[AST] =
      "instr_arg" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^
        { case k ~ id ~ e1 ~ ids ~ e2 ~ e3 => InstrArg(id, ids) } |
      "instr_arg" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^
        { case k ~ id1 ~ e1 ~ id2 ~ e2 ~ ids ~ e3 ~ e4 => InstrArg(DotRef(id1, id2), ids) }

  def stage_and_task_parameter_definition_list: Parser[List[AST]] =
      stage_and_task_parameter_definition ~ rep(stage_and_task_parameter_definition) ^^
         { case d ~ ds => d :: ds }

  def stage_and_task_parameter_definition: Parser[AST] =
      "stage_name" ~ identifier ~ "{" ~ opt(task_parameter_definition_list) ~ "}" ^^
        { case k ~ id ~ e1 ~ tps ~ e2 => StageDef(id, tps) }

  def task_parameter_definition_list: Parser[List[AST]] =
      task_parameter_definition ~ rep(task_parameter_definition) ^^
         { case d ~ ds => d :: ds }

  def task_parameter_definition: Parser[AST] =
      "task" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^
        { case k ~ id ~ e1 ~ ids ~ e2 ~ e3 => TaskDef(id, ids) }

  def common_action_definition: Parser[AST] =
      action

  def action_definition_list: Parser[List[AST]] =
      action_definition ~ rep(action_definition) ^^ { case d ~ ds => d :: ds }

  /**
   * In the dotted form, the second identifier becomes the instruction name and the first becomes
   * the qualifier. For example, "instruct sub.done ..." gives Instruct(Id("done"),
   * Some(Id("sub")), action).
   */
  def action_definition: Parser[AST] =
      "instruct" ~ identifier ~ action ^^ { case k ~ id ~ a => Instruct(id, None, a) } |
      "instruct" ~ identifier ~ "." ~ identifier ~ action ^^
        { case k ~ id1 ~ e ~ id2 ~ a => Instruct(id2, Option(id1), a) }

  def stage_operation_definition_list: Parser[List[AST]] =
      stage_operation_definition ~ rep(stage_operation_definition) ^^ { case d ~ ds => d :: ds }

  /**
   * As with module bodies, the stage sections are each optional but fixed in order.
   */
  def stage_operation_definition: Parser[AST] =
      "stage" ~ identifier ~ "{" ~
         opt(state_definition_list) ~
         opt(segment_definition_list) ~
         opt(first_state_definition) ~
         opt(common_action_definition) ~
         opt(state_action_definition_list) ~
         opt(segment_action_definition_list) ~
      "}" ^^ { case k ~ id ~ e1 ~ s1 ~ s2 ~ fs ~ ca ~ a1 ~ a2 ~ e2 =>
           Stage(id, s1, s2, fs, ca, a1, a2) }

  def state_definition_list: Parser[List[AST]] =
      state_definition ~ rep(state_definition) ^^ { case d ~ ds => d :: ds }

  def state_definition: Parser[AST] =
      "state_name" ~ identifier_list ~ ";" ^^ { case k ~ ids ~ e => StateDef(ids) }

  def segment_definition_list: Parser[List[AST]] =
      segment_definition ~ rep(segment_definition) ^^ { case d ~ ds => d :: ds }

  def segment_definition: Parser[AST] =
      "segment_name" ~ identifier_list ~ ";" ^^ { case k ~ ids ~ e => SegmentDef(ids) }

  def first_state_definition: Parser[AST] =
      "first_state" ~ identifier ~ ";" ^^ { case k ~ id ~ e => FirstState(id) }

  def state_action_definition_list: Parser[List[AST]] =
      state_action_definition ~ rep(state_action_definition) ^^ { case d ~ ds => d :: ds }

  def state_action_definition: Parser[AST] =
      "state" ~ identifier ~ action ^^ { case k ~ id ~ a => StateAction(id, a) }

  def segment_action_definition_list: Parser[List[AST]] =
      segment_action_definition ~ rep(segment_action_definition) ^^ { case d ~ ds => d :: ds }

  /**
   * Unlike a stage, a segment must declare first_state. The other sections are optional.
   */
  def segment_action_definition: Parser[AST] =
      "segment" ~ identifier ~ "{" ~
           opt(state_definition_list) ~
           first_state_definition ~
           opt(common_action_definition) ~
           opt(state_action_definition_list) ~
      "}" ^^ { case k ~ id ~ e1 ~ ss ~ fs ~ ca ~ sa ~ e2 =>
           SegmentAction(id, ss, fs, ca, sa) }

  /**
   * An if block takes one action and has no else branch. Branching with a default goes through alt
   * or any bodies.
   */
  def action: Parser[AST] =
      "par" ~ "{" ~ opt(action_list) ~ "}" ^^ { case k ~ e1 ~ as ~ e2 => ParBlock(as) } |
      "alt" ~ alt_any_body ^^ { case k ~ b => AltBlock(b) } |
      "any" ~ alt_any_body ^^ { case k ~ b => AnyBlock(b) } |
      "if" ~ "(" ~ condition ~ ")" ~ action ^^ { case k ~ e1 ~ c ~ e2 ~ a => IfBlock(c, a) } |
      single_action ^^ { case a => a }

  def action_list: Parser[List[AST]] =
      action ~ rep(action) ^^ { case a ~ as => a :: as }

  /**
   * Needs at least one condition:action pair, and the optional else action must come last.
   */
  def alt_any_body: Parser[AST] =
      "{" ~ conditional_action_list ~ opt(else_action) ~ "}" ^^
        { case e1 ~ cas ~ ea ~ e2 => AltAnyBody(cas, ea) }

  def conditional_action_list: Parser[List[AST]] =
      conditional_action ~ rep(conditional_action) ^^ { case a ~ as => a :: as }

  def conditional_action: Parser[AST] =
      condition  ~ ":" ~ action ^^ { case c ~ e ~ a => ConditionalAction(c, a) }

  def condition: Parser[AST] =
      expression

  def else_action: Parser[AST] =
      "else" ~ ":" ~ action ^^ { case k ~ e ~ a => ElseAction(a) }

  def single_action: Parser[AST] =
      // Assignment, register-write and memory-write forms are told apart by the token after the
      // identifier. Keyword statements such as "goto x;" first fail in these identifier forms and
      // then match their own alternative.
      identifier ~ "=" ~ expression ~ ";" ^^ { case id ~ e1 ~ ex ~ e2 => Move(id, ex) } |
      identifier ~ "." ~ identifier ~ "=" ~ expression ~ ";" ^^
        { case id1 ~ e1 ~ id2 ~ e2 ~ ex ~ e3 => Move(DotRef(id1, id2), ex) } |
      identifier ~ ":=" ~ expression ~ ";" ^^ { case id ~ e1 ~ ex ~ e2 => WriteToReg(id, ex) } |
      identifier ~ "[" ~ expression ~ "]" ~ ":=" ~ expression ~ ";" ^^
        { case id ~ e1 ~ e2 ~ e3 ~ e4 ~ e5 ~ e6 => WriteToMem(id, e2, e5) } |
      "goto" ~ identifier ~ ";" ^^ { case k ~ id ~ e => Goto(id) } |
      "call" ~ identifier ~ "(" ~ opt(identifier) ~ ")" ~ ";" ^^
        { case k ~ id ~ e1 ~ id2 ~ e2 ~ e3 => SegmentCall(id, id2) } |
      "return" ~ ";" ^^ { case k ~ e => Return() } |
      "generate" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
        { case k ~ id1 ~ e1 ~ id2 ~ e2 ~ es ~ e3 ~ e4 => Generate(id1, id2, es) } |
      "relay" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
        { case k ~ id1 ~ e1 ~ id2 ~ e2 ~ es ~ e3 ~ e4 => Relay(id1, id2, es) } |
      "finish" ~ ";" ^^ { case k ~ e => Finish() } |
      identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
        { case id ~ e1 ~ es ~ e2 ~ e3 => InvokeStat(id, es) } |
      identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" ^^
        { case id1 ~ e1 ~ id2 ~ e2 ~ es ~ e3 ~ e4 =>
             // Plain and dotted calls both produce InvokeStat. The dotted one wraps the target in
             // DotRef.
             InvokeStat(DotRef(id1, id2), es) } |
      ";" ^^ { case e => EmptyStat() }

  def expression_list: Parser[List[AST]] =
      expression ~ rep("," ~> expression) ^^ { case e ~ es => e :: es }

  /**
   * All binary operators share one level and group to the right. For example, "a + b & c" gives
   * Expr("+", a, Expr("&", b, c)). "||" is listed before "|" so that a double bar is not split.
   */
  def expression: Parser[AST] =
      term ~ ("||" | "@" | "&" | "|" | "+" | ">>" | "<<" | "==") ~ expression ^^
        { case t ~ op ~ e =>  Expr(op, t, e) } |
      term ^^ { case t => t }

  /**
   * The multi-character "/|", "/@" and "/&" come before "/" so the longer operator wins. For
   * example, "16#x" gives SignExt(x, IntConst(16)), and "a<7:0>" gives BitExtract(a, IntConst(7),
   * Some(IntConst(0))).
   */
  def term: Parser[AST] =
      ("^" | "/|" | "/@" | "/&" | "/" | "\\") ~ term ^^
        { case op ~ e => UnaryExpr(op, e) } |
      int_constant ~ "#" ~ term ^^ { case n ~ e ~ t => SignExt(t, n) } |
      element ~ "<" ~ int_constant ~ opt(":" ~> int_constant) ~ ">" ^^
        { case e1 ~ e2 ~ pos1 ~ pos2 ~ e3 => BitExtract(e1, pos1, pos2) } |
       element ^^ { case e => e }

  /**
   * The invocation-with-field form is tried before the plain "a.b" form. Otherwise "a.b(x).c"
   * would stop after "a.b" and leave the rest unparsed at a higher level.
   */
  def element: Parser[AST] =
      "(" ~ expression ~ ")" ^^ { case e1 ~ e ~ e2 => e } |
      (hex_constant | oct_constant | bin_constant) ^^ { case c => c } |
      identifier ~ "[" ~ expression ~ "]" ^^ { case id ~ e1 ~ e ~ e2 => MemRef(id, e) } |
      identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ "." ~ identifier ^^
        { case id1 ~ e1 ~ id2 ~ e2 ~ args ~ e3 ~ e4 ~ id3 =>
            InvokeRef(InvokeAct(DotRef(id1, id2), args), id3) } |
      identifier ~ "." ~ identifier ^^ { case id1 ~ e ~ id2 => DotRef(id1, id2) } |
      identifier ~ "(" ~ opt(expression_list) ~ ")" ~ "." ~ identifier ^^
        { case id1 ~ e1 ~ args ~ e2 ~ e3 ~ id2 => InvokeRef(InvokeAct(id1, args), id2) } |
      identifier ^^ { case id  => id }

  /**
   * ident accepts any Java-style identifier, keywords included. Only the ordering of alternatives
   * keeps keywords from being read as names.
   */
  def identifier: Parser[AST] =
      ident ^^ { case id =>
        Id(id.toString) }

  def identifier_list: Parser[List[AST]] =
      identifier ~ rep("," ~> identifier) ^^ { case id ~ ids => id :: ids }

  /**
   * A digit string beyond the Long range makes toLong throw NumberFormatException, which escapes
   * the parser instead of becoming a parse failure.
   */
  def int_constant: Parser[AST] =
      """[0-9]+""".r ^^ { case n => IntConst(n.toLong) }

  /**
   * The constant keeps its full text, prefix included, for example HexConst("0x1F"). Conversion to
   * a value happens elsewhere.
   */
  def hex_constant: Parser[AST] =
      """0x[0-9A-Fa-f]+""".r ^^ { case c => HexConst(c) } |
      """0X[0-9A-Fa-f]+""".r ^^ { case c => HexConst(c) }

  /**
   * Both the lower-case and upper-case prefix letters are accepted, and the matched text is stored
   * unchanged.
   */
  def oct_constant: Parser[AST] =
      """0o[0-7]+""".r ^^ { case c => OctConst(c) } |
      """0O[0-7]+""".r ^^ { case c => OctConst(c) }

  /**
   * Only the digits 0 and 1 may follow the prefix. Any other digit ends the match there.
   */
  def bin_constant: Parser[AST] =
      """0b[0-1]+""".r ^^ { case c => BinConst(c) } |
      """0B[0-1]+""".r ^^ { case c => BinConst(c) }
}
