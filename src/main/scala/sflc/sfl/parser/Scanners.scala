/*
 * Turns source text into tokens, one per call to nextToken, for a parser to consume. Keyword
 * lookup tables are built once when the trait is initialized, and name2token uses them to turn
 * every scanned name into a keyword token or IDENTIFIER. A Scanner keeps the current token in its
 * own fields, with one lookahead slot and one history slot. fetchToken dispatches on the current
 * character and builds literal and name text in the shared cbuf. The %i and %d directives and
 * macro names are handled inside scanning: SourceFileScanner reads include file names and macro
 * definitions, and a macro name pushes a reader whose text is scanned in its place. init must run
 * before the first token is read, and each subclass decides whether an error prints, throws or is
 * forwarded to a compilation unit.
 */
package sflc.sfl.parser;

import scala.compat.Platform.arraycopy
import sflc.sfl.parser.util.CharArrayReader
import sflc.sfl.parser.util.Chars._
import sflc.sfl.parser.util.SourceFile
import sflc.Global
import sflc.sfl.parser.Tokens._
 
trait Scanners extends ScannersCommon {
  /**
   * Abstract compiler instance; all its members are imported into the whole trait on the next
   * line.
   */
  val global: Global
  import global._
  
  //-----------------------------------------------------------------------------------
  class MalformedInput(val offset: Int, val msg: String) extends Exception

  /**
   * Sentinel offset; errOffset starts at this value until an error, EOF report or deprecation
   * warning records a real offset.
   */
  val NoOffset: Offset = -1

  //-----------------------------------------------------------------------------------
  private var keyCode: Array[Byte] = _
  /**
   * Largest name start among the keywords. name2token treats any name with a larger start as
   * IDENTIFIER without indexing keyCode, so keyCode only needs maxKey + 1 slots.
   */
  private var maxKey = 0
  /**
   * Keyword names indexed by token id; enterKeyword doubles it when an id does not fit. Slots with
   * no keyword stay null.
   */
  private var keyName = new Array[Name](128)
  /**
   * One past the highest keyword token id entered so far. It bounds the loop that fills keyCode
   * and the keyword fallback in token2string.
   */
  private var tokenCount = 0

  // initialization
  enterKeywords()
  // Every name start up to maxKey defaults to IDENTIFIER, and only keyword slots are
  // overwritten. Ids are stored as bytes, so keyword ids must stay below 128.
  keyCode = Array.fill(maxKey + 1)(IDENTIFIER.toByte)
  // Null slots are token ids that have no keyword. For each filled slot j, the keyword's start
  // index maps back to j, so name2token can find the keyword id from a name.
  for (j <- 0 until tokenCount if keyName(j) != null)
    keyCode(keyName(j).start) = j.toByte

  //-----------------------------------------------------------------------------------
  trait TokenData extends CommonTokenData {
    /**
     * EMPTY is the starting value. For the next slot it means that no lookahead token is buffered.
     */
    var token: Int = EMPTY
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

    /**
     * Copies every field one by one. A field added to TokenData must also be copied here, or
     * tokens restored from the lookahead slot will lose it.
     */
    def copyFrom(td: TokenData) {
      this.token = td.token
      this.offset = td.offset
      this.lastOffset = td.lastOffset
      this.name = td.name
      this.stringValue = td.stringValue
      this.base = td.base
    }
  }
  
  /**
   * Current token data plus a lookahead slot (next) and a history slot (prev), each a separate
   * TokenData.
   */
  trait ScannerData extends TokenData {
    /** we need one token lookahead and one token history
      */
    val next: TokenData = new TokenData{}
    val prev: TokenData = new TokenData{}
    
    /**
     * Copies both slots before the scanner's own token fields, then returns this so calls can be
     * chained. nextToken passes a plain TokenData, so it uses the TokenData overload and never
     * touches the slots.
     */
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
      // The error is reported before the token is marked. A subclass whose error throws, such as
      // SourceFileScanner0, therefore never gets to set ERROR or errOffset.
      error(off, msg)
      this.token = ERROR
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
     * Stack of (macro reader, saved outer character) pairs. Slot 0 is never used, because the
     * level is raised before storing, so nesting can go at most 19 levels deep before the array
     * index fails.
     */
    val macroStack = new Array[(MacroReader, Char)](20)

