/*
 * Gives every token kind of the SFL language an integer code and sorts codes into kinds by numeric
 * range. The abstract class fixes the shared special and literal codes, and it derives the brace
 * tests from the bracket bounds that a subclass supplies. The object adds identifier,
 * reserved-word and symbol codes, and the range tests isLiteral, isKeyword and isSymbol rely on
 * their order. stringToToken turns a spelling into a code through tokenTable. token2string_ turns
 * a code back into quoted text for messages and falls back to the reversed table.
 */
package sflc.sfl.parser

/**
 * Token codes.
 */
abstract class Tokens{
  /**
   * The special codes are negative, so they fall outside every range test here and can never be
   * read as a literal, keyword, symbol or brace.
   */
  final val EMPTY     = -3
  final val UNDEF     = -2
  final val ERROR     = -1
  final val EOF       =  0
  // literals
  final val CHARLIT   =  1
  final val INTLIT    =  2
  final val HEXLIT    =  3
  final val BINLIT    =  4
  final val OCTLIT    =  5
  final val STRINGLIT =  6

  /**
   * These are abstract so that isBrace can use whatever bracket range the subclass defines; the
   * object fixes them at 110 and 115.
   */
  def LPAREN: Int   //(
  def RBRACE: Int   //}

  def isIdentifier(code: Int): Boolean
  def isLiteral(code: Int): Boolean
  def isKeyword(code: Int): Boolean
  def isSymbol(code: Int): Boolean
  
  /**
   * Only space and tab count as spaces, while carriage return, line feed and form feed are
   * newlines, so a lexer can tell the two kinds of break apart.
   */
  final def isSpace(ch: Char): Boolean  = ch == ' ' || ch == '\t'
  final def isNewLine(ch: Char): Boolean= ch == '\r' || ch == '\n' || ch == '\f'

  // braces lie between LPAREN and RBRACE; open ones have even codes, close ones odd codes
  final def isBrace(code: Int) = LPAREN <= code && code <= RBRACE
  /**
   * With the object's codes, LBRACKET 112 is even and so counts as open, and RBRACKET 113 is odd
   * and counts as close; any code outside 110 to 115 is neither.
   */
  final def isOpenBrace(code: Int)  = isBrace(code) && code%2 == 0
  final def isCloseBrace(code: Int) = isBrace(code) && code%2 == 1
}

/**
 * Token codes of the SFL language.
 *
 */
object Tokens extends Tokens{
  /**
   * Token is only an alias for Int, so codes compare and match like plain numbers.
   */
  type Token = Int

  // Literals
  final val SYMBOLLIT =   7
  /**
   * The range runs from 1 to 7, so the base literal codes and SYMBOLLIT all count as literals.
   */
  def isLiteral(code: Int) = CHARLIT <= code && code<= SYMBOLLIT
  // Identifier
  final val IDENTIFIER = 10
  def isIdentifier(code: Int) = code==IDENTIFIER

  /**
   * An expression may start with a plain name, with T_ADRS_, or with a literal token, such as
   * INTLIT 2 or HEXLIT 3.
   */
  @annotation.switch def canBeginExpression(code: Int) = code match {
    case IDENTIFIER | T_ADRS_
    => true
    case _
    => isLiteral(code)
  }
  
  /**
   * The block keywords par, alt, any and if start an action in addition to the single-action
   * starters, so this test is the wider of the two.
   */
  @annotation.switch def canBeginAction(code: Int) = code match {
    case PAR | ALT
       | ANY | IF
    => true
    case _
    => canBeginSingleAction(code)
  }
  /**
   * SEMI is listed here, so a bare semicolon counts as the start of an action.
   */
  @annotation.switch def canBeginSingleAction(code: Int) = code match {
    case IDENTIFIER
       | CALL
       | GOTO | RETURN
       | GENERATE | RELAY
       | FINISH | SEMI
    => true
    case _
    => false
  }
  // Reserved words
  final val MODULE  = 19
  final val CIRCUIT = 20
  final val DECLARE = 21
  final val INPUT   = 22
  final val OUTPUT  = 23
  final val BIDIRECT= 24
  final val INSTRIN = 25
  final val INSTROUT= 26
  final val INSTRSELF=27
  final val SEL     = 28
  final val SEL_V   = 29
  final val BUS     = 30
  final val BUS_V   = 31
  final val REG     = 32
  final val REG_WS  = 33
  final val REG_WR  = 34
  final val MEM    = 35

