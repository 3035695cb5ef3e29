/*
 * Renders SFL syntax trees back into source text, sending it to a PrintWriter, an OutputStream or
 * the console. The factory methods wrap the target in a PrintWriter and build a TreeUnparser. Its
 * print(tree) dispatches through printRaw by node kind and recurses into the children. Expression
 * nodes go through printExpr, which adds parentheses by comparing operator precedences.
 * Indentation is mutable state on the unparser: indent and undent move a margin that println
 * applies after each newline, so the column printers must keep them paired.
 */
package sflc.sfl.parser

import java.io.{PrintWriter, OutputStream, Writer}

trait TreeUnparsers {
  // The self-type means this trait can only be mixed into a SymbolTable, and the unparser uses
  // that table's members unqualified.
  self: SymbolTable =>

  def newTreeUnparser(writer: PrintWriter): TreeUnparser =
      new TreeUnparser(writer)

  /**
   * The PrintWriter is built without autoflush, so text may stay in it until flush is called.
   */
  def newTreeUnparser(stream: OutputStream): TreeUnparser =
      newTreeUnparser(new PrintWriter(stream))

  /**
   * With no target given, output goes through ConsoleWriter to Console.print.
   */
  def newTreeUnparser(): TreeUnparser =
      newTreeUnparser(new PrintWriter(ConsoleWriter))

  class TreeUnparser(out: PrintWriter) extends AbsTreeUnparser(out) {
    import scala.compat.Platform.EOL

    // tells us where we are with respect to indentation
    protected var indentMargin = 0

    // number of spaces to use for indentation
    protected val indentStep = 2

    // the indentation string
    protected var indentString = "                                        "

    /**
     * The group index sets the precedence, and a lower value binds more loosely. Every listed
     * binary operator shares one level and "#" binds tighter.
     */
    private val opGroups = Array(Set("==", "<<", ">>", "*", "+", "||", "&", "@", "|"),
                                 Set("#"))
    private val precedenceBase = 1

    private val precedence: Map[String, Int] =
        // With precedenceBase 1, "+" maps to 1 and "#" maps to 2. An operator missing from
        // opGroups makes the lookup in printExpr throw NoSuchElementException.
        Map[String, Int]() ++ (for (i <- 0 until opGroups.length; op <- opGroups(i)) yield (op, i + precedenceBase))

    /**
     * Unary expressions get 3 and bit extraction gets 4, so both bind tighter than every binary
     * operator.
     */
    private val unaryExprPrecedence = opGroups.length + precedenceBase

    private val bitExtractPrecedence = unaryExprPrecedence + 1

    def flush(): Unit = {
      out.flush
    }

    def indent {
      indentMargin += indentStep
    }

    def undent {
      indentMargin -= indentStep
    }

    protected def doPrintPositions = false

    def printPosition(tree: Tree) = if (doPrintPositions) print(tree.pos.show)

    def println() {
      out.println()
      // Doubles the padding until it covers the margin. For example, 40 spaces with a margin of 42
      // grows to 80, and then only the first 42 are written.
      while (indentMargin > indentString.length())
        indentString += indentString
      // A margin of zero or below, as after an extra undent, writes no padding.
      if (indentMargin > 0)
        out.write(indentString, 0, indentMargin)
    }

    /**
     * An empty tree prints nothing, not even the prefix.
     */
    def printOpt(prefix: String, tree: Tree): Unit = if (tree.isEmpty) () else { print(prefix); print(tree) }
    def printOpt(tree: Tree): Unit = printOpt("", tree)

    /**
     * The separator goes only between elements: an empty list prints nothing and a single element
     * prints no separator.
     */
    def printSeq[a](ls: List[a])(printelem: a => Unit)(printsep: => Unit): Unit = ls match {
      case List() => ;
      case List(x) => printelem(x)
      case x :: rest => printelem(x); printsep; printSeq(rest)(printelem)(printsep)
    }

    /**
     * Each element goes on its own line at the current margin, with a newline after start and
     * another before end.
     */
    def printColumnNoIndent(ts: List[Tree], start: String, sep: String, end: String) = {
      print(start); println()
      printSeq(ts){print}{print(sep); println()}; println()
      print(end)
    }

