/*
 * Models SFL literal constants for the parser: each one gives an integer value, its text form, its
 * radix and a bit width. Decimal IntConstant is always 32 bits wide, while hex, binary and octal
 * constants keep their digits as text with an explicit width.
 */
package sflc.sfl.parser.universe

/*
 *  This trait allows the parser to access object in the Constants.scala.
 */

trait Constants { this: Universe =>

  final val NoTag     = 0
  final val IntTag    = 1

  abstract class Constant {
    def intValue: Int
    def strValue: String
    def getBase: Int
    def isOne() = intValue == 1
    def isZero() = intValue == 0
    def getBitWidth(): Int
  }

  abstract class BitConstant extends Constant {
    def width: Int
    def getBitWidth() = width
  }

  case class IntConstant(v: Int) extends Constant {
    def intValue = v
    def strValue = v.toString
    def getBase = 10
    def getBitWidth() = 32
  }
  case class HexConstant(v: String, width: Int) extends  BitConstant {
    /**
     * Text-based constants report 0 here, so isZero() returns true and isOne() false whatever
     * their digits are.
     */
    def intValue = 0
    def strValue = v
    def getBase = 16
  }
  case class BinConstant(v: String, width: Int) extends  BitConstant {
    def intValue = 0
    def strValue = v
    def getBase = 2
  }
  case class OctConstant(v: String, width: Int) extends  BitConstant {
    def intValue = 0
    def strValue = v
    def getBase = 8
  }
}
