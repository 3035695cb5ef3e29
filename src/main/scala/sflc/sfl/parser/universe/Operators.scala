/*
 * Declares operator tags as final vals of a mixin trait, each holding its source spelling and
 * whether it takes two operands, and each built through three factory methods. Operator does not
 * override equals, so operators compare by instance, and a lookup by spelling has to read op.
 */
package sflc.sfl.parser.universe

trait Operators {

  class Operator(val op: String, val isBinary: Boolean) {
    /**
     * The auxiliary constructor defaults to binary, the same as newBinOperator.
     */
    def this(op: String) = this(op, isBinary = true)
    override def toString = op
  }

  /**
   * This is the general form; the two methods below fix isBin to true or false.
   */
  def newOperator(op: String, isBin: Boolean): Operator = new Operator(op, isBin)
  def newBinOperator(op: String): Operator = new Operator(op, isBinary = true)
  def newUnaryOperator(op: String): Operator = new Operator(op, isBinary = false)

  final val OP_OR           = newBinOperator("|")
  final val OP_EOR          = newBinOperator("@")
  final val OP_AND          = newBinOperator("&")
  final val OP_CONCAT       = newBinOperator("||")
  final val OP_STAR         = newBinOperator("*")
  final val OP_PLUS         = newBinOperator("+")
  final val OP_RSHIFT       = newBinOperator(">>")
  final val OP_LSHIFT       = newBinOperator("<<")
  final val OP_EQEQ         = newBinOperator("==")
  final val OP_NOT          = newUnaryOperator("^")
  final val OP_SLASHOR      = newUnaryOperator("/|")
  final val OP_SLASHEOR     = newUnaryOperator("/@")
  final val OP_SLASHAND     = newUnaryOperator("/&")
  final val OP_SLASH        = newUnaryOperator("/")
  final val OP_BKSLASH      = newUnaryOperator("\\")
  final val OP_HASH         = newBinOperator("#")
  final val OP_EXTRACT      = newBinOperator("<>")
  final val OP_INVOKEREF    = newBinOperator(".")
  final val OP_UNKNOWN      = newBinOperator("<???>")
}
