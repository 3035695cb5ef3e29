package sflc.sfl.parser.universe

/**
  * Name type hierarchy
  */
trait Names {
  /**
   * The Null lower bound lets a Name be null.
   */
  type Name >: Null <: AnyRef
  def newTermName(s: String): Name
}
