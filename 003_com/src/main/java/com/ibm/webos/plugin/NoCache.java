package com.ibm.webos.plugin;

import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * nocache tag replacement class.
 * Rewrites the hotspot image link of a page: its 'num=30' parameter is replaced
 * by the page name and the number of distinct links found in the page.
 */
public class NoCache {

  /** This character denotes the end of file */
  public static final int YYEOF = -1;
  /** lexical states */
  public static final int SCAN_HREF = 3;
  public static final int SCAN_DIRECTIVE = 2;
  public static final int YYINITIAL = 0;
  public static final int SCAN_URL = 1;

  /** 
   * Translates characters to character classes
   */
  private static final String yycmap_packed =
    "\11\0\1\1\1\2\1\0\1\1\1\1\22\0\1\5\1\10\1\4\2\7\1\0\1\7\1\6\2\7\1\0"+
    "\2\7\1\11\16\7\1\3\1\12\1\32\2\7\1\16\1\23\1\15\1\27\1\30\1\7\1\25\1"+
    "\7\1\20\1\7\1\24\1\7\1\31\1\22\1\21\2\7\1\14\1\13\1\17\1\26\10\7\1\0"+
    "\1\7\1\0\1\16\1\23\1\15\1\27\1\30\1\7\1\25\1\7\1\20\1\7\1\24\1\7\1\31"+
    "\1\22\1\21\2\7\1\14\1\13\1\17\1\26\5\7\3\0\1\7\uff81\0";

  /** 
   * Translates characters to character classes
   */
  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /** 
   * Translates a state to a row index in the transition table
   */
  private static final int YY_rowMap[] = {
        0,    27,    54,    81,   108,   135,    81,   162,   189,   216, 
    81,   243,   270,   297,   324,   351,   378,    81,   162,    81, 
   189,   405,   432,   459,   486,   513,   540,   567,   594,   621, 
   648,   675,   702,   729,   756,   783,   810,   837,   864,   891, 
   918,   945,   972,   999,  1026
  };

  /** 
   * The packed transition table of the DFA
   */
  private static final String yy_packed =
    "\u0003\u0005\u0001\u0006\u0017\u0005\u0002\u0007\u0001\0\u0001\u0007\u0001\b\u0001\u0007\u0001\t\u0013\n"+
    "\u0001\u0007\b\u000b\u0001\f\u0002\u000b\u0001\r\u0001\u000b\u0001\u000e\u0001\u000f\u0001\u000b\u0001\u0010"+
    "\u0002\u000b\u0001\u0011\u0006\u000b\u0001\u0012\u001b\0\u0003\u0005\u0001\0\u0017\u0005\u0001\0\u0002\u0006"+
    "\u0002\0\u0001\u0006\u0017\0\u0001\u0013\u0001\0\u0001\u0014\u0015\u0013\u0003\0\u0001\u0015\u0001\0\u0002\u0015"+
    "\u0001\u0014\u0013\u0015\b\0\u0013\n\n\0\u0001\u0016\u001d\0\u0001\u0017\u001f\0\u0001\u0018\u0016\0"+
    "\u0001\u0019&\0\u0001\u001a\u000f\0\u0001\u001b\u0015\0\u0001\u0012\u001e\0\u0001\u001c$\0\u0001\u001d\u0012\0"+
    "\u0001\u001e \0\u0001\u001f\u0012\0\u0001 \u000e\0\u0002\u001c\u0002\0\u0001\u001c\u0004\0\u0001!(\0"+
    "\u0001\"\u0012\0\u0001#\u000b\0\u0002\u001f\u0002\0\u0001\u001f)\0\u0001$\u0007\0\u0002!\u0002\0\u0001!(\0"+
    "\u0001%\u0018\0\u0001&\u001e\0\u0001'\u0013\0\u0001(\u001e\0\u0001\u001c\u0014\0\u0001)\u0019\0"+
    "\u0001* \0\u0001+!\0\u0001\u001c\u0018\0\u0001,\u0016\0\u0001-\u001f\0\u0001\u001c\u0003\0";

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
  private static final byte[] YY_ATTRIBUTE = {
        1,     1,     0,     8,     1,     1,     9,     1, 
    1,     1,     9,     1,     1,     1,     1,     1, 
    1,     9,     0,     9,     0,     0,     0,     0, 
    0,     0,     0,     0,     0,     0,     1,     0, 
    1,     0,     0,     0,     0,     0,     0,     0, 
    0,     0,     0,     0,     0
  };

