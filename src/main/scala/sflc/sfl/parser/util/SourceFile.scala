package sflc.sfl.parser.util

abstract class SourceFile {

	def content: Array[Char]
	
	def sourceLines: Array[SourceLine]

	/** The length of the source file in number of lines */
  	def length: Int

  	/** The length of the source file in number of characters */
  	def size: Int

  	def filename: String

  	/** The position of character at given  offset in the underlying file */
  	def position(offset: Int): Position = {
    	// Offset equal to size fails, so end of file has no position.
    	assert(offset < size)
    	new OffsetPosition(this, offset)
  	}

  	def position(line: Int, column: Int): Position = new OffsetPosition(this, lineToOffset(line) + column)

  	def positionInUltimateSource(position: Position): Position = position

  	def isLineBreak(index: Int): Boolean

  	def offsetToLine(offset: Int): Int

  	def lineToOffset(index: Int): Int

  	def lineToString(index: Int): String = sourceLines(index).getContent

  	// Needs a non-whitespace character at or after offset, else indexing runs past the end.
  	final def skipWhitespace(offset: Int): Int = if (content(offset).isWhitespace) skipWhitespace(offset + 1) else offset

  	override def toString(): String = filename

  	def path = ""

  	def getDirectory(): String = {
    	// "a/b/x.sfl" gives "a/b"; no '/' gives "".
    	val i = filename.lastIndexOf('/')
    	if (i == -1) "" else filename.substring(0, i)
  	}

}
