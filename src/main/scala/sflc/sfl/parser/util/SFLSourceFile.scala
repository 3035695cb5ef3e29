/*
 * Reads a source file once, keeping both an array of numbered lines and one flat character buffer,
 * and retries under the given directory when the bare filename is not found. Offsets of line
 * starts are computed lazily from that buffer, so character offsets and line indices can be
 * converted both ways.
 */
package sflc.sfl.parser.util

import java.io.FileNotFoundException

import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer
import scala.io.Source

import Chars._

class SFLSourceFile(override val filename: String, val dir: String) extends SourceFile {
	
	def this(filename: String) = this(filename, "")

	val (sourceLines, content) = readContent()

	def length: Int = sourceLines.length

	def size: Int = content.length
	
	private def readContent(): (Array[SourceLine], Array[Char]) = {
		val buf = ArrayBuffer[Char]()
		
		// On a missing file with a non-empty directory, the directory-prefixed path is opened
		// instead; with an empty directory the original exception propagates.
		val source = try {
			Source fromFile filename
		} catch {
			case ex: FileNotFoundException => {
				if(dir == "")
					throw ex
				println("*** modified path: '" + filename + "' -> '" + dir + "/" + filename + "'")
				Source fromFile (dir + "/" + filename)
			}
		}
		
		val itr = source.getLines
		var n = 0
		val lines = itr.map(line => {
			n = n + 1
			line.foreach(buf append _)
			// getLines drops line terminators, so each line is followed by a single newline in the
			// flat buffer.
			buf append '\n'
			SourceLine(n, line)
		})
		// The mapping is lazy; forcing it here fills buf and must happen before close, which runs
		// even when reading fails.
		val lineArray = try lines.toArray finally source.close
		
		(lineArray, buf toArray)
	}

	def isLineBreak(index: Int) = {
		if(index >= size)
			false
		else {
			val ch = content(index)
			if(ch == '\r')
				// A carriage return counts as a break only when no newline follows it, so a CRLF
				// pair yields one line start, after the newline.
				index + 1 == size || content(index + 1) != '\n'
			else {
				isLineBreakChar(ch)
			}
		}
	}
	
	def calculateLineIndices(charArray: Array[Char]) = {
		val buf = ArrayBuffer[Int]()
		val len = charArray.length
		buf.append(0)
		for(i <- 0 until len) {
			if(isLineBreak(i))
				buf.append(i+1)
		}
		// The trailing length entry bounds the last line, so the lines(mid + 1) lookup in
		// offsetToLine stays inside the array.
		buf append len
		buf toArray
	}
	
	private lazy val lineIndices = calculateLineIndices(content)

	def lineToOffset(index: Int): Int = lineIndices(index)

	/**
	 * Search start for the next offsetToLine call, which speeds up nearby lookups.
	 */
	private var lastLine = 0

	def offsetToLine(offset: Int): Int = {
		val lines = lineIndices
		// binary search, starting at the line found by the previous lookup
		@tailrec
		def findLine(lo: Int, hi: Int, mid: Int): Int = {
			if (offset < lines(mid)) findLine(lo, mid - 1, (lo + mid - 1) / 2)
			else if (offset < lines(mid + 1)) mid
			else findLine(mid + 1, hi, (mid + 1 + hi) / 2)
		}
		lastLine = findLine(0, lines.length, lastLine)
		lastLine
	}

	/**
	 * A directory given at construction takes precedence over one derived from the filename.
	 */
	override def getDirectory() = if(dir == "") super.getDirectory() else dir
}
