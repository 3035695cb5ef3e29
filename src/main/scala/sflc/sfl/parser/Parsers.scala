package sflc.sfl.parser

import scala.collection.mutable.ListBuffer
import sflc.sfl.parser.util.SourceFile
import sflc.sfl.parser.util.OffsetPosition
import sflc.sfl.parser.util.SFLSourceFile
import sflc.Global

trait Parsers extends Scanners {
  val global: Global
  import global._

  final val traceMessage = false

  class SFLParser(val source: SourceFile)
  extends Parser {

    //////////////////////////////////////////////////////////////////////////

    override def parseStartRule: () => Tree =
      () => compilationUnit()

    def newScanner = new SourceFileScanner(source)

    var currentSource: SourceFile = source
    private var currentScanner: Scanner = _
    lazy val sourceStack = new ListBuffer[(SourceFile, Scanner)]
    var nextTokenCount: Int = _

    //////////////////////////////////////////////////////////////////////////

    /** overried o2p */
    override def o2p(offset: Int): Position = new OffsetPosition(currentSource, offset)

    /** override r2p */
    override def r2p(start: Int, mid: Int, end: Int): Position =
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
      throw new MalformedInput(offset, msg)
    }

    /** Generate an error at the end of the current source
      */
    override def incompleteInputError(msg: String) {
      throw new MalformedInput(currentSource.content.length - 1, msg)
    }

    /** include handler
      */
    def includeHandler(filename: String): Unit = {
      val dir = currentSource.getDirectory
      pushStack(currentSource, currentScanner)
      try {
        currentSource = new SFLSourceFile(filename, dir)
        currentScanner = new SourceFileScanner(currentSource)
        currentScanner.setIncludeHandler(
          (f: String) => includeHandler(f),
          () => includeHandler2()
        )
        currentScanner.init
        in = currentScanner
      }
      catch {
        case e: java.io.FileNotFoundException => {
          syntaxErrorOrIncomplete("no such file or directory: " + filename, true)
          e.printStackTrace()
        }
        case e: Exception => {
          syntaxErrorOrIncomplete(e.getMessage(), true)
        }
      }
    }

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

    private def popStack(): (SourceFile, Scanner) = {
      val len = this.sourceStack.length
      val tuple = this.sourceStack(len - 1)
      this.sourceStack.remove(len - 1)
      tuple
    }

    override def nextToken() {
      nextTokenCount += 1
      in.nextToken
    }

    override def getToken() = in.token

    override def parse(): Tree = {
      val t = parseStartRule()
      accept(0)
      Macro.clear()
      t
    }

    //////////////////////////////////////////////////////////////////////////
    in = newScanner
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

    private var smartParsing = false

    val syntaxErrors = new ListBuffer[(Int, String)]

    override def newScanner = new UnitScanner(unit)

    override def warning(offset: Int, msg: String): Unit =
      unit.warning(o2p(offset), msg)

    override def deprecationWarning(offset: Int, msg: String): Unit =
      unit.deprecationWarning(o2p(offset), msg)

    def showSyntaxErrors(): Unit =
      for ((offset, msg) <- syntaxErrors)
        unit.error(o2p(offset), msg)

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

    var in: Scanner = null

    def o2p(offset: Int): Position
    def r2p(start: Int, mid: Int, end: Int): Position

    def parseStartRule: () => Tree

    def parse(): Tree = {
      println("*** Parser: parse() ... start.")
      val t = parseStartRule()
      accept(0)
      println("*** Parser: parse() ... done.")
      t
    }

    /** scanner operation
      */
    protected def nextToken() = in.nextToken()
    protected def getToken(): Token = in.token
    
