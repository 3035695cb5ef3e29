package sflc.sfl.parser.universe

trait StdNames {
  // Requires mixing into Universe, which supplies Name and newTermName.
  self: Universe =>

  /**
    * Standard names used in sfl code
    */
  class StandardNames {
    val EMPTY: Name = newTermName("")
  }

  val sflname: StandardNames
}
