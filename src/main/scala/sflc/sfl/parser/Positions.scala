/*
 * Exposes the util position types to the symbol table. rangePos builds only an offset position at
 * point.
 */
package sflc.sfl.parser

import sflc.sfl.parser.util

trait Positions { self:SymbolTable =>

  type Position = util.Position

  val NoPosition = util.NoPosition

  def rangePos(source: util.SourceFile, start: Int, point: Int, end: Int): util.OffsetPosition =
    new util.OffsetPosition(source, point)

}
