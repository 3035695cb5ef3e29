/*
 * Holds one line's text together with its line number; the companion builds instances without new.
 */
package sflc.sfl.parser.util

class SourceLine(val linenum: Int, val content: String) {

	def getLineNumber(): Int = {
		linenum
	}

	def getContent(): String = {
		content
	}
}

object SourceLine {
	def apply(linenum: Int, content: String) = new SourceLine(linenum, content)
}
