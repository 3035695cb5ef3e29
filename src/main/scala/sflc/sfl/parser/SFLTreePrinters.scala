/*
 * Renders a parsed SFL syntax tree as parenthesised, indented text, one "(Tag field ...)" group
 * per node. The tree-level pr matches each node kind and hands its tag and fields to the variadic
 * pr. That pr appends each field after the tag and recurses back through the typed overloads for
 * names, constants, operators, lists and subtrees. Layout is steered by NL and NL2 markers placed
 * between fields, and the column n threaded through every call sets how far nested text is
 * indented. Unknown nodes, constants, terminal codes and field types print as ??? markers instead
 * of failing.
 */
package sflc.sfl.parser

import sflc.trees.TreePrinter

/**
 * Can only be mixed into a SymbolTable; the node and constant classes matched below come from the
 * universe Trees and Constants traits it extends.
 */
trait SFLTreePrinters extends universe.Trees with universe.Constants
{ self: SymbolTable =>

  protected object SFLTreePrinter {
    def apply() = new SFLTreePrinter
  }

  class SFLTreePrinter extends TreePrinter {
    /**
     * n is the column where this node's "(" starts. For example, Top(defs) at n = 0 has the head
     * "(Top", so the column becomes 4, and the defs list is opened with " (" and its items are
     * printed at column 6.
     */
    def pr(n: Int, obj: Tree): String = obj match {
      case EmptyTree => pr(n, "EmptyTree")

      // Top
      case Top(defs) =>
        pr(n, "Top", defs)

      // Definition
      case ModuleDef(name, body) =>
        pr(n, "ModuleDef", name, NL2, body)

      case CircuitDef(name, body) =>
        pr(n, "CircuitDef", name, NL2, body)

      case ModuleDecl(name, termDefs, paramDefs) =>
        pr(n, "ModuleDecl", name, NL2, termDefs, NL2, paramDefs)

      // The terminal kind is an Int token code, so it is turned into its keyword first and then
      // passed as a plain string field.
      case ExternalTerminalDecl(ty, terms) =>
        val s1 = prTerminalType(ty)
        pr(n, "ExternalTerminalDecl", s1, NL2, terms)

      case TerminalDecl(name, width) =>
        pr(n, "TerminalDecl", name, width)

      case MemDecl(name, width, size) =>
        pr(n, "MemDecl", name, NL2, width, NL2, size)

      case ElementDef(elemType, elems) =>
        // The element type has no case of its own in the variadic pr, so it is shown through its
        // toString inside an ElementType group.
        val et = prElementType(elemType)
        pr(n, "ElementDef", et, NL2, elems)

      case ModuleElementDef(name, elems) =>
        pr(n, "ModuleElementDef", name, NL2, elems)

      case MCBody(modDecls, extTermElemDefs, cltTermParamDefs, stageTaskParamDefs,
                  commonActDef, actDefs, stageOpDefs) =>
        pr(n, "MCBody", NL2, modDecls, NL2, extTermElemDefs, NL2, cltTermParamDefs, NL2,
           stageTaskParamDefs, NL2, commonActDef, NL2, actDefs, NL2, stageOpDefs)

      case StageDef(name, taskDef) =>
        pr(n, "StageDef", name, NL2, taskDef)

      case TaskDef(name, params) =>
        pr(n, "TaskDef", name, NL2, params)

      case Instruct(term, act) =>
        pr(n, "Instruct", term, NL2, act)

      case InstrArg(term, params) =>
        pr(n, "InstrArg", term, NL2, params)

      case Stage(name, stateDefs, segmentDefs, firstState, commonAct, stateActs, segmentActs) =>
        pr(n, "Stage", name, NL2, stateDefs, NL2, segmentDefs, NL2, firstState, NL2, commonAct, NL2,
           stateActs, NL2, segmentActs)

      case StateDef(states) =>
        pr(n, "StateDef", NL2, states)

      case SegmentDef(segments) =>
        pr(n, "SegmentDef", NL2, segments)

      case FirstStateDef(name) =>
        pr(n, "FirstStateDef", name)

      case StateActionDef(name, act) =>
        pr(n, "StateActionDef", name, NL2, act)

      case SegmentActionDef(name, states, firstState, commonAct, stateActs) =>
        pr(n, "SegmentActionDef", name, NL2, states, NL2, firstState, NL2, commonAct, NL2, stateActs)

      // ComplexAction
      case ParBlock(body) =>
        pr(n, "ParBlock", NL2, body)

      case AltBlock(body) =>
        pr(n, "AltBlock", NL2, body)

      case AnyBlock(body) =>
        pr(n, "AnyBlock", NL2, body)

      case IfBlock(cond, act) =>
        pr(n, "IfBlock", NL2, cond, NL2, act)

      case AltAnyBody(condActs, elseAct) =>
        pr(n, "AltAnyBody", NL2, condActs, NL2, elseAct)

      case CondAction(cond, act) =>
        pr(n, "CondAction", NL2, cond, NL2, act)

      case ElseAction(act) =>
        pr(n, "ElseAction", act)

      // SimpleAction (Assignment)
      case Move(lhs, rhs) =>
        // NL keeps the column just after the tag (5 for "(Move" at n = 0) instead of moving to n +
        // 2 as NL2 does, so rhs is laid out under lhs.
        pr(n, "Move", lhs, NL, rhs)

      case DotRef(name, name2) =>
        pr(n, "DotRef", name, NL, name2)

      case Ref(name) =>
        pr(n, "Ref", name)

      case WriteToReg(reg, rhs) =>
        pr(n, "WriteToReg", reg, NL, rhs)

      case WriteToMem(mem, addr, rhs) =>
        pr(n, "WriteToMem", mem, NL, addr, NL, rhs)

      // SimpleAction (Control)
      case Goto(label) =>
        pr(n, "Goto", label)

      case SegmentCall(name, statToReturn) =>
        pr(n, "SegmentCall", name, NL2, statToReturn)

      case Return() =>
        pr(n, "Return")

      case Generate(stage, task, args) =>
        pr(n, "Generate", stage, NL2, task, NL2, args)

      case Relay(stage, task, args) =>
        pr(n, "Relay", stage, NL2, task, NL2, args)

      case Finish() =>
        pr(n, "Finish")

      case InvokeAct(ctlTerm, args) =>
        pr(n, "InvokeAct", ctlTerm, NL2, args)

      case InvokeStat(ctlTerm, args) =>
        pr(n, "InvokeStat", ctlTerm, NL2, args)

      case EmptyStat() =>
        pr(n, "EmptyStat")

      // NonLeafExpr
      case BinExpr(op, left, right) =>
        pr(n, "BinExpr", op, NL2, left, NL2, right)

      case UnaryExpr(op, left) =>
        pr(n, "UnaryExpr", op, NL2, left)

      case SignExt(expr, width) =>
        pr(n, "SignExt", expr, NL, width)

      case BitExtract(expr, hiPos, loPos) =>
        pr(n, "BitExtract", expr, NL2, hiPos, NL2, loPos)

      // LeafExpr
      case InvokeRef(act, name) =>
        pr(n, "InvokeRef", NL, act, NL ,name)

      case MemRef(name, addr) =>
        pr(n, "MemRef", name, NL, addr)

      case Ident(name) =>
        pr(n, "Ident", name)

      case IntConst(v) =>
        pr(n, "IntConst", v)

      case HexConst(s) =>
        pr(n, "HexConst", s)

      case OctConst(s) =>
        pr(n, "OctConst", s)

      case BinConst(s) =>
        pr(n, "BinConst", s)

      // Any node kind without a case prints its own toString inside a ??? group rather than
      // raising a MatchError.
      case _ =>
        "(???: " + obj + ")"
    }

