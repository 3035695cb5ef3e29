package sflc.sfl.parser;

import scala.compat.Platform.arraycopy
import sflc.sfl.parser.util.CharArrayReader
import sflc.sfl.parser.util.Chars._
import sflc.sfl.parser.util.SourceFile
import sflc.Global
 
trait Scanners extends ScannersCommon {
  val global: Global
  import global._
  
  //-----------------------------------------------------------------------------------
  class MalformedInput(val offset: Int, val msg: String) extends Exception

  val NoOffset: Offset = -1

  //-----------------------------------------------------------------------------------
  private var keyCode: Array[Byte] = _
  private var maxKey = 0
  private var keyName = new Array[Name](128)
  private var tokenCount = 0

  // initialization
  enterKeywords()
  // Every name start up to maxKey defaults to 10 (identifier), and only keyword slots are
  // overwritten. Ids are stored as bytes, so keyword ids must stay below 128.
  keyCode = Array.fill(maxKey + 1)(10.toByte)
  for (j <- 0 until tokenCount if keyName(j) != null)
    keyCode(keyName(j).start) = j.toByte

  //-----------------------------------------------------------------------------------
  trait TokenData extends CommonTokenData {
    var token: Int = -3
    /** the offset of the first character of the current token */
    var offset: Offset = 0

    /** the offset of the character following the token preceding this one */
    var lastOffset: Offset = 0
    /** the name of an identifier */
    var name: TermName = null;
    /** the string value of a literal */
    var stringValue: String = null;
    /** the base of a number */
    var base: Int = 0

    def copyFrom(td: TokenData) {
      this.token = td.token
      this.offset = td.offset
      this.lastOffset = td.lastOffset
      this.name = td.name
      this.stringValue = td.stringValue
      this.base = td.base
    }
  }
  
  trait ScannerData extends TokenData {
    /** we need one token lookahead and one token history
      */
    val next: TokenData = new TokenData{}
    val prev: TokenData = new TokenData{}
    
    def copyFrom(sd: ScannerData): this.type = {
      this.next.copyFrom(sd.next)
      this.prev.copyFrom(sd.prev)
      super.copyFrom(sd)
      this
    }
  }
  
  //-----------------------------------------------------------------------------------
  abstract class Scanner extends CharArrayReader with ScannerData with ScannerCommon {

    var inputString: String = _
    var size: Int = _
    var currPos: Int = 0

    val EOFCHAR = '\u001a'
    
    /////////////////////////////////////////////
    var lineNumber = 1

    /** the last error offset
      */
    var errOffset: Offset = NoOffset

    /** generate an error at the given offset
      */
    def error(off: Offset, msg: String)
    def incompleteInputError(off: Offset, msg: String)
    def deprecationWarning(off: Offset, msg: String)

    /** report a syntax error at the given offset and mark the token as an error
      */
    def syntaxError(off: Offset, msg: String) {
      // When error throws, as in SourceFileScanner0, the first error aborts scanning and token and
      // errOffset are left unchanged.
      error(off, msg)
      this.token = -1
      this.errOffset = off
    }

    /** A character buffer for literals.
      */
    val cbuf = new StringBuilder

    /** append Unicode character to "lit" buffer
      */
    protected def putChar(c: Char) { cbuf.append(c) }

    /** Buffer for doc comments
      */
    var docBuffer: StringBuilder = null

    /** hook for the "doc" buffer; does nothing by default
      */
    protected def putDocChar(c: Char) {
    }
    /////////////////////////////////////////////

    var macroExpandLevel = 0
    /**
     * Slot 0 is never used because the level is incremented before storing. At most 19 expansions
     * can be open at once; a 20th throws ArrayIndexOutOfBoundsException.
     */
    val macroStack = new Array[(MacroReader, Char)](20)

    /**
     * While macroExpandLevel > 0, characters come from the innermost macro reader and the outer
     * reader is not advanced. At the macro's end the level drops and ch becomes the saved
     * character that followed the macro name, so scanning resumes exactly where the name stopped.
     */
    override def nextChar() {
      if (macroExpandLevel == 0) {
        super.nextChar()
      } else {
        // read from the innermost macro expansion, resuming the saved char at its end
        val (macroReader, ch1) = macroStack(macroExpandLevel)
        macroReader.nextChar()
        this.ch = macroReader.ch
        if (ch == '\u001a') {
          macroExpandLevel -= 1
          this.ch = ch1
        }
      }
    }

