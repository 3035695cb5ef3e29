package sflc.reporters

import sflc.sfl.parser.util.{ OffsetPosition, Position }

/** Prints each error or warning on the console as `file:line: error: message`. */
class ConsoleReporter {

  def error(pos: Position, msg: String): Unit = report(pos, "error: " + msg)

  def warning(pos: Position, msg: String): Unit = report(pos, "warning: " + msg)

  private def report(pos: Position, msg: String): Unit = pos match {
    case p: OffsetPosition => Console.println(p.dbgString + ": " + msg)
    case _ => Console.println(msg)
  }
}
