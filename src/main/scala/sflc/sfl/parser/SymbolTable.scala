/*
 * Mixes name, symbol, tree, printer, position and macro traits into one abstract universe.
 */
package sflc.sfl.parser

import sflc.sfl.parser.universe.{ Universe => SflUniverse }

abstract class SymbolTable extends SflUniverse
  with Names with Symbols with SFLNames
  with Trees with SFLTreePrinters with TreeUnparsers
  with Positions
  with Macros {

  type Period = Int
  final val NoPeriod = 0

}
