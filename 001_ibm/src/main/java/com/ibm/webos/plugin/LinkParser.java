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

/*
 * Scanner that uses lexical states to find link targets in HTML
 * and records each one as an "href" edge in the object graph.
 */

public class LinkParser {
  public static final int YYEOF = -1;
  public static final int SCAN_HREF = 3;
  public static final int SCAN_DIRECTIVE = 2;
  public static final int YYINITIAL = 0;
  public static final int SCAN_URL = 1;

  /**
   * Packed table translating characters to character classes
   */
  private static final String yycmap_packed =
    "\t\0\u0001\u0001\u0001\u0002\u0001\0\u0001\u0001\u0001\u0001\u0012\0\u0001\u0001\u0001\u0006\u0001\u0005\u0002\u0004\u0001\0\u0001\u0004\u0004\0\u0001\u0004\u0001\0\u0001\u0007\u000e\u0004\u0001\u0003\u0001\b\u0001\u0019\u0002\u0004\u0001\u000f\u0001\u0014\u0001\u000b\u0001\u0018\u0001\r\u0001\u000e\u0001\u0016\u0001\f\u0001\u0011\u0001\u0004\u0001\u0015\u0002\u0004\u0001\u0013\u0001\u0012\u0002\u0004\u0001\n\u0001\t\u0001\u0010\u0001\u0017\u0005\u0004\u0001\0\u0001\u0004\u0002\0\u0001\u0004\u0001\0\u0001\u000f\u0001\u0014\u0001\u000b\u0001\u0018\u0001\r\u0001\u000e\u0001\u0016\u0001\f\u0001\u0011\u0001\u0004\u0001\u0015\u0002\u0004\u0001\u0013\u0001\u0012\u0002\u0004\u0001\n\u0001\t\u0001\u0010\u0001\u0017\u0005\u0004\u0003\0\u0001\u0004\uff81\0";

  /**
   * Translates characters to character classes
   */
  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /**
   * Translates a state to a row index in the transition table
   */
  private static final int yy_rowMap[] = {
         0,    26,    52,    78,   104,   130,    78,   156,    78,   182,
       208,   234,   260,   286,   312,    78,   156,    78,   338,   364,
       390,   416,   442,   468,   494,   520,   546,   572,   598,   624,
       650,   676,   702,   728,   754,   780,   806,   832,   858,   884,
       910,   936
  };

  /**
   * The packed transition table of the DFA
   */
  private static final String yy_packed =
    "\u0003\u0005\u0001\u0006\u0016\u0005\u0002\u0007\u0001\0\u0002\u0007\u0001\b\u0014\u0007\u0006\t\u0001\n\u0002\t\u0001\u000b\u0001\t\u0001\f\u0001\r\u0002\t\u0001\u000e\u0004\t\u0001\u000f\u0004\t\u0001\u0010\u001a\0\u0003\u0005\u0001\0\u0016\u0005\u0001\0\u0002\u0006\u001b\0\u0001\u0011\u0001\u0012\u0013\u0011\b\0\u0001\u0013\u001c\0\u0001\u0014!\0\u0001\u0015\u0011\0\u0001\u0016\u001a\0\u0001\u0017\u001d\0\u0001\u0018\u0011\0\u0001\u0010\u001d\0\u0001\u0019&\0\u0001\u001a\u000e\0\u0001\u001b\u001c\0\u0001\u001c\u0014\0\u0001\u001d\u000f\0\u0002\u0019\u0005\0\u0001\u001e\u001e\0\u0001\u001f\u001a\0\u0001\u0019\u001c\0\u0001 \u001d\0\u0001!\u0005\0\u0002\u001e+\0\u0001\"\u0017\0\u0001#\u001d\0\u0001$\u0012\0\u0001%\u001d\0\u0001\u0019\u0010\0\u0001&\u0018\0\u0001'\"\0\u0001(\u0014\0\u0001\u0019#\0\u0001)\u0015\0\u0001*\u001e\0\u0001\u0019\u0001\0";