    /**
     * Indents before the first newline so the elements sit one step deeper. Undents before the
     * last newline so end lines up with start again.
     */
    def printColumn(ts: List[Tree], start: String, sep: String, end: String) = {
      print(start); indent; println()
      printSeq(ts){print}{print(sep); println()}; undent; println()
      print(end)
    }

    def printColumn(ts: List[Tree]): Unit = printColumn(ts, "", "", "")

    def printColumnNoIndent(ts: List[Tree]): Unit = printColumnNoIndent(ts, "", "", "")

    /**
     * Skips the newlines entirely for an empty list, so an empty block prints as "{}" on one line.
     */
    def printColumnOpt(ts: List[Tree]): Unit = if (!ts.isEmpty) printColumn(ts, "", "", "")

    def printRow(ts: List[Tree], start: String, sep: String, end: String) = {
      print(start); printSeq(ts){print}{print(sep)}; print(end)
    }

    def printRow(ts: List[Tree], sep: String): Unit = printRow(ts, "", sep, "")

    def printRow2(ts: List[Name], start: String, sep: String, end: String) = {
      print(start); printSeq(ts){print}{print(sep)}; print(end)
    }

    def printRow2(ts: List[Name], sep: String): Unit = printRow2(ts, "", sep, "")

    def print(str: String): Unit = out.print(str)

    def print(name: Name): Unit = print(name.toString)

    /**
     * A Constant is printed as its integer value.
     */
    def print(cst: Constant): Unit = print(cst.intValue.toString)

    def print(op: Operator): Unit = print(op.toString)

    /**
     * Adds parentheses only when the operator binds more loosely than the surrounding context
     * requires.
     */
    private def paren(opPrec: Int, prec: Int)(body: => Unit): Unit = {
      if (opPrec < prec) {
        print("(")
        body
        print(")")
      }
      else {
        body
      }
    }

    /**
     * The left operand needs a precedence one above the operator's, and the right operand needs
     * only the operator's own. So BinExpr(+, BinExpr(+, a, b), c) prints "(a + b) + c", while
     * BinExpr(+, a, BinExpr(+, b, c)) prints "a + b + c".
     */
    def printExpr(expr: Tree, prec: Int): Unit = expr match {
      case BinExpr(op, l, r) =>
        val opPrec = precedence(op.toString)
        paren(opPrec, prec) {
          printExpr(l, opPrec + 1)
          print(" ")
          print(op)
          print(" ")
          printExpr(r, opPrec)
        }
      case UnaryExpr(op, l) =>
        // The operand is printed at unary precedence, so a binary operand is wrapped: the operator
        // applied to a + b prints as the operator followed by "(a + b)".
        paren(unaryExprPrecedence, prec) {
          print(op)
          printExpr(l, unaryExprPrecedence)
        }
      // The width is printed before "#" and the extended expression after it, mirroring the
      // binary-operator rule.
      case SignExt(e, width) =>
        val opPrec = precedence("#")
        paren(opPrec, prec) {
          printExpr(width, opPrec + 1)
          print(" # ")
          printExpr(e, opPrec)
        }
      case BitExtract(e, hiPos, loPos) =>
        val opPrec = bitExtractPrecedence
        paren(opPrec, prec) {
          // Any operand but a plain element is wrapped in parentheses.
          printExpr(e, bitExtractPrecedence + 1)
          print("<")
          print(hiPos)
          // This compares object references. When both positions are the same tree it prints e<3>;
          // otherwise it prints e<7:0>, even when two distinct trees hold equal values.
          if (hiPos ne loPos) {
            print(":")
            print(loPos)
          }
          print(">")
        }
      // Any other node goes back through print(tree), so identifiers and constants inside
      // expressions use printRaw.
      case _ =>
        print(expr)
    }

    /**
     * Only the codes INPUT to INSTRSELF are mapped. Any other value throws MatchError.
     */
    def printTerminalType(ty: Int) = print(ty match {
      case Tokens.INPUT => "input"
      case Tokens.OUTPUT => "output"
      case Tokens.BIDIRECT => "bidirect"
      case Tokens.INSTRIN => "instrin"
      case Tokens.INSTROUT => "instrout"
      case Tokens.INSTRSELF => "instrself"
    })

