/*
 * Builds, through newTermName, one TermName for each keyword and reserved signal name of the
 * hardware description language, plus two bracketed names for error and no-symbol cases. The trait
 * has to be mixed into a SymbolTable, as its self-type demands, because TermName and newTermName
 * come from that table's universe. Each name is a val on the sflname object, so it is built when
 * that object is first used and is the same value on every later access from that instance.
 */
package sflc.sfl.parser

import sflc.sfl.parser.universe.StdNames

/**
 * The self-type gives the nested object access to SymbolTable members without SFLNames extending
 * SymbolTable itself.
 */
trait SFLNames extends StdNames{ self : SymbolTable =>

  /**
   * Term names for the language's keywords, plus the clock, reset, power and scan signal names.
   */
  object sflname extends StandardNames {

    /**
     * Each name's text is the lowercase spelling written in the source, so SEL_Vkw is sel_v; the
     * kw suffix and upper case exist only in the Scala field names.
     */
    val MODULEkw: TermName = newTermName("module")
    val CIRCUITkw: TermName = newTermName("circuit")
    val DECLAREkw: TermName = newTermName("declare")
    val INPUTkw: TermName = newTermName("input")
    val OUTPUTkw: TermName = newTermName("output")
    val BIDIRECTkw: TermName = newTermName("bidirect")
    val INSTRINkw: TermName = newTermName("instrin")
    val INSTROUTkw: TermName = newTermName("instrout")
    val INSTRSELFkw: TermName = newTermName("instrself")
    val SELkw: TermName = newTermName("sel")
    val SEL_Vkw: TermName = newTermName("sel_v")
    val BUSkw: TermName = newTermName("bus")
    val BUS_Vkw: TermName = newTermName("bus_v")
    val REGkw: TermName = newTermName("reg")
    val REG_WSkw: TermName = newTermName("reg_ws")
    val REG_WRkw: TermName = newTermName("reg_wr")
    val MEMkw: TermName = newTermName("mem")
    val INSTR_ARGkw: TermName = newTermName("instr_arg")
    val STAGE_NAMEkw: TermName = newTermName("stage_name")
    val TASKkw: TermName = newTermName("task")
    val INSTRUCTkw: TermName = newTermName("instruct")
    val STAGEkw: TermName = newTermName("stage")
    val STATE_NAMEkw: TermName = newTermName("state_name")
    val SEGMENT_NAMEkw: TermName = newTermName("segment_name")
    val FIRST_STATEkw: TermName = newTermName("first_state")
    val STATEkw: TermName = newTermName("state")
    val SEGMENTkw: TermName = newTermName("segment")
    val PARkw: TermName = newTermName("par")
    val ALTkw: TermName = newTermName("alt")
    val ANYkw: TermName = newTermName("any")
    val IFkw: TermName = newTermName("if")
    val ELSEkw: TermName = newTermName("else")
    val GOTOkw: TermName = newTermName("goto")
    val CALLkw: TermName = newTermName("call")
    val RETURNkw: TermName = newTermName("return")
    val GENERATEkw: TermName = newTermName("generate")
    val RELAYkw: TermName = newTermName("relay")
    val FINISHkw: TermName = newTermName("finish")
    val P_RESETkw: TermName = newTermName("p_reset")
    val M_CLOCKkw: TermName = newTermName("m_clock")
    val S_CLOCKkw: TermName = newTermName("s_clock")
    val B_CLOCKkw: TermName = newTermName("b_clock")
    val VDDkw: TermName = newTermName("vdd")
    val VSSkw: TermName = newTermName("vss")
    val SCAN_INkw: TermName = newTermName("scan_in")
    val SCAN_OUTkw: TermName = newTermName("scan_out")
    val SCAN_ENBkw: TermName = newTermName("scan_enb")
    val SCAN_CLOCKkw: TermName = newTermName("scan_clock")
    /**
     * T_ADRS_kw holds only the prefix ending in an underscore, while T_ADRS_NUMkw's text ends in
     * the literal characters <num>, so the two names differ.
     */
    val T_ADRS_kw: TermName = newTermName("t_adrs_")
    val T_ADRS_NUMkw: TermName = newTermName("t_adrs_<num>")

    /**
     * The angle brackets keep these apart from the keyword names above.
     */
    val ERROR: TermName = newTermName("<error>")
    /**
     * Its text differs from ERROR's, so the two names are not equal.
     */
    val NOSYMBOL: TermName = newTermName("<none>")

  }

}
