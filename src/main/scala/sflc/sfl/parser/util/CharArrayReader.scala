package sflc.sfl.parser.util

/** Reads the characters of buf one at a time into ch. */
abstract class CharArrayReader {

  val buf: Array[Char]

  /** The last character read; Chars.SU once the input is exhausted. */
  var ch: Char = _

  /** The offset of the next character to read. */
  var charOffset: Int = 0

  def error(off: Int, msg: String): Unit

  def nextChar(): Unit = {
    if (charOffset >= buf.length) ch = Chars.SU
    else {
      ch = buf(charOffset)
      charOffset += 1
    }
  }
}