    def print(elementType: ElementType): Unit = print(elementType.toString)

    /**
     * Each case writes the node's keyword and punctuation and recurses into its children through
     * print.
     */
    def printRaw(tree: Tree) = tree match {

      // EmptyTree is matched by equality first, so it never reaches the structural cases below.
      case tree if (EmptyTree == tree) =>
        print("<empty>")

      case tree @ Top(defs) =>
        printColumnNoIndent(defs, "", "", "")

      case tree @ ModuleDef(name, body) =>
        print("module "); print(name); print(body)

      case tree @ CircuitDef(name, body) =>
        print("circuit "); print(name); print(body)

      case tree @ ModuleDecl(name, termDefs, paramDecls) =>
        print("declare "); print(name); print(" {")
        printColumnOpt(termDefs); printColumnOpt(paramDecls); print("}")

      case tree @ ExternalTerminalDecl(ty, terms) =>
        printTerminalType(ty); print(" "); printRow(terms, ", "); print(";")

      case tree @ TerminalDecl(name, width) =>
        print(name);
        // only a literal width other than one is printed
        width match {
          case IntConst(w) => if (w == 1) () else { print("<"); print(width); print(">") }
          case _ =>
        }

      case tree @ MemDecl(name, width, size) =>
        print(name); print("["); print(size); print("]<"); print(width); print(">")

      case tree @ ElementDef(ty, elems) =>
        print(ty); print(" "); printRow(elems, ", "); print(";")

      case tree @ ModuleElementDef(name, elems) =>
        print(name); print(" "); printRow2(elems, ", "); print(";")

      case tree @ MCBody(modDecls, extTermElemDefs, cltTermParamDefs, stageTaskParamDefs, commonActDef, actDefs, stageOpDefs) =>
        // Flattens every section into one column in a fixed order, and leaves out commonActDef
        // when it is empty.
        val body = modDecls ::: extTermElemDefs ::: cltTermParamDefs ::: stageTaskParamDefs :::
                   (if (commonActDef.isEmpty) Nil else List(commonActDef)) ::: actDefs ::: stageOpDefs
        print(" {"); printColumnOpt(body); print("}")

      case tree @ StageDef(name, taskDef) =>
        print("stage_name "); print(name); print(" {"); printColumn(taskDef); print("}")

      case tree @ TaskDef(name, params) =>
        print("task "); print(name); printRow2(params, "(", ", ", ");")

      case tree @ Instruct(term, act) =>
        print("instruct "); print(term); print(" "); print(act)

      case tree @ InstrArg(term, params) =>
        print("instr_arg "); print(term); printRow2(params, "(", ", ", ");")

      case tree @ Stage(name, stateDefs, segmentDefs, firstState, commonAct, stateActs, segmentActs) =>
        print("stage "); print(name); print(" {")
        // Sections are printed in this fixed order, and firstState and commonAct are left out when
        // they are empty.
        printColumnOpt(stateDefs ::: segmentDefs :::
                       (if (firstState.isEmpty) Nil else List(firstState)) :::
                       (if (commonAct.isEmpty) Nil else List(commonAct)) :::
                       stateActs ::: segmentActs)
        print("}")

      case tree @ StateDef(states) =>
        print("state_name "); printRow2(states, ", "); print(";")

      case tree @ SegmentDef(segments) =>
        print("segment_name "); printRow2(segments, ", "); print(";")

      case tree @ FirstStateDef(name) =>
        print("first_state "); print(name); print(";")

      case tree @ StateActionDef(name, act) =>
        print("state "); print(name); print(" "); print(act)

      case tree @ SegmentActionDef(name, states, firstState, commonAct, stateActs) =>
        print("segment "); print(name); print(" {")
        printColumnOpt(states ::: (if (firstState.isEmpty) Nil else List(firstState)) :::
                       (if (commonAct.isEmpty) Nil else List(commonAct)) ::: stateActs)
        print("}")

      case tree @ ParBlock(body) =>
        // The body is braced and indented here, while alt and any delegate to their AltAnyBody
        // child, which adds the braces itself.
        print("par "); printColumn(body, "{", "", "}")

      case tree @ AltBlock(body) =>
        print("alt "); print(body)

      case tree @ AnyBlock(body) =>
        print("any "); print(body)

      case tree @ IfBlock(cond, act) =>
        print("if ("); print(cond); print(") "); print(act)

      case tree @ AltAnyBody(condActs, elseAct) =>
        // When there is an else action, it is always printed after all the conditional actions.
        val body = if (elseAct == EmptyTree) condActs else (condActs ::: List(elseAct))
        print("{"); printColumnOpt(body); print("}")

      case tree @ CondAction(cond, act) =>
        // The condition starts at precedence 0, so its outermost operator is never parenthesized.
        printExpr(cond, 0); print(": "); print(act)

      case tree @ ElseAction(act) =>
        print("else: "); print(act)

      case tree @ Move(lhs, rhs) =>
        print(lhs); print(" = "); print(rhs); print(";")

      case tree @ DotRef(name, name2) =>
        print(name); print("."); print(name2)

      case tree @ Ref(name) =>
        print(name)

      case tree @ MemRef(name, addr) =>
        print(name); print("["); print(addr); print("]")

      case tree @ WriteToReg(reg, rhs) =>
        print(reg); print(" := "); print(rhs); print(";")

      case tree @ WriteToMem(mem, addr, rhs) =>
        print(mem); print("["); print(addr); print("]"); print(" := "); print(rhs); print(";")

      case tree @ Goto(label) =>
        print("goto "); print(label); print(";")

      case tree @ SegmentCall(name, statToReturn) =>
        print("call "); print(name); print("("); print(statToReturn); print(");")

      case tree @ Return() =>
        print("return;")

      case tree @ Generate(stage, task, args) =>
        print("generate "); print(stage); print("."); print(task); printRow(args, "(", ", ", ");")

      case tree @ Relay(stage, task, args) =>
        print("relay "); print(stage); print("."); print(task); printRow(args, "(", ", ", ");")

      case tree @ Finish() =>
        print("finish;")

      case tree @ InvokeAct(ctlTerm, args) =>
        // An invocation used as an action has no trailing semicolon, while InvokeStat below closes
        // with ");".
        print(ctlTerm); printRow(args, "(", ", ", ")")

      case tree @ InvokeStat(ctlTerm, args) =>
        print(ctlTerm); printRow(args, "(", ", ", ");")

      case tree @ EmptyStat() =>
        print(";")

      // A top-level expression enters printExpr at precedence 0, so only nested subexpressions get
      // parentheses.
      case tree: BinExpr =>
        printExpr(tree, 0)
      case tree: UnaryExpr =>
        printExpr(tree, 0)
      case tree: SignExt =>
        printExpr(tree, 0)
      case tree: BitExtract =>
        printExpr(tree, 0)

      case tree @ InvokeRef(act, name) =>
        print(act); print("."); print(name)

      case tree @ Ident(name) =>
        print(name)

      case tree @ IntConst(value) =>
        print(value.toString)

      case tree @ HexConst(s) =>
        print(s)

      case tree @ BinConst(s) =>
        print(s)

      case tree @ OctConst(s) =>
        print(s)

      // An unrecognised node prints a placeholder naming its class instead of throwing.
      case _ =>
        print("<unknown tree of class "+tree.getClass+">")
    }

    /**
     * This is the single entry point for trees. The position prefix appears only when
     * doPrintPositions is overridden to return true.
     */
    override def print(tree: Tree): Unit = {
      printPosition(tree)
      printRaw(tree)
    }

    def print(unit: CompilationUnit) {
      print("// SFL source: " + unit.source + EOL)
      // A null body prints "<null>". Either way a final newline is added and the writer is
      // flushed.
      if (unit.body ne null) { print(unit.body); println() } else print("<null>"); println(); flush
    }
  }

  /**
   * Adapts Console.print to the Writer interface. close and flush do nothing because output goes
   * straight to Console.print.
   */
  object ConsoleWriter extends Writer {
    override def write(str: String) = Console.print(str)

    /**
     * Builds a String from the requested slice of the character buffer and forwards it to the
     * String overload.
     */
    def write(cbuf: Array[Char], off: Int, len: Int) {
      val str = new String(cbuf, off, len)
      write(str)
    }

    def close() {
      /* ignore */
    }

    def flush() {
      /* ignore */
    }
  }
}
