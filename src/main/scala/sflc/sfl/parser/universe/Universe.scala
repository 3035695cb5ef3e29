package sflc.sfl.parser.universe

/**
 * Universe base class, combining symbols, constants, operators, element types, names and trees.
 */
abstract class Universe extends Symbols with Constants with Operators with ElementTypes with Names with StdNames with Trees {
  /**
   * Abstract so each concrete universe chooses its own position representation.
   */
  type Position
  val NoPosition: Position
}