    /** skip tokens until targetToken is found */
    protected def skip(targetToken: Token) {
      var nparens = 0
      var nbraces = 0
      while (true) {
        getToken() match {
          case 0 =>
            return
          case 65 | 100 | 101 =>
            if (nparens == 0 && nbraces == 0)
              return
          case 110 =>
            nparens += 1
          case 111 =>
            nparens -= 1
          case 114 =>
            nbraces += 1
          case 115 =>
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

    private var lastErrorOffset : Int = -1

    /** Generate an error at the given offset
      * if it is not the same as the most recently reported one.
      */
    def syntaxError(offset: Int, msg: String, skipIt: Boolean): Unit = {
      if (offset > lastErrorOffset) {
        syntaxError(offset, msg)
        // no more errors on this token.
        lastErrorOffset = in.offset
      }
      if (skipIt)
        skip(-2)
    }

    def warning(msg: String): Unit = warning(in.offset, msg)

    def syntaxErrorOrIncomplete(msg: String, skipIt: Boolean): Unit = {
      if (getToken() == 0)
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
      val offset = in.offset
      if (getToken() != token) {
        syntaxErrorOrIncomplete(expectedMsg(token), false)
        if (token == 111 || token == 115 || token == 113)
          skip(token)
        else
          skip(-2)
      }
      if (getToken() == token) nextToken()
      offset
    }

    def ident(skipIt: Boolean): Name =
      if (getToken() == 10) {
        val name1 = in.name.encode
        nextToken()
        name1
      }
      else {
        syntaxErrorOrIncomplete(expectedMsg(10), skipIt)
        sflname.ERROR
      }

    def ident(): Name = ident(true)

    def identifier(): Name = ident(true)

    /** Literal Tree node */
    def literal(isNegated: Boolean): Tree = {
      val cst = getToken() match {
        case 2 =>
          IntConst(in.intVal(isNegated))
        case 3 => {
          val s = in.stringValue
          val w = s.length() * 4
          val c = HexConst("0x" + in.stringValue)
          c.setBitWidth(w)
          c
        }
        case 4 => {
          val s = in.stringValue
          val w = s.length
          val c = BinConst("0b" + in.stringValue)
          c.setBitWidth(w)
          c
        }
        case 5 => {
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
      nextToken()
      cst
    }

    def literal(): Tree = literal(false)

    private var msgLevel = 0

    private def spc(c: Int): String =
      if (c == 0) "" else " " + spc(c - 1)

    /** Run the body of the named grammar rule.
      */
    private def withMsg[T](msg: String)(body: => T): T = {
      body
    }

    //////////////////////////////////////////////////////////////////////////
    def compilationUnit(): Tree = withMsg("compilationUnit()") {
      top(declarationOrDefinitionList())
    }

    def declarationOrDefinitionList(): List[Tree] = withMsg("declarationOrDefinitionList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == 21 ||
        getToken() == Tokens.MODULE ||
        getToken() == 20) {
        ts += declarationOrDefinition()
      }
      ts.toList
    }

    def declarationOrDefinition(): Tree = withMsg("declarationOrDefinition()") {
      getToken() match {
        case Tokens.MODULE =>
          moduleDefinition()
        case 20 =>
          circuitDefinition()
        case 21 =>
          moduleDeclaration()
        case _ =>
            syntaxErrorOrIncomplete("expected 'module', 'circut' or 'declare'," +
              "but " + token2string(getToken()), true)
          EmptyTree  // error recovery
      }
    }

    def moduleDeclarationList(): List[Tree] = withMsg("moduleDeclarationList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == 21) {
        ts += moduleDeclaration()
      }
      ts.toList
    }

    def moduleDeclaration(): Tree = withMsg("moduleDeclaration()") {
      accept(21)

      val name = ident()
      addModuleAndCircuitNameTable(name.toString())

      accept(114)
      val terms = externalTerminalDefinitionList()
      val params = parameterDeclarationList()
      accept(115)
      val tree = new ModuleDecl(name, terms, params)
      
      tree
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
        case 22 | 23 | 24 | 25 | 26 =>
          val k = getToken()
          nextToken()
          val ds = terminalDeclaratorList(k)
          accept(65)
          ExternalTerminalDecl(k, ds)
        case _ =>
          syntaxErrorOrIncomplete("expected input, output, bidirect, instrin, or instrout", true)
          EmptyTree  // error recovery
      }
    }

    def parameterDeclarationList(): List[Tree] = withMsg("parameterDeclarationList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == 36) {
        ts += parameterDeclaration()
      }
      ts.toList
    }

    def parameterDeclaration(): Tree = withMsg("parameterDeclaration()") {
      accept(36)

      val name = ident()

      accept(110)

      val ns = identifierListOpt(111)

      accept(111)
      accept(65)

      val tree = InstrArg(Ref(name), ns)
      
      tree
    }

    def terminalDeclaratorList(tk: Token): List[Tree] = withMsg("terminalDeclaratorList(tk=" + token2string(tk) + ")") {
      val ts = new ListBuffer[Tree]
      ts += terminalDeclarator()
      while (getToken() == 64) {
        nextToken()
        ts += terminalDeclarator()
      }
      ts.toList
    }

    def terminalDeclarator(): TerminalDecl = withMsg("terminalDeclarator()") {
      val name = ident()
      val width = getToken() match {
        case 87 =>
          nextToken()
          val w = literal()
          accept(88)
          w
        case _ =>
          IntConst(1)
      }

      TerminalDecl(name, width)
    }

    def moduleDefinition(): ModuleDef = withMsg("moduleDefinition()") {
      accept(Tokens.MODULE)
      val name = ident()
      val body = ModuleOrCircuitBody()
      new ModuleDef(name, body)
    }

    def circuitDefinition(): Tree = withMsg("circuitDefinition()") {
      accept(20)
      val name = ident()

      val body = ModuleOrCircuitBody()
      val tree = new CircuitDef(name, body)
      
      tree
    }

    def ModuleOrCircuitBody(): Tree = withMsg("ModuleOrCircuitBody()") {
      accept(114)
      val moduleDecls =
        if (getToken() == 21)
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
        if (getToken() == 36)
          controlTerminalParameterDefinitionList()
        else
          List()

      val stgTskParamDefs =
        if (getToken() == 37)
          stageAndTaskParameterDefinitionList()
        else
          List()

      val commonActDef =
        if (Tokens.canBeginAction(getToken()))
          commonActionDefinition()
        else
          EmptyTree
      
      val actDefs =
        if (getToken() == 39)
          actionDefinitionList()
        else
          List()

      val stgOpDefs =
        if (getToken() == 40)
          stageOperationDefinitionList()
        else
          List()

      accept(115)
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
      case 22 | 23 | 24 | 25 | 26 => true
      case _ => false
    }

    def isElementDefinitionIntroToken(tk: Token) = tk match {
      case 10 =>
        // an identifier starts an element definition only if it names a declared module
        val name = in.name.encode
        isModuleOrCircuitName(name.toString())
      case 27
        | 28 | 29 | 30 | 31
        | 32 | 33 | 34
        | 35 => true
      case _ => false
    }

    private val moduleAndCircuitNameTable =
      new java.util.HashSet[String]()
    
    private def isModuleOrCircuitName(name : String) : Boolean =
      moduleAndCircuitNameTable.contains(name)

    private def addModuleAndCircuitNameTable(name : String): Unit =
      moduleAndCircuitNameTable.add(name)

    def externalTerminalDefinitionOrElementDefinitionList(): List[Tree] =
      withMsg("externalTerminalDefinitionOrElementDefinitionList()") {
      val ts = new ListBuffer[Tree]
      var tk = getToken()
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
      case 27 => ET_INSTRSELF
      case 28 => ET_SEL
      case 29 => ET_SEL_V
      case 30 => ET_BUS
      case 31 => ET_BUS_V
      case 32 => ET_REG
      case 33 => ET_REG_WS
      case 34 => ET_REG_WR
      case 35 => ET_MEM
      case _  => ET_UNKNOWN
    }

    def elementDefinition(): Tree = withMsg("elementDefinition()") {
      getToken() match {
        case 10 =>
          val name = ident()
          val ns = moduleList()
          
          accept(65)
          val tree = ModuleElementDef(name, ns)
          
          tree
        case 27 =>
          nextToken()
          val ts = terminalList()
          accept(65)
          ElementDef(ET_INSTRSELF, ts)
        case 28 | 29 | 30 | 31 | 32 | 33 | 34 =>
          val tk = getToken()
          nextToken()
          val ts = terminalDeclaratorList(tk)
          accept(65)
          ElementDef(token2elementType(tk), ts)
        case 35 =>
          nextToken()
          val ts = memoryDeclaratorList()
          accept(65)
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
      while (getToken() == 64) {
        nextToken()
        ts += memoryDeclarator()
      }
      ts.toList
    }

    def memoryDeclarator(): Tree = withMsg("memoryDeclarator()") {
      val name = ident()
      
      accept(112)
      
      val sz = literal()
      
      accept(113)

      val width = getToken() match {
        case 87 =>
          nextToken()
          val w = literal()
          accept(88)
          w
        case _ =>
          IntConst(1)
      }
      MemDecl(name, width, sz)
    }

    def controlTerminalParameterDefinitionList() : List[Tree] =
      withMsg("controlTerminalParameterDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += controlTerminalParameterDefinition()
      while (getToken() == 36) {
        ts += controlTerminalParameterDefinition()
      }
      ts.toList
    }

    def controlTerminalParameterDefinition(): Tree = withMsg("controlTerminalParameterDefinition()") {
      accept(36)

      val name = ident()

      val term = getToken() match {
        case 66 =>
          nextToken()
          val name2 = ident()
          DotRef(name, name2)
        case _ =>
          Ref(name)
      }

      accept(110)

      val ns = identifierListOpt(111)

      accept(111)
      accept(65)

      val tree = InstrArg(term, ns)
      
      tree
    }

    def stageAndTaskParameterDefinitionList(): List[Tree] =
      withMsg("stageAndTaskParameterDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stageAndTaskParameternDefinition()
      while (getToken() == 37) {
        ts += stageAndTaskParameternDefinition()
      }
      ts.toList
    }

    def stageAndTaskParameternDefinition(): Tree = withMsg("stageAndTaskParameternDefinition()") {
      accept(37)

      val name = ident()
      accept(114)

      val ts = taskParameterDefinitionList()

      accept(115)
      
      val tree = StageDef(name, ts)
      tree
    }

    def taskParameterDefinitionList(): List[Tree] = withMsg("taskParameterDefinitionList()") {
      val ts = new ListBuffer[Tree]
      while (getToken() == 38) {
        ts += taskParameterDefinition()
      }
      ts.toList
    }

    def taskParameterDefinition(): Tree = withMsg("taskParameterDefinition()") {
      accept(38)

      val name = ident()

      accept(110)

      val ns = identifierListOpt(111);

      accept(111)
      accept(65)

      TaskDef(name, ns)
    }

    def commonActionDefinition(): Tree = withMsg("commonActionDefinition()") {
      action()
    }

    def actionDefinitionList(): List[Tree] = withMsg("actionDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += actionDefinition()
      while (getToken() == 39) {
        ts += actionDefinition()
      }
      ts.toList
    }

    def actionDefinition(): Tree = withMsg("actionDefinition()") {
      accept(39)

      val name = ident()

      val term =
        if (getToken() == 66) {
          accept(66)
          val name2 = ident()
          DotRef(name, name2)
        }
        else {
          Ref(name)
        }

      val act = action()

      Instruct(term, act)
    }

    def stageOperationDefinitionList(): List[Tree] = withMsg("stageOperationDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stageOperationDefinition()
      while (getToken() == 40) {
        ts += stageOperationDefinition()
      }
      ts.toList
    }

    def stageOperationDefinition(): Tree = withMsg("stageOperationDefinition()") {
      accept(40)
      val name = ident()

      accept(114)
      
      val stateDefs =
        if (getToken() == 41)
          stateDefinitionList()
        else
          List()
      
      val segDefs =
        if (getToken() == 42)
          segmentDefinitionList()
        else
          List()
      
      val firstStateDef =
        if (getToken() == 43)
          firstStateDefinition()
        else
          EmptyTree
      
      val commonActDef =
        if (Tokens.canBeginAction(getToken()))
          commonActionDefinition()
        else
          EmptyTree

      val stateActDefs =
        if (getToken() == 44)
          stateActionDefinitionList()
        else
          List()

      val segActDefs =
        if (getToken() == 45)
          segmentActionDefinitionList()
        else
          List()

      accept(115)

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
      while (getToken() == 41) {
        ts += stateDefinition()
      }
      ts.toList
    }

    def stateDefinition() : Tree = withMsg("stateDefinition()") {
      accept(41)
      val ns = identifierList()
      accept(65)
      StateDef(ns)
    }

    def segmentDefinitionList() : List[Tree] = withMsg("segmentDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += segmentDefinition()
      while (getToken() == 42) {
        ts += segmentDefinition()
      }
      ts.toList
    }

    def segmentDefinition() : Tree = withMsg("segmentDefinition()") {
      accept(42)

      val ns = identifierList()

      accept(65)

      SegmentDef(ns)
    }

    def firstStateDefinition() : Tree = withMsg("firstStateDefinition()") {
      accept(43)
      val name = ident()
      accept(65)
      FirstStateDef(name)
    }

    def stateActionDefinitionList() : List[Tree] = withMsg("stateActionDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += stateActionDefinition()
      while (getToken() == 44) {
        ts += stateActionDefinition()
      }
      ts.toList
    }

    def stateActionDefinition() : Tree = withMsg("stateActionDefinition()") {
      accept(44)
      val name = ident()
      val act = action()
      StateActionDef(name, act)
    }

    def segmentActionDefinitionList() : List[Tree] = withMsg("segmentActionDefinitionList()") {
      val ts = new ListBuffer[Tree]
      ts += segmentActionDefinition()
      while (getToken() == 45) {
        ts += segmentActionDefinition()
      }
      ts.toList
    }

    def segmentActionDefinition() : Tree = withMsg("segmentActionDefinition()") {
      accept(45)

      val name = ident()
      accept(114)

      val stateDefs =
        if (getToken() == 41)
          stateDefinitionList()
        else
          List()

      val firstStateDef = firstStateDefinition()

      val commonActDef =
        if (Tokens.canBeginAction(getToken()))
          commonActionDefinition()
        else
          EmptyTree

      val stateActDefs =
        if (getToken() == 44)
          stateActionDefinitionList()
        else
          List()

      accept(115)

      SegmentActionDef(name, stateDefs,firstStateDef, commonActDef, stateActDefs)
    }

    def actionList(): List[Tree] = withMsg("actionList()") {
      val ts = new ListBuffer[Tree]
      while (Tokens.canBeginAction(getToken())) {
        val a = action()
        ts += a
      }
      ts.toList
    }

    def action(): Tree = withMsg("action()") {
      getToken() match {
        case 46 =>
          nextToken()
          accept(114)
          val acts = actionList()
          accept(115)
          ParBlock(acts)
        case 47 =>
          nextToken()
          val body = altAnyBody()
          AltBlock(body)
        case 48 =>
          nextToken()
          val body = altAnyBody()
          AnyBlock(body)
        case 49 =>
          nextToken()
          accept(110)
          val c = condition()
          accept(111)
          val a = action()
          IfBlock(c, a)
        case _ =>
          singleAction()
      }
    }

    def altAnyBody(): Tree = withMsg("altAnyBody()") {
      accept(114)
      val as = conditionalActionList()
      val ea =
        if (getToken() == 50)
          elseAction()
        else
          EmptyTree

      accept(115)

      AltAnyBody(as, ea)
    }

    def conditionalActionList(): List[Tree] = withMsg("conditionalActionList()") {
      val ts = new ListBuffer[Tree]
      ts += conditionalAction()
      while (getToken() != 50 && getToken() != 115 && getToken() != 0) {
        ts += conditionalAction()
      }
      ts.toList
    }

    def conditionalAction(): Tree = withMsg("conditionalAction()") {
      val c = condition()

      accept(68)

      val a = action()
      
      CondAction(c, a)
    }

    def elseAction(): Tree = withMsg("elseAction()") {
      accept(50)
      accept(68)
      ElseAction(
        action()
      )
    }

    def condition(): Tree = withMsg("condition()") {
      expression()
    }
    
    def isSingleActionIntro(tk: Token) = tk match {
      case 10 | 51 | 52 | 53 | 54 | 55 | 56 | 65 => true
      case _ => false
    }

    def singleAction(): Tree = withMsg("singleAction()") {
      getToken() match {
        case 10 =>
          val name = ident()
          
          getToken() match {
            case 66 =>
              nextToken()
              val name2 = ident()
              val ctlTerm = DotRef(name, name2)
              getToken() match {
                case 69 =>
                  nextToken()
                  val rhsExpr = expression()
                  accept(65)
                  Move(ctlTerm, rhsExpr)
                case 110 =>
                  nextToken()
                  val args = expressionListOpt(111)
                  accept(111)
                  accept(65)
                  InvokeStat(ctlTerm, args)
                case _ =>
                  syntaxErrorOrIncomplete("expected '=' or '(', but " +
                    token2string(getToken()), false)
                  EmptyTree  // error recovery
              }
            case 69 =>
              nextToken()
              val rhsExpr = expression()
              accept(65)
              val dest = Ref(name)
              Move(dest, rhsExpr)
            case 70 =>
              nextToken()
              val e = expression()
              accept(65)
              WriteToReg(name, e)
            case 110 =>
              nextToken()
              val args = expressionListOpt(111)
              accept(111)
              accept(65)
              val ctlTerm = Ref(name)
              InvokeStat(ctlTerm, args)
            case 112 =>
              nextToken()
              val addr = expression()
              accept(113)
              accept(70)
              val e = expression()
              accept(65)
              WriteToMem(name, addr, e)
            case _ =>
              syntaxErrorOrIncomplete("expected '=', ':=', '.', '[', " +
                "or '(', but " + token2string(getToken()), false)
              EmptyTree  // error recovery
          }
        case 51 =>
          nextToken()

          val name = ident()
          accept(65)

          Goto(name)
        case 52 =>
          nextToken()

          val name = ident()
          accept(110)
          val name1 =
            if (getToken() == 10) {
              ident()
            }
            else {
              syntaxErrorOrIncomplete("expected identifier, but " +
                token2string(getToken()), false)
              sflname.ERROR  // error recovery
            }
          val statToReturn = name1
          accept(111)
          accept(65)

          SegmentCall(name, statToReturn)
        case 53 =>
          nextToken()

          accept(65)

          Return()
        case 54 =>
          nextToken()

          val stageName = ident()
          accept(66)

          val taskName = ident()
          accept(110)

          val args = expressionListOpt(111);
          accept(111)
          accept(65)

          Generate(stageName, taskName, args)
        case 55 =>
          nextToken()

          val stageName = ident()
          accept(66)

          val taskName = ident()
          accept(110)

          val args = expressionListOpt(111)

          accept(111)
          accept(65)

          Relay(stageName, taskName, args)
        case 56 =>
          nextToken()
          accept(65)
          Finish()
        case 65 =>
          nextToken()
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
      while (getToken() == 64) {
        nextToken()
        ts += expression()
      }
      ts.toList
    }

    /** optional expression list */
    def expressionListOpt(follow: Token) =
      withMsg("expressionListOpt(follow=" + token2string(follow) + ")") {
      if (getToken() == follow)
        List()
      else
        expressionList()
    }

    /** Convert token to operator. */
    private def token2operator(tk: Token): Operator = {
      val op = tk match {
        case 97 => OP_STAR
        case 75 => OP_SLASH
        case 76 => OP_BKSLASH
        case 83 => OP_PLUS
        case 84 => OP_RSHIFT
        case 85 => OP_LSHIFT
        case 86 => OP_EQEQ
        case 79 => OP_OR
        case 80 => OP_EOR
        case 81 => OP_AND
        case 82 => OP_CONCAT
        case 71 => OP_NOT
        case 72 => OP_SLASHOR
        case 73 => OP_SLASHEOR
        case 74 => OP_SLASHAND
        case 77 => OP_HASH
        case _  => OP_UNKNOWN
      }
      op
    }

    // 式
    // Expression ::=  Term [ Binop Expression ]
    def expression(): Tree = withMsg("expression()") {
      val t = term()
      getToken() match {
        case 79 | 80 | 81 | 82 | 83 | 84 | 85 | 86 | 97 =>
          val op = token2operator(getToken())
          nextToken()
          val e = expression()
          val tree = BinExpr(op, t, e)
          val (w1, w2) = (t.getBitWidth(), e.getBitWidth())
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
        case 2 =>
          val lit = literal(false)
          accept(77)
          val t = term()
          BinExpr(OP_HASH, lit, t)
        case 71 | 72 | 73 | 74 | 75 | 76 =>
          val op = token2operator(getToken())
          nextToken()
          val t = term()
          val tree = UnaryExpr(op, t)
          tree.setBitWidth(if (op eq OP_NOT) t.getBitWidth else 1)
          tree
        case _ =>
          val e = element()
          if (getToken() == 87) {
            nextToken()
            val hi = literal(false)
            val lo =
              if (getToken() == 68) {
                nextToken()
                literal(false)
              }
              else {
                hi
              }
            accept(88)
            
            val tree = BitExtract(e, hi, lo)
            
            tree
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
        case 2 =>
          literal(false)
        case 3 | 4 | 5 =>
          literal(false)
        case 10 =>
          val name = ident()
          val e = getToken() match {
            case 66 => // path
              nextToken()
              val name2 = ident()
              
              getToken() match {
                case 110 => //ParameterList:
                  nextToken()
                  val args = expressionListOpt(111)

                  accept(111)
                  accept(66)

                  val name3 = ident()
                  InvokeRef(
                    InvokeAct(DotRef(name, name2), args),
                    name3
                  )
                case _ =>
                  DotRef(name, name2)
              }
            case 110 =>
              nextToken()
              val args = expressionListOpt(111)
              accept(111)
              accept(66)
              val name3 = ident()
              InvokeRef(
                InvokeAct(Ref(name), args),
                name3
              )
            case 112 => // memory reference
              nextToken()
              val addr = expression()

              accept(113)

              MemRef(name, addr);
            case _ =>
              Ref(name)
          }
          e
        
        case 110 =>
          //paren expression
          nextToken()
          val e = expression()
          accept(111)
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
      accept(110)
      val es = expressionListOpt(111)
      accept(111)
      es
    }

    def identifierList(): List[Name] = withMsg("identifierList()") {
      val ts = new ListBuffer[Name]
      ts += identifier()
      while (getToken() == 64) {
        nextToken()
        ts += identifier()
      }
      ts.toList
    }

    def identifierListOpt(follow: Token): List[Name] =
      withMsg("identifierListOpt(follow=" + token2string(follow) + ")") {
      if (getToken() == follow)
        List[Name]()
      else
        identifierList()
    }
  }
}