    /**
     * Only the codes INPUT to INSTRSELF have names. Any other value prints a placeholder rather
     * than raising an error.
     */
    private def prTerminalType(ty: Int): String = ty match {
      case Tokens.INPUT => "input"
      case Tokens.OUTPUT => "output"
      case Tokens.BIDIRECT => "bidirect"
      case Tokens.INSTRIN => "instrin"
      case Tokens.INSTROUT => "instrout"
      case Tokens.INSTRSELF => "instrself"
      case _ => "[TerminalType: ???]"
    }

    private def prElementType(elemType: ElementType): String =
      "(ElementType " + elemType.toString + ")"

    /**
     * Each constant prints as a tag with its value; the hex, binary and octal forms also carry
     * their width as a second field.
     */
    private def pr(n: Int, cst: Constant): String = cst match {
      case IntConstant(v) =>
        pr(n, "IntConstant", v)

      case HexConstant(v, width) =>
        pr(n, "HexConstant", v, width)

      case BinConstant(v, width) =>
        pr(n, "BinConstant", v, width)

      case OctConstant(v, width) =>
        pr(n, "OctConstant", v, width)

      case _ => "(Constant ???: " + cst + ")"
    }

    /**
     * A name prints as a one-field group such as "(Name foo)"; n is not used because the text is a
     * single piece.
     */
    private def pr(n: Int, name: Name): String = pr(n, "Name " + name + "")