    //-------- token data ------------------------------------------------------------

    def charVal: Char = if (stringValue.length() > 0) stringValue.charAt(0) else 0

    def intVal(negated: Boolean): Int = {
      var value: Int = 0
      val divider = if (base == 10) 1 else 2
      val limit: Int = Int.MaxValue
      val len = stringValue.length()
      var i = 0
      while (i < len) {
        val d = digit2int(stringValue.charAt(i), base)
        if (d < 0) {
          syntaxError("malformed integer number")
          return 0
        }
        // Overflow check before value = value * base + d. Base 10 uses the signed range:
        // "2147483647" passes, while "2147483648" fails unless negated. In the negated case value
        // * base - 1 + d == Int.MaxValue lets it through; it wraps to Int.MinValue, which negation
        // leaves unchanged. Other bases halve the multiplier, so up to 32 unsigned bits are
        // accepted: hex "FFFFFFFF" reaches value 0x0FFFFFFF with d 15, passes, and wraps to -1.
        // Anything wider then fails, either on value < 0 or on the division test.
        if (value < 0 ||
          limit / (base / divider) < value ||
          limit - (d / divider) < value * (base / divider) &&
          !(negated && limit == value * base - 1 + d))
        {
          syntaxError("integer number too large")
          return 0
        }
        value = value * base + d
        i += 1
      }
      if (negated) -value else value
    }

    def intVal: Int = intVal(false)

    //-------- error handling ---------------------------------------------------------

    def syntaxError(msg: String) {
      syntaxError(offset, msg)
    }

    def incompleteInputError(msg: String) {
      incompleteInputError(offset, msg)
      token = 0
      errOffset = offset
    }

    def deprecationWarning(msg: String) {
      deprecationWarning(offset, msg)
      errOffset = offset
    }

    def hasNext: Boolean = currPos < size

    /////////////////////////////////////////////////////////////////////
    private def finishNamed() {
      name = newTermName(cbuf.toString)
      token = name2token(name)
        cbuf.clear()
    }

    private def setName() {
      name = newTermName(cbuf.toString)
      cbuf.clear()
    }

    private def setStringValue() {
      stringValue = cbuf.toString()
      cbuf.clear()
    }

    private def takeFirst(): Char = {
      val first = ch
      nextChar()
      first
    }

    private var allowIdent: Name = sflname.EMPTY
    private var nextTokenCount = 0
    def nextTokenAllow(name: Name): Unit = {
      // The finally block restores the previous allowIdent even when nextToken throws, so nested
      // calls do not leave it set.
      val prev = allowIdent
      allowIdent = name
      try {
        nextToken()
      } finally {
        allowIdent = prev
      }
    }

    /** read next token
      */
    def nextToken(): Unit = {
      nextTokenCount += 1
      val ccount = nextTokenCount
      val prev = this.token
      // -3 in next.token means no lookahead is buffered. Otherwise the buffered token, including
      // its lastOffset, is taken as is and the slot is marked empty again.
      if (this.next.token == -3) {
          lastOffset = charOffset - 1
          // lastOffset is the offset of ch, the character after the previous token. When that is
          // the '\n' of a CRLF pair it is moved back to the '\r', so both line ending styles give
          // the same position.
          if (lastOffset > 0 && buf(lastOffset) == '\n' && buf(lastOffset - 1) == '\r') {
            lastOffset -= 1
          }
          fetchToken()
      } else {
        copyFrom(this.next)
        this.next.token = -3
      }
    }

