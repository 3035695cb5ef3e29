/*
 * Runs TestParser end to end on whole files through Run and checks the unparsed result, the tree
 * dump, the %i and %d directives, comments, error recovery and the default input used when no
 * argument is given. The shared design uses a declared submodule, a register, a memory, instr_arg
 * and an instruct block, so one source reaches many node kinds.
 */
package sflc.sfl.parser

import org.junit.Assert._
import org.junit.Test

/** One test for each job of the program. */
class TestParserTest {

  val design = """declare adder {
  input a<8>, b<8>;
  output s<8>;
  instrin do;
}
module top {
  input x<8>;
  output y<8>;
  instrin run;
  reg r<8>;
  mem m[16]<8>;
  adder add;
  instr_arg run(x);
  par {
    y = r;
  }
  instruct run par {
    r := add.do(x, r).s;
    m[0x3] := r;
  }
}"""

  @Test def resultGivesTheSameSourceBack(): Unit =
    assertEquals(design, Run.unparse(design))

  @Test def treeDumpsEveryNodeWithItsFields(): Unit = {
    val tree = Run("top.sfl" -> design).split("tree:\n")(1)
    // The dump follows the unparsed result after `tree:`, and its root Top lists adder's
    // ModuleDecl first, as in the source.
    assertTrue(tree, tree.startsWith("(Top ((ModuleDecl (Name adder)"))
    for (node <- Seq("(TerminalDecl (Name a) (IntConst 8))", "(ElementDef (ElementType reg)",
                     "(MemDecl (Name m)", "(ModuleElementDef (Name adder)", "(InstrArg (Ref (Name run))",
                     "(WriteToMem (Name m)", "(HexConst 0x3)"))
      assertTrue(node, tree.contains(node))
  }

  /**
   * adder.sfl is found because includes are read from the folder of main.sfl, and its text comes
   * out ahead of module top.
   */
  @Test def includeReadsTheFileBesideTheFileGivenToTheProgram(): Unit = {
    val out = Run("main.sfl" -> "%i \"adder.sfl\"\nmodule top {\n  adder add;\n}\n",
                  "adder.sfl" -> "declare adder {\n  input a<8>;\n}\n")
    assertFalse(out, out.contains("error:"))
    assertEquals("declare adder {\n  input a<8>;\n}\nmodule top {\n  adder add;\n}", Run.result(out))
  }

  /**
   * WW keeps its name while W becomes 8, so substitution matches whole identifiers only.
   */
  @Test def defineReplacesTheNameAsAWholeIdentifier(): Unit =
    assertEquals("module m {\n  input x<8>;\n  reg WW<8>;\n}",
                 Run.unparse("%d W 8\nmodule m {\n  input x<W>;\n  reg WW<W>;\n}\n"))

  @Test def commentsLeaveNoTrace(): Unit =
    assertEquals("module m {\n  input x;\n}",
                 Run.unparse("// head\nmodule m { /* a /* nested */ b */\n  input x; // tail\n}\n"))

  @Test def syntaxErrorIsReportedWithItsLineAndParsingGoesOn(): Unit = {
    val out = Run("bad.sfl" -> "module a {\n  input x<4>\n  output y;\n}\nmodule b {\n  input z;\n}\n")
    assertTrue(out, out.contains("bad.sfl:3: error: `;' expected but 'output' found."))
    assertTrue(out, Run.result(out).endsWith("module b {\n  input z;\n}"))
  }

  @Test def withoutArgumentsTestSflIsParsed(): Unit = {
    val out = Run.output(TestParser.main(Array()))
    assertTrue(out, out.startsWith("file: test.sfl\nresult: "))
    assertFalse(out, out.contains("error:"))
    assertTrue(out, Run.result(out).contains("module counter {"))
  }
}
