package sflc.sfl.parser

import sflc.sfl.parser.util._
import sflc.verilog.ASTs

/*
 *  The main SFL tree class.
 */

trait Trees extends sflc.sfl.parser.universe.Trees { this: SymbolTable =>

  lazy val treeUnparser = newTreeUnparser()

  class Traverser extends super.Traverser {

    override def traverse(tree: Tree): Unit = super.traverse(tree)
  }

  object posAssigner extends Traverser {
    var pos: Position = _
    override def traverse(t: Tree) {
      t match {
        case EmptyTree => ()
        case _ =>
          // Only nodes without a position are stamped and descended into; a node that already has
          // one keeps it, and so does its whole subtree.
          if (t.pos == NoPosition) {
            t.setPos(pos)
            t.children foreach traverse
          }
      }
    }
  }

  /**
   *  A trait for the compilation unit.
   */
  trait CompilationUnitTrait {
    var body: Tree
    var verilogBody: List[ASTs.AST]
    var code: String
    val source: SourceFile
    var output: String
  }

  type CompilationUnit <: CompilationUnitTrait

  /**
   * Annotates a position to a tree and to its subtrees that have none.
   *
   */
  def atPos[T <: Tree](pos: Position)(tree: T): T = {
    // The position lives in the shared posAssigner, so it is set immediately before each
    // traversal.
    posAssigner.pos = pos
    posAssigner.traverse(tree)
    tree
  }

  /**
   * Creates an AST for a given Top.
   */
  def top(defs: List[Tree]) = new Top(defs)

  /**
   * Creates an AST for a given ModuleDef.
   */
  def ModuleDef(sym: Symbol, body: Tree) =
    // The tree takes the symbol's position, which also fills unpositioned nodes in body.
    atPos(sym.pos)(new ModuleDef(sym.name,body).setSymbol(sym))

  def CircuitDef(sym: Symbol, body: Tree) =
    atPos(sym.pos)(new CircuitDef(sym.name,body).setSymbol(sym))

  def ModuleDecl(sym: Symbol, terms: List[Tree], params: List[Tree]) =
    atPos(sym.pos)(new ModuleDecl(sym.name,terms,params).setSymbol(sym))

  def externalTerminalDecl(ty: Int, terms: List[Tree]) =
    new ExternalTerminalDecl(ty,terms)
  def terminalDecl(name: Name, width: Tree) = new TerminalDecl(name,width)
}
