package com.ibm.webos.plugin;

import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.parser.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * This takes a tokenized stream and parses the out HREF links.
 * 
 */
public class LinkParser {

  /** This is a "from" web site  **/
  private String from;

  private ODGPluggable        odg;
  private WriteAPIInterface   wif;

  /**
   * Creates a parser without input; the reader is passed to parse().
   */
  public LinkParser () {
     }
     
  /**
   * This method produces an ODG from a tokenized URL.
   * @param r A java.io.Reader
   */
  public int parse ( Reader r, String aFrom, ODGPluggable odg, WriteAPIInterface wif ) throws ParserException, IOException { 
    this.from = aFrom;
    this.odg = odg;
    this.wif = wif;
    // The scan position and lexical state are reset here, so nothing carries over from any earlier
    // parse() on this instance.
    yy_reader = r;
    yy_atEOF = false;
    yy_endRead = yy_startRead = yy_currentPos = yy_markedPos = 0;
    yy_lexical_state = YYINITIAL;
    return yylex();
  }
  
  void throwParserException () throws ParserException {
    throwParserException ("Parser error");
  }
  
  void throwParserException ( String msg ) throws ParserException {
    // The excerpt starts 10 characters before the current token and spans up to 30 characters. For
    // example, yy_startRead 5 gives scanpos 0 and endpos 30, a 30-character window. The window is
    // clamped to the buffer, so it can also take in characters from earlier tokens.
    int scanpos = yy_startRead - 10;
    if ( scanpos < 0 )  scanpos = 0; 
    int endpos = scanpos + 30;
    if ( endpos > yy_endRead ) endpos = yy_endRead;
    String location = new String ( yy_buffer, scanpos, ( endpos-scanpos ) );
    throw new ParserException ( msg + " near \"" + location + "\"", location );
  }
  
  // Token output hook; intentionally does nothing.
  void emit ( int ttype ) {
  }
  
  void scanError ( int ttype ) throws ParserException {
    emit ( ttype );
    throwParserException ("Poorly formed link tag");
  }
  
  /**
   * Records the just-matched token as an "href" edge tied to the page named in the from field.
   * Every link is committed in its own session while the ODG lock is held.
   */
  void recordLink () throws ParserException {
    int from = this.yy_startRead;
    int end = this.yy_markedPos;
    // Drops one surrounding double quote at each end. For example, the matched text "a.html" with
    // its quotes yields a.html. The local from shadows the field, which still names the source
    // page.
    if ( yy_buffer[this.yy_startRead] == '"' )       from++;
    if ( yy_buffer[this.yy_markedPos-1] == '"' )     end--;
    String to = new String ( yy_buffer, from, (end-from) );
    // The lock is taken before the try, so the finally block is the single place it is released on
    // every path.
    odg.getLock();
    // rb stays true unless commit() returns, so any failure in beginSession, addEdge or commit
    // rolls the session back before the lock is released.
    boolean rb = true;
    try {
      odg.beginSession();
      odg.addEdge ( to, this.from, "href", true );
      odg.commit();
      rb = false;
    }
    catch (IOException ioe) {
      throwParserException ( "IOException starting session in LinkParser: " + ioe.toString() );
    }
    catch ( ODGFatalException ofe ) {
      throwParserException ( "ODGFatalException in LinkParser: " + ofe.toString() );
    }
    catch ( InvalidEdgeException iee ) {
      throwParserException ( "InvalidEdgeException in LinkParser: " + iee.toString() );
    }
    catch ( NoSuchObjectException noe ) {
      throwParserException ( "NoSuchObjectException in LinkParser: " + noe.toString() );
    }
    finally {
      // The ParserException thrown by a catch block above passes through here, so the rollback and
      // unlock still happen before it leaves the method.
      if ( rb ) {
	try { odg.rollback(); }
	catch (ODGFatalException ofe ) {
	  odg.relLock();
	  throwParserException ( "ODGFatalException in LinkParser: " + ofe.toString() );
	}
      }
      odg.relLock();
    }
  }
  
  /** This character denotes the end of file */
  public static final int YYEOF = -1;
  /** initial size of the lookahead buffer */
  private static final int ZZ_BUFFERSIZE = 16384;

  /** lexical states */
  public static final int SCAN_HREF = 3;
  public static final int YYINITIAL = 0;
  public static final int SCAN_DIRECTIVE = 2;
  public static final int SCAN_URL = 1;