  final val INSTR_ARG=36
  final val STAGE_NAME=37

  final val TASK    = 38
  final val INSTRUCT= 39
  final val STAGE   = 40
  final val STATE_NAME=41
  final val SEGMENT_NAME=42

  final val FIRST_STATE=43
  final val STATE   = 44
  final val SEGMENT = 45

  final val PAR     = 46
  final val ALT     = 47
  final val ANY     = 48
  final val IF      = 49
  final val ELSE    = 50
  final val GOTO    = 51
  final val CALL    = 52
  final val RETURN  = 53
  final val GENERATE= 54
  final val RELAY   = 55
  final val FINISH  = 56
  final val P_RESET = 57
  final val M_CLOCK = 58
  final val S_CLOCK = 59
  final val B_CLOCK = 60
  final val VDD =61
  final val VSS = 62
  final val SCAN_IN = 63
  final val SCAN_OUT= 14
  final val SCAN_ENB= 15
  final val SCAN_CLOCK=16
  
  final val T_ADRS_  = 17
  final val T_ADRS_NUM=18

  /**
   * This is a single range test, so reserved words must keep contiguous codes from SCAN_OUT to
   * SCAN_IN: the last five sit below MODULE, clear of the symbol codes that start at COMMA. A new
   * keyword outside that range is not a keyword here.
   */
  def isKeyword(code: Int) = SCAN_OUT <= code && code<= SCAN_IN

  // Special symbols
  final val COMMA    =  64 //,
  /**
   * SEMI is what the table gives for ";", while NEWLINE and NEWLINES are separate codes that still
   * print as ';'.
   */
  final val SEMI     =  65  // ;

  final val DOT      =  66 // .
  final val USCORE   =  67 // _
  final val COLON    =  68  // :
  final val EQ       =  69 // =
  final val COLONEQ  =  70 // :=
  final val NOT      =  71 // ^

  final val SLASHOR  =  72 // /|
  final val SLASHEOR =  73 // /@
  final val SLASHAND =  74 // /&
  final val SLASH    =  75 // /
  final val BKSLASH  =  76 // \
  final val HASH     =  77 /* # */
  final val OR       =  79 // |
  final val EOR      =  80 // @
  final val AND      =  81 // &
  final val CONCAT   =  82 /* || */ 
  final val PLUS     =  83 // +
  final val RSHIFT   =  84 // >>
  final val LSHIFT   =  85 // <<
  final val EQEQ     =  86 // ==
  final val LT       =  87 /* < */
  final val GT       =  88 /* > */
  final val LTEQ     =  89 /* <= */
  final val GTEQ     =  90 /* >= */

  final val BANG     =  91 /* ! */
  final val NOTEQ    =  92 /* != */

  final val DQUOTE   =  93 // "
  final val DOLLAR   =  94 // $
  final val MOD      =  95 // %
  final val MINUS    =  96 // -

  final val STAR     =  97 // *
  final val QMARK    =  98 // ?
  final val TILDE    =  99 /* ~ */

  final val NEWLINE  = 100 /* ; */
  final val NEWLINES = 101 /* ; */

  /**
   * The range is 64 to 101, so the bracket codes 110 to 115 and the codes from 120 upward are not
   * symbols.
   */
  def isSymbol(code: Int) = COMMA<=code && code<=NEWLINES