  /** the input device */
  private Reader yy_reader;

  /** the current state of the DFA */
  private int yy_state;

  /** the current lexical state */
  private int yy_lexical_state = 0;

  /** 
   * this buffer contains the current text to be matched
   */
  private char yy_buffer[] = new char[16384];

  /** the text position at the last accepting state */
  private int yy_markedPos;

  /** the current text position in the buffer */
  private int yy_currentPos;

  /** startRead marks the beginning of the yytext() string in the buffer */
  private int yy_startRead;

  /** 
   * endRead marks the last character in the buffer, that has been read
   * from input 
   */
  private int yy_endRead;

  /** line number, not maintained by this scanner */
  private int yyline;

  /** character count, not maintained by this scanner */
  private int yychar;

  /** column number, not maintained by this scanner */
  private int yycolumn;

  /** indicates whether we're at the beginning of the line */
  private boolean yy_atBOL;

  /** indicates whether we're at the end of the input */
  private boolean yy_atEOF;

  // service fields
  private boolean imageTag = false;
  static String hotspot = "http://counter.example/rc/common/images/uc.GIF?";
  static int hotspot_len = hotspot.length();
  static String imgcount = "num=30";
  static int imgcount_len = imgcount.length();
  int numlinks;
  ArrayList page;
  CharArray partial;
  ByteArray answer;
  HashMap map;  // for checking dups

  public NoCache() {
    numlinks = 0;
    page = new ArrayList(10);
    partial = new CharArray();
    answer = new ByteArray();
    map = new HashMap(100);
  }

  // outer method: scans the page and fills in the link count placeholders
  public ByteArray parse( String pag, Reader r ) throws ParserException {
    this.yy_reader = r;
    CharArray array;  // null marks the place of the page/count parameters
    try {
      yylex();
      int n = page.size();
      for( int i=0; i<n; i++ ) {
        array = (CharArray)page.get(i);
        if( array == null ) {
          String s = "pag="+pag+"&num="+numlinks;
          answer.append( s.getBytes() );
        }
        else {
          answer.append( array.getBytes() );
        }
      }
      // tack on the last array
      answer.append( partial.getBytes() );
    }
    catch( IOException e ) {
      throw new ParserException( e.toString() );
    }
    return answer;
  }

  // simple error messaging
  void throwParserException() throws ParserException {
    throwParserException( "Parser error" );
  }

  // simple error messaging
  void throwParserException(String error) throws ParserException {
    int s = yy_startRead-10; if( s < 0 ) s = 0;
    int e = s+30; if( e > yy_endRead ) e = yy_endRead;
    String fragment = new String(yy_buffer, s, e-s);
    throw new ParserException( error+" near \""+fragment+"\"", fragment );
  }

  // debugger
  void emit( int n ) {
    System.out.println( "("+n+")emit["+yytext()+"] "+
                        " yy_startRead = "+yy_startRead+
                        " yy_markedPos = "+yy_markedPos+
                        " yy_buffer.length = "+yy_buffer.length );
    emit();
  }

  void emit() {
    partial.append( yy_buffer, yy_startRead,
                    yy_markedPos-yy_startRead );
  }

  void emit( String s ) {
    partial.append( s );
  }

  // fatal error
  void scanError( int code ) throws ParserException {
    emit( code );
    throwParserException( "Poorly formed link tag" );
  }

