package sflc.sfl.parser

import org.junit.Assert._
import org.junit.Test

/** The grammar, scanner and unparser rules that the jobs rest on. */
class RulesTest {

  def module(body: String): String = "module m {\n  input a<4>, b<4>;\n  output y<4>;\n" + body + "\n}"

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
    val exprs = Seq("(a + b) + b" -> "(a + b) + b", "a + (b + a)" -> "a + b + a",
                    "^(a & b)" -> "^(a & b)", "(a | b)<3:0>" -> "(a | b)<3:0>",
                    "(^a)<0>" -> "(^a)<0>", "^a<0>" -> "^a<0>", "4 # (a @ b)" -> "4 # (a @ b)")
    def par(es: Seq[String]) = module(es.map("    y = " + _ + ";").mkString("  par {\n", "\n", "\n  }"))
    assertEquals(par(exprs.map(_._2)), Run.unparse(par(exprs.map(_._1))))
  }

  @Test def literalErrors(): Unit = {
    assertTrue(errors(module("  par {\n    y = 5;\n  }")).contains("e.sfl:5: error: '#' expected but `;' found."))
    assertTrue(errors("module m {\n  input a<99999999999>;\n}").contains("e.sfl:2: error: integer number too large"))
  }

  // Scanner

  @Test def scannerErrors(): Unit = {
    assertTrue(errors("module m {\n  input a`;\n}").contains("e.sfl:2: error: illegal character: '`'"))
    assertTrue(errors("module m {\n  input 'ab;\n}").contains("e.sfl:2: error: unclosed string literal"))
    val unclosed = Run("e.sfl" -> "module m {\n  input a;\n/* open /* */\n")
    assertTrue(unclosed, unclosed.contains("e.sfl:3: error: unclosed comment"))
    assertEquals("module m {\n  input a;\n}", Run.result(unclosed))
  }
}
