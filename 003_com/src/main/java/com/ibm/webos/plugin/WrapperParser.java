package com.ibm.webos.plugin;

import com.ibm.webos.api.PreprocessorAPIInterface;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.CharArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * This class is a DFA for recognizing named fragments in the input and extracting their data
 */
public class WrapperParser
{
  /** This character denotes the end of file */
  public static final int YYEOF = -1;
  
  /** lexical states */
  public static final int END_EXTRACTION = 3;
  public static final int SCAN_FILENAME = 1;
  public static final int EXTRACT = 2;
  public static final int YYINITIAL = 0;
  
  /**
   * Translates characters to character classes
   */
  private static final String yycmap_packed =
    "\11\0\1\1\1\2\1\0\1\1\1\1\22\0\1\1\1\5\1\24"+
    "\2\3\1\10\1\3\1\0\1\23\1\25\1\0\1\3\1\0\1\6"+
    "\16\3\1\4\1\3\1\7\34\3\1\0\1\3\2\0\1\3\1\0"+
    "\1\20\1\11\1\3\1\26\1\12\1\16\1\13\1\3\1\14\3\3"+
    "\1\21\1\15\3\3\1\17\1\3\1\22\6\3\3\0\1\3\uff81\0";

  /** Translates characters to character classes */
  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /** Translates a state to a row index in the transition table */
  private static final int [] yy_rowMap = { 
     0,23,46,69,92,115,69,138,138,161,184,207,230,253,276,207,184,
    69,299,322,345,368,391,414,437,69,460,483,506,529,552,575,598,621,644,667,
    690,713,736,759,782,805,828,851,874,897,920,943,966,989,1012,1035,1058,1081,
    1104,1127,1150,1173,1196,69
  };

  /** The transition table of the DFA */
  private static final String yy_packed =
    "\u0004\u0005\u0001\u0006\u0012\u0005\u0001\u0007\u0001\b\u0001\t\u0001\n\u0001\u0007\u0002\n\u0002\u0007"+
    "\n\n\u0001\u0007\u0001\u000b\u0001\f\u0001\n\u0004\r\u0001\u000e\u0012\r\u0017\0\u0004\u0005\u0001\0"+
    "\u0012\u0005\u0005\0\u0001\u000f\u0012\0\u0002\t\u0012\0\u0001\u0010\u0004\0\u0001\n\u0001\0\u0002\n"+
    "\u0002\0\n\n\u0003\0\u0001\n\u0003\0\u0001\u0011\u0001\0\u0002\u0011\u0002\0\n\u0011\u0001\0\u0001\u0012"+
    "\u0001\0\u0001\u0011\u0006\u0010\u0001\u0013\u0001\0\u000f\u0010\u0004\r\u0001\0\u0012\r\u0005\0\u0001\u0014"+
    "\u0017\0\u0001\u0015\u0010\0\u0006\u0010\u0001\u0016\u0001\0\u000f\u0010\u0006\0\u0001\u0017\u0016\0\u0001\u0018"+
    "\u0010\0\u0001\u0010\u0002\u0019\u0003\u0010\u0001\u0016\u0001\u001a\u000f\u0010\u0006\0\u0001\u001b\u0011\0"+
    "\u0002\u0018\u0005\0\u0001\u001c\u000e\0\u0001\u0010\u0002\u0019\u0003\u0010\u0001\u0013\u0001\u001a\u000f\u0010"+
    "\u0001\0\u0002\u001b\u0005\0\u0001\u001d\u0017\0\u0001\u001e\u0017\0\u0001\u001f\u0016\0\u0001 \u0019\0"+
    "\u0001!\u0014\0\u0001\"!\0\u0001#\f\0\u0001$\u0010\0\u0001%\u001d\0\u0001&\u0017\0\u0001'\u000e\0"+
    "\u0001(\u001f\0\u0001)\u0015\0\u0001*\u0018\0\u0001+\u0015\0\u0001,\u0012\0\u0001-\u001b\0\u0001.\u0017\0"+
    "\u0001/\u0010\0\u00010\u0015\0\u00011\u001d\0\u00012\u0012\0\u00013\u0013\0\u00014\u001e\0\u00015\u0011\0"+
    "\u00016\t\0\u00065\u00017\u0001\0\u000f5\u0012\0\u00018\u0004\0\u00065\u00019\u0001\0\u000f5\u0013\0"+
    "\u0001:\u0003\0\u00015\u0002;\u00035\u00019\u0001<\u000f5\u0001\0\u0002:\u0014\0\u00015\u0002;\u00035"+
    "\u00017\u0001<\u000f5";

