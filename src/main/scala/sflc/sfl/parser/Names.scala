package sflc.sfl.parser

import scala.collection.mutable.HashMap

/**
 * Names are interned: there is one TermName for each string, and its start is its index in this
 * table, so a name's start identifies it (the scanner's keyword table is indexed by it).
 */
trait Names extends universe.Names {

  private val termNames = new HashMap[String, TermName]

  abstract class Name(val start: Int, private val str: String) {
    def length: Int = str.length
    /** SFL identifiers need no encoding. */
    def encode: Name = this
    def toMacroName: Name = this
    override def toString(): String = str
  }

  final class TermName private[Names] (start: Int, str: String) extends Name(start, str)

  def newTermName(s: String): TermName =
    termNames.getOrElseUpdate(s, new TermName(termNames.size, s))

  implicit def stringToTermName(s: String): TermName = newTermName(s)
}
