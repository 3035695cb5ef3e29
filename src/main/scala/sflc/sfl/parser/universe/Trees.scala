/*
 * Defines the abstract syntax tree node types for the parser, mixed into a Universe through the
 * self-type so nodes can use its Name, Symbol, Position and Operator types. Each Tree takes a
 * sequential id from a counter held by the enclosing instance and carries a mutable position and
 * bit width. Nodes that mix in SymTree also hold a symbol. Child nodes are found generically by
 * walking each case class's Product fields. Text output is delegated to an unparser that the
 * concrete Universe supplies through newTreeUnparser, which toString calls.
 */
package sflc.sfl.parser.universe

import java.io.PrintWriter
import java.io.StringWriter

trait Trees {
    self: Universe =>

    /**
     * Incremented once in every Tree constructor, so ids start at 0 and rise by one per node built
     * through this instance.
     */
    private var nodeCount = 0

    /**
     * Implemented by the concrete Universe; toString calls it afresh on every call, each time with
     * a new writer.
     */
    def newTreeUnparser(out: PrintWriter): AbsTreeUnparser

    abstract class AbsTreeUnparser(out: PrintWriter) {
        def print(tree: Tree): Unit
        def flush(): Unit
    }

    /**
     * Root node of the abstract syntax tree
     */
    abstract class Tree extends Product {
        /**
         * Read before the increment below, so the first tree built gets id 0 and the second gets
         * 1.
         */
        val id = nodeCount
        nodeCount += 1

        private[this] var rawpos: Position = NoPosition

        /** The position of the tree
         */
        def pos = rawpos
        def pos_=(pos: Position): Unit = rawpos = pos
        def setPos(pos: Position): this.type = {
            rawpos = pos
            this
        }

        /**
         * The base Tree has no symbol: the getter returns null and the setter throws. SymTree
         * replaces both with a var, so setSymbol succeeds only on SymTree nodes.
         */
        def symbol: Symbol = null
        def symbol_=(sym: Symbol) {
            throw new UnsupportedOperationException("Symbol_= inapplicable for " + this)
        }
        def setSymbol(sym: Symbol): this.type = { symbol = sym; this }

        def isEmpty = false
        def isDef = false
        def hasSymbol = false

        /**
         * Stays 0 until setBitWidth is called; nothing here computes it.
         */
        var bitWidth = 0

        def setBitWidth(n: Int): Unit = {
            bitWidth = n
        }

        def getBitWidth(): Int = {
            bitWidth
        }

        /** The direct child trees of this tree
         * EmptyTrees are always omitted.  Lists are flattened.
         */
        def children: List[Tree] = {
            // Fields that are neither a Tree nor a List yield nothing, and EmptyTree is dropped.
            // Nested lists are flattened recursively, so ParBlock(List(Ident(a), EmptyTree)) gives
            // List(Ident(a)).
            def subtrees(x: Any): List[Tree] = x match {
                case EmptyTree      => Nil
                case t: Tree        => List(t)
                case xs: List[_]    => xs flatMap subtrees
                case _              => Nil
            }
            productIterator.toList flatMap subtrees
        }

        /**
         * Renders through the Universe's unparser into a string buffer. The flush is needed so
         * buffered output reaches the buffer before it is read.
         */
        override def toString(): String = {
            val buffer = new StringWriter()
            val printer = newTreeUnparser(new PrintWriter(buffer))
            printer.print(this)
            printer.flush()
            buffer.toString
        }

        /**
         * Because Tree defines equals and hashCode concretely, the case classes below do not
         * generate their own. Nodes therefore compare by reference, so two Ident nodes with the
         * same name are unequal.
         */
        override def hashCode(): Int = super.hashCode()

        override def equals(that: Any): Boolean = that.asInstanceOf[AnyRef] eq this
    }

    trait SymTree extends Tree {
        override def hasSymbol = true
        /**
         * Starts as NoSymbol rather than the null returned by the base getter.
         */
        override var symbol: Symbol = NoSymbol
    }

    trait RefTree extends SymTree {
            def name: Name
    }

    abstract class DefTree extends Tree with SymTree {
            def name: Name
            override def isDef = true
    }

    trait TermTree extends Tree

    /**
     * The single empty node; isEmpty is true only here, and children skips it.
     */
    case object EmptyTree extends TermTree {
        override def isEmpty = true
    }

    trait LitTree extends TermTree

    /**
     * '''————————————————————————————————————'''
     *
     *   Basic node types
     *
     * '''————————————————————————————————————'''
     */

    /**
     * Circuit top
     */
    case class Top(defs: List[Tree]) extends Tree

    /**
     * Module and circuit definitions share this shape: a name plus one body tree.
     */
    abstract class ModuleOrCircuitDef extends DefTree {
        def body: Tree
    }

    case class ModuleDef(name: Name, body: Tree) extends ModuleOrCircuitDef

    case class CircuitDef(name: Name, body: Tree) extends ModuleOrCircuitDef