    final protected def fetchToken(): Unit = {
      def isDegit(c: Char) = Character.isDigit(c)
      def nextCharSetToken(tk: Int) {
        nextChar()
        this.token = tk
      }
      def setTokenAndNextChar(tk: Int) {
        this.token = tk
        nextChar()
      }

      // offset is reset on every recursion, so after whitespace it marks the first non-blank
      // character.
      this.offset = charOffset - 1
      (ch : @annotation.switch) match {
        case ' ' | '\t' | '\r' | '\n' | '\f' =>
          nextChar()
          fetchToken()

        case '\u001a' =>
          if (charOffset >= buf.length) {
            if (!handleInclude2()) this.token = 0
          } else {
            syntaxError("illegal character: '" + ch + "'")
            nextChar()
          }
        case '!' =>
          setTokenAndNextChar(91)
          // Two-character operators set the one-character token first and replace it when the
          // second character matches: "!=" gives 92, "!" alone 91.
          if (ch == '=') {
            setTokenAndNextChar(92)
          }

        case '\"' =>
          nextChar()
          if (getStringLit('"')) {
            setStringValue()
            this.token = 6
          } else {
            syntaxError("unclosed string literal")
            cbuf.clear()
          }

        case '#' =>
          setTokenAndNextChar(77)

        case '$' | '_' |
             'A' | 'B' | 'C' | 'D' | 'E' |
             'F' | 'G' | 'H' | 'I' | 'J' |
             'K' | 'L' | 'M' | 'N' | 'O' |
             'P' | 'Q' | 'R' | 'S' | 'T' |
             'U' | 'V' | 'W' | 'X' | 'Y' |
             'Z' |
             'a' | 'b' | 'c' | 'd' | 'e' |
             'f' | 'g' | 'h' | 'i' | 'j' |
             'k' | 'l' | 'm' | 'n' | 'o' |
             'p' | 'q' | 'r' | 's' | 't' |
             'u' | 'v' | 'w' | 'x' | 'y' |
             'z' =>
          putChar(ch)
          nextChar()
          getIdentifierRest()

        case '%' =>
          setTokenAndNextChar(95)
          if (ch == 'i') {
            setTokenAndNextChar(140)
            handleInclude()
          }else if (ch == 'd') {
            setTokenAndNextChar(141)
            handleDefine()
          }
        case '&' =>
          setTokenAndNextChar(81)
        case '\'' =>
          nextChar()
          getLiteralCh()
          if (ch == '\'') {
            // The character text goes into stringValue, where charVal reads it.
            nextCharSetToken(1)
            setStringValue()
          } else {
            syntaxError("unclosed string literal")
            cbuf.clear()
          }
        case '(' =>
          nextCharSetToken(110)
        case ')' =>
          nextCharSetToken(111)
        case '*' =>
          setTokenAndNextChar(97)
        case '+' =>
          setTokenAndNextChar(83)
        case ',' =>
          nextCharSetToken(64)
        case '-' =>
          setTokenAndNextChar(96)
        case '.' =>
          setTokenAndNextChar(66)
        case '/' =>
          nextChar()
          if (!skipComment()) {
            this.token = 75
            // A '/' that does not start a comment is 75, or 72, 73 or 74 when followed by '|', '@'
            // or '&'.
            if (ch == '|') setTokenAndNextChar(72)
            else if (ch == '@') setTokenAndNextChar(73)
            else if (ch == '&') setTokenAndNextChar(74)
          } else {
            fetchToken()
          }
        // The leading 0 is consumed before digits are collected, so "012" gives stringValue "12"
        // and a lone "0" gives an empty stringValue, which intVal reads as 0. A prefix with no
        // digits, such as "0x", also gives an empty value.
        case '0' =>
          nextChar()
          if (ch == 'x' || ch == 'X') {
            nextChar()
            base = 16
          } else if (ch == 'b' || ch == 'B') {
            nextChar()
            base = 2
          } else if (ch == 'o' || ch == 'O') {
            nextChar()
            base = 8
          } else {
            base = 10
          }
          getNumber2()

        case '1' | '2' | '3' | '4' | '5' |
             '6' | '7' | '8' | '9' =>
          base = 10
          getNumber2()

        case ':' =>
          setTokenAndNextChar(68)
          if (ch == '=') setTokenAndNextChar(70)

        case ';' =>
          nextCharSetToken(65)

        case '<' =>
          setTokenAndNextChar(87)
          if (ch == '<')
            setTokenAndNextChar(85)

        case '=' =>
          setTokenAndNextChar(69)
          if (ch == '=') setTokenAndNextChar(86)

        case '>' =>
          setTokenAndNextChar(88)
          if (ch == '>')
            setTokenAndNextChar(84)

        case '?' =>
          setTokenAndNextChar(98)

        case '@' =>
          setTokenAndNextChar(80)

        case '[' =>
          nextCharSetToken(112)

        case ']' =>
          nextCharSetToken(113)
        case '^' =>
          setTokenAndNextChar(71)
        case '{' =>
          nextCharSetToken(114)
        case '|' =>
          setTokenAndNextChar(79)
          if (ch == '|') setTokenAndNextChar(82)
        case '}' =>
          nextCharSetToken(115)

        case '~' =>
          setTokenAndNextChar(99)

        case _ =>
          println(s"--- fetchToken: ch = '$ch'")
          syntaxError("illegal character: '" + ch + "'")
          nextChar()
      }
    }

