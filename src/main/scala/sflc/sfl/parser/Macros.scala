/*
 * Stores textual macro definitions keyed by name, spread over hash maps by name length. A nested
 * Macro scope writes each definition both to its own tables and to the top-level Macro object.
 * Lookups fall back to that object when a name is missing locally. MacroReader turns a stored
 * definition's characters into a scanner input.
 */
package sflc.sfl.parser

import scala.collection.mutable.HashMap
import sflc.sfl.parser.util.{ CharArrayReader, Chars }

trait Macros { self:SymbolTable =>

  /**
   * Top-level scope: it has no previous macro, and lookups stop here.
   */
  object Macro extends Macro(null) {
    override def topLevel:Boolean = true
  }

  class Macro( val prevMacro:Macro ) {

    // macros are bucketed by name length; the last table holds all longer names
    val MACRO_TABLE_NUM = 16
    val macroTables = new Array[HashMap[Name,MacroEntry]](MACRO_TABLE_NUM)
    clear()

    def topLevel:Boolean = false

    def clear() = for ( i <- (0 to MACRO_TABLE_NUM-1) ) macroTables(i) = HashMap.empty

    def regMacro(name:Name,str:String):Unit = {

      val s = name.toString()
      val len = name.length
      val entry = new MacroEntry(s,str)

      // Names shorter than 15 go to the table of their own length; longer ones share the last. For
      // example, length 3 goes to table 3 and length 20 to table 15.
      if ( len < MACRO_TABLE_NUM-1 ) {
        // A redefinition is reported, and the new entry then replaces the old one.
        if ( macroTables(len) contains s ) {
          val ent = macroTables(len)(s)
          println("*** Macro: duplicate definition: "+s + ", prev='"+ent.str+"', new='"+str+"'")
        }
        macroTables(len)(s) = entry
        // Mirroring into the top-level tables lets any scope find the name later.
        if ( !topLevel ) Macro.macroTables(len)(s) = entry

      } else {
        macroTables(MACRO_TABLE_NUM-1)(s) = entry
        if ( !topLevel ) Macro.macroTables(MACRO_TABLE_NUM-1)(s) = entry
      }
    }

    def isMacro(name:Name):Boolean = {
      val s = name.toString()
      val len = name.length
      val map = if ( len<MACRO_TABLE_NUM-1 ) macroTables(len) else macroTables(MACRO_TABLE_NUM-1)
      map get s match {
        case Some(entry) => true
        // A name missing locally falls back to the top-level scope.
        case None => if ( topLevel ) false else Macro.isMacro(name)
      }
    }

    def get(name:Name):String = {
      val s = name.toString()
      val len = name.length
      val map = if ( len<MACRO_TABLE_NUM-1 ) macroTables(len) else macroTables(MACRO_TABLE_NUM-1) 
      map get s match {
        case Some(entry) => entry.str
        // Gives an empty string when no scope defines the name.
        case None => if ( topLevel ) "" else Macro.get(name)
      }
    }

    def newMacroReader(name:Name):MacroReader = {
      val s = name.toString()
      val len = name.length
      val map = if ( len<MACRO_TABLE_NUM-1 ) macroTables(len) else macroTables(MACRO_TABLE_NUM-1)
      map get s match {
        case Some(entry) => new MacroReader(entry.defs)
        // Gives null when no scope defines the name, so callers must check.
        case None => if ( topLevel ) null else Macro.newMacroReader(name)
      }
    }

    def dump = {
      println("=== macros ===")
      // Prints tables from the longest-name bucket down to length zero.
      for ( i <- (0 to MACRO_TABLE_NUM-1).reverse ) for ( m <- macroTables(i).keys ) {
        val entry = macroTables(i)(m)
        println(i+": "+m+": "+entry.str)
      }
      println("---")
    }

  }

  class MacroEntry( val name:String, definition:String ) {

    /**
     * One slot longer than the definition, to hold the end-of-input marker.
     */
    val defs:Array[Char] = new Array[Char](definition.length+1)
    val str:String = definition

    setDefinition(definition)

    def setDefinition(s:String) = {
      var i = 0
      while ( i < definition.length ) {
        defs(i) = definition.charAt(i)
        i += 1
      }
      // end-of-input marker for the reader
      defs(i) = Chars.SU

    }

  }

  /**
   * Reads straight from the given array, and errors are printed without using the offset.
   */
  class MacroReader(chars:Array[Char]) extends CharArrayReader {
    override val buf:Array[Char] = chars

    override def error(off:Int,msg:String):Unit =
      println("*** Error: "+msg)

  }

}
