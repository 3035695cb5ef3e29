package sflc.trees

/**
 * Dumps a tree as nested `(Tag field ...)` text. Subclasses say how each node, list and tag is
 * printed; `NL` and `NL2` among a tag's fields break the line.
 */
abstract class TreePrinter {

  /** Breaks the line and aligns what follows after the tag. */
  case object NL
  /** Breaks the line and indents what follows two columns past the opening parenthesis. */
  case object NL2

  /** A newline, then n spaces. */
  def nl(n: Int): String = "\n" + " " * n

  def pr(n: Int, obj: Any): String
  def pr(n: Int, list: List[Any]): String
  def pr(n: Int, tag: String, args: Any*): String

  def print(tree: Any): String = pr(0, tree)
}
