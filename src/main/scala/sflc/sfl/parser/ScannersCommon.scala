/*
 * Declares what each scanner must supply: the current token code and name, plus offset-based
 * error, incomplete-input and deprecation reporting.
 */
package sflc.sfl.parser

import sflc.Global

trait ScannersCommon {
  val global:Global
  trait ScannerCommon extends CommonTokenData {
    def error(off: Int, msg: String): Unit
    def incompleteInputError(off: Int, msg: String): Unit
    def deprecationWarning(off: Int, msg: String): Unit
  }
  trait CommonTokenData {
    def token: Int
    def name: Names#TermName
  }
}
