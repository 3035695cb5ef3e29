package sflc.sfl.parser.universe

trait Symbols {
  self: Universe =>

  /**
    * An object representing an sfl language entity together with its name
    */
  abstract class AbsSymbol {
    // Every AbsSymbol subclass must also be a Symbol, so this can be used as one.
    self: Symbol =>
    /**
      * Name of the symbol
      */
    def name: Name
  }

  /**
    * The type of symbols representing entities in a sfl program.
    */
  type Symbol >: Null <: AbsSymbol

  /**
    * A special <code>Symbol</code> that indicates its absence.
    */
  val NoSymbol: Symbol
}