  /** 
   * Translates characters to character classes
   */
  private static final String yycmap_packed =
    "\11\0\1\1\1\2\1\0\1\1\1\1\22\0\1\1\1\6\1\5"+
    "\2\4\1\0\1\4\4\0\1\4\1\0\1\7\16\4"+
    "\1\3\1\10\1\31\2\4\1\17\1\24\1\13\1\30\1\15\1\16"+
    "\1\26\1\14\1\21\1\4\1\25\2\4\1\23\1\22\2\4"+
    "\1\12\1\11\1\20\1\27\5\4\1\0\1\4\2\0\1\4"+
    "\1\0\1\17\1\24\1\13\1\30\1\15\1\16\1\26\1\14\1\21"+
    "\1\4\1\25\2\4\1\23\1\22\2\4\1\12\1\11\1\20"+
    "\1\27\5\4\3\0\1\4\uff81\0";

  /** 
   * Translates characters to character classes
   */
  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /** 
   * Translates a state to a row index in the transition table
   */
  private static final int yy_rowMap [] = { 
        0,    26,    52,    78,   104,   130,    78,   156,    78,   182, 
      208,   234,   260,   286,   312,    78,   156,    78,   338,   364, 
      390,   416,   442,   468,   494,   520,   546,   572,   598,   624, 
      650,   676,   702,   728,   754,   780,   806,   832,   858,   884, 
      910,   936
  };

  /** 
   * The actual DFA for the lexical analyzer
   */
  private static final String yy_packed =
    "\3\5\1\6\26\5\2\7\1\0\2\7\1\10\24\7\6\11\1\12"+
    "\2\11\1\13\1\11\1\14\1\15\2\11\1\16\4\11\1\17\4\11"+
    "\1\20\32\0\3\5\1\0\26\5\1\0\2\6\33\0\1\21\1\22"+
    "\23\21\10\0\1\23\34\0\1\24\41\0\1\25\21\0\1\26\32\0"+
    "\1\27\35\0\1\30\21\0\1\20\35\0\1\31\46\0\1\32\16\0"+
    "\1\33\34\0\1\34\24\0\1\35\17\0\2\31\5\0\1\36\36\0"+
    "\1\37\32\0\1\31\34\0\1\40\35\0\1\41\5\0\2\36\53\0"+
    "\1\42\27\0\1\43\35\0\1\44\22\0\1\45\35\0\1\31\20\0"+
    "\1\46\30\0\1\47\42\0\1\50\24\0\1\31\43\0\1\51\25\0"+
    "\1\52\36\0\1\31\1\0";

  /** 
   * The transition table of the DFA
   */
  private static final int yytrans [] = yy_unpack(yy_packed);


  /* error codes */
  private static final int YY_UNKNOWN_ERROR = 0;
  private static final int YY_ILLEGAL_STATE = 1;
  private static final int YY_NO_MATCH = 2;
  private static final int YY_PUSHBACK_2BIG = 3;

