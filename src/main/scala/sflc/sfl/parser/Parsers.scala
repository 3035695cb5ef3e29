/*
 * Turns SFL hardware-description source into a syntax tree by recursive descent, one grammar rule
 * per method. The abstract Parser holds the rules, the token cursor `in`, and the error handling:
 * it reports an error, suppresses repeats at the same spot, and skips tokens to recover. SFLParser
 * binds the rules to a source-file scanner and keeps a stack of suspended (source, scanner) pairs,
 * so scanner callbacks can switch input into an included file and back. UnitParser sends errors to
 * a compilation unit instead of throwing, optionally buffering them first. Module names are
 * collected from `declare` blocks as parsing goes, so a declaration must come before any element
 * definition that uses its name.
 */
package sflc.sfl.parser

import scala.collection.mutable.ListBuffer
import sflc.sfl.parser.util.SourceFile
import sflc.sfl.parser.util.OffsetPosition
import sflc.sfl.parser.util.SFLSourceFile
import sflc.Global
import sflc.sfl.parser.Tokens._

trait Parsers extends Scanners {
  val global: Global
  import global._

  final val traceMessage = false

  /**
   * Its construction steps, at the end of the class body, create the first scanner and install the
   * include callbacks. Because its error hooks throw MalformedInput, the first reported error ends
   * the parse.
   */
  class SFLParser(val source: SourceFile)
  extends Parser {

    //////////////////////////////////////////////////////////////////////////

    override def parseStartRule: () => Tree =
      () => compilationUnit()

    /**
     * Called once during construction; UnitParser overrides it to scan a compilation unit instead
     * of a plain file.
     */
    def newScanner = new SourceFileScanner(source)

    /**
     * The file whose text is being scanned now. It changes on include and is restored on return,
     * so positions from o2p and r2p point into the right file.
     */
    var currentSource: SourceFile = source
    /**
     * Always paired with currentSource; includeHandler pushes this pair before switching and
     * includeHandler2 restores it.
     */
    private var currentScanner: Scanner = _
    /**
     * Suspended including files, used as a stack whose top is the last element. It is empty while
     * the top-level source is being read.
     */
    lazy val sourceStack = new ListBuffer[(SourceFile, Scanner)]
    /**
     * Counts calls to nextToken across all files, because it counts at the parser rather than per
     * scanner; it is set to zero at the end of construction.
     */
    var nextTokenCount: Int = _

    //////////////////////////////////////////////////////////////////////////

    /** overried o2p */
    override def o2p(offset: Int): Position = new OffsetPosition(currentSource, offset)

    /** override r2p */
    override def r2p(start: Int, mid: Int, end: Int): Position =
      // Like o2p, the range is resolved against currentSource, not the original source, so ranges
      // inside an included file refer to that file.
      rangePos(currentSource, start, mid, end)

    /** Warnings are ignored
      */
    override def warning(offset: Int, msg: String) {}

    /** Deprecation warnings are ignored
      */
    override def deprecationWarning(offset: Int, msg: String) {}

    /** Issue an error at the given offset
      */
    override def syntaxError(offset: Int, msg: String) {
      // Throwing here means the skip in the three-argument syntaxError is never reached for this
      // class; recovery happens only in UnitParser.
      throw new MalformedInput(offset, msg)
    }

    /** Generate an error at the end of the current source
      */
    override def incompleteInputError(msg: String) {
      // The error is placed at the last character index; for empty content that is -1.
      throw new MalformedInput(currentSource.content.length - 1, msg)
    }

    /** include handler
      */
    def includeHandler(filename: String): Unit = {
      // The included name is resolved relative to the directory of the file that contains the
      // include, so nested includes resolve against their own parent file.
      val dir = currentSource.getDirectory
      // The current pair is saved before anything can fail, so includeHandler2 can resume it once
      // the included file ends.
      pushStack(currentSource, currentScanner)
      try {
        currentSource = new SFLSourceFile(filename, dir)
        currentScanner = new SourceFileScanner(currentSource)
        // The new scanner gets the same two callbacks, which lets an included file include further
        // files, each one stacking on sourceStack.
        currentScanner.setIncludeHandler(
          (f: String) => includeHandler(f),
          () => includeHandler2()
        )
        currentScanner.init
        // Switching `in` is the last step, so if opening the file fails, tokens keep coming from
        // the including file.
        in = currentScanner
      }
      catch {
        // The error is raised at the current token of the including file, since `in` has not been
        // switched yet; in SFLParser the report throws before the stack trace is printed.
        case e: java.io.FileNotFoundException => {
          syntaxErrorOrIncomplete("no such file or directory: " + filename, true)
          e.printStackTrace()
        }
        case e: Exception => {
          syntaxErrorOrIncomplete(e.getMessage(), true)
        }
      }
    }

    /**
     * Called when a scanner reaches the end of its input. It returns false when no including file
     * is waiting. Otherwise it reinstates the most recently suspended file and scanner as the
     * token source and returns true.
     */
    def includeHandler2(): Boolean = {
      if (sourceStack.isEmpty)
        false
      else {
        val (src, scanner) = popStack()
        currentSource = src
        currentScanner = scanner
        in = scanner
        true
      }
    }

    private def pushStack(source: SourceFile, scanner: Scanner) {
      this.sourceStack += ((source, scanner))
    }

    /**
     * The stack must not be empty: with length 0 the index -1 would throw. includeHandler2 checks
     * for this before calling.
     */
    private def popStack(): (SourceFile, Scanner) = {
      val len = this.sourceStack.length
      val tuple = this.sourceStack(len - 1)
      this.sourceStack.remove(len - 1)
      tuple
    }

    /**
     * Because `in` is swapped on include, this advances whichever scanner is current, and the
     * count runs on across file boundaries.
     */
    override def nextToken() {
      nextTokenCount += 1
      in.nextToken
    }

    override def getToken() = in.token

    /**
     * Unlike the base parse, nothing is printed, and Macro.clear() runs once EOF has been
     * accepted; if an error hook throws, the clear is never reached.
     */
    override def parse(): Tree = {
      val t = parseStartRule()
      accept(EOF)
      Macro.clear()
      t
    }

    //////////////////////////////////////////////////////////////////////////
    in = newScanner
    // Must be set before any include happens, because includeHandler pushes currentScanner; left
    // unset, returning from the first include would restore a null scanner.
    currentScanner = in
    in.setIncludeHandler(
      (filename: String) => includeHandler(filename),
      () => includeHandler2()
    )
    in.init
    nextTokenCount = 0
  }