    case class ModuleDecl(name: Name, termDefs: List[Tree], paramDecls: List[Tree]) extends DefTree

    case class ExternalTerminalDecl(ty: Int, terms: List[Tree]) extends Tree

    case class TerminalDecl(name: Name, width: Tree) extends DefTree

    case class MemDecl(name: Name, width: Tree, size: Tree) extends DefTree

    case class ElementDef(elemType: ElementType, elems: List[Tree]) extends Tree

    case class ModuleElementDef(name: Name, elems: List[Name]) extends DefTree

    case class MCBody(modDecls: List[Tree],
            extTermElemDefs: List[Tree],
            cltTermParamDefs: List[Tree],
            stageTaskParamDefs: List[Tree],
            commonActDef: Tree,
            actDefs: List[Tree],
            stageOpDefs: List[Tree]) extends Tree

    case class StageDef(name: Name, taskDef: List[Tree]) extends DefTree

    case class TaskDef(name: Name, params: List[Name]) extends DefTree

    case class Instruct(term: Tree, act: Tree) extends Tree

    case class InstrArg(term: Tree, params: List[Name]) extends Tree

    case class Stage(name: Name, stateDefs: List[Tree], segmentDefs: List[Tree],
                firstState: Tree, commonAct: Tree,
                stateActs: List[Tree], segmentActs: List[Tree]) extends DefTree

    case class StateDef(states: List[Name]) extends Tree

    case class SegmentDef(segments: List[Name]) extends Tree

    case class FirstStateDef(name: Name) extends Tree

    case class StateActionDef(name: Name, act: Tree) extends Tree

    case class SegmentActionDef(name: Name, states: List[Tree], firstState: Tree,
                commonAct: Tree, stateActs: List[Tree]) extends Tree


    case class ParBlock(body: List[Tree]) extends Tree

    case class AltBlock(body: Tree) extends Tree

    case class AnyBlock(body: Tree) extends Tree

    case class IfBlock(cond: Tree, act: Tree) extends Tree

    case class AltAnyBody(condActs: List[Tree], elseAct: Tree) extends Tree

    case class CondAction(cond: Tree, act: Tree) extends Tree

    case class ElseAction(act: Tree) extends Tree

    case class Move(lhs: Tree, rhs: Tree) extends Tree

    case class DotRef(name: Name, name2: Name) extends RefTree

    case class Ref(name: Name) extends RefTree

    case class WriteToReg(reg: Name, rhs: Tree) extends Tree

    case class WriteToMem(mem: Name, addr: Tree, rhs: Tree) extends Tree

    case class Goto(label: Name) extends Tree

    case class SegmentCall(name: Name, statToReturn: Name) extends Tree

    case class Return() extends Tree

    case class Generate(stage: Name, task: Name, args: List[Tree]) extends Tree

    case class Relay(stage: Name, task: Name, args: List[Tree]) extends Tree

    case class Finish() extends Tree

    case class InvokeAct(ctlTerm: Tree, args: List[Tree]) extends Tree

    case class InvokeStat(ctlTerm: Tree, args: List[Tree]) extends Tree

    case class EmptyStat() extends Tree

    /**
     * '''————————————————————————————————————'''
     *
     *   Subclass to represent operations with special
     *   typing rules or evaluation rules
     *
     * '''————————————————————————————————————'''
     */

    abstract class ExprTree extends Tree {def op: Operator}

    case class BinExpr(op: Operator, left: Tree, right: Tree) extends ExprTree

    case class UnaryExpr(op: Operator, left: Tree) extends ExprTree

    /**
     * SignExt, BitExtract and InvokeRef fix their operator instead of taking one, so code can read
     * op the same way on every ExprTree.
     */
    case class SignExt(expr: Tree, width: Tree) extends ExprTree {
        def op = OP_HASH
    }

    case class BitExtract(expr: Tree, hiPos: Tree, loPos: Tree) extends ExprTree {
        def op = OP_EXTRACT
    }

    case class InvokeRef(act: Tree, name: Name) extends ExprTree {
        def op = OP_INVOKEREF
    }

    case class MemRef(name: Name, addr: Tree) extends RefTree

    case class Ident(name: Name) extends RefTree

    /**
     * A null constant fails this check at construction time.
     */
    case class Literal(value: Constant) extends TermTree {
        assert(value != null)
    }

    /**
     * This overload returns an IntConst, not a Literal node, so Literal(3) builds IntConst(3). A
     * Constant argument builds a Literal instead.
     */
    def Literal(value: Int): IntConst = new IntConst(value)

    case class IntConst(value: Int) extends LitTree

    case class HexConst(s: String) extends LitTree

    case class OctConst(s: String) extends LitTree

    case class BinConst(s: String) extends LitTree

    /**
     * The default traverse does nothing and does not recurse; a subclass must override it and walk
     * the tree itself, for example through children.
     */
    class Traverser {
        def traverse(tree: Tree): Unit = {}
    }
}