    /**
     * Operators print bare, with no parentheses, so a BinExpr shows its operator directly after
     * the tag.
     */
    private def pr(n: Int, name: Operator): String = name.toString

    /** Text is printed as a tag with no fields. */
    private def pr(n: Int, str: String): String = "(" + str + ")"

    /**
     * Joins the items of a list, each printed at column n, with nl(n) between items. Nested lists,
     * options and each value kind go to their own overload, and any other value becomes ???.
     */
    override def pr(n: Int, list: List[Any]): String =
      list.foldLeft[String ]("") {
        (res, x) =>
          // An empty accumulator marks the first item, so no separator is put before it.
          val sep = if (res == "") "" else nl(n)
          val s = x match {
            case str: String     => pr(n, str)
            case l: List[_]      => pr(n, l)
            case o: Option[_]    => pr(n, o)
            case name: Name      => pr(n, name)
            case cst: Constant   => pr(n, cst)
            case op: Operator    => pr(n, op)
            case tree: Tree      => pr(n, tree)
            case _ => "???"
          }
          res + sep + s
  }

    /**
     * Builds "(tag field field ...)". The fold carries the current column for NL along with the
     * text built so far, starting at n plus the head length, which is one more than the tag
     * length.
     */
    override def pr(n: Int, tag: String, args: Any*): String = {
      val head = "(" + tag
      var m1 = n + head.length
      val m2 = n + 2
      val s = args.foldLeft[(Int, String)]((m1, "")) {
        (res, a) =>
          val m = res._1
          val s = a match {
            // NL breaks the line but keeps the column, so the fields after it line up with the
            // earlier ones.
            case NL           => (m, nl(m))
            // NL2 resets the column to n + 2 and carries it forward. In MCBody, for example, each
            // section starts on its own line two columns right of the opening parenthesis.
            case NL2          => (m2, nl(m2))
            case str: String  => (m, " " + str)
            case int: Int     => (m, " " + int.toString)
            case long: Long   => (m, " " + long.toString)
            // A list is opened with " (", so its items begin two columns right of m and are
            // printed at m + 2. The closing parenthesis follows the last item directly.
            case l: List[_]   => (m, " (" + pr(m + 2, l) + ")")
            // Single values are printed at m + 1, the column just after their leading space.
            case o: Option[_] => (m, " " + pr(m + 1, o))
            case nm: Name     => (m, " " + pr(m + 1, nm))
            case cst: Constant=>(m, " " + pr(m + 1, cst))
            case op:Operator  => (m, " " + pr(m + 1, op))
            case tr: Tree     => (m, " " + pr(m + 1, tr))
            // A field type with no case, such as a Boolean, prints its toString in brackets
            // instead of failing.
            case _            => (m, " [??? " + a + "]")
          }
          (s._1, res._2 + s._2)
      }
      // Only the text is kept from the fold; the final column is dropped.
      head + s._2 + ")"
    }
  
    /**
     * Generic entry point. The value is cast to Tree, so callers must pass a Tree; any other
     * object raises ClassCastException before anything is printed.
     */
    override def pr(n: Int, obj: Any): String = pr(n, obj.asInstanceOf[Tree])
  }
}