    /////////////////////////////////////////////
    def dummyHandler1(s: String): Unit = {} //handling include file (%include)
    def dummyHandler2(): Boolean = { false } //handling include file (EOF)

    /**
     * set the handlers used for %include
     * @param handler1 invoked with the file name of %include FILENAME
     * @param handler2 invoked when EOF is encountered
     */
    def setIncludeHandler(
       handler1: String => Unit,
       handler2: () => Boolean
    ): Unit = {
        includeHandler1 = handler1
        includeHandler2 = handler2
    }
    protected def handleInclude(): Boolean = {false} //handling %include
    protected def handleInclude2(): Boolean = {false} //handling include file (EOF)
    protected def handleDefine(): Boolean = {false}
    //a handler to handle included file (%include)
    var includeHandler1: String => Unit = (s: String) => dummyHandler1(s)
    //a handler to handle included file (EOF)
    var includeHandler2: () => Boolean = () => dummyHandler2()
    /////////////////////////////////////////////

    /** read a number.
      */
    private def getNumber(): String  = {
      val buf = new java.lang.StringBuffer()
      val base1 = 10
      while (digit2int(ch, base1) >= 0) {
        buf.append(ch)
        nextChar()
      }
      buf.toString()
    }
    
    private def getNumber2() {
      // Bases 2 and 8 are scanned with decimal digits, so "0b102" becomes one token with
      // stringValue "102", and intVal then reports it as a malformed integer.
      val base1 = if (base < 10) 10 else base
      while (digit2int(ch, base1) >= 0) {
        putChar(ch)
        nextChar()
      }
      setStringValue()
      
      // Number literal token codes: 2 decimal, 3 hex, 4 binary, 5 octal, as named in token2string.
      token = if (base == 10) 2
              else if (base == 16) 3
              else if (base == 2) 4
              else if (base == 8) 5
              else 2
    }

    /** read a character literal
      */
    protected def getLiteralCh() {
      if (ch != '\\') {
        putChar(ch)
        nextChar()
      } else {
        nextChar()
        if ('0' <= ch && ch <= '7') {
          val leadch: Char = ch
          var oct: Int = digit2int(ch, 8)
          nextChar()
          if ('0' <= ch && ch <= '7') {
            oct = oct * 8 + digit2int(ch, 8)
            nextChar()
            // A third octal digit is taken only after a lead digit 0 to 3, which keeps the value
            // at most 0377 (255); "\101" gives 'A' (65).
            if (leadch <= '3' && '0' <= ch && ch <= '7') {
              oct = oct * 8 + digit2int(ch, 8)
              nextChar()
            }
          }
          putChar(oct.asInstanceOf[Char])
        } else {
          ch match {
            case 'b'   => putChar('\b')
            case 't'   => putChar('\t')
            case 'n'   => putChar('\n')
            case 'f'   => putChar('\f')
            case 'r'   => putChar('\r')
            case '\"'  => putChar('\"')
            case '\''  => putChar('\'')
            case '\\'  => putChar('\\')
            case _ =>
              // The offset points at the character after the backslash, and that character is kept
              // as is so scanning can continue.
              syntaxError(charOffset - 1, "invalid escape character")
              putChar(ch)
          }
          nextChar()
        }
      }
    }

    @annotation.tailrec
    private def getIdentifierRest(): Unit = (ch: @annotation.switch) match {
      case 'A' | 'B' | 'C' | 'D' | 'E' |
           'F' | 'G' | 'H' | 'I' | 'J' |
           'K' | 'L' | 'M' | 'N' | 'O' |
           'P' | 'Q' | 'R' | 'S' | 'T' |
           'U' | 'V' | 'W' | 'X' | 'Y' |
           'Z' | '$' | '_' |
           'a' | 'b' | 'c' | 'd' | 'e' |
           'f' | 'g' | 'h' | 'i' | 'j' |
           'k' | 'l' | 'm' | 'n' | 'o' |
           'p' | 'q' | 'r' | 's' | 't' |
           'u' | 'v' | 'w' | 'x' | 'y' |
           'z' | '0' | '1' | '2' | '3' | '4' |
           '5' | '6' | '7' | '8' | '9' =>
        putChar(ch)
        nextChar()
        getIdentifierRest()

      case '\u001a' => // strangely enough, Character.isUnicodeIdentifierPart(SU) returns true!
        finishNamed()
      case _ =>
        if (Character.isUnicodeIdentifierPart(ch)) {
          putChar(ch)
          nextChar()
          getIdentifierRest()
        } else {
          finishNamed()
          // The macro name token is dropped. ch, the character after the name, is saved for when
          // the expansion ends, the first macro character is read, and the token is scanned again
          // from it. Macros are looked up only after the whole identifier is read, so a macro name
          // that is a prefix of a longer identifier is not expanded.
          if (Macro.isMacro(this.name)) {
            macroExpandLevel += 1
            macroStack(macroExpandLevel) = (Macro.newMacroReader(this.name), ch)
            nextChar()
            fetchToken()
          }
        }
    }