  //////////////////////////////////////////////////////////////////////////////

  class UnitParser(val unit: global.CompilationUnit)
  extends SFLParser(unit.source) {

    /**
     * When true, syntax and incomplete-input errors are held in syntaxErrors instead of being
     * reported to the unit at once.
     */
    private var smartParsing = false

    /**
     * Buffered (offset, message) pairs in the order they occurred, replayed by showSyntaxErrors.
     */
    val syntaxErrors = new ListBuffer[(Int, String)]

    override def newScanner = new UnitScanner(unit)

    override def warning(offset: Int, msg: String): Unit =
      unit.warning(o2p(offset), msg)

    override def deprecationWarning(offset: Int, msg: String): Unit =
      unit.deprecationWarning(o2p(offset), msg)

    /**
     * Reports every buffered error against currentSource positions; the buffer is not cleared, so
     * a second call reports them again.
     */
    def showSyntaxErrors(): Unit =
      for ((offset, msg) <- syntaxErrors)
        unit.error(o2p(offset), msg)

    /**
     * Unlike SFLParser, this does not throw, so parsing continues and the caller's skip performs
     * recovery.
     */
    override def syntaxError(offset: Int, msg: String): Unit = {
      if (smartParsing)
        syntaxErrors += ((offset, msg))
      else
        unit.error(o2p(offset), msg)
    }

    override def incompleteInputError(msg: String): Unit = {
      val offset = currentSource.content.length - 1
      if (smartParsing)
        syntaxErrors += ((offset, msg))
      else
        unit.incompleteInputError(o2p(offset), msg)
    }
  }

  /** parser
    */
  abstract class Parser {

    /**
     * The scanner all token reads go through; it stays null until a subclass assigns it during
     * construction.
     */
    var in: Scanner = null

    def o2p(offset: Int): Position
    def r2p(start: Int, mid: Int, end: Int): Position

    def parseStartRule: () => Tree

    def parse(): Tree = {
      println("*** Parser: parse() ... start.")
      val t = parseStartRule()
      accept(EOF)
      println("*** Parser: parse() ... done.")
      t
    }

    /** scanner operation
      */
    protected def nextToken() = in.nextToken()
    protected def getToken(): Token = in.token
    
    /** skip tokens until targetToken is found */
    protected def skip(targetToken: Token) {
      // Advances until a point where parsing can resume, leaving the stop token unconsumed. It
      // stops at EOF, at SEMI or NEWLINE(S) outside parentheses and braces, or at an RBRACE that
      // would close an enclosing block. It also stops at targetToken once depths are zero; depth
      // is updated first, so skip(RPAREN) over "( b ) )" stops at the first RPAREN after its
      // parenthesis closes. accept and syntaxError pass UNDEF when no particular closer is sought.
      var nparens = 0
      var nbraces = 0
      while (true) {
        getToken() match {
          case EOF =>
            return
          case SEMI | NEWLINE | NEWLINES =>
            if (nparens == 0 && nbraces == 0)
              return
          case LPAREN =>
            nparens += 1
          case RPAREN =>
            nparens -= 1
          case LBRACE =>
            nbraces += 1
          case RBRACE =>
            // An unmatched closing brace belongs to an outer rule, so skipping stops there instead
            // of letting the count go negative.
            if (nbraces == 0)
              return
            nbraces -= 1
          case _ =>
        }
        if (targetToken == getToken() && nparens == 0 && nbraces == 0)
          return
        nextToken()
      }
    }

    /** Issue a warning at the given offset
      */
    def warning(offset: Int, msg: String): Unit

    /** Generate an error at the end of the input
      */
    def incompleteInputError(msg: String): Unit

    /** Issue a deprecation warning at the given offset
      */
    def deprecationWarning(offset: Int, msg: String): Unit

    /** Generate an error at the given offset
      */
    def syntaxError(offset: Int, msg: String): Unit

    /** Generate an error at the given position
      */
    private def syntaxError(pos: Position, msg: String, skipIt: Boolean): Unit =
      syntaxError(pos.pointOrElse(in.offset), msg, skipIt)

    /** Generate an error at the current token offset
      */
    def syntaxError(msg: String, skipIt: Boolean): Unit =
      syntaxError(in.offset, msg, skipIt)

    /**
     * Starting at -1 lets an error at offset 0 be reported.
     */
    private var lastErrorOffset : Int = -1

    /** Generate an error at the given offset
      * if it is not the same as the most recently reported one.
      */
    def syntaxError(offset: Int, msg: String, skipIt: Boolean): Unit = {
      // An error is reported only past the last recorded offset. The offset of the current token
      // is recorded, so a second error on the same token is dropped: after an error at offset 40,
      // another at 40 is silent and one at 41 is shown.
      if (offset > lastErrorOffset) {
        syntaxError(offset, msg)
        // no more errors on this token.
        lastErrorOffset = in.offset
      }
      // Skipping happens even when the message itself was suppressed.
      if (skipIt)
        skip(UNDEF)
    }

    def warning(msg: String): Unit = warning(in.offset, msg)