  /**
   * The transition table of the DFA
   */
  private static final int yytrans[] = yy_unpack(yy_packed);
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
         1,     0,     0,     8,     1,     1,     9,     1,     9,     1,
         1,     1,     1,     1,     1,     9,     0,     9,     0,     0,
         0,     0,     0,     0,     0,     0,     0,     0,     0,     1,
         0,     0,     0,     0,     0,     0,     0,     0,     0,     0,
         0,     0
  };

  /** the input device */
  private Reader yy_reader;

  /** the current state of the DFA */
  private int yy_state;

  /** the current lexical state */
  private int yy_lexical_state = YYINITIAL;

  /** this buffer contains the current text to be matched and is
  the source of the yytext() string */
  private char yy_buffer[] = new char[16384];

  /** the textposition at the last accepting state */
  private int yy_markedPos;

  /** the current text position in the buffer */
  private int yy_currentPos;

  /** startRead marks the beginning of the yytext() string in the buffer */
  private int yy_startRead;

  /** endRead marks the last character in the buffer, that has been read
  from input */
  private int yy_endRead;

  /** number of newlines encountered up to the start of the matched text */
  private int yyline;

  /** the number of characters up to the start of the matched text */
  private int yychar;

  /**
   * the number of characters from the last newline up to the start of the
   * matched text
   */
  private int yycolumn;

  /** yy_atBOL == true <=> the scanner is currently at the beginning of a line */
  private boolean yy_atBOL;

  /** yy_atEOF == true <=> the scanner is at the EOF */
  private boolean yy_atEOF;

    private ODGPluggable odg;
    private String from;
    private WriteAPIInterface wif;
    

    public LinkParser()
    {
    }

    public int parse( Reader in, String from, ODGPluggable odg,
         WriteAPIInterface writeAPI )
         throws ParserException, java.io.IOException
    {
        this.from = from;
        this.odg = odg;
        this.wif = writeAPI;
        yy_reader = in;
        return yylex();
    }

    void throwParserException()
         throws ParserException
    {
        throwParserException("Parser error");
    }

    void throwParserException( String message )
         throws ParserException
    {
        int beg = yy_startRead - 10;
        if (beg < 0) beg = 0;
        int end = beg + 30;
        if (end > (yy_buffer.length - 1)) end = (yy_buffer.length - 1);
        String context = new String(yy_buffer, beg, end - beg);

        throw new ParserException(message + " near \"" + context + "\"",
                                  context);
    }

    void emit( int x )
    {
    }

    void scanError( int errorCode )
         throws ParserException
    {
        emit(errorCode);
        throwParserException("Poorly formed link tag");
    }

    void recordLink()
         throws ParserException
    {
        int begin = yy_startRead;
        int end = yy_markedPos;
        if (yy_buffer[begin] == '"') begin++;
        if (yy_buffer[end-1] == '"') end--;
        String word = new String(yy_buffer, begin, end - begin);

        odg.getLock();
        boolean error = true;
        try {
            odg.beginSession();
            odg.addEdge(word, from, "href", true);
            odg.commit();
            error = false;
        } catch (IOException e) {
            throwParserException("IOException starting session in LinkParser: "+e.toString());
        } catch (ODGFatalException e) {
            throwParserException("ODGFatalException in LinkParser: "+e.toString());
        } catch (InvalidEdgeException e) {
            throwParserException("InvalidEdgeException in LinkParser: "+e.toString());
        } catch (NoSuchObjectException e) {
            throwParserException("NoSuchObjectException in LinkParser: "+e.toString());
        } finally {
            if (error)
                try { 
                    odg.rollback(); 
                } catch (ODGFatalException e) { 
                    odg.relLock();
                    throwParserException("ODGFatalException in LinkParser: "+e.toString());
                }
            odg.relLock();
        }
    }
        


  /**
   * Creates a new scanner
   * There is also a java.io.InputStream version of this constructor.
   *
   * @param   in  the java.io.Reader to read input from.
   */
  public LinkParser(Reader in) throws ParserException {
    yy_reader = in;
  }

  /**
   * Creates a new scanner.
   * There is also java.io.Reader version of this constructor.
   *
   * @param   in  the java.io.Inputstream to read input from.
   */
  public LinkParser(InputStream in) throws ParserException {
    this(new InputStreamReader(in));
  }

  /**
   * Unpacks the compressed dfa transition table.
   *
   * @param packed   the packed dfa transition table
   * @return         the unpacked transition table
   */
  private static int [] yy_unpack(String packed) {
    int [] trans = new int[962];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 188) {
      int count = packed.charAt(i++);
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
    char [] map = new char[0x10000];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 140) {
      int  count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do map[j++] = value; while (--count > 0);
    }
    return map;
  }

  /**
   * Returns the next input character, refilling the input buffer when needed.
   *
   * @return      the next character, or -1 at the end of input
   *
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  private int yy_advance() throws java.io.IOException {
    /* character still available in the buffer */
    if (yy_currentPos < yy_endRead) {
      return yy_buffer[yy_currentPos++];
    }

    if (yy_atEOF) {
      return -1;
    }

    /* first: make room (if you can) */
    if (yy_startRead > 0) {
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
      char newBuffer[] = new char[yy_currentPos*2];
      System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
      yy_buffer = newBuffer;
    }

    /* finally: fill the buffer with new input */
    int numRead = yy_reader.read(yy_buffer, yy_endRead,
                                            yy_buffer.length-yy_endRead);

    if (numRead == -1)
      return -1;
    else {
      yy_endRead+= numRead;
      return yy_buffer[yy_currentPos++];
    }
  }


  /**
   * Closes the input stream.
   */
  public final void yyclose() throws java.io.IOException {
    yy_atEOF = true;            /* indicate end of file */
    yy_endRead = yy_startRead;  /* invalidate buffer    */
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
   * yypushback(int) and a match-all fallback rule) this method
   * will only be called with things that "Can't Possibly Happen".
   *
   * Usual syntax/scanner level error handling should be done
   * in error fallback rules.
   *
   * @param   errorCode  the code of the errormessage to display
   */
  private void yy_ScanError(int errorCode) throws ParserException {
    try {
      throwParserException("Scanner error ("+YY_ERROR_MSG[errorCode]+")");
    }
    catch (ArrayIndexOutOfBoundsException e2) {
      throwParserException("Internal parser error ("+YY_ERROR_MSG[YY_UNKNOWN_ERROR]+")");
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
  private void yypushback(int number) throws ParserException {
    if ( number > yylength() )
      yy_ScanError(YY_PUSHBACK_2BIG);

    yy_markedPos -= number;
  }


  /**
   * Resumes scanning until the next regular expression is matched,
   * the end of input is encountered or an I/O-Error occurs.
   *
   * @return      the next token
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  public int yylex() throws java.io.IOException, ParserException {
    int yy_input;
    int yy_action;

    while (true) {

      yy_action = -1;

      yy_currentPos = yy_startRead = yy_markedPos;

      yy_state = yy_lexical_state;

      while (true) {

        yy_input = yy_advance();

        if (yy_input==-1) break;

        int yy_next = yytrans[ yy_rowMap[yy_state] + yycmap[yy_input] ];

        if (yy_next == -1) break;

        yy_state = yy_next;

        int yy_attributes = YY_ATTRIBUTE[yy_state];

        if ( (yy_attributes & 1) > 0 ) {
          yy_action = yy_state;
          yy_markedPos = yy_currentPos;
          if ( (yy_attributes & 8) > 0 ) break;
        }

      }

      switch (yy_action) {

        case 17:
          { recordLink(); yybegin(YYINITIAL);
          }
        // fall though
        case 43: break;
        case 15:
          { yybegin(YYINITIAL);
          }
        // fall though
        case 44: break;
        case 5:
          { yybegin(SCAN_DIRECTIVE);
          }
        // fall though
        case 45: break;
        case 29:
          { yybegin(SCAN_URL);
          }
        // fall though
        case 46: break;
        case 6:
        case 7:
          { scanError(1);
          }
        // fall though
        case 47: break;
        case 0:
        case 4:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
          { 
          }
        // fall though
        case 48: break;
        default:
          if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
            yy_atEOF = true;
            { return YYEOF; }
          }
          else {
            yy_ScanError(YY_NO_MATCH);
          }
      }
    }
  }


}