    @annotation.tailrec
    private def getOperatorRest(): Unit = (ch: @annotation.switch) match {
      case '~' | '!' | '@' | '#' | '%' |
           '^' | '*' | '+' | '-' | '<' |
           '>' | '?' | ':' | '=' | '&' |
           '|' | '\\' =>
        putChar(ch)
        nextChar()
        getOperatorRest()
      case '/' =>
        nextChar()
        if (skipComment()) {
          finishNamed()
        } else {
          putChar('/')
          getOperatorRest()
        }
      case _ =>
        finishNamed()
    }

    /** read a string literal
      */
    private def getStringLit(delimiter: Char): Boolean = {
      // Strings cannot span lines: a CR, LF or end of input before the delimiter returns false,
      // leaving the delimiter unconsumed.
      while (ch != delimiter &&
              (ch != '\r' && ch != '\n' && ch != '\u001a')
      ) {
        getLiteralCh()
      }
      if (ch == delimiter) {
        nextChar()
        true
      } else {
        false
      }
    }
    
    def foundComment(value: String, start: Int, end: Int) {}

    def foundDocComment(value: String, start: Int, end: Int) {}

    /** Consume comment if one is found, and return whether one was found.
      */
    private def skipComment(): Boolean = {
      if (ch == '/' || ch == '*') {
        // The builder starts with "/" because fetchToken consumed the first slash before calling
        // this.
        val comment = new StringBuilder("/")
        if (ch == '/') {
          do {
            comment.append(ch)
            nextChar()
          } while ((ch != '\r') && (ch != '\n') && (ch != '\u001a'))
          // start is the token offset of the first '/'. end is charOffset - 2, the offset of the
          // last comment character, since ch already holds the character after it. The line break
          // stays in ch for fetchToken to skip as whitespace.
          foundComment(comment.toString(), offset, charOffset - 2)
          true
        } else {
          var openComments = 1
          comment.append(ch)
          nextChar()
          comment.append(ch)
          var buildingDocComment = false
          var buildDocComment = false
          if (ch == '*' && buildDocs) {
            buildingDocComment = true
            docBuffer = new StringBuilder("/**")
          }

          while (openComments > 0) {
            do {
              do {
                do {
                  if (ch == '/') {
                    nextChar()
                    putDocChar(ch)
                    comment.append(ch)
                    if (ch == '*') {
                      nextChar()
                      putDocChar(ch)
                      comment.append(ch)
                      openComments += 1
                    }
                  }
                  if ((ch != '*') && (ch != '\u001a')) {
                    nextChar()
                    putDocChar(ch)
                    comment.append(ch)
                  }
                } while ((ch != '*') && (ch != '\u001a'))
                while (ch == '*') {
                  nextChar()
                  putDocChar(ch)
                  comment.append(ch)
                }
              } while ((ch != '/') && (ch != '\u001a'))
              // At EOF the error is raised once for every comment level still open, because each
              // pass of the outer loop meets EOF again and only decrements openComments. Through
              // SourceFileScanner0 and StringScanner the first report throws instead.
              if (ch == '/') nextChar() else incompleteInputError("unclosed comment ('"+ch+"')" )
              openComments -= 1
            } while (openComments > 0)
          }
          if (buildingDocComment) {
            foundDocComment(comment.toString(), offset, charOffset - 2)
          }
          foundComment(comment.toString(), offset, charOffset - 2)
          true
        }
      } else {
        false
      }
    }

    /** Whether doc comments are collected
      */
    def buildDocs: Boolean = false

