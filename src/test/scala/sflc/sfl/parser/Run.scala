package sflc.sfl.parser

import java.io.ByteArrayOutputStream
import java.nio.file.Files

/** Runs TestParser as a user would and reads what it prints. */
object Run {

  /** Writes the files into a new folder, parses the first one and returns the output. */
  def apply(files: (String, String)*): String = {
    val dir = Files.createTempDirectory("sfl")
    for ((name, text) <- files) Files.write(dir.resolve(name), text.getBytes("UTF-8"))
    output(TestParser.main(Array(dir.resolve(files.head._1).toString)))
  }

  def output(body: => Unit): String = {
    val bytes = new ByteArrayOutputStream
    Console.withOut(bytes)(body)
    bytes.toString("UTF-8")
  }

  /** The unparsed source printed after `result:`. */
  def result(output: String): String =
    output.substring(output.indexOf("result: ") + 8, output.indexOf("\ntree:")).trim

  /** The source printed back, for a file that must parse without errors. */
  def unparse(source: String): String = {
    val out = Run("in.sfl" -> source)
    assert(!out.contains("error:"), out)
    result(out)
  }
}