  final val LPAREN = 110  /* ( */
  final val RPAREN   = 111  /* ) */
  final val LBRACKET = 112  /* [ */
  final val RBRACKET = 113  /* ] */
  final val LBRACE   = 114  /* { */
  final val RBRACE   = 115  /* } */
  
  /**
   * These codes lie above every range test, so they are not literals, keywords, symbols or braces.
   */
  final val COMMENT  = 120
  final val WHITESPACE = 130
  final val IGNORE     = 131

  final val ESCAPE   = 132

  final val INCLUDE  = 140
  final val DEFINE   = 141

  /**
   * The table maps reserved words, symbol spellings and the define and include names to codes, and
   * stringToToken checks it before any literal rule, so a reserved word such as "if" always gives
   * IF and never IDENTIFIER.
   */
  val tokenTable = Map[String, Token](
    "module" -> MODULE,
    "circuit" -> CIRCUIT,
    "declare" -> DECLARE,
    "input" -> INPUT,
    "output" -> OUTPUT,
    "bidirect" -> BIDIRECT,
    "instrin" -> INSTRIN,
    "instrout" -> INSTROUT,
    "instrself" -> INSTRSELF,
    "sel" -> SEL,
    "sel_v" -> SEL_V,
    "bus" -> BUS,
    "bus_v" -> BUS_V,
    "reg" -> REG,
    "reg_ws" -> REG_WS,
    "reg_wr" -> REG_WR,
    "mem"  -> MEM,
    "instr_arg" -> INSTR_ARG,
    "stage_name" ->  STAGE_NAME,

    "task" -> TASK,
    "instruct" -> INSTRUCT,
    "stage" -> STAGE,
    "state_name"->STATE_NAME,
    "segment_name"->SEGMENT_NAME,

    "first_state" -> FIRST_STATE,
    "state" -> STATE,
    "segment" ->SEGMENT,

    "par" -> PAR,
    "alt" -> ALT,
    "any" -> ANY,
    "if" -> IF,
    "else" -> ELSE,
    "goto" -> GOTO,
    "call" -> CALL,
    "return" -> RETURN,
    "generate" -> GENERATE,
    "relay" -> RELAY,
    "finish" -> FINISH,
    "p_reset" -> P_RESET,
    "m_clock" -> M_CLOCK,
    "s_clock" -> S_CLOCK,
    "b_clock" -> B_CLOCK,
    "vdd" -> VDD,
    "vss" -> VSS,
    "scan_in" -> SCAN_IN,
    "scan_out" -> SCAN_OUT,
    "scan_enb" -> SCAN_ENB,
    "scan_clock" -> SCAN_CLOCK,
    "t_adrs_"->T_ADRS_,
    "t_adrs_num"->T_ADRS_NUM,

    "," -> COMMA,
    ";" -> SEMI,

    "." -> DOT,
    "_" -> USCORE,
    ":" -> COLON,
    "=" -> EQ,
    ":=" -> COLONEQ,
    "^" -> NOT,
    "/|" -> SLASHOR, "/@" -> SLASHEOR, "/&" -> SLASHAND,
    "/" -> SLASH, "\\" -> BKSLASH,
    "#" -> HASH,
    "|" -> OR,   "@" -> EOR, 
     "&" -> AND,
    "||" -> CONCAT,
     "+" -> PLUS,  
    ">>"-> RSHIFT, "<<" -> LSHIFT,
    "==" -> EQEQ,
    "<" -> LT,   ">" -> GT,
    "<=" -> LTEQ, ">=" -> GTEQ,
    "!" -> BANG,  "!=" -> NOTEQ,
    "\"" -> DQUOTE,
    "$"->DOLLAR,
    "%"->MOD,
    "-" -> MINUS,
    "*"->STAR,
    "?"->QMARK,
    "~" -> TILDE,

    "(" -> LPAREN, ")" -> RPAREN,
    "[" -> LBRACKET, "]" -> RBRACKET,
    "{" -> LBRACE, "}" -> RBRACE,

    "define" -> DEFINE, "include" ->INCLUDE
  )