    /**
     * For int and char tokens this calls intVal, which reports an error and sets token to -1 on
     * malformed or oversized text.
     */
    override def toString(): String = token match {
      case 2            => "int(" + intVal + ")"
      case 1            => "char(" + intVal + ")"
      case 3            => "hex(" + stringValue + ")"
      case 4            => "bin(" + stringValue + ")"
      case 5            => "oct(" + stringValue + ")"
      case 6            => "string(" + stringValue + ")"
      case 10           => "id(" + name + ")"
      case 65           => ";"
      case 64           => ","
      case 100          => ";"
      case 101          => ";;"
      case _            => token2string(token)
    }
    
    /**
     * ch must hold the first character before the first token is fetched, since fetchToken
     * dispatches on ch.
     */
    def init() { nextChar(); nextToken()
    }
    
  }

  
  //-----------------------------------------------------------------------------------
  class StringScanner(str: String) extends Scanner {
    val buf: Array[Char] = str.toCharArray()

    def error(off: Offset, msg: String) { println("error: " + msg) }
    def incompleteInputError(off: Offset, msg: String) {
      throw new Error(msg)
    }
    def deprecationWarning(off: Offset, msg: String) { println("warning: " + msg) }
  }
  
  class SourceFileScanner0(val source: SourceFile) extends Scanner {
    val buf: Array[Char] = source.content
    
    def warning(off: Offset, msg: String) { }
    def deprecationWarning(off: Offset, msg: String) { }
  
    def error  (off: Offset, msg: String): Unit = throw new MalformedInput(off, msg)
    def incompleteInputError(off: Offset, msg: String): Unit = throw new MalformedInput(off, msg)
  }

  class SourceFileScanner(source: SourceFile) extends SourceFileScanner0(source) {
    /**
     * The file name is read from stringValue of the token after %i, so that token is expected to
     * be a string literal. The final nextToken makes the token after the directive current, so
     * callers never see token 140.
     */
    override def handleInclude(): Boolean = {
        //for %include "filename"
        nextToken()
        val filename: String = this.stringValue
        includeHandler1(filename)
        nextToken()
        true
    }
    override def handleInclude2(): Boolean = {
        //at end of include file
        includeHandler2()
    }
    /**
     * After %d the next token is the name, and the rest of that line, without leading blanks or
     * the line break, is the text: "%d W 16" registers W with text "16". The closing nextToken
     * replaces token 141 in the same way.
     */
    override def handleDefine(): Boolean = {
        //for %d name text
        nextToken()
        name.toMacroName
        val n = name
        val buf = new StringBuilder()
        while (ch == ' ' || ch == '\t') nextChar()
        while (ch != '\r' && ch != '\n' && ch != '\u001a') {
            buf.append(ch)
            nextChar()
        }
        Macro.regMacro(n, buf.toString())
        nextToken()
        true
    }
  }

  /** Scanner that reports through a compilation unit
      */
  class UnitScanner(unit: CompilationUnit) extends SourceFileScanner(unit.source) {
    override def warning(off: Offset, msg: String): Unit = unit.warning(unit.position(off), msg)
    override def deprecationWarning(off: Offset, msg: String): Unit = unit.deprecationWarning(unit.position(off), msg)
    override def error  (off: Offset, msg: String): Unit = unit.error(unit.position(off), msg)
    override def incompleteInputError(off: Offset, msg: String): Unit = unit.incompleteInputError(unit.position(off), msg)
  }

  protected def enterKeyword(n: Name, tokenId: Int): Unit = {
    // Doubles keyName until tokenId is a valid index.
    while (tokenId >= keyName.length) {
      val newTokName = new Array[Name](keyName.length * 2)
      arraycopy(keyName, 0, newTokName, 0, keyName.length)
      keyName = newTokName
    }
    keyName(tokenId) = n
    if (n.start > maxKey) maxKey = n.start
    if (tokenId >= tokenCount) tokenCount = tokenId + 1
  }

