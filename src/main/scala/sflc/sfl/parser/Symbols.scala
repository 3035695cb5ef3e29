package sflc.sfl.parser

trait Symbols extends sflc.sfl.parser.universe.Symbols { self: SymbolTable =>

  /**
   * Shared counter; each new Symbol increments it before reading, so the first symbol built gets
   * id 1.
   */
  private var ids = 0
  def symbolCount = ids // statistics

  val emptySymbolArray = new Array[Symbol](0)

  /** The class for all symbols */
  abstract class Symbol extends AbsSymbol {

    /** Raw name of the symbol; always null */
    var rawname = null

    def name: Name = rawname

    private var rawpos: Position = NoPosition

    /** The `rawpos` field is mutable; setter and getter that use it are provided here. */
    def pos = rawpos
    /**
     * Returns this so that setPos can be chained.
     */
    def setPos(pos: Position): this.type = { rawpos = pos; this }

    /** Unique number of this symbol, taken from the running symbol count */
    val id = { ids += 1; ids }

    /** Period during which this symbol is valid. */
    var validTo: Period = NoPeriod
  }

  private var nextexid = 0
  /**
   * Yields "_1", "_2", and so on; the counter is never reset.
   */
  private def freshExistentialName(): String = { nextexid += 1; "_" + nextexid }

  /** This is the implementation of the <code>NoSymbol</code> object.
   */
  object NoSymbol extends Symbol

}
