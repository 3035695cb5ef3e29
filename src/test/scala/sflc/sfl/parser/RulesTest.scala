/*
 * Checks single rules of the parser, scanner and unparser, either by running TestParser on small
 * sources through Run and matching what it prints, or by calling the parser, trees and token
 * tables directly. The round-trip tests compare Run.unparse with the input text, so the unparser's
 * layout must match the spacing written here exactly. The error tests look for `file:line: error:`
 * lines in the text printed before `result:`.
 */
package sflc.sfl.parser

import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import sflc.sfl.parser.util.{FakePos, SFLSourceFile}

/** The grammar, scanner and unparser rules that the jobs rest on. */
class RulesTest {

  def module(body: String): String = "module m {\n  input a<4>, b<4>;\n  output y<4>;\n" + body + "\n}"

  /**
   * Keeps what TestParser prints before the first `result:`, which holds the reported errors.
   */
  def errors(source: String): String = Run("e.sfl" -> source).split("result:")(0)

  // Parser and unparser

  @Test def stageWithStatesSegmentsAndControlActions(): Unit = {
    val source = module("""  instrin go;
  reg r<2>;
  stage_name st {
    task run(r);
  }
  instruct go generate st.run(a);
  stage st {
    state_name s0, s1;
    segment_name seg;
    first_state s0;
    state s0 alt {
      a == 0b01: goto s1;
      else: call seg(s1);
    }
    state s1 any {
      a == 0b10: relay st.run(r);
      else: finish;
    }
    segment seg {
      state_name t0;
      first_state t0;
      state t0 if (a == 0b11) return;
    }
  }""")
    assertEquals(source, Run.unparse(source))
  }

  @Test def literalsAndBitExtracts(): Unit = {
    val source = module("  par {\n    y = 0x1f || 0b101 || 0o17 || 4 # a<3> || b<3:1>;\n  }")
    assertEquals(source, Run.unparse(source))
  }

  @Test def parenthesesFollowPrecedence(): Unit = {
    // Each pair maps an input to what comes back. Grouping that precedence needs stays, as in
    // `(^a)<0>`, while `a + (b + a)` loses its parentheses.
    val exprs = Seq("(a + b) + b" -> "(a + b) + b", "a + (b + a)" -> "a + b + a",
                    "^(a & b)" -> "^(a & b)", "(a | b)<3:0>" -> "(a | b)<3:0>",
                    "(^a)<0>" -> "(^a)<0>", "^a<0>" -> "^a<0>", "4 # (a @ b)" -> "4 # (a @ b)")
    def par(es: Seq[String]) = module(es.map("    y = " + _ + ";").mkString("  par {\n", "\n", "\n  }"))
    assertEquals(par(exprs.map(_._2)), Run.unparse(par(exprs.map(_._1))))
  }

  /**
   * The timeout fails the test if end of input inside the open alt block makes the parser loop
   * instead of reporting eof.
   */
  @Test(timeout = 10000) def endOfInputInsideAnAltBlockEndsTheParse(): Unit =
    assertTrue(errors("module m {\n  input a;\n  par {\n    alt {\n      a: finish;\n")
                 .contains("e.sfl:5: error: '}' expected but eof found."))

  @Test def concatenationAddsWidthsAndEqualityGivesOneBit(): Unit = {
    import TestParser.ParserTest._
    val file = Files.createTempFile("w", ".sfl")
    Files.write(file, module("  par {\n    y = 0x1f || 0b101;\n    y = 0x1 == 0x2;\n  }").getBytes("UTF-8"))
    val tree = new UnitParser(new global.CompilationUnit(new SFLSourceFile(file.toString))).parse()
    def widths(t: global.Tree): List[Int] = t match {
      case global.Move(_, rhs) => List(rhs.getBitWidth())
      case _ => t.children.flatMap(widths)
    }
    // The expected 11 is 8 bits for the two hex digits of 0x1f plus 3 for the three binary digits
    // of 0b101, and the equality gives 1.
    assertEquals(List(11, 1), widths(tree))
  }

  @Test def atPosStampsTheNestedNodesWithoutAPosition(): Unit = {
    import TestParser.ParserTest.global._
    // decl is built outside atPos, so its width has no position until the enclosing ModuleDecl is
    // stamped.
    val decl = TerminalDecl(newTermName("a"), IntConst(8))
    atPos(FakePos("here"))(new ModuleDecl(newTermName("m"), List(decl), Nil))
    assertEquals(FakePos("here"), decl.width.pos)
  }

  @Test def literalErrors(): Unit = {
    assertTrue(errors(module("  par {\n    y = 5;\n  }")).contains("e.sfl:5: error: '#' expected but `;' found."))
    // The width 99999999999 is past Int.MaxValue, which is 2147483647.
    assertTrue(errors("module m {\n  input a<99999999999>;\n}").contains("e.sfl:2: error: integer number too large"))
  }

  // Scanner

  @Test def scanWordsAreReservedAndApartFromSymbols(): Unit = {
    val out = errors("module m {\n  input a scan_out b;\n  input scan_clock;\n}")
    assertTrue(out, out.contains("e.sfl:2: error: `;' expected but 'scan_out' found."))
    assertTrue(out, out.contains("e.sfl:3: error: identifier expected but 'scan_clock' found."))
  }

  @Test def tokenTableGivesEachSpellingItsOwnCode(): Unit = {
    // Equal sizes mean that no two tokens in the table share one spelling.
    assertEquals(Tokens.tokenTable.size, Tokens.tokenToStringMap.size)
    assertEquals(Tokens.P_RESET, Tokens.stringToToken("p_reset"))
    assertEquals(Tokens.INTLIT, Tokens.stringToToken("42"))
    assertEquals(Tokens.STRINGLIT, Tokens.stringToToken("\"ab\""))
  }

  @Test def charValReadsTheCharacterLiteral(): Unit = {
    val scanner = new TestParser.ScannerTest.StringScanner("'a'")
    scanner.init()
    assertEquals("a", scanner.charVal.toString)
  }

  @Test def scannerErrors(): Unit = {
    assertTrue(errors("module m {\n  input a`;\n}").contains("e.sfl:2: error: illegal character: '`'"))
    assertTrue(errors("module m {\n  input 'ab;\n}").contains("e.sfl:2: error: unclosed string literal"))
    val unclosed = Run("e.sfl" -> "module m {\n  input a;\n/* open /* */\n")
    assertTrue(unclosed, unclosed.contains("e.sfl:3: error: unclosed comment"))
    assertEquals("module m {\n  input a;\n}", Run.result(unclosed))
  }
}