  /**
   * A string not in the table is classified by shape: "42" is all digits and gives INTLIT. "0x1F"
   * is longer than two characters and starts with 0x, so it gives HEXLIT. "0x" is only two
   * characters and gives IDENTIFIER. "\"ab\"" starts and ends with a quote and gives STRINGLIT.
   * Anything else is a user-defined name.
   */
  def stringToToken(str: String) = if(tokenTable.contains(str)) tokenTable(str) else{
    //value
    if(str.nonEmpty && str.forall(c => '0' <= c && c <= '9')) INTLIT
    else if(str.size>2){
      // Only the first two characters are checked here, so the rest of a prefixed number is not
      // looked at.
      str.take(2) match{
        case "0b" =>BINLIT
        case "0x" =>HEXLIT
        case "0o" =>OCTLIT
        case _    =>
          if(str.charAt(0)=='"' && str.charAt(str.size-1)=='"'){
            STRINGLIT
          } else IDENTIFIER   //user defined
      }
    }else IDENTIFIER   //user defined
    
  }

  /**
   * Swapping each pair gives a lookup from code back to spelling, and token2string_ uses it for
   * the codes it does not list.
   */
  val tokenToStringMap = (tokenTable.toList map { _.swap }).toMap

  /**
   * Uppercase names in the patterns are stable identifiers, so each case compares against that
   * constant rather than binding a new variable.
   */
  def token2string_(token: Token): String = token match {
    case ERROR    => "something"
    case EOF      => "eof"
    case CHARLIT  => "character literal"
    case INTLIT   => "integer literal"
    case STRINGLIT=> "string literal"
    case SYMBOLLIT=> "symbol literal"
    case IDENTIFIER => "identifier"
    case COMMA  => "','"
    case SEMI   => "`;'"
    case DOT    => "'.'"
    case USCORE   => "'_'"
    case COLON  => "':'"
    case EQ     => "'='"
    case COLONEQ  => "':='"
    case NOT    => "'^'"
    case SLASHOR=> "'/|'"
    case SLASHEOR=> "'/@'"
    case SLASHAND=> "'/&'"
    case SLASH  => "'/'"
    case BKSLASH  => "'\\'"
    case HASH   => "'#'"
    case OR     => "'|'"
    case EOR    => "'@'"
    case AND    => "'&'"
    case CONCAT => "'||'"
    case PLUS   => "'+'"
    case RSHIFT => "'>>'"
    case LSHIFT => "'<<'"
    case EQEQ   => "'=='"
    case LT     => "'<'"
    case GT     => "'>'"
    case LTEQ   => "'<='"
    case GTEQ   => "'>='"
    case BANG   => "'!'"
    case MOD    =>"'%'"
    case DOLLAR =>"'$'"
    case MINUS  => "'-'"
    case STAR   => "'*'"
    case QMARK  => "'?'"
    case TILDE  => "'~'"

    case NEWLINE    => "';'"
    case NEWLINES   => "';'"

    case LPAREN     => "'('"
    case RPAREN     => "')'"
    case LBRACKET   => "'['"
    case RBRACKET   => "']'"
    case LBRACE     => "'{'"
    case RBRACE     => "'}'"

    case INCLUDE    =>"'%i'"
    case DEFINE     =>"'%d'"

    // These tests are guards and not patterns, but the result is the same: the code is compared
    // with the constant.
    case _ if token == EMPTY => "EMPTY"
    case _ if token == UNDEF => "UNDEF"
    case _ if token == ERROR => "ERROR"
    // Codes with no case of their own come from the reversed table, so MODULE (19) prints as
    // 'module'; a code in no table, such as 150, prints as '<150>'.
    case _ => tokenToStringMap get token match {
      case Some(str) => "'"+str+"'"
      case None => "'<"+token+">'"
    }
  }

}  //object