    /**
     * Reads from the base buffer only at level 0. Otherwise it advances the innermost macro reader
     * and copies its character into ch.
     */
    override def nextChar() {
      if (macroExpandLevel == 0) {
        super.nextChar()
      } else {
        // read from the innermost macro expansion, resuming the saved char at its end
        val (macroReader, ch1) = macroStack(macroExpandLevel)
        macroReader.nextChar()
        this.ch = macroReader.ch
        if (ch == SU) {
          // Only one level is popped per call. The restored ch is the character that ended the
          // macro name, so the next call carries on in the enclosing input exactly where the name
          // stopped.
          macroExpandLevel -= 1
          this.ch = ch1
        }
      }
    }

    //-------- token data ------------------------------------------------------------

    def charVal: Char = if (stringValue.length() > 0) stringValue.charAt(0) else 0

    /**
     * Converts stringValue digit by digit in base, checking overflow before each step. Decimal:
     * "2147483647" passes, and "2147483648" fails unless negated, where the exemption lets the
     * last step wrap to Int.MinValue and negation keeps it at -2147483648. Other bases are checked
     * against half the multiplier, so hex "FFFFFFFF" passes the checks and wraps to -1. Any error
     * returns 0 and sets token to ERROR.
     */
    def intVal(negated: Boolean): Int = {
      var value: Int = 0
      // For non-decimal bases, dividing by 2 keeps value * (base / divider) within Int, since base
      // / divider is 8 for base 16.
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

    /**
     * Unsigned conversion of the current literal, with the same error side effects as
     * intVal(negated).
     */
    def intVal: Int = intVal(false)

    //-------- error handling ---------------------------------------------------------

    def syntaxError(msg: String) {
      syntaxError(offset, msg)
    }

    /**
     * Sets token to EOF so the parser stops consuming, and records where the input ran out.
     */
    def incompleteInputError(msg: String) {
      incompleteInputError(offset, msg)
      token = EOF
      errOffset = offset
    }

    /**
     * Records the offset as errOffset even though the report is only a warning.
     */
    def deprecationWarning(msg: String) {
      deprecationWarning(offset, msg)
      errOffset = offset
    }

    def hasNext: Boolean = currPos < size

    /////////////////////////////////////////////////////////////////////
    private def finishNamed() {
      // Turns the text collected in cbuf into a name and classifies it as a keyword or IDENTIFIER.
      // Clearing cbuf afterwards gives the next literal or name an empty buffer.
      name = newTermName(cbuf.toString)
      token = name2token(name)
        cbuf.clear()
    }

    private def setName() {
      // Like finishNamed, but it leaves token untouched.
      name = newTermName(cbuf.toString)
      cbuf.clear()
    }

    private def setStringValue() {
      // Moves the literal text out of cbuf and empties cbuf for the next token.
      stringValue = cbuf.toString()
      cbuf.clear()
    }

    private def takeFirst(): Char = {
      // Returns the current character and advances past it.
      val first = ch
      nextChar()
      first
    }

    private var allowIdent: Name = sflname.EMPTY
    private var nextTokenCount = 0
    /**
     * Sets allowIdent only for this one token read. The finally block restores the earlier value
     * even if nextToken throws, so nested calls unwind correctly.
     */
    def nextTokenAllow(name: Name): Unit = {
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
      // Counts every call, including the nested calls made while the %i and %d directives are
      // handled.
      nextTokenCount += 1
      val ccount = nextTokenCount
      val prev = this.token
      // EMPTY in next.token means no lookahead is buffered. Otherwise the buffered token, including
      // its lastOffset, is taken as is and the slot is marked empty again.
      if (this.next.token == EMPTY) {
          // charOffset is one past the current character, so this is the offset of ch, which is
          // the first character after the previous token.
          lastOffset = charOffset - 1
          // When ch is the line feed of a CR LF pair, lastOffset is moved back to the carriage
          // return, so the pair counts as one break.
          if (lastOffset > 0 && buf(lastOffset) == '\n' && buf(lastOffset - 1) == '\r') {
            lastOffset -= 1
          }
          fetchToken()
      } else {
        // The lookahead token was scanned earlier, so no characters are read here and the buffered
        // offsets are taken unchanged.
        copyFrom(this.next)
        this.next.token = EMPTY
      }
    }

    /**
     * Scans one token starting at ch and leaves ch on the first character after it. Blank
     * characters and comments are consumed by calling itself again, so offset is reset each time
     * and ends up on the first character of the real token.
     */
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

      this.offset = charOffset - 1
      (ch : @annotation.switch) match {
        case ' ' | '\t' | '\r' | '\n' | '\f' =>
          nextChar()
          fetchToken()

        // SU at or past the end of the buffer is the end of input. The include hook decides
        // whether scanning goes on in the enclosing file; otherwise the token is EOF. An SU inside
        // the buffer is an illegal character.
        case SU =>
          if (charOffset >= buf.length) {
            if (!handleInclude2()) this.token = EOF
          } else {
            syntaxError("illegal character: '" + ch + "'")
            nextChar()
          }
        case '!' =>
          setTokenAndNextChar(BANG)
          // Two-character operators set the one-character token first and replace it when the
          // second character matches: "!=" gives NOTEQ, "!" alone BANG.
          if (ch == '=') {
            setTokenAndNextChar(NOTEQ)
          }

        case '\"' =>
          nextChar()
          // The opening quote is already consumed. On failure, the partial text is dropped from
          // cbuf so it does not leak into the next literal.
          if (getStringLit('"')) {
            setStringValue()
            this.token = STRINGLIT
          } else {
            syntaxError("unclosed string literal")
            cbuf.clear()
          }

        case '#' =>
          setTokenAndNextChar(HASH)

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
          // The first character is buffered here because getIdentifierRest only appends the
          // characters that follow it.
          putChar(ch)
          nextChar()
          getIdentifierRest()

        case '%' =>
          // Only the single letter after % is checked: %i gives INCLUDE and %d gives DEFINE, and
          // any other character leaves MOD. The base hooks do nothing and return false;
          // SourceFileScanner's overrides consume the directive.
          setTokenAndNextChar(MOD)
          if (ch == 'i') {
            setTokenAndNextChar(INCLUDE)
            handleInclude()
          }else if (ch == 'd') {
            setTokenAndNextChar(DEFINE)
            handleDefine()
          }
        case '&' =>
          setTokenAndNextChar(AND)
        case '\'' =>
          nextChar()
          // Reads one plain character or one escape sequence into cbuf, then expects the closing
          // quote.
          getLiteralCh()
          if (ch == '\'') {
            // The character text goes into stringValue, where charVal reads it.
            nextCharSetToken(CHARLIT)
            setStringValue()
          } else {
            syntaxError("unclosed string literal")
            cbuf.clear()
          }
        case '(' =>
          nextCharSetToken(LPAREN)
        case ')' =>
          nextCharSetToken(RPAREN)
        case '*' =>
          setTokenAndNextChar(STAR)
        case '+' =>
          setTokenAndNextChar(PLUS)
        case ',' =>
          nextCharSetToken(COMMA)
        case '-' =>
          setTokenAndNextChar(MINUS)
        case '.' =>
          setTokenAndNextChar(DOT)
        case '/' =>
          nextChar()
          // skipComment is entered with ch on the character after '/' and returns false without
          // consuming anything if no comment starts there.
          if (!skipComment()) {
            this.token = SLASH
            // A '/' that does not start a comment is SLASH, or SLASHOR, SLASHEOR or SLASHAND when
            // followed by '|', '@' or '&'.
            if (ch == '|') setTokenAndNextChar(SLASHOR)
            else if (ch == '@') setTokenAndNextChar(SLASHEOR)
            else if (ch == '&') setTokenAndNextChar(SLASHAND)
          } else {
            // A comment yields no token, so scanning restarts at the character after it.
            fetchToken()
          }
        case '0' =>
          // A leading 0 and its base letter are consumed but not stored. "0x1F" gives HEXLIT with
          // stringValue "1F", and a lone "0" gives INTLIT with an empty stringValue, which intVal
          // reads as 0.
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
          setTokenAndNextChar(COLON)
          if (ch == '=') setTokenAndNextChar(COLONEQ)

        case ';' =>
          nextCharSetToken(SEMI)

        case '<' =>
          setTokenAndNextChar(LT)
          if (ch == '<')
            setTokenAndNextChar(LSHIFT)

        case '=' =>
          setTokenAndNextChar(EQ)
          if (ch == '=') setTokenAndNextChar(EQEQ)

        case '>' =>
          setTokenAndNextChar(GT)
          if (ch == '>')
            setTokenAndNextChar(RSHIFT)

        case '?' =>
          setTokenAndNextChar(QMARK)

        case '@' =>
          setTokenAndNextChar(EOR)

        case '[' =>
          nextCharSetToken(LBRACKET)

        case ']' =>
          nextCharSetToken(RBRACKET)
        case '^' =>
          setTokenAndNextChar(NOT)
        case '{' =>
          nextCharSetToken(LBRACE)
        case '|' =>
          setTokenAndNextChar(OR)
          // "||" becomes CONCAT; a single '|' stays OR.
          if (ch == '|') setTokenAndNextChar(CONCAT)
        case '}' =>
          nextCharSetToken(RBRACE)

        case '~' =>
          setTokenAndNextChar(TILDE)

        case _ =>
          // Skipping the bad character lets scanning continue after the error, unless the
          // subclass's error throws.
          println(s"--- fetchToken: ch = '$ch'")
          syntaxError("illegal character: '" + ch + "'")
          nextChar()
      }
    }

