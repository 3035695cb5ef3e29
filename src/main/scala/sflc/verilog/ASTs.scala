package sflc.verilog

/** Verilog syntax trees; their node classes belong to the Verilog parsers, which are kept out of the build. */
object ASTs {
  abstract class AST
}
