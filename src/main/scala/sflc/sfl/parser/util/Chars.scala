package sflc.sfl.parser.util

object Chars {

  /** The end of input. */
  final val SU = '\u001a'

  /** The value of ch as a digit in the given base, or -1 if it is none. */
  def digit2int(ch: Char, base: Int): Int = {
    val d =
      if ('0' <= ch && ch <= '9') ch - '0'
      else if ('a' <= ch && ch <= 'z') ch - 'a' + 10
      else if ('A' <= ch && ch <= 'Z') ch - 'A' + 10
      else -1
    if (d < base) d else -1
  }

  def isLineBreakChar(ch: Char): Boolean = ch == '\n' || ch == '\r'
}