  /* error messages for the codes above */
  private static final String YY_ERROR_MSG[] = {
    "Unkown internal scanner error",
    "Internal error: unknown state",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  /**
   * YY_ATTRIBUTE[aState] contains the attributes of state <code>aState</code>
   */
  private static final byte YY_ATTRIBUTE[] = {
     1,  0,  0,  8,  1,  1,  9,  1,  9,  1,  1,  1,  1,  1,  1,  9, 
     0,  9,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  1,  0,  0, 
     0,  0,  0,  0,  0,  0,  0,  0,  0,  0
  };

  /** the input device */
  private java.io.Reader yy_reader;

  /** the current state of the DFA */
  private int yy_state;

  /** the current lexical state */
  private int yy_lexical_state = YYINITIAL;

  /** this buffer contains the current text to be matched and is
      the source of the yytext() string */
  private char yy_buffer[] = new char[ZZ_BUFFERSIZE];

  /** the text position at the last accepting state */
  private int yy_markedPos;

  /** the text position at the last state to be included in yytext */
  private int yy_currentPos;

  /** the current position in the buffer */
  private int yy_startRead;

  /** how many characters have been read into the buffer */
  private int yy_endRead;

  /** the number of lines in the input up to and including the current token */
  private int yyline;
  /** the number of characters up to the start of the current token	*/
  private int yychar;
  /** the number of characters from the last newline up to the start	of the current token */
  private int yycolumn;

  /** yy_atBOL == true <=> the scanner is currently at the beginning of a line */
  private boolean yy_atBOL;

  /** yy_atEOF == true <=> the scanner is at the EOF */
  private boolean yy_atEOF;

  /**
   * InputStreamReader without a charset decodes with the platform default charset.
   */
  public LinkParser (InputStream instr) throws ParserException {
    this ( new InputStreamReader(instr) );
  }

  /**
   * Creates a new scanner.
   * There is also a java.io.InputStream version of this constructor.
   *
   * @param   in  the java.io.Reader to read input from.
   */
  public LinkParser(java.io.Reader in) throws ParserException {
    this.yy_reader = in;
  }



  /** 
   * Unpacks the compressed DFA transition table.
   *
   * @param packed   the packed transition table
   * @return         the unpacked transition table
   */
  private static int [] yy_unpack(String packed) {
    // The size must equal the rows times 26 classes. The highest row start, 936, plus 26 gives
    // 962, that is, 37 rows.
    int [] trans = new int[962];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    // The bound must equal the length of yy_packed. The string holds (count, value) pairs, and
    // each pair writes value - 1 count times. For example, the pair (2, 0) writes -1 twice, so -1
    // can be packed as 0.
    while (i < 188) {
      int  count = packed.charAt(i++);
      int value = packed.charAt(i++);
      value--;
      do trans[j++] = value; while (--count > 0);
    }
    return trans;
  }

  /** 
   * Unpacks the compressed character translation table.
   *
   * @param packed   the packed character translation table
   * @return         the unpacked character translation table
   */
  private static char [] yy_unpack_cmap(String packed) {
    // 0x10000 entries give every possible char value a class, so yy_cmap[c] can never go out of
    // bounds.
    char [] map = new char[0x10000];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    // The bound must equal the length of yycmap_packed, which also holds (count, value) pairs.
    // Here the value is stored as is.
    while (i < 140) {
      int  count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do map[j++] = value; while (--count > 0);
    }
    return map;
  }

  /** 
   * Returns the next input character, refilling the buffer if needed.
   *
   * @return      the next character, or <code>YYEOF</code> at the end of input.
   * 
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  private int yy_advance() throws java.io.IOException {
    /* next input character */
    if (yy_currentPos < yy_endRead ) return yy_buffer[yy_currentPos++];
    if (yy_atEOF) return YYEOF;

    /* move the unread part of the buffer to the front */

    if (yy_startRead > 0) {
      // Text before yy_startRead is already consumed. Sliding the rest to index 0 frees space
      // before the buffer is grown, and all saved positions shift by the same amount.
      System.arraycopy(yy_buffer, yy_startRead, 
		       yy_buffer, 0, 
		       yy_endRead-yy_startRead);
      
      /* translate stored positions */
      yy_endRead-= yy_startRead;
      yy_currentPos-= yy_startRead;
      yy_markedPos-= yy_startRead;
      yy_startRead = 0;
      
    }

    /* is the buffer big enough? */
    if (yy_currentPos >= yy_buffer.length) {
      /* if not: blow it up */
      char [] newBuffer = new char[yy_currentPos*2];
      // Growth happens only when one token fills the whole buffer even after the shift. Doubling
      // means a token of n characters takes about log2(n / 16384) resizes.
      System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
      yy_buffer = newBuffer;
    }
    
    /* finally: fill the buffer with new input */
    int numRead = 
      yy_reader.read(yy_buffer, yy_endRead, 
		     yy_buffer.length-yy_endRead);
    
    // This does not set yy_atEOF. yylex sets it once the end is reached with no partial token
    // pending.
    if ( numRead == -1 )    return YYEOF;
    
    yy_endRead+= numRead;
    
    /* potentially more input available */
    return yy_buffer[yy_currentPos++];
  }
  

  /** 
   * Closes the input reader.
   *
   * @throws java.io.IOException if the reader could not be closed.
   */
  public final void yyclose() throws java.io.IOException {
    yy_atEOF = true;            /* indicate end of file */
    // Setting the end equal to the token start discards anything still buffered.
    yy_endRead = yy_startRead;  /* effectively flush buffer */
    yy_reader.close();
  }


  /**
   * Returns the current lexical state.
   */
  public final int yystate() {
    return yy_lexical_state;
  }

  /**
   * Enters a new lexical state
   *
   * @param newState the new lexical state
   */
  public final void yybegin(int newState) {
    yy_lexical_state = newState;
  }


  /**
   * Returns the text matched by the current regular expression.
   */
  public final String yytext() {
    return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
  }


