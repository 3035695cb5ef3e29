/*
 * Singleton Position for anything without a location; its debug string is simply "NoPosition".
 */
package sflc.sfl.parser.util

case object NoPosition extends Position {
	override def dbgString: String = toString
}