    def syntaxErrorOrIncomplete(msg: String, skipIt: Boolean): Unit = {
      // At EOF there is nothing to skip, so incompleteInputError is used and skipIt is ignored.
      if (getToken() == EOF)
        incompleteInputError(msg)
      else
        syntaxError(in.offset, msg, skipIt)
    }

    def expectedMsg(token: Token): String = {
      token2string(token) + " expected but " + token2string(getToken()) + " found."
    }

    /** Consume one token of the specified type, or
      * signal an error if it is not there.
      */
    def accept(token: Token): Int = {
      // The offset of the current token is captured first and returned whether or not it matched.
      // On a mismatch, a missing closing bracket or brace skips ahead to that closer so it can be
      // consumed; any other token skips to a statement boundary. For example, expecting RPAREN at
      // "x y ) ;" reports an error, skips to the RPAREN and consumes it.
      val offset = in.offset
      if (getToken() != token) {
        syntaxErrorOrIncomplete(expectedMsg(token), false)
        if (token == RPAREN || token == RBRACE || token == RBRACKET)
          skip(token)
        else
          skip(UNDEF)
      }
      // After recovery the token is consumed only if it now matches; otherwise it is left for the
      // caller.
      if (getToken() == token) nextToken()
      offset
    }

    def ident(skipIt: Boolean): Name =
      if (getToken() == IDENTIFIER) {
        // On success the encoded name is returned and one token consumed. On failure sflname.ERROR
        // is returned, and the token moves only if skipIt triggered a skip.
        val name1 = in.name.encode
        nextToken()
        name1
      }
      else {
        syntaxErrorOrIncomplete(expectedMsg(IDENTIFIER), skipIt)
        sflname.ERROR
      }

    def ident(): Name = ident(true)

    def identifier(): Name = ident(true)

    /** Literal Tree node */
    def literal(isNegated: Boolean): Tree = {
      // For non-decimal literals the bit width comes from the digit count: 4 per hex digit, 1 per
      // binary digit, 3 per octal digit. For example hex FF gives 8, binary 101 gives 3, and octal
      // 17 gives 6. Decimal IntConst gets no width here.
      val cst = getToken() match {
        case INTLIT =>
          IntConst(in.intVal(isNegated))
        case HEXLIT => {
          val s = in.stringValue
          val w = s.length() * 4
          val c = HexConst("0x" + in.stringValue)
          c.setBitWidth(w)
          c
        }
        case BINLIT => {
          val s = in.stringValue
          val w = s.length
          val c = BinConst("0b" + in.stringValue)
          c.setBitWidth(w)
          c
        }
        case OCTLIT => {
          val s = in.stringValue
          val w = s.length * 3
          val c = OctConst("0o" + in.stringValue)
          c.setBitWidth(w)
          c
        }
        case _ =>
          syntaxErrorOrIncomplete("illegal literal", true)
          IntConst(0)
      }
      // This also runs on the error path, so the token where the skip stopped is consumed as well.
      nextToken()
      cst
    }

    def literal(): Tree = literal(false)

    private var msgLevel = 0

    /**
     * Builds a string of c spaces by recursion, e.g. spc(3) is "   "; c must not be negative, or
     * the recursion never reaches zero.
     */
    private def spc(c: Int): String =
      if (c == 0) "" else " " + spc(c - 1)

    /** Run the body of the named grammar rule.
      */
    private def withMsg[T](msg: String)(body: => T): T = {
      body
    }

    //////////////////////////////////////////////////////////////////////////
    def compilationUnit(): Tree = withMsg("compilationUnit()") {
      // Stops at the first token that is not DECLARE, MODULE or CIRCUIT; parse then reports
      // anything left over through accept(EOF).
      top(declarationOrDefinitionList())
    }

    def declarationOrDefinitionList(): List[Tree] = withMsg("declarationOrDefinitionList()") {
      val ts = new ListBuffer[Tree]
      // Only intro tokens enter the loop, so the error case of declarationOrDefinition is not
      // reached from here.
      while (getToken() == DECLARE ||
        getToken() == MODULE ||
        getToken() == CIRCUIT) {
        ts += declarationOrDefinition()
      }
      ts.toList
    }

    def declarationOrDefinition(): Tree = withMsg("declarationOrDefinition()") {
      getToken() match {
        case MODULE =>
          moduleDefinition()
        case CIRCUIT =>
          circuitDefinition()
        case DECLARE =>
          moduleDeclaration()
        case _ =>
            syntaxErrorOrIncomplete("expected 'module', 'circut' or 'declare'," +
              "but " + token2string(getToken()), true)
          EmptyTree  // error recovery
      }
    }

    def moduleDeclarationList(): List[Tree] = withMsg("moduleDeclarationList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == DECLARE) {
        ts += moduleDeclaration()
      }
      ts.toList
    }

    def moduleDeclaration(): Tree = withMsg("moduleDeclaration()") {
      accept(DECLARE)

      val name = ident()
      // The name is recorded as soon as it is read, and before the body is parsed. This entry lets
      // later IDENTIFIER tokens open element definitions. Names from modules and circuits are not
      // recorded, only declared ones.
      addModuleAndCircuitNameTable(name.toString())

      accept(LBRACE)
      // Terminals must all come before instr_arg parameters; a terminal after a parameter ends the
      // lists and fails at accept(RBRACE).
      val terms = externalTerminalDefinitionList()
      val params = parameterDeclarationList()
      accept(RBRACE)
      new ModuleDecl(name, terms, params)
    }

    def externalTerminalDefinitionList(): List[Tree] = withMsg("externalTerminalDefinitionList()") {
      val ts = new ListBuffer[Tree]
      while (isExternalTerminalDefinitionIntroToken(getToken())) {
        ts += externalTerminalDefinition()
      }
      ts.toList
    }