    /////////////////////////////////////////////
    def dummyHandler1(s: String): Unit = {} //handling include file (%include)
    /**
     * Default end-of-file handler; false means there is no enclosing input to return to, so
     * fetchToken sets EOF.
     */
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
    /**
     * Base hooks return false and leave the INCLUDE, DEFINE or EOF handling to fetchToken;
     * SourceFileScanner overrides them.
     */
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
      // Collects decimal digits into its own buffer and returns them, leaving cbuf, token and base
      // untouched.
      val buf = new java.lang.StringBuffer()
      val base1 = 10
      while (digit2int(ch, base1) >= 0) {
        buf.append(ch)
        nextChar()
      }
      buf.toString()
    }
    
    private def getNumber2() {
      // Binary and octal literals accept all ten decimal digits here; intVal checks them against
      // the real base later. "0b102" scans as BINLIT "102", and intVal then reports a malformed
      // number. Scanning stops at the first character that is not a digit, so "12ab" gives INTLIT
      // "12" followed by an identifier.
      val base1 = if (base < 10) 10 else base
      while (digit2int(ch, base1) >= 0) {
        putChar(ch)
        nextChar()
      }
      setStringValue()
      
      // A base other than 16, 2 or 8 gives a decimal literal.
      token = if (base == 10) INTLIT
              else if (base == 16) HEXLIT
              else if (base == 2) BINLIT
              else if (base == 8) OCTLIT
              else INTLIT
    }