  /** The transition table of the DFA */
  private static final int [] yytrans = yy_unpack();

  /*
   * Error codes
   */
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
  private static final byte[] YY_ATTRIBUTE = {
     1, 1, 1, 8, 1, 1, 9, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0,
     9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
     0, 0, 0, 0, 0, 0, 0, 1, 0, 9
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

  /** the textposition at the last state to be included in yytext */
  private int yy_currentPos;

  /** the current text position in the buffer */
  private int yy_startRead;

  /** endRead marks the last character in the buffer, that has been read
      from input */
  private int yy_endRead;

  /**
   * yyline holds the number of the line of the 
   * first character of the currently matched input
   */
  private int yyline;

  /**
   * yychar holds the position in the current line of the first character 
   * of the currently matched input
   */
  private int yychar;

  /**
   * yycolumn holds the number of chars between the last newline and the 
   * current line in the input 
   */
  private int yycolumn;

  /** indicates whether the current line is at the beginning of the stream */
  private boolean yy_atBOL;

  /** indicates whether the end of the stream has been reached */
  private boolean yy_atEOF;

  
  // Fields added for the parser:

  /** Display extraction fragment names? */
  boolean showFragmentNames = true;
  
  /** Has this parser been used? */
  boolean used = false;
  
  /** Action class--provides output destination */
  PreprocessorAPIInterface action = null;

  /** Data characters retrieved from fragments */
  CharArray data;
  
  /** Name of last object for which data was extracted */
  String objName;

  public WrapperParser()
  {
  }
  
  /** Parse the given string. Should only be called once. */
  public int parse(Reader in, PreprocessorAPIInterface act, boolean showFragmentNames)
      throws ParserException, IOException
  {
    if(used)
      throw new IllegalStateException("Attempt to reuse wrapper parser");
    
    used = true;
    yy_reader = in;
    this.showFragmentNames = showFragmentNames;
    action = act;
    return yylex();
  }

  /** Throw a parser exception with the given message and the text being parsed tacked on */
  void throwParserException() throws ParserException
  {
    throwParserException("Parser error");
  }

  void throwParserException(String msg) throws ParserException
  {
    int start = yy_startRead - 10, end;

    if(start < 0)
      start = 0;

    end = start + 30;

    if(end > yy_endRead)
      end = yy_endRead;

    String errChunk = new String(yy_buffer, start, end - start);
    
    throw new ParserException(msg + " near \"" + errChunk + "\"", errChunk);
  }

  /** Append the matched text to the current fragment data; type only tags the call. */
  void emit(int type) throws ParserException
  {
    // Insure that data is there
    if(data == null)
      throwParserException("Internal error: no CharArray in emit()");

    data.append(yy_buffer, yy_startRead, yy_markedPos - yy_startRead);
  }
  
  /** Start a fragment */
  void startFragment() throws ParserException
  {
    data = new CharArray();         // Start extraction object
    if(showFragmentNames)
      emit(4);
  }
  
  /** Keep filename, ignoring quote marks */
  void recordFilename() throws ParserException
  {
    if(showFragmentNames)
      emit(5);
    
    int start = yy_startRead;
    
    // Silently check for quotes around filename--ignore if present
    if(yy_buffer[yy_startRead] == '"')
      start++;
      
    int end = yy_markedPos;
    if(yy_buffer[yy_markedPos-1] == '"')
      end--;
      
    objName = new String(yy_buffer, start, end - start);
  }
  
  /** Begin extracted data */
  void beginExtract() throws ParserException
  {
    if(showFragmentNames)
      emit(6);

    // If no name was specified, report a parser error
    if(objName == null)
      throwParserException("No fragment name found");
  }
  
  /** Send the accumulated data to the actions */
  void endExtract() throws ParserException
  {
    // Send data back to our parent
    if(showFragmentNames)
      emit(7);

    action.setObject(objName, data);
    data = null;
    objName = null;
  }
  
  void debug(int i)
  {
  }
  

  /**
   * Creates a scanner that reads from the given reader.
   */
  public WrapperParser(Reader in) throws ParserException
  {
    this.yy_reader = in;
  }
  
  public WrapperParser(InputStream in) throws ParserException {
    this(new InputStreamReader(in));
  }
  
  private static int [] yy_unpack()
  {
    int [] trans = new int[1219];
    int offset = 0;
    offset = yy_unpack(yy_packed, offset, trans);
    return trans;
  }

  private static int yy_unpack(String packed, int offset, int [] trans)
  {
    int i = 0;  /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      value--;
      do trans[j++] = value; while (--count > 0);
    }
    return j;
  }

