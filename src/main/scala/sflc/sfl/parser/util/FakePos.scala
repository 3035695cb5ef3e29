package sflc.sfl.parser.util

/** A fake position that only carries a message. */
case class FakePos(msg: String) extends Position {
	/**
	 * Debug output is the message alone, with no file or offset.
	 */
	override def dbgString: String = msg
}
