package sflc.sfl.parser.util

/** A place in a source file, or none. */
abstract class Position {
  def dbgString: String
  /** The offset of the point, or default where there is none. */
  def pointOrElse(default: Int): Int = default
  def show: String = dbgString
}

/** The position of one character, given by its offset in the source. */
class OffsetPosition(val source: SourceFile, val point: Int) extends Position {
  override def pointOrElse(default: Int): Int = point
  /** The line, counted from 1. */
  def line: Int = source.offsetToLine(point) + 1
  def dbgString: String = source + ":" + line
}
