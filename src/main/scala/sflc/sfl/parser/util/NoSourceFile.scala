package sflc.sfl.parser.util

/** NoSourceFile represents source file when there is no source file. */
object NoSourceFile extends SourceFile {

  override def content: Array[Char] = Array()

  override def sourceLines: Array[SourceLine] = Array()

  /**
   * Length, size and offset/line lookups all return -1, so callers must check results before
   * indexing content or sourceLines.
   */
  override def length: Int = -1

  override def size: Int = -1

  override def isLineBreak(idx: Int): Boolean = false

  override def offsetToLine(offset: Int): Int = -1

  override def lineToOffset(index: Int): Int = -1

  /** The name of the source file. */
  override def filename: String = "<no file>"

  override def toString(): String = "<no source file>"
}
