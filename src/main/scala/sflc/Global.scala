package sflc

import sflc.reporters.ConsoleReporter
import sflc.sfl.parser.SymbolTable
import sflc.sfl.parser.util.SourceFile
import sflc.verilog.ASTs

/**
 * The compiler's shared state: the symbol table, the trees and the reporter that the scanners and
 * parsers of one run report through.
 */
class Global(val reporter: ConsoleReporter) extends SymbolTable {

  type Token = Int
  type Offset = Int

  /** One source file with the trees and outputs made from it. */
  class CompilationUnit(val source: SourceFile) extends CompilationUnitTrait {
    var body: Tree = EmptyTree
    var verilogBody: List[ASTs.AST] = Nil
    var code: String = ""
    var output: String = ""

    def position(offset: Int): Position = source.position(offset)

    def error(pos: Position, msg: String): Unit = reporter.error(pos, msg)
    def warning(pos: Position, msg: String): Unit = reporter.warning(pos, msg)
    def deprecationWarning(pos: Position, msg: String): Unit = reporter.warning(pos, msg)
    def incompleteInputError(pos: Position, msg: String): Unit = reporter.error(pos, msg)
  }
}