    def externalTerminalDefinition(): Tree = withMsg("externalTerminalDefinition()") {
      getToken() match {
        case INPUT | OUTPUT | BIDIRECT | INSTRIN | INSTROUT =>
          val k = getToken()
          nextToken()
          // The kind token is passed along only for the trace message; the kind itself is kept in
          // ExternalTerminalDecl.
          val ds = terminalDeclaratorList(k)
          accept(SEMI)
          ExternalTerminalDecl(k, ds)
        case _ =>
          syntaxErrorOrIncomplete("expected input, output, bidirect, instrin, or instrout", true)
          EmptyTree  // error recovery
      }
    }

    def parameterDeclarationList(): List[Tree] = withMsg("parameterDeclarationList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == INSTR_ARG) {
        ts += parameterDeclaration()
      }
      ts.toList
    }

    def parameterDeclaration(): Tree = withMsg("parameterDeclaration()") {
      accept(INSTR_ARG)

      val name = ident()

      accept(LPAREN)

      // Passing RPAREN as the follow token allows an empty list, as in "f();".
      val ns = identifierListOpt(RPAREN)

      accept(RPAREN)
      accept(SEMI)

      InstrArg(Ref(name), ns)
    }

    def terminalDeclaratorList(tk: Token): List[Tree] = withMsg("terminalDeclaratorList(tk=" + token2string(tk) + ")") {
      val ts = new ListBuffer[Tree]
      ts += terminalDeclarator()
      while (getToken() == COMMA) {
        nextToken()
        ts += terminalDeclarator()
      }
      ts.toList
    }

    def terminalDeclarator(): TerminalDecl = withMsg("terminalDeclarator()") {
      val name = ident()
      // A width in angle brackets is read as a literal, e.g. "a<8>" gives 8; without one the
      // terminal is 1 bit wide.
      val width = getToken() match {
        case LT =>
          nextToken()
          val w = literal()
          accept(GT)
          w
        case _ =>
          IntConst(1)
      }

      TerminalDecl(name, width)
    }

    def moduleDefinition(): ModuleDef = withMsg("moduleDefinition()") {
      accept(MODULE)
      val name = ident()
      val body = ModuleOrCircuitBody()
      new ModuleDef(name, body)
    }

    def circuitDefinition(): Tree = withMsg("circuitDefinition()") {
      accept(CIRCUIT)
      val name = ident()

      val body = ModuleOrCircuitBody()
      new CircuitDef(name, body)
    }

    /**
     * The seven sections must appear in this fixed order, and each may be absent. Lookahead on the
     * current token decides whether a section is present. Once the parser has moved past a
     * section, a token that belongs to an earlier one is no longer taken and surfaces as an error
     * at accept(RBRACE). Declarations inside a body register names before the element definitions
     * that follow use them.
     */
    def ModuleOrCircuitBody(): Tree = withMsg("ModuleOrCircuitBody()") {
      accept(LBRACE)
      val moduleDecls =
        if (getToken() == DECLARE)
          moduleDeclarationList()
        else
          List()
      
      val extTermOrElemDefs =
        if (!isExternalTerminalDefinitionIntroToken(getToken()) &&
            !isElementDefinitionIntroToken(getToken()))
          List()
        else
          externalTerminalDefinitionOrElementDefinitionList()
      
      val ctlTermParamDefs =
        if (getToken() == INSTR_ARG)
          controlTerminalParameterDefinitionList()
        else
          List()

      val stgTskParamDefs =
        if (getToken() == STAGE_NAME)
          stageAndTaskParameterDefinitionList()
        else
          List()

      val commonActDef =
        // The common action is a single action, which may itself be a par or alt block grouping
        // many.
        if (Tokens.canBeginAction(getToken()))
          commonActionDefinition()
        else
          EmptyTree
      
      val actDefs =
        if (getToken() == INSTRUCT)
          actionDefinitionList()
        else
          List()

      val stgOpDefs =
        if (getToken() == STAGE)
          stageOperationDefinitionList()
        else
          List()

      accept(RBRACE)
      MCBody(
        moduleDecls,
        extTermOrElemDefs,
        ctlTermParamDefs,
        stgTskParamDefs,
        commonActDef,
        actDefs,
        stgOpDefs
      )
    }

    def isExternalTerminalDefinitionIntroToken(tk: Token) = tk match {
      case INPUT | OUTPUT | BIDIRECT | INSTRIN | INSTROUT => true
      case _ => false
    }

    /**
     * For IDENTIFIER the name comes from the scanner rather than from tk, so the result is only
     * meaningful when tk is the current token; every caller passes getToken().
     */
    def isElementDefinitionIntroToken(tk: Token) = tk match {
      case IDENTIFIER =>
        // an identifier starts an element definition only if it names a declared module
        val name = in.name.encode
        isModuleOrCircuitName(name.toString())
      case INSTRSELF
        | SEL | SEL_V | BUS | BUS_V
        | REG | REG_WS | REG_WR
        | MEM => true
      case _ => false
    }

    /**
     * The set lives as long as the parser and is not cleared in the code shown, so names declared
     * in included files stay visible after returning from them.
     */
    private val moduleAndCircuitNameTable =
      new java.util.HashSet[String]()
    
    private def isModuleOrCircuitName(name : String) : Boolean =
      moduleAndCircuitNameTable.contains(name)

    private def addModuleAndCircuitNameTable(name : String): Unit =
      moduleAndCircuitNameTable.add(name)

    def externalTerminalDefinitionOrElementDefinitionList(): List[Tree] =
      withMsg("externalTerminalDefinitionOrElementDefinitionList()") {
      val ts = new ListBuffer[Tree]
      // The two intro tests see the same current token, so one of the branches below always
      // applies inside the loop.
      while (isExternalTerminalDefinitionIntroToken(getToken()) ||
             isElementDefinitionIntroToken(getToken())) {
        ts += (
          if (isExternalTerminalDefinitionIntroToken(getToken()))
            externalTerminalDefinition()
          else if (isElementDefinitionIntroToken(getToken()))
            elementDefinition()
          else
            throw new Error("fatal error: Parsers.scala: at externalTerminalDefinitionOrElementDefinitionList()")
        )
      }
      ts.toList
    }

    private def token2elementType(tk: Token): ElementType = tk match {
      case INSTRSELF => ET_INSTRSELF
      case SEL => ET_SEL
      case SEL_V => ET_SEL_V
      case BUS => ET_BUS
      case BUS_V => ET_BUS_V
      case REG => ET_REG
      case REG_WS => ET_REG_WS
      case REG_WR => ET_REG_WR
      case MEM => ET_MEM
      case _  => ET_UNKNOWN
    }

    def elementDefinition(): Tree = withMsg("elementDefinition()") {
      getToken() match {
        case IDENTIFIER =>
          // A module instance line such as "adder a1, a2;" yields ModuleElementDef(adder, List(a1,
          // a2)).
          val name = ident()
          val ns = moduleList()
          
          accept(SEMI)
          ModuleElementDef(name, ns)
        case INSTRSELF =>
          nextToken()
          // instrself terminals take no width: each gets width 1 through terminalList.
          val ts = terminalList()
          accept(SEMI)
          ElementDef(ET_INSTRSELF, ts)
        case SEL | SEL_V | BUS | BUS_V | REG | REG_WS | REG_WR =>
          val tk = getToken()
          nextToken()
          // For these kinds the element type is fixed from the token, and each declarator may
          // carry its own <width>.
          val ts = terminalDeclaratorList(tk)
          accept(SEMI)
          ElementDef(token2elementType(tk), ts)
        case MEM =>
          nextToken()
          val ts = memoryDeclaratorList()
          accept(SEMI)
          ElementDef(ET_MEM, ts)
        case _ =>
          syntaxErrorOrIncomplete("expected 'bus', 'sel', 'bus_v', " +
            "'sel_v', 'reg', 'reg_ws', 'reg_wr', 'mem'" +
            " or identifier of module or circut, but " +
            token2string(getToken()), true)
          EmptyTree  // error recovery
      }
    }

    def terminalList(): List[Tree] = withMsg("terminalList()") {
      val ns = identifierList()
      for (n <- ns) yield TerminalDecl(n, IntConst(1))
    }

    def moduleList(): List[Name] = withMsg("moduleList()") {
      identifierList()
    }

    def memoryDeclaratorList(): List[Tree] = withMsg("memoryDeclaratorList()") {
      val ts = new ListBuffer[Tree]
      ts += memoryDeclarator()
      while (getToken() == COMMA) {
        nextToken()
        ts += memoryDeclarator()
      }
      ts.toList
    }

    /**
     * For example "m[256]<8>" yields MemDecl(m, 8, 256). The size may be any literal kind, and the
     * width defaults to 1 as it does for terminals.
     */
    def memoryDeclarator(): Tree = withMsg("memoryDeclarator()") {
      val name = ident()
      
      accept(LBRACKET)
      
      val sz = literal()
      
      accept(RBRACKET)

      val width = getToken() match {
        case LT =>
          nextToken()
          val w = literal()
          accept(GT)
          w
        case _ =>
          IntConst(1)
      }
      MemDecl(name, width, sz)
    }

    /**
     * At least one definition is parsed unconditionally; ModuleOrCircuitBody calls this only after
     * seeing INSTR_ARG.
     */
    def controlTerminalParameterDefinitionList() : List[Tree] =
      withMsg("controlTerminalParameterDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += controlTerminalParameterDefinition()
      while (getToken() == INSTR_ARG) {
        ts += controlTerminalParameterDefinition()
      }
      ts.toList
    }

    def controlTerminalParameterDefinition(): Tree = withMsg("controlTerminalParameterDefinition()") {
      accept(INSTR_ARG)

      val name = ident()

      // "a.b" yields DotRef(a, b), and a plain name yields Ref(name).
      val term = getToken() match {
        case DOT =>
          nextToken()
          val name2 = ident()
          DotRef(name, name2)
        case _ =>
          Ref(name)
      }

      accept(LPAREN)

      val ns = identifierListOpt(RPAREN)

      accept(RPAREN)
      accept(SEMI)

      InstrArg(term, ns)
    }

    def stageAndTaskParameterDefinitionList(): List[Tree] =
      withMsg("stageAndTaskParameterDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stageAndTaskParameternDefinition()
      while (getToken() == STAGE_NAME) {
        ts += stageAndTaskParameternDefinition()
      }
      ts.toList
    }

    def stageAndTaskParameternDefinition(): Tree = withMsg("stageAndTaskParameternDefinition()") {
      accept(STAGE_NAME)

      val name = ident()
      accept(LBRACE)

      // Unlike most lists here, the task list may be empty, so "stage_name s { }" is accepted.
      val ts = taskParameterDefinitionList()

      accept(RBRACE)
      
      StageDef(name, ts)
    }

    def taskParameterDefinitionList(): List[Tree] = withMsg("taskParameterDefinitionList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == TASK) {
        ts += taskParameterDefinition()
      }
      ts.toList
    }

    def taskParameterDefinition(): Tree = withMsg("taskParameterDefinition()") {
      accept(TASK)

      val name = ident()

      accept(LPAREN)

      val ns = identifierListOpt(RPAREN);

      accept(RPAREN)
      accept(SEMI)

      TaskDef(name, ns)
    }

    def commonActionDefinition(): Tree = withMsg("commonActionDefinition()") {
      action()
    }

    def actionDefinitionList(): List[Tree] = withMsg("actionDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += actionDefinition()
      while (getToken() == INSTRUCT) {
        ts += actionDefinition()
      }
      ts.toList
    }

    def actionDefinition(): Tree = withMsg("actionDefinition()") {
      accept(INSTRUCT)

      val name = ident()

      val term =
        if (getToken() == DOT) {
          accept(DOT)
          val name2 = ident()
          DotRef(name, name2)
        }
        else {
          Ref(name)
        }

      // The body is a single action; several actions need a par block around them.
      val act = action()

      Instruct(term, act)
    }

    def stageOperationDefinitionList(): List[Tree] = withMsg("stageOperationDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stageOperationDefinition()
      while (getToken() == STAGE) {
        ts += stageOperationDefinition()
      }
      ts.toList
    }

    /**
     * Sections follow a fixed order, each optional and picked by lookahead as in
     * ModuleOrCircuitBody. The parts are state and segment names, the first state, the common
     * action, state actions and segment actions.
     */
    def stageOperationDefinition(): Tree = withMsg("stageOperationDefinition()") {
      accept(STAGE)
      val name = ident()

      accept(LBRACE)
      
      val stateDefs =
        if (getToken() == STATE_NAME)
          stateDefinitionList()
        else
          List()
      
      val segDefs =
        if (getToken() == SEGMENT_NAME)
          segmentDefinitionList()
        else
          List()
      
      val firstStateDef =
        if (getToken() == FIRST_STATE)
          firstStateDefinition()
        else
          EmptyTree
      
      val commonActDef =
        if (Tokens.canBeginAction(getToken()))
          commonActionDefinition()
        else
          EmptyTree

      val stateActDefs =
        if (getToken() == STATE)
          stateActionDefinitionList()
        else
          List()

      val segActDefs =
        if (getToken() == SEGMENT)
          segmentActionDefinitionList()
        else
          List()

      accept(RBRACE)

      Stage(
        name,
        stateDefs,
        segDefs,
        firstStateDef,
        commonActDef,
        stateActDefs,
        segActDefs
      )
    }

    def stateDefinitionList() : List[Tree] = withMsg("stateDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stateDefinition()
      while (getToken() == STATE_NAME) {
        ts += stateDefinition()
      }
      ts.toList
    }

    def stateDefinition() : Tree = withMsg("stateDefinition()") {
      accept(STATE_NAME)
      val ns = identifierList()
      accept(SEMI)
      StateDef(ns)
    }

    def segmentDefinitionList() : List[Tree] = withMsg("segmentDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += segmentDefinition()
      while (getToken() == SEGMENT_NAME) {
        ts += segmentDefinition()
      }
      ts.toList
    }

    def segmentDefinition() : Tree = withMsg("segmentDefinition()") {
      accept(SEGMENT_NAME)

      val ns = identifierList()

      accept(SEMI)

      SegmentDef(ns)
    }

    def firstStateDefinition() : Tree = withMsg("firstStateDefinition()") {
      accept(FIRST_STATE)
      val name = ident()
      accept(SEMI)
      FirstStateDef(name)
    }

    def stateActionDefinitionList() : List[Tree] = withMsg("stateActionDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stateActionDefinition()
      while (getToken() == STATE) {
        ts += stateActionDefinition()
      }
      ts.toList
    }

    def stateActionDefinition() : Tree = withMsg("stateActionDefinition()") {
      accept(STATE)
      val name = ident()
      val act = action()
      StateActionDef(name, act)
    }

    def segmentActionDefinitionList() : List[Tree] = withMsg("segmentActionDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += segmentActionDefinition()
      while (getToken() == SEGMENT) {
        ts += segmentActionDefinition()
      }
      ts.toList
    }

    def segmentActionDefinition() : Tree = withMsg("segmentActionDefinition()") {
      accept(SEGMENT)

      val name = ident()
      accept(LBRACE)

      val stateDefs =
        if (getToken() == STATE_NAME)
          stateDefinitionList()
        else
          List()

      // Inside a segment, first_state is required, while in a stage it is optional.
      val firstStateDef = firstStateDefinition()

      val commonActDef =
        if (Tokens.canBeginAction(getToken()))
          commonActionDefinition()
        else
          EmptyTree

      val stateActDefs =
        if (getToken() == STATE)
          stateActionDefinitionList()
        else
          List()

      accept(RBRACE)

      SegmentActionDef(name, stateDefs,firstStateDef, commonActDef, stateActDefs)
    }

    def actionList(): List[Tree] = withMsg("actionList()") {
      val ts = new ListBuffer[Tree]
      // May return an empty list, so "par { }" parses to an empty ParBlock.
      while (Tokens.canBeginAction(getToken())) {
        ts += action()
      }
      ts.toList
    }

    /**
     * Compound forms recurse into action, so blocks nest to any depth. alt and any share one body
     * grammar and differ only in the node they build. if has no else branch; alternatives belong
     * in alt or any bodies.
     */
    def action(): Tree = withMsg("action()") {
      getToken() match {
        case PAR =>
          nextToken()
          accept(LBRACE)
          val acts = actionList()
          accept(RBRACE)
          ParBlock(acts)
        case ALT =>
          nextToken()
          val body = altAnyBody()
          AltBlock(body)
        case ANY =>
          nextToken()
          val body = altAnyBody()
          AnyBlock(body)
        case IF =>
          nextToken()
          accept(LPAREN)
          val c = condition()
          accept(RPAREN)
          val a = action()
          IfBlock(c, a)
        case _ =>
          singleAction()
      }
    }

    def altAnyBody(): Tree = withMsg("altAnyBody()") {
      accept(LBRACE)
      val as = conditionalActionList()
      val ea =
        if (getToken() == ELSE)
          elseAction()
        else
          EmptyTree

      accept(RBRACE)

      AltAnyBody(as, ea)
    }

    def conditionalActionList(): List[Tree] = withMsg("conditionalActionList()") {
      val ts = new ListBuffer[Tree]
      ts += conditionalAction()
      // At least one conditional action is always parsed. The EOF test ends the loop because at
      // EOF the rules below consume no tokens; in UnitParser, which does not throw, the loop would
      // otherwise repeat forever.
      while (getToken() != ELSE && getToken() != RBRACE && getToken() != EOF) {
        ts += conditionalAction()
      }
      ts.toList
    }

    def conditionalAction(): Tree = withMsg("conditionalAction()") {
      val c = condition()

      accept(COLON)

      val a = action()
      
      CondAction(c, a)
    }

    def elseAction(): Tree = withMsg("elseAction()") {
      accept(ELSE)
      accept(COLON)
      ElseAction(
        action()
      )
    }

    def condition(): Tree = withMsg("condition()") {
      expression()
    }
    
    /**
     * These are exactly the tokens that singleAction matches before its error case.
     */
    def isSingleActionIntro(tk: Token) = tk match {
      case IDENTIFIER | GOTO | CALL | RETURN | GENERATE | RELAY | FINISH | SEMI => true
      case _ => false
    }

    def singleAction(): Tree = withMsg("singleAction()") {
      getToken() match {
        case IDENTIFIER =>
          val name = ident()
          
          // The token after the name decides the action: "." leads to a.b = e or a.b(args), "=" is
          // a move, ":=" a register write, "(" an invocation, and "[" a memory write m[addr] := e.
          getToken() match {
            case DOT =>
              nextToken()
              val name2 = ident()
              val ctlTerm = DotRef(name, name2)
              getToken() match {
                case EQ =>
                  nextToken()
                  val rhsExpr = expression()
                  accept(SEMI)
                  Move(ctlTerm, rhsExpr)
                case LPAREN =>
                  nextToken()
                  val args = expressionListOpt(RPAREN)
                  accept(RPAREN)
                  accept(SEMI)
                  InvokeStat(ctlTerm, args)
                case _ =>
                  // skipIt is false here, so the offending token is left in place for the caller.
                  syntaxErrorOrIncomplete("expected '=' or '(', but " +
                    token2string(getToken()), false)
                  EmptyTree  // error recovery
              }
            case EQ =>
              nextToken()
              val rhsExpr = expression()
              accept(SEMI)
              val dest = Ref(name)
              Move(dest, rhsExpr)
            case COLONEQ =>
              nextToken()
              val e = expression()
              accept(SEMI)
              WriteToReg(name, e)
            case LPAREN =>
              nextToken()
              val args = expressionListOpt(RPAREN)
              accept(RPAREN)
              accept(SEMI)
              val ctlTerm = Ref(name)
              InvokeStat(ctlTerm, args)
            case LBRACKET =>
              nextToken()
              val addr = expression()
              accept(RBRACKET)
              accept(COLONEQ)
              val e = expression()
              accept(SEMI)
              WriteToMem(name, addr, e)
            case _ =>
              syntaxErrorOrIncomplete("expected '=', ':=', '.', '[', " +
                "or '(', but " + token2string(getToken()), false)
              EmptyTree  // error recovery
          }
        case GOTO =>
          nextToken()

          val name = ident()
          accept(SEMI)

          Goto(name)
        case CALL =>
          nextToken()

          val name = ident()
          accept(LPAREN)
          // Exactly one identifier is required between the parentheses; anything else is reported
          // and sflname.ERROR is used.
          val statToReturn =
            if (getToken() == IDENTIFIER) {
              ident()
            }
            else {
              syntaxErrorOrIncomplete("expected identifier, but " +
                token2string(getToken()), false)
              sflname.ERROR  // error recovery
            }
          accept(RPAREN)
          accept(SEMI)

          SegmentCall(name, statToReturn)
        case RETURN =>
          nextToken()

          accept(SEMI)

          Return()
        case GENERATE =>
          nextToken()

          val stageName = ident()
          accept(DOT)

          val taskName = ident()
          accept(LPAREN)

          // generate and relay share the shape "stage.task(args);" and differ only in the node
          // built.
          val args = expressionListOpt(RPAREN);
          accept(RPAREN)
          accept(SEMI)

          Generate(stageName, taskName, args)
        case RELAY =>
          nextToken()

          val stageName = ident()
          accept(DOT)

          val taskName = ident()
          accept(LPAREN)

          val args = expressionListOpt(RPAREN)

          accept(RPAREN)
          accept(SEMI)

          Relay(stageName, taskName, args)
        case FINISH =>
          nextToken()
          accept(SEMI)
          Finish()
        case SEMI =>
          nextToken()
          // A lone ";" is a valid empty action.
          EmptyStat()
        case _ =>
          syntaxErrorOrIncomplete("expected single action, but " +
            token2string(getToken()), true)
          EmptyTree  // error recovery
      }
    }

    /** {{{
      *  ExpressionList ::= Expression {`,' Expression}
      *  }}}
      */
    def expressionList(): List[Tree] = withMsg("expressionList()") {
      val ts = new ListBuffer[Tree]
      ts += expression()
      while (getToken() == COMMA) {
        nextToken()
        ts += expression()
      }
      ts.toList
    }

    /** optional expression list */
    def expressionListOpt(follow: Token) =
      withMsg("expressionListOpt(follow=" + token2string(follow) + ")") {
      // The follow token is only tested, not consumed; the caller accepts it.
      if (getToken() == follow)
        List()
      else
        expressionList()
    }

    /** Convert token to operator. */
    private def token2operator(tk: Token): Operator = {
      // This covers both binary and unary operators; any other token maps to OP_UNKNOWN.
      tk match {
        case STAR => OP_STAR
        case SLASH => OP_SLASH
        case BKSLASH => OP_BKSLASH
        case PLUS => OP_PLUS
        case RSHIFT => OP_RSHIFT
        case LSHIFT => OP_LSHIFT
        case EQEQ => OP_EQEQ
        case OR => OP_OR
        case EOR => OP_EOR
        case AND => OP_AND
        case CONCAT => OP_CONCAT
        case NOT => OP_NOT
        case SLASHOR => OP_SLASHOR
        case SLASHEOR => OP_SLASHEOR
        case SLASHAND => OP_SLASHAND
        case HASH => OP_HASH
        case _  => OP_UNKNOWN
      }
    }

    // 式
    // Expression ::=  Term [ Binop Expression ]
    def expression(): Tree = withMsg("expression()") {
      // All binary operators share one level and group to the right with no precedence. So "x OR y
      // AND z" parses as OR(x, AND(y, z)), and parentheses are the only way to group otherwise.
      val t = term()
      getToken() match {
        // HASH, SLASH and BKSLASH are not binary here; HASH appears only after a leading count in
        // term, and the other two only as unary operators.
        case OR | EOR | AND | CONCAT | PLUS | RSHIFT | LSHIFT | EQEQ | STAR =>
          val op = token2operator(getToken())
          nextToken()
          val e = expression()
          val tree = BinExpr(op, t, e)
          val (w1, w2) = (t.getBitWidth(), e.getBitWidth())
          // CONCAT adds the operand widths, EQEQ gives 1 bit, and every other operator takes the
          // left width. Concatenating a 4-bit and an 8-bit operand gives 12; comparing them gives
          // 1.
          val w = if (op eq OP_CONCAT) w1 + w2 else if (op eq OP_EQEQ) 1 else w1 // FIXME: 暫定
          tree.setBitWidth(w)
          
          tree
        case _ =>
          t
      }
    }

    /**  Term ::= Number RepeatOp Term | UnaryOp Term | Element [BitExtract]
      */
    def term(): Tree = withMsg("term() '" + token2string(getToken()) + "'") {
      getToken() match {
        // Any term that begins with a decimal literal is read as a repeat count and must be
        // followed by HASH, as in "4#x". Hex, binary and octal constants go through element
        // instead.
        case INTLIT =>
          val lit = literal(false)
          accept(HASH)
          val t = term()
          BinExpr(OP_HASH, lit, t)
        case NOT | SLASHOR | SLASHEOR | SLASHAND | SLASH | BKSLASH =>
          val op = token2operator(getToken())
          nextToken()
          val t = term()
          val tree = UnaryExpr(op, t)
          // NOT keeps its operand's width, e.g. 8 bits in and 8 out; every other unary operator
          // yields 1 bit.
          tree.setBitWidth(if (op eq OP_NOT) t.getBitWidth else 1)
          tree
        case _ =>
          val e = element()
          // "x<7:0>" extracts bits 7 down to 0. "x<3>" uses the same literal tree for both hi and
          // lo. No width is set on the BitExtract node.
          if (getToken() == LT) {
            nextToken()
            val hi = literal(false)
            val lo =
              if (getToken() == COLON) {
                nextToken()
                literal(false)
              }
              else {
                hi
              }
            accept(GT)
            BitExtract(e, hi, lo)
          }
          else {
            e
          }
      }
    }

    def number(): Tree = withMsg("number()") {
      literal()
    }

    /**  Element ::= number
      *            | ident [path]
      *            | "(" Expression ")"
      *            | ident [path] IDShift
      *            | ident [path] ParameterList "." ident
      */
    def element(): Tree = withMsg("element()") {

      getToken() match {
        case INTLIT =>
          literal(false)
        case HEXLIT | BINLIT | OCTLIT =>
          literal(false)
        case IDENTIFIER =>
          val name = ident()
          getToken() match {
            case DOT => // path
              nextToken()
              val name2 = ident()
              
              getToken() match {
                // "a.b(args).c" yields InvokeRef(InvokeAct(DotRef(a, b), args), c). In an
                // expression, an invocation must end with ".name"; the bare form is taken only by
                // singleAction.
                case LPAREN => //ParameterList:
                  nextToken()
                  val args = expressionListOpt(RPAREN)

                  accept(RPAREN)
                  accept(DOT)

                  val name3 = ident()
                  InvokeRef(
                    InvokeAct(DotRef(name, name2), args),
                    name3
                  )
                case _ =>
                  DotRef(name, name2)
              }
            // "f(args).r" yields InvokeRef(InvokeAct(Ref(f), args), r).
            case LPAREN =>
              nextToken()
              val args = expressionListOpt(RPAREN)
              accept(RPAREN)
              accept(DOT)
              val name3 = ident()
              InvokeRef(
                InvokeAct(Ref(name), args),
                name3
              )
            // "m[e]" reads memory; writing uses the ":=" form in singleAction.
            case LBRACKET => // memory reference
              nextToken()
              val addr = expression()

              accept(RBRACKET)

              MemRef(name, addr);
            case _ =>
              Ref(name)
          }
        
        case LPAREN =>
          //paren expression
          nextToken()
          // No wrapper node is built for parentheses, so the inner tree and its width are returned
          // as they are.
          val e = expression()
          accept(RPAREN)
          e
        case _ =>
          syntaxErrorOrIncomplete("expected '(', constant, or identifier, but " +
            token2string(getToken()), true)
          EmptyTree  // error recovery
      }
    }

    /**  { Expression { "," Expression } }
      */
    def arguments(): List[Tree] = withMsg("arguments()") {
      accept(LPAREN)
      val es = expressionListOpt(RPAREN)
      accept(RPAREN)
      es
    }

    /**
     * One or more comma-separated names; identifier() skips on error and puts sflname.ERROR in the
     * list.
     */
    def identifierList(): List[Name] = withMsg("identifierList()") {
      val ts = new ListBuffer[Name]
      ts += identifier()
      while (getToken() == COMMA) {
        nextToken()
        ts += identifier()
      }
      ts.toList
    }

    def identifierListOpt(follow: Token): List[Name] =
      withMsg("identifierListOpt(follow=" + token2string(follow) + ")") {
      // An empty list is returned without consuming the follow token, as in "()".
      if (getToken() == follow)
        List[Name]()
      else
        identifierList()
    }
  }
}