  // counts distinct links and splits the hotspot image link around its count parameter
  void recordLink() throws ParserException {
    int s = yy_startRead;
    int e = yy_markedPos;
    String delim = null;
    if( yy_buffer[yy_startRead] == '\"' ) {
      delim = "\"";  // quote leads
      s++;
      // quoted string could have zero length
      if( yy_buffer[yy_markedPos-1] == '\"' ) e--;
    }
    else if( yy_buffer[yy_startRead] == '\'' ) {
      delim = "'";
      s++;
      // quoted string could have zero length
      if( yy_buffer[yy_markedPos-1] == '\'' ) e--;
    }
    String link = new String( yy_buffer, s, e-s );
    if( map.containsKey( link ) == false ) {
      map.put( link, link );
      numlinks++;
    }
    if( imageTag ) {
      imageTag = false;  // always reset
      if( link.length() >= hotspot_len &&
          link.substring( 0, hotspot_len ).equalsIgnoreCase( hotspot ) ) {
        int x = link.indexOf( imgcount );
        if( x > 0 ) {
          String section1 = link.substring( 0, x );
          String section2 = link.substring( x+imgcount_len );
          if( delim != null ) emit( delim );
          emit( section1 );
          page.add( partial );
          page.add( null );
          partial = new CharArray();  // reset to empty
          emit( section2 );
          if( delim != null ) emit( delim );
          return;
        }
      }
    }
    // else
    emit();  // default scenario
  }

  static void doit( String fn ) {
    try {
      NoCache me = new NoCache();
      System.out.print( fn );
      FileReader r = new FileReader( fn );
      ByteArray ba;
      try {
        ba = me.parse( fn, r );
      }
      finally {
        r.close();
      }
      System.out.println( ba.toString() );
    }
    catch( Exception e ) {
      e.printStackTrace( System.out );
    }
  }

  public static void main(String[] argv) {
    if( argv.length != 1 ) {
      System.out.println( "Usage: NoCacheKludge <fn>" );
      System.exit( 0 );
    }
    try {
      if( argv[0].equals( "-" ) ) {
        InputStreamReader isr = new InputStreamReader( System.in );
        BufferedReader br = new BufferedReader( isr );
        String s = br.readLine();
        while( s != null && s.equals( "quit" ) == false ) {
          doit( s );
          s = br.readLine();
        }
      }
      else {
        String fn = argv[0];
        doit( fn );
      }
    }
    catch( Exception e ) {
      e.printStackTrace( System.out );
    }
  }

  /**
   * Creates a new scanner
   * There is also a java.io.InputStream version of this constructor.
   *
   * @param   in  the java.io.Reader to read input from.
   */
  public NoCache(Reader in) throws ParserException {
    this();
    this.yy_reader = in;
  }

  /**
   * Creates a new scanner.
   * There is also java.io.Reader version of this constructor.
   *
   * @param   in  the java.io.Inputstream to read input from.
   */
  public NoCache(InputStream in) throws ParserException {
    this(new InputStreamReader(in));
  }