  protected def enterKeywords(): Unit = {
    import sflname._
    
    enterKeyword(MODULEkw    , 19)
    enterKeyword(CIRCUITkw   , 20)
    enterKeyword(DECLAREkw   , 21)
    enterKeyword(INPUTkw     , 22)
    enterKeyword(OUTPUTkw    , 23)
    enterKeyword(BIDIRECTkw  , 24)
    enterKeyword(INSTRINkw   , 25)
    enterKeyword(INSTROUTkw  , 26)
    enterKeyword(INSTRSELFkw , 27)
    enterKeyword(SELkw       , 28)
    enterKeyword(SEL_Vkw     , 29)
    enterKeyword(BUSkw       , 30)
    enterKeyword(BUS_Vkw     , 31)
    enterKeyword(REGkw       , 32)
    enterKeyword(REG_WSkw    , 33)
    enterKeyword(REG_WRkw    , 34)
    enterKeyword(MEMkw       , 35)
    enterKeyword(INSTR_ARGkw , 36)
    enterKeyword(STAGE_NAMEkw, 37)
    enterKeyword(TASKkw      , 38)
    enterKeyword(INSTRUCTkw  , 39)
    enterKeyword(STAGEkw     , 40)
    enterKeyword(STATE_NAMEkw  , 41)
    enterKeyword(SEGMENT_NAMEkw, 42)
    enterKeyword(FIRST_STATEkw, 43)
    enterKeyword(STATEkw     , 44)
    enterKeyword(SEGMENTkw   , 45)
    enterKeyword(PARkw       , 46)
    enterKeyword(ALTkw       , 47)
    enterKeyword(ANYkw       , 48)
    enterKeyword(IFkw        , 49)
    enterKeyword(ELSEkw      , 50)
    enterKeyword(GOTOkw      , 51)
    enterKeyword(CALLkw      , 52)
    enterKeyword(RETURNkw    , 53)
    enterKeyword(GENERATEkw  , 54)
    enterKeyword(RELAYkw     , 55)
    enterKeyword(FINISHkw    , 56)
    
    enterKeyword(P_RESETkw   , 57)
    enterKeyword(M_CLOCKkw   , 58)
    enterKeyword(S_CLOCKkw   , 59)
    enterKeyword(B_CLOCKkw   , 60)
    enterKeyword(VDDkw       , 61)
    enterKeyword(VSSkw       , 62)
    enterKeyword(SCAN_INkw   , 63)
    enterKeyword(SCAN_OUTkw  , 14)
    enterKeyword(SCAN_ENBkw  , 15)
    enterKeyword(SCAN_CLOCKkw, 16)
    
    enterKeyword(T_ADRS_kw   , 17)
    enterKeyword(T_ADRS_NUMkw, 18)
  }

  /** Convert name to token */
  def name2token(name: Name): Int = 
    // A name whose start is beyond maxKey cannot be a keyword, so it is an identifier without a
    // table lookup.
    if (name.start <= maxKey) keyCode(name.start).toInt else 10

  /** Convert token to string
    */
  def token2string(token: Int): String = token match {
    case 10         => "identifier"
    case 1          => "character literal"
    case 2          => "integer literal"
    case 3          => "hex literal"
    case 4          => "bin literal"
    case 5          => "oct literal"
    case 6          => "string literal"
    case 7          => "symbol literal"
    case 110        => "'('"
    case 111        => "')'"
    case 112        => "'['"
    case 113        => "']'"
    case 114        => "'{'"
    case 115        => "'}'"
    case 64         => "','"
    case 69         => "'='"
    case 87         => "'<'"
    case 88         => "'>'"
    case 77         => "'#'"
    case 76         => "'\\'"
    case 94         => "'$'"
    case 80         => "'@'"
    case 91         => "'!'"
    case 92         => "'!='"
    case 79         => "'|'"
    case 81         => "'&'"
    case 98         => "'?'"

    case 100        => "';'"
    case 101        => "';'"

    case 65         =>"`;'"
    case 66         =>"'.'"
    case 67         =>"'_'"
    case 68         =>"':'"
    case 70         =>"':='"
    case 72         =>"'/|'"
    case 73         =>"'/@'"
    case 74         =>"'/&'"
    
    case 95         =>"'%'"
    case 83         =>"'+'"
    case 96         =>"'-'"
    case 97         =>"'*'"
    case 75         =>"'/'"
    case 82         =>"'||'"
    case 89         =>"'<='"
    case 90         =>"'>='"
    case 86         =>"'=='"
    case 71         =>"'^'"
    case 85         =>"'<<'"
    case 84         =>"'>>'"
    case 99         =>"'~'"
    
    case 140        =>"'%i'"
    case 141        =>"'%d'"

    case 0          => "eof"
    case -1         => "something"
    case -3         => "EMPTY"
    case -2         => "UNDEF"
    
    case _ =>
      if (token < tokenCount) "'" + keyName(token) + "'"
      else "'<" + token + ">'"
  }

}
