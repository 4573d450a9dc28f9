package com.ibm.webos.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FragmentParser {

  public static final int YYEOF = -1;

  public static final int YYINITIAL = 0;
  public static final int SCAN_RESETTING = 2;
  public static final int SCAN_ALTERNATE = 3;
  public static final int SCAN_FILENAME = 1;

  private static final String yycmap_packed =
    "\t\0\u0001\u0001\u0001\u0002\u0001\0\u0001\u0001\u0001\u0001\u0012\0\u0001\u0001\u0001\u0004\u0001\b"+
    "\u0002\u0007\u0001\u000b\u0001\u0007\u0001\0\u0001\u0014\u0001\t\u0001\0\u0001\u0007\u0001\n\u0001\u0005"+
    "\u000e\u0007\u0001\u0003\u0001\u0007\u0001\u0006\u001c\u0007\u0001\0\u0001\u0007\u0002\0\u0001\u0007\u0001"+
    "\0\u0001\u000e\u0003\u0007\u0001\u0011\u0001\f\u0001\u000f\u0005\u0007\u0001\u0010\u0001\u0012\u0003\u0007"+
    "\u0001\r\u0001\u0007\u0001\u0013\u0006\u0007\u0003\0\u0001\u0007\uff81\0";

  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  private static final int [] yy_rowMap = {
         0,    21,    42,    63,    84,   105,    42,   126,   126,   147,
       168,   189,   210,   210,   231,   252,   273,   189,   168,    42,
       294,   231,   315,   336,   357,   378,   399,   420,    42,   441,
        42,   462,   483,   504,   525,   546,   567,   588,   609,   630,
       651
  };

  private static final String yy_packed =
    "\u0003\u0005\u0001\u0006\u0011\u0005\u0001\u0007\u0001\b\u0001\t\u0001\u0007\u0002\n\u0001\u0007\u0001\n\u0001\u000b\u0001\f\u0002\u0007\b\n\u0001\u0007\u0015\0\u0001\u0007\u0001\r\u0001\u000e\u0006\u0007\u0001\u000f\u0001\u0010\n\u0007\u0003\u0005\u0001\0\u0011\u0005\u0004\0\u0001\u0011\u0011\0\u0002\t\u0006\0\u0001\u0012\u000f\0\u0002\n\u0001\0\u0001\n\u0004\0\b\n\u0005\0\u0002\u0013\u0001\0\u0001\u0013\u0001\u0014\u0003\0\b\u0013\u0001\0\u0005\u0012\u0001\u0015\u0001\0\u000e\u0012\u0001\0\u0002\u000e\u0006\0\u0001\u0016\u0001\u0010\n\0\u0005\u0016\u0001\u0017\u0001\0\u000e\u0016\u0001\0\u0002\u0010\u0017\0\u0001\u0018\u000f\0\u0005\u0012\u0001\u0019\u0001\0\u000e\u0012\u0005\u0016\u0001\u001a\u0001\0\u000e\u0016\u0005\0\u0001\u001b\u000f\0\u0001\u0012\u0002\u001c\u0002\u0012\u0001\u0019\u0001\u001d\u000e\u0012\u0001\u0016\u0002\u001e\u0002\u0016\u0001\u001a\u0001\u001f\u000e\u0016\u0001\0\u0002\u001b\b\0\u0001 \t\0\u0001\u0012\u0002\u001c\u0002\u0012\u0001\u0015\u0001\u001d\u000e\u0012\u0001\u0016\u0002\u001e\u0002\u0016\u0001\u0017\u0001\u001f\u000e\u0016\f\0\u0001!\u0015\0\u0001\"\u0015\0\u0001#\u0015\0\u0001$\u0015\0\u0001%\u0015\0\u0001&\u0015\0\u0001'\u0015\0\u0001(\u0015\0\u0001)\u0001\0\u0002)\u0012\0";

  private static final int [] yytrans = yy_unpack(yy_packed);

  private static final int YY_UNKNOWN_ERROR = 0;
  private static final int YY_ILLEGAL_STATE = 1;
  private static final int YY_NO_MATCH = 2;
  private static final int YY_PUSHBACK_2BIG = 3;

  private static final String YY_ERROR_MSG[] = {
    "Unkown internal scanner error",
    "Internal error: unknown state",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  private static final byte YY_ATTRIBUTE[] = {
     1,  1,  8,  0,  1,  1,  9,  1,  0,  1,  1,  1,  1,  0,  1,  1,
     0,  0,  0,  9,  0,  0,  0,  0,  0,  0,  0,  0,  9,  0,  9,  0,
     0,  0,  0,  0,  0,  0,  0,  0,  1
  };

  private java.io.Reader yy_reader;
  private int yy_state;
  private int yy_lexical_state = YYINITIAL;
  private char [] yy_buffer = new char [16384];
  private int yy_markedPos;
  private int yy_currentPos;
  private int yy_startRead;
  private int yy_endRead;
  private int yyline;
  private int yychar;
  private int yycolumn;
  private boolean yy_atBOL;
  private boolean yy_atEOF;

  /* user code: */
    static final int WORD1=1;
    static final int WORD2=2;
    int wordid;
    FragmentParserInterface action;
    String name1=null;
    String name2=null;
    boolean fragment_found=false;
    boolean used=false;

    public FragmentParser() {
    }

    public int parse(java.io.Reader r,FragmentParserInterface t)
        throws ParserException,IOException {
        if (used) throw new IllegalStateException("Attempt to reuse wrapper parser");
        else used=true;
        yy_reader=r;
        action=t;
        wordid=WORD1;
        return yylex();
    }

    void throwParserException() throws ParserException {
        throwParserException("Parser error");
    }

    void throwParserException(String msg) throws ParserException {
        int bot;
        int top;
        String context;
        bot=yy_startRead-10;
        if (bot<0) bot=0;
        top=bot+30;
        if (top>yy_endRead) top=yy_endRead;
        context=new String(yy_buffer,bot,top-bot);
        throw new ParserException(msg+" near \""+context+"\"",context);
    }

    void emit(int id) throws IOException {
        action.write(yy_buffer,yy_startRead,yy_markedPos-yy_startRead);
    }
  
    void emitTag(int id) throws IOException {
        action.writeFragmentTag(yy_buffer,yy_startRead,yy_markedPos-yy_startRead);
    }

    void scanError() throws ParserException,IOException {
        emit(9);
        throwParserException("Poorly formed %fragment directive");
    }

    void startFragment() throws IOException {
        emitTag(6);
        fragment_found=true;
    }

    void recordInclude() throws ParserException,IOException {
        if (!fragment_found) {
            throwParserException("No fragment name found");
        }
        emitTag(7);
        int bot,top;
        String name;
        bot=yy_startRead;
        top=yy_markedPos;
        if (yy_buffer[yy_startRead]=='"') bot++;
        if (yy_buffer[yy_markedPos-1]=='"') top--;
        name=new String(yy_buffer,bot,top-bot);
        switch (wordid) {
            case WORD1: {
                this.name1=name;
                break;
            }
            case WORD2: {
                this.name2=name;
                break;
            }
            default: {
                throwParserException("Internal error in recordInclude()");
                break;
            }
        }
    }

    void prepareNextWord() throws ParserException,IOException {
        emitTag(10);
        if (wordid==WORD1) wordid=WORD2;
        else {
            throwParserException("Invalid fragment list");
        }
        
    }

    void doInclude() throws ParserException,IOException {
        if (name1==null) throwParserException("No fragment name found");
        emitTag(8);
        action.writeFragment(name1,name2);
        name1=null;
        name2=null;
        fragment_found=false;
        wordid=WORD1;
    }

        /* lexer markup below */

  public FragmentParser (Reader in) throws ParserException {
    this.yy_reader = in;
  }

  public FragmentParser (InputStream in) throws ParserException {
    this(new InputStreamReader(in));
  }

  // Expands the run-length packed transition table; each pair is a count
  // and the value plus one.
  private static int [] yy_unpack(String packed) {
    int [] trans = new int [672];
    int i = 0;
    int j = 0;
    while (i < 252) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      value--;
      do {
        trans[j++] = value;
      } while (--count > 0);
    }
    return trans;
  }

  // Expands the run-length packed character map; each pair is a count
  // and the value.
  private static char [] yy_unpack_cmap(String packed) {
    char [] map = new char[65536];
    int i = 0;
    int j = 0;
    while (i < 92) {
      int count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do {
        map[j++] = value;
      } while (--count > 0);
    }
    return map;
  }

  private int yy_advance() throws java.io.IOException {
    int next_read;
    if (yy_currentPos < yy_endRead) {
      return yy_buffer[yy_currentPos++];
    } else if (yy_atEOF) {
      return YYEOF;
    }

    // move the text of the current token to the start of the buffer
    if (yy_startRead > 0) {
      System.arraycopy(yy_buffer, yy_startRead, 
                       yy_buffer, 0, 
                       yy_endRead-yy_startRead);
      yy_endRead-= yy_startRead;
      yy_currentPos-= yy_startRead;
      yy_markedPos-= yy_startRead;
      yy_startRead = 0;
    }

    // grow the buffer when it is full
    if (yy_currentPos >= yy_buffer.length) {
      char newBuffer[] = new char[yy_currentPos*2];
      System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
      yy_buffer = newBuffer;
    }

    next_read = yy_reader.read(yy_buffer, yy_endRead, 
                                           yy_buffer.length-yy_endRead);
    if (next_read == -1) {
      return YYEOF;
    } else {
      yy_endRead+= next_read;
      return yy_buffer[yy_currentPos++];
    }
  }

  public final void yyclose() throws java.io.IOException {
    yy_atEOF = true;
    yy_endRead = yy_startRead;
    yy_reader.close();
  }

  public final int yystate() {
    return yy_lexical_state;
  }

  public final void yybegin (int state) {
    yy_lexical_state = state;
  }

  public final String yytext() {
    return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
  }

  public final int yylength() {
    return yy_markedPos-yy_startRead;
  }

  private void yy_ScanError(int code) throws ParserException {
    try {
       throwParserException("Scanner error ("+YY_ERROR_MSG[code]+")");
    } catch (ArrayIndexOutOfBoundsException e) {
       throwParserException("Internal parser error ("+YY_ERROR_MSG[0]+")");
    }
  }

  private void yypushback(int number) throws ParserException {
    if (number > yylength()) yy_ScanError(YY_PUSHBACK_2BIG);
    yy_markedPos -= number;
  }


  public int yylex() throws java.io.IOException, ParserException {
    int yy_input;
    int yy_action;

    while (true) {

      yy_action= -1;

      yy_currentPos = yy_startRead = yy_markedPos;

      yy_state = yy_lexical_state;


      yy_forAction: {
        while (true) {

          yy_input = yy_advance();

          if ( yy_input == YYEOF ) break yy_forAction;

          int yy_next = yytrans[ yy_rowMap[yy_state] + yycmap[yy_input] ];
          if (yy_next == -1) break yy_forAction;
          yy_state = yy_next;

          int yy_attr = YY_ATTRIBUTE[yy_state];
          if ( (yy_attr & 1) > 0 ) {
            yy_action = yy_state;
            yy_markedPos = yy_currentPos;
            if ( (yy_attr & 8) > 0 ) break yy_forAction;
          }

        }
      }

      switch(yy_action)
        {
          case 0:
          case 4:
            { emit(4);
            }
            break;
          case 1:
          case 9:
          case 19:
            { recordInclude(); yybegin(SCAN_ALTERNATE);
            }
            break;
          case 5:
            { emit(5);
            }
            break;
          case 6:
          case 7:
          case 10:
          case 11:
          case 12:
          case 14:
            { scanError();
            }
            break;
          case 15:
            { prepareNextWord();yybegin(SCAN_FILENAME);
            }
            break;
          case 28:
            { doInclude();yybegin(SCAN_FILENAME);
            }
            break;
          case 30:
            { doInclude();yybegin(YYINITIAL);
            }
            break;
          case 40:
            { startFragment();yybegin(SCAN_FILENAME);
            }
            break;
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
          case 47:
          case 48:
          case 49:
            break;
          default: 
            if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
              yy_atEOF = true;
              return YYEOF;
            }
            yy_ScanError(YY_NO_MATCH);
            break;
        }

    }
  }


}