  /** 
   * Unpacks the compressed state table.
   *
   * @param packed   the packed state table
   * @return         the unpacked state table
   */
  private static int[] yy_unpack(String packed) {
    int a[] = new int[1053];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 228) {
      int  count = packed.charAt(i++);
      int  value = packed.charAt(i++);
      value--;
      do a[j++] = value; while (--count > 0);
    }
    return a;
  }

  /** 
   * Unpacks a character map code table.
   *
   * @param packed   the packed state table
   * @return         the unpacked state table
   */
  private static char[] yy_unpack_cmap(String packed) {
    char a[] = new char[65536];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 142) {
      int  count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do a[j++] = value; while (--count > 0);
    }
    return a;
  }


  /**
   * Returns the next input character, refilling the buffer when needed.
   *
   * @return      the next character, or -1 at the end of input.
   * 
   * @exception   IOException  if any I/O-Error occurs
   */
  private int yy_advance() throws IOException {
    if( yy_currentPos < yy_endRead )
      return yy_buffer[yy_currentPos++];
    if( yy_atEOF )
      return -1;

    // first: make room (if you can)
    if( yy_startRead > 0 ) {
      System.arraycopy(yy_buffer, yy_startRead,
                       yy_buffer, 0, 
                       yy_endRead-yy_startRead);

      // translate stored positions
      yy_endRead -= yy_startRead;
      yy_currentPos -= yy_startRead;
      yy_markedPos -= yy_startRead;
      yy_startRead = 0;
    }
    // second: must we double the size?
    if( yy_currentPos >= yy_buffer.length ) {
      char newBuffer[] = new char[yy_currentPos*2];
      System.arraycopy( yy_buffer, 0, newBuffer, 0, yy_buffer.length );
      yy_buffer = newBuffer;
    }
    // third: fill the buffer with new input
    int numRead = yy_reader.read( yy_buffer, yy_endRead,
                                  yy_buffer.length-yy_endRead );
    if( numRead == -1 ) return -1;
    yy_endRead += numRead;
    return yy_buffer[yy_currentPos++];
  }

  /* ---------------- public scanner API ---------------- */

  /**
   * Closes the input stream.
   */
  public final void yyclose() throws IOException {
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
   * Reports an error that occured while scanning by throwing a
   * ParserException.
   *
   * @param   errorCode  the code of the errormessage to 
   *                     display
   */
  private void yy_ScanError(int errorCode) throws ParserException {
    try {
      throwParserException("Scanner error ("+YY_ERROR_MSG[errorCode]+")");
    }
    catch (ArrayIndexOutOfBoundsException e) {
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
    if ( number > yylength() ) yy_ScanError(YY_PUSHBACK_2BIG);
    yy_markedPos -= number;
  }


  /**
   * Resumes scanning until the next regular expression is matched,
   * the end of input is encountered or an I/O-Error occurs.
   *
   * @return      the next token
   * @exception   IOException  if any I/O-Error occurs
   */
  public int yylex() throws java.io.IOException, ParserException {
    int yy_input;
    int yy_action;

    while (true) {
      yy_action = -1;
      yy_currentPos = yy_startRead = yy_markedPos;
      yy_state = yy_lexical_state;
      while( true ) {
        yy_input = yy_advance();
        if( yy_input == YYEOF ) break;
        int yyn = yytrans[ YY_rowMap[yy_state] + yycmap[yy_input] ];
        if( yyn == -1 ) break;
        yy_state = yyn;

        byte yy_attributes = YY_ATTRIBUTE[yy_state];
        if( (yy_attributes & 1) > 0 ) {
          // remember the last accepting state
          yy_action = yy_state;
          yy_markedPos = yy_currentPos;
          if( (yy_attributes & 8) > 0 ) break;
        }
      }

      // is there anything to be emitted in this state?
      switch( yy_action ) {
          case 0: 
          case 4: 
            emit(); 
            break;
          case 1: 
          case 9: 
          case 19: 
            recordLink(); yybegin( YYINITIAL ); 
            break;
          case 5: 
//TAG_DIRECTIVE
            emit();  yybegin( SCAN_DIRECTIVE ); 
            break;
          case 6: 
          case 7: 
          case 8: 
            scanError(8); 
            break;
          case 10: 
          case 11: 
          case 12: 
          case 13: 
          case 14: 
          case 15: 
          case 16: 
            emit(); 
            break;
          case 17: 
//QUOTED_LINK
            emit(); yybegin( YYINITIAL ); 
            break;
          case 30: 
            emit();  imageTag = true; 
            break;
          case 32: 
            emit();  yybegin( SCAN_URL ); 
            break;
          case 46: 
          case 47: 
          case 48: 
          case 49: 
          case 50: 
          case 51: 
          case 52: 
          case 53: 
            break;
          default: 
            if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
              yy_atEOF = true;
              return -1;
            }
            yy_ScanError(YY_NO_MATCH);
        }
    }
  }

}