  /**
   * Unpacks the compressed character translation table.
   *
   * @param packed   the packed character translation table
   * @return         the unpacked character translation table
   */
  private static char [] yy_unpack_cmap(String packed)
  {
    char [] map = new char[0x10000];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 100) {
      int  count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do map[j++] = value; while (--count > 0);
      }
      return map;
    }

  /**
   * Returns the next input character, refilling the input buffer if needed.
   *
   * @return      the next character, or -1 at the end of input
   *
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  private int yy_advance() throws IOException {

    /* use buffered input first */
    if (yy_currentPos < yy_endRead)
      return yy_buffer[yy_currentPos++];

    if (yy_atEOF)
      return -1;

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
    int numRead = yy_reader.read(yy_buffer, yy_endRead, yy_buffer.length-yy_endRead);

    if (numRead == -1)
      return -1;
    
    yy_endRead+= numRead;  
    return yy_buffer[yy_currentPos++];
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
   */
  private void yy_ScanError(int errorCode) throws ParserException
  {
    try
    {
      throwParserException("Scanner error (" + YY_ERROR_MSG[errorCode] + ")");
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throwParserException("Internal parser error (" + YY_ERROR_MSG[YY_UNKNOWN_ERROR] + ")");
    }
  }


  /**
   * Pushes the specified amount of characters back into the input stream.
   *
   */
  private void yypushback(int number) throws ParserException
  {
    if ( number > yylength() )
      yy_ScanError(YY_PUSHBACK_2BIG);

    yy_markedPos -= number;
  }


  public int yylex () throws java.io.IOException, ParserException
  {
    int yy_input;
    int yy_action;

    
    while (true) {

      // cache fields:
      int [] yytrans_l  = yytrans;
      int [] yy_rowMap_l= yy_rowMap;
      byte [] yy_attr_l = YY_ATTRIBUTE;

      int accept = -1;

      
      yy_currentPos = yy_startRead = yy_markedPos;

      yy_state = yy_lexical_state;

yy_forAction: {
        while (true) {
          if ((yy_input = yy_advance()) == -1)
            break;

          int yy_next = yytrans_l[ yy_rowMap_l[yy_state] + yycmap[yy_input]];
          if (yy_next == -1)
            break;

          yy_state = yy_next;

          int yy_attributes = yy_attr_l[yy_state];

          if ( (yy_attributes & 1) > 0 ) {
            accept = yy_state;
            yy_markedPos = yy_currentPos;
            if ( (yy_attributes & 8) > 0 )
              break yy_forAction;
          }
        }
      }
      yy_action = accept;

      // Action part:
        switch (yy_action) {
          case 9:
          case 1:
          case 17:
            {
              recordFilename();
            }
          case 35: break;
          case 5:
            { debug(3); }
          case 36: break;
          case 25:
            { beginExtract(); yybegin(EXTRACT); }
          case 37: break;
          case 12:
          case 2:
            { emit(1); }
          case 38: break;
          case 59:
            { endExtract(); yybegin(YYINITIAL); }
          case 39: break;
          case 4:
          case 0:
            { debug(2); }
          case 40: break;
          case 57:
            { startFragment(); yybegin(SCAN_FILENAME); }
          case 41: break;
          case 13:
            { emit(2); }
          case 42: break;
          case 10:
          case 7:
          case 6:
          case 11:
            { throwParserException("Cannot recognize input"); }
          case 43: break;
          case 65:
          case 67:
          case 69:
          case 61:
          case 63:
          case 62:
          case 66:
          case 64:
          case 68:
            { }
          case 44: break;
          default: 
            if (yy_input == -1 && yy_startRead == yy_currentPos) {
              yy_atEOF = true;
              return -1;
            }
            else {
              yy_ScanError(YY_NO_MATCH);
            }
        }
    }
  }
}
