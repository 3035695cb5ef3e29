package sflc.sfl.parser.util

object Chars {

  /** The end of input. */
  final val SU = '\u001a'

  /** The value of ch as a digit in the given base, or -1 if it is none. */
  def digit2int(ch: Char, base: Int): Int = Character.digit(ch, base)

  def isLineBreakChar(ch: Char): Boolean = ch == '\n' || ch == '\r'
}