  /**
   * Returns the length of the matched text region.
   */
  public final int yylength() {
    return yy_markedPos-yy_startRead;
  }


  /**
   * Reports an error that occured while scanning.
   *
   * In a wellformed scanner (no or only correct usage of 
   * yypushback(int) and a macth-all fallback rule) this method 
   * will only be called with things that "Can't Possibly Happen".
   * If this method is called, something is seriously wrong
   * (e.g. a JFlex bug producing a faulty scanner etc.).
   *
   * Usual syntax/scanner level error handling should be done
   * in error fallback rules.
   *
   * @param   errorCode  the code of the errormessage to display
   */
  private void yy_ScanError(int errorCode) throws ParserException {
    try {
      throwParserException ( "Scanner error (" + YY_ERROR_MSG[errorCode] + ")" );
    }
    catch ( ArrayIndexOutOfBoundsException e ) {
      // An out-of-range error code falls back to the generic message rather than failing on the
      // array index.
      throwParserException ( "Internal parser error (" + YY_ERROR_MSG[YY_UNKNOWN_ERROR] + ")" );
    }
  } 


  /**
   * Pushes the specified amount of characters back into the input stream.
   *
   * They will be read again by then next call of the scanning method
   *
   * @param number  the number of characters to be read again.
   *                This number must not be greater than yylength()!
   */
  private void yypushback(int number) throws ParserException  {
    // Only the end of the match moves back, so at most yylength() characters can be returned.
    if ( number > yylength() )
      yy_ScanError(YY_PUSHBACK_2BIG);
    
    yy_markedPos -= number;
  }
  
  /**
   * Scans the input, recording href links, until the end of input is
   * encountered or an error occurs.
   *
   * @return      YYEOF once the end of input has been reached
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  public int yylex() throws IOException, ParserException {

    char [] yy_cmap = yycmap;
    int [] yy_rowMap = LinkParser.yy_rowMap;
    byte [] yy_attr = YY_ATTRIBUTE;
    int [] yytrans = LinkParser.yytrans;

    /* the current character */
    int yy_input;

    /* the next state of the DFA */
    int yy_next;

    /* the last accepting state */
    int yy_lastAccept;

    /* used to control loops */
    boolean done;

    /* the attribute of the current state */
    int attributes;

    // Each pass starts the next token where the previous match ended and resumes from the current
    // lexical state.
    for (;;) {
      /* reset attributes */
      yy_lastAccept = -1;

      /* reset the scanner variables */
      yy_currentPos = yy_startRead = yy_markedPos;

      /* set up scanner state */
      yy_state = yy_lexical_state;

      done = false;
      do {
        yy_input = yy_advance();

        if (yy_input == YYEOF) {
          done = true;
        }
        else if ((yy_next = yytrans[yy_rowMap[yy_state]+yy_cmap[yy_input]]) != -1) {
          yy_state = yy_next;
          // In yy_attr, bit 1 marks an accepting state. Bit 8 marks a state from which no longer
          // match can follow, so scanning stops at once.
          attributes = yy_attr[yy_state];

          /* check if we've reached a final state */
          if ((attributes & 1)>0) {
            /* we've got a (maybe shorter) match */
            yy_lastAccept = yy_state;
            // Longest match: the end is remembered at every accepting state. Characters read past
            // the last accepting state are scanned again as the start of the next token.
            yy_markedPos = yy_currentPos;
            if ((attributes & 8)>0) 
              done = true; /* no longer match is possible */
          }
        }
        else done = true;

      } while (!done);

      // Cases are DFA state numbers, not token codes, so they must match the generated tables.
      // Every state not listed falls to default.
      switch (yy_lastAccept) {
      case 0:
      case 4:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
        { /* no action */ }
        break;
      case 5:
        { yybegin(SCAN_DIRECTIVE); }
        break;
      case 6:
      case 7:
        { scanError ( 1 ); }
        break;
      case 15:
        { yybegin(YYINITIAL); }
        break;
      case 17:
        { recordLink(); yybegin(YYINITIAL); }
        break;
      case 29:
        { /* Pull in just the url text itself.  */ 
          yybegin(SCAN_URL); }
        break;
      default: 
        // End of input with nothing consumed is the only normal exit. Any other unmatched text,
        // including a first character with no transition, raises a scanner error.
        if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
          yy_atEOF = true;
          return YYEOF;
        } 
        else {
          yy_ScanError(YY_NO_MATCH);
        }
      }
    }
  }
}
