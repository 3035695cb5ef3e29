/*
 * Command-line driver that parses one source file and prints the resulting tree twice, first as
 * is, then through the tree printer.
 */
package sflc.sfl.parser

import sflc.Global
import sflc.reporters.ConsoleReporter
import sflc.sfl.parser.util.SFLSourceFile

object TestParser {

  object ScannerTest extends {
    val global: Global = new Global(new ConsoleReporter())
  } with Scanners

  /**
   * The early definition assigns global before the Parsers body initializes.
   */
  object ParserTest extends {
    val global: Global = new Global(new ConsoleReporter())
  } with Parsers

  def main(args : Array[String]) {
    val default_file = "test.sfl"
    val file =
      // Uses test.sfl when no argument is given and ignores any extra arguments.
      if (args.length < 1) { default_file }
      else args(0)
      
      println(s"file: ${file}")
      parseAndPrint(file)
  }

  def parseAndPrint(filename: String): Unit = {
    val sourceFile = new SFLSourceFile(filename)
    val compilationUnit = new ParserTest.global.CompilationUnit(sourceFile)

    val parser = new ParserTest.UnitParser(compilationUnit)
    var t = parser.parse()
    println(s"result: ${t}")

    val treePrinter = new ParserTest.global.SFLTreePrinter()
    println(s"tree:\n${treePrinter.print(t)}")
  }
}