    /** read a character literal
      */
    protected def getLiteralCh() {
      if (ch != '\\') {
        putChar(ch)
        nextChar()
      } else {
        nextChar()
        // An octal escape takes up to three digits, and the third only when the first is 0 to 3,
        // so the value never exceeds 255. "\101" gives 65; "\47" followed by '7' takes just two
        // digits, giving 39, and leaves the '7' unread.
        if ('0' <= ch && ch <= '7') {
          val leadch: Char = ch
          var oct: Int = digit2int(ch, 8)
          nextChar()
          if ('0' <= ch && ch <= '7') {
            oct = oct * 8 + digit2int(ch, 8)
            nextChar()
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
              // charOffset - 1 is the offset of the bad escape letter. The letter is still stored,
              // so scanning goes on with it as a plain character.
              syntaxError(charOffset - 1, "invalid escape character")
              putChar(ch)
          }
          nextChar()
        }
      }
    }

    /**
     * Appends identifier characters until one that cannot continue a name, then classifies the
     * name. Letters, digits, '$' and '_' are matched directly, and other Unicode identifier
     * characters pass through the default case.
     */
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

      case SU => // strangely enough, Character.isUnicodeIdentifierPart(SU) returns true!
        finishNamed()
      case _ =>
        if (Character.isUnicodeIdentifierPart(ch)) {
          putChar(ch)
          nextChar()
          getIdentifierRest()
        } else {
          finishNamed()
          // A defined macro name pushes its expansion reader, together with the character that
          // ended the name. nextChar then reads the first character of the expansion, and
          // fetchToken rescans, so the expansion's first token replaces the macro name.
          if (Macro.isMacro(this.name)) {
            macroExpandLevel += 1
            macroStack(macroExpandLevel) = (Macro.newMacroReader(this.name), ch)
            nextChar()
            fetchToken()
          }
        }
    }

    /**
     * Collects operator characters into a name. A '/' that starts a comment ends the operator
     * before the comment; any other '/' is added to the operator.
     */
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
      while (ch != delimiter &&
              (ch != '\r' && ch != '\n' && ch != SU)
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
    
    /**
     * Hook for each comment. start is the token offset, and end is charOffset - 2, the last
     * character of the comment: the one before the line break for // comments, or the closing '/'
     * for block comments.
     */
    def foundComment(value: String, start: Int, end: Int) {}

    def foundDocComment(value: String, start: Int, end: Int) {}

    /** Consume comment if one is found, and return whether one was found.
      */
    private def skipComment(): Boolean = {
      if (ch == '/' || ch == '*') {
        val comment = new StringBuilder("/")
        if (ch == '/') {
          do {
            comment.append(ch)
            nextChar()
          } while ((ch != '\r') && (ch != '\n') && (ch != SU))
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
                  if ((ch != '*') && (ch != SU)) {
                    nextChar()
                    putDocChar(ch)
                    comment.append(ch)
                  }
                } while ((ch != '*') && (ch != SU))
                while (ch == '*') {
                  nextChar()
                  putDocChar(ch)
                  comment.append(ch)
                }
              } while ((ch != '/') && (ch != SU))
              // At SU the inner loops stop with no closing '/', so each still-open nesting level
              // reports the unclosed comment once, and the count still drops so that the outer
              // loop ends.
              if (ch == '/') nextChar() else incompleteInputError("unclosed comment ('"+ch+"')" )
              openComments -= 1
            } while (openComments > 0)
          }
          // A doc comment is passed to both hooks: first as a doc comment, then as a plain
          // comment.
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
     * For int and char tokens this calls intVal, which reports an error and sets token to ERROR on
     * malformed or oversized text.
     */
    override def toString(): String = token match {
      case INTLIT       => "int(" + intVal + ")"
      case CHARLIT      => "char(" + intVal + ")"
      case HEXLIT       => "hex(" + stringValue + ")"
      case BINLIT       => "bin(" + stringValue + ")"
      case OCTLIT       => "oct(" + stringValue + ")"
      case STRINGLIT    => "string(" + stringValue + ")"
      case IDENTIFIER   => "id(" + name + ")"
      case SEMI         => ";"
      case COMMA        => ","
      case NEWLINE      => ";"
      case NEWLINES     => ";;"
      case _            => token2string(token)
    }
    
    /**
     * Loads the first character into ch and then scans the first token, so token is valid as soon
     * as this returns. It must run before any other reads.
     */
    def init() { nextChar(); nextToken()
    }
    
  }

  
  //-----------------------------------------------------------------------------------
  class StringScanner(str: String) extends Scanner {
    /**
     * Errors and warnings only print, so scanning goes on after them, but incomplete input throws
     * Error and ends scanning.
     */
    val buf: Array[Char] = str.toCharArray()

    def error(off: Offset, msg: String) { println("error: " + msg) }
    def incompleteInputError(off: Offset, msg: String) {
      throw new Error(msg)
    }
    def deprecationWarning(off: Offset, msg: String) { println("warning: " + msg) }
  }
  
  /**
   * Warnings are dropped. Errors throw MalformedInput carrying the offset, so the first syntax
   * error ends scanning.
   */
  class SourceFileScanner0(val source: SourceFile) extends Scanner {
    val buf: Array[Char] = source.content
    
    def warning(off: Offset, msg: String) { }
    def deprecationWarning(off: Offset, msg: String) { }
  
    def error  (off: Offset, msg: String): Unit = throw new MalformedInput(off, msg)
    def incompleteInputError(off: Offset, msg: String): Unit = throw new MalformedInput(off, msg)
  }

  /**
   * Adds handling for the include and define directives on top of the throwing error behaviour of
   * SourceFileScanner0.
   */
  class SourceFileScanner(source: SourceFile) extends SourceFileScanner0(source) {
    /**
     * The file name is read from stringValue of the token after %i, so that token is expected to
     * be a string literal. The final nextToken makes the token after the directive current, so
     * callers never see INCLUDE.
     */
    override def handleInclude(): Boolean = {
        //for %include "filename"
        nextToken()
        // The include handler runs before the next token is read, so any switch of input it makes
        // takes effect from that next read.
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
     * replaces DEFINE in the same way.
     */
    override def handleDefine(): Boolean = {
        //for %d name text
        nextToken()
        name.toMacroName
        val n = name
        val buf = new StringBuilder()
        // Blanks before the macro text are skipped. The line break after the text is left
        // unconsumed, and the following nextToken skips it as white space.
        while (ch == ' ' || ch == '\t') nextChar()
        while (ch != '\r' && ch != '\n' && ch != SU) {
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
    // Doubles the array until tokenId fits: with 128 slots, id 200 needs one doubling, to 256.
    while (tokenId >= keyName.length) {
      val newTokName = new Array[Name](keyName.length * 2)
      arraycopy(keyName, 0, newTokName, 0, keyName.length)
      keyName = newTokName
    }
    keyName(tokenId) = n
    if (n.start > maxKey) maxKey = n.start
    if (tokenId >= tokenCount) tokenCount = tokenId + 1
  }

  /**
   * Runs during trait initialization, before keyCode is built from keyName. Entering the same
   * token id twice keeps the later name.
   */
  protected def enterKeywords(): Unit = {
    import sflname._
    
    enterKeyword(MODULEkw    , MODULE)
    enterKeyword(CIRCUITkw   , CIRCUIT)
    enterKeyword(DECLAREkw   , DECLARE)
    enterKeyword(INPUTkw     , INPUT)
    enterKeyword(OUTPUTkw    , OUTPUT)
    enterKeyword(BIDIRECTkw  , BIDIRECT)
    enterKeyword(INSTRINkw   , INSTRIN)
    enterKeyword(INSTROUTkw  , INSTROUT)
    enterKeyword(INSTRSELFkw , INSTRSELF)
    enterKeyword(SELkw       , SEL)
    enterKeyword(SEL_Vkw     , SEL_V)
    enterKeyword(BUSkw       , BUS)
    enterKeyword(BUS_Vkw     , BUS_V)
    enterKeyword(REGkw       , REG)
    enterKeyword(REG_WSkw    , REG_WS)
    enterKeyword(REG_WRkw    , REG_WR)
    enterKeyword(MEMkw       , MEM)
    enterKeyword(INSTR_ARGkw , INSTR_ARG)
    enterKeyword(STAGE_NAMEkw, STAGE_NAME)
    enterKeyword(TASKkw      , TASK)
    enterKeyword(INSTRUCTkw  , INSTRUCT)
    enterKeyword(STAGEkw     , STAGE)
    enterKeyword(STATE_NAMEkw  , STATE_NAME)
    enterKeyword(SEGMENT_NAMEkw, SEGMENT_NAME)
    enterKeyword(FIRST_STATEkw, FIRST_STATE)
    enterKeyword(STATEkw     , STATE)
    enterKeyword(SEGMENTkw   , SEGMENT)
    enterKeyword(PARkw       , PAR)
    enterKeyword(ALTkw       , ALT)
    enterKeyword(ANYkw       , ANY)
    enterKeyword(IFkw        , IF)
    enterKeyword(ELSEkw      , ELSE)
    enterKeyword(GOTOkw      , GOTO)
    enterKeyword(CALLkw      , CALL)
    enterKeyword(RETURNkw    , RETURN)
    enterKeyword(GENERATEkw  , GENERATE)
    enterKeyword(RELAYkw     , RELAY)
    enterKeyword(FINISHkw    , FINISH)
    
    enterKeyword(P_RESETkw   , P_RESET)
    enterKeyword(M_CLOCKkw   , M_CLOCK)
    enterKeyword(S_CLOCKkw   , S_CLOCK)
    enterKeyword(B_CLOCKkw   , B_CLOCK)
    enterKeyword(VDDkw       , VDD)
    enterKeyword(VSSkw       , VSS)
    enterKeyword(SCAN_INkw   , SCAN_IN)
    enterKeyword(SCAN_OUTkw  , SCAN_OUT)
    enterKeyword(SCAN_ENBkw  , SCAN_ENB)
    enterKeyword(SCAN_CLOCKkw, SCAN_CLOCK)
    
    enterKeyword(T_ADRS_kw   , T_ADRS_)
    enterKeyword(T_ADRS_NUMkw, T_ADRS_NUM)
  }

  /** Convert name to token */
  def name2token(name: Name): Int = 
    // Names whose start is beyond every keyword are IDENTIFIER at once. Other names read keyCode,
    // where every slot without a keyword is IDENTIFIER.
    if (name.start <= maxKey) keyCode(name.start).toInt else IDENTIFIER

  /** Convert token to string
    */
  def token2string(token: Int): String = token match {
    case IDENTIFIER => "identifier"
    case CHARLIT    => "character literal"
    case INTLIT     => "integer literal"
    case HEXLIT     => "hex literal"
    case BINLIT     => "bin literal"
    case OCTLIT     => "oct literal"
    case STRINGLIT  => "string literal"
    case SYMBOLLIT  => "symbol literal"
    case LPAREN     => "'('"
    case RPAREN     => "')'"
    case LBRACKET   => "'['"
    case RBRACKET   => "']'"
    case LBRACE     => "'{'"
    case RBRACE     => "'}'"
    case COMMA      => "','"
    case EQ         => "'='"
    case LT         => "'<'"
    case GT         => "'>'"
    case HASH       => "'#'"
    case BKSLASH    => "'\\'"
    case DOLLAR     => "'$'"
    case EOR        => "'@'"
    case BANG       => "'!'"
    case NOTEQ      => "'!='"
    case OR         => "'|'"
    case AND        => "'&'"
    case QMARK      => "'?'"

    case NEWLINE    => "';'"
    case NEWLINES   => "';'"

    case SEMI       =>"`;'"
    case DOT        =>"'.'"
    case USCORE     =>"'_'"
    case COLON      =>"':'"
    case COLONEQ    =>"':='"
    case SLASHOR    =>"'/|'"
    case SLASHEOR   =>"'/@'"
    case SLASHAND   =>"'/&'"
    
    case MOD        =>"'%'"
    case PLUS       =>"'+'"
    case MINUS      =>"'-'"
    case STAR       =>"'*'"
    case SLASH      =>"'/'"
    case CONCAT     =>"'||'"
    case LTEQ       =>"'<='"
    case GTEQ       =>"'>='"
    case EQEQ       =>"'=='"
    case NOT        =>"'^'"
    case LSHIFT     =>"'<<'"
    case RSHIFT     =>"'>>'"
    case TILDE      =>"'~'"
    
    case INCLUDE    =>"'%i'"
    case DEFINE     =>"'%d'"

    case EOF        => "eof"
    case ERROR      => "something"
    case EMPTY      => "EMPTY"
    case UNDEF      => "UNDEF"
    
    case _ =>
      // Ids below tokenCount are shown as their keyword text; any other id is shown as its number
      // in angle brackets.
      if (token < tokenCount) "'" + keyName(token) + "'"
      else "'<" + token + ">'"
  }

}
