package com.ibm.webos.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FragmentParser {

    /** initial size of the Lookahead buffer */
    private static final int ZZ_BUFFERSIZE = 16384;

    /** translates characters to character classes */
    private static final String yycmap_packed =
        "\11\0\1\1\1\2\1\0\1\1\1\1\22\0\1\1\1\4\1\10"+
        "\2\7\1\13\1\7\1\0\1\24\1\11\1\0\1\7\1\12\1\5"+
        "\16\7\1\3\1\7\1\6\34\7\1\0\1\7\2\0\1\7\1\0"+
        "\1\16\3\7\1\21\1\14\1\17\5\7\1\20\1\22\3\7\1\15"+
        "\1\7\1\23\6\7\3\0\1\7\uff81\0";

    final static private char[] yycmap = yy_unpack_cmap(yycmap_packed);

    /**
     * Translates a state to a row index in the transition table
     */
    private final static int yy_rowMap[] = {
      0,     21,     42,     63,     84,    105,     42,    126,    126,        147,    168,    189,    210,    210,    231,    252,    273,    189,    168,     42,        294,    231,    315,    336,    357,    378,    399,    420,     42,    441,        42,    462,    483,    504,    525,    546,    567,    588,    609,    630,        651
    };

    /**
     * The packed transition table of the DFA
     */
    private final static String yy_packed = "\u0003\u0005\u0001\u0006\u0011\u0005\u0001\u0007\u0001\b\u0001\t\u0001\u0007\u0002\n\u0001\u0007\u0001\n\u0001\u000b\u0001\f\u0002\u0007\b\n\u0001\u0007\u0015\0\u0001\u0007\u0001\r\u0001\u000e\u0006\u0007\u0001\u000f\u0001\u0010\n\u0007\u0003\u0005\u0001\0\u0011\u0005\u0004\0\u0001\u0011\u0011\0\u0002\t\u0006\0\u0001\u0012\u000f\0\u0002\n\u0001\0\u0001\n\u0004\0\b\n\u0005\0\u0002\u0013\u0001\0\u0001\u0013\u0001\u0014\u0003\0\b\u0013\u0001\0\u0005\u0012\u0001\u0015\u0001\0\u000e\u0012\u0001\0\u0002\u000e\u0006\0\u0001\u0016\u0001\u0010\n\0\u0005\u0016\u0001\u0017\u0001\0\u000e\u0016\u0001\0\u0002\u0010\u0017\0\u0001\u0018\u000f\0\u0005\u0012\u0001\u0019\u0001\0\u000e\u0012\u0005\u0016\u0001\u001a\u0001\0\u000e\u0016\u0005\0\u0001\u001b\u000f\0\u0001\u0012\u0002\u001c\u0002\u0012\u0001\u0019\u0001\u001d\u000e\u0012\u0001\u0016\u0002\u001e\u0002\u0016\u0001\u001a\u0001\u001f\u000e\u0016\u0001\0\u0002\u001b\b\0\u0001 \t\0\u0001\u0012\u0002\u001c\u0002\u0012\u0001\u0015\u0001\u001d\u000e\u0012\u0001\u0016\u0002\u001e\u0002\u0016\u0001\u0017\u0001\u001f\u000e\u0016\f\0\u0001!\u0015\0\u0001\"\u0015\0\u0001#\u0015\0\u0001$\u0015\0\u0001%\u0015\0\u0001&\u0015\0\u0001'\u0015\0\u0001(\u0015\0\u0001)\u0001\0\u0002)\u0012\0";

    /**
     * The transition table of the DFA
     */
    private final static int yytrans[] = yy_unpack(yy_packed);


    /* error codes */
    private final static int YY_UNKNOWN_ERROR = 0;
    private final static int YY_ILLEGAL_STATE = 1;
    private final static int YY_NO_MATCH = 2;
    private final static int YY_PUSHBACK_2BIG = 3;

    /* error messages for the codes above */
    private final static String YY_ERROR_MSG[] = {
        "Unkown internal scanner error",
        "Internal error: unknown state",
        "Error: could not match input",
        "Error: pushback value was too large"
    };

    /**
     * YY_ATTRIBUTE[aState] contains the attributes of state <code>aState</code>
     */
    private final static byte YY_ATTRIBUTE[] = {
        1,1,8,0,1,1,9,1,0,1,1,1,1,0,1,1,0,0,
        0,9,0,0,0,0,0,0,0,0,9,0,9,0,0,0,0,0,
        0,0,0,0,1
    };

    /** the input device */
    private Reader yy_reader;
    private int yy_state;

    private int yy_lexical_state = YYINITIAL;

    private char yy_buffer[] = new char[ZZ_BUFFERSIZE];
    private int yy_markedPos;
    private int yy_currentPos;
    private int yy_startRead;
    private int yy_endRead;

    /** the current line number */
    private int yyline;

    /** the number of characters read before the current token */
    private int yychar;

    /** the current column in this line */
    private int yycolumn;

    /** whether the scanner is at the beginning of a line */
    private boolean yy_atBOL;

    /** whether the scanner is at EOF */
    private boolean yy_atEOF;

    public static final int YYINITIAL = 0;
    public static final int SCAN_FILENAME = 1;
    public static final int SCAN_RESETTING = 2;
    public static final int SCAN_ALTERNATE = 3;
    public static final int YYEOF = -1;
    final static int WORD1 = 1;
    final static int WORD2 = 2;

    int wordid;

    FragmentParserInterface action;
    String name1 = null;
    String name2 = null;
    boolean fragment_found = false;

    boolean used = false;

    public FragmentParser()
    {
    }

    public int parse(Reader in, FragmentParserInterface act)
	throws ParserException, IOException
    {
	if (used) {
	    throw new IllegalStateException("Attempt to reuse wrapper parser");
	}
	used = true;
	yy_reader = in;
	action = act;
	wordid = WORD1;
	return yylex();
    }

    void throwParserException()
	throws ParserException
    {
	throwParserException("Parser error");
    }

    void throwParserException(String message)
	throws ParserException
    {
	int beg = yy_startRead-10;
	if (beg < 0) beg = 0;
	int end = beg+30;
	if (end > yy_buffer.length-1) end = yy_buffer.length-1;
	String context = new String(yy_buffer, beg,end-beg);
	throw new ParserException(message+" near \""+context+"\"", context);
    }

    /**
     *  These next all deal with modifying the buffer and notifying the action!
     */
    void emit(int code)
	throws IOException
    {
	action.write(yy_buffer, yy_startRead, yy_markedPos-yy_startRead);
    }

    void emitTag(int code)
	throws IOException
    {
	action.writeFragmentTag(yy_buffer, yy_startRead, yy_markedPos-yy_startRead);
    }


    void scanError()
	throws ParserException, IOException
    {
	emit(9);
	throwParserException("Poorly formed %fragment directive");
    }

    void startFragment()
	throws IOException
    {
	emitTag(6);
	fragment_found = true;
    }

    void recordInclude()
	throws ParserException, IOException
    {
	if (! fragment_found) {
	    throwParserException("No fragment name found");
	}
	emitTag(7);
	int begin = yy_startRead;
	int end = yy_markedPos;
	if (yy_buffer[yy_startRead] == '\"') begin++;
	if (yy_buffer[yy_markedPos-1] == '\"') end--;
	String word = new String(yy_buffer, begin, end-begin);
	switch (wordid) {
	case WORD1:
	    name1 = word;
	    break;
	case WORD2:
	    name2 = word;
	    break;
	default:
	    throwParserException("Internal error in recordInclude()");
	}
    }

    void prepareNextWord()
	throws ParserException, IOException
    {
	emitTag(10);
	if (wordid == WORD1) {
	    wordid = WORD2;
	} else {
	    throwParserException("Invalid fragment list");
	}
    }

    void doInclude()
	throws ParserException, IOException
    {
	if (name1 == null) {
	    throwParserException("No fragment name found");
	}
	emitTag(8);
	action.writeFragment(name1, name2);
	name1 = null;
	name2 = null;
	fragment_found = false;
	wordid = WORD1;
    }


    public FragmentParser(Reader in) throws ParserException {
        this.yy_reader = in;
    }


    public FragmentParser(InputStream in) throws ParserException {
        this(new InputStreamReader(in));
    }


    private static int [] yy_unpack(String packed) {
        int [] trans = new int[672];
        int i = 0;  /* index in packed string  */
        int j = 0;  /* index in unpacked array */
        while (i < 252) {
            int count = packed.charAt(i++);
            int value = packed.charAt(i++);
            value--;
            do trans[j++] = value; while (--count > 0);
        }
        return trans;
    }


    private static char [] yy_unpack_cmap(String packed) {
        char [] map = new char[0x10000];  // 64k
        int i = 0;  /* index in packed string  */
        int j = 0;  /* index in unpacked array */
        while (i < 92) {
            int  count = packed.charAt(i++);
            char value = packed.charAt(i++);
            do map[j++] = value; while (--count > 0);
        }
        return map;
    }


    private int yy_advance() throws java.io.IOException {
        if (yy_currentPos < yy_endRead) return yy_buffer[yy_currentPos++];
        else if (yy_atEOF)                    return YYEOF;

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
            char newBuffer [] = new char[yy_currentPos*2];
            System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
            yy_buffer = newBuffer;
        }

        /* finally: fill the buffer with new input */
        int numRead = yy_reader.read(yy_buffer, yy_endRead,
                                                yy_buffer.length-yy_endRead);

        if (numRead == -1)  return YYEOF;
        else                  yy_endRead+= numRead;

        return  yy_buffer[yy_currentPos++];
    }


    public final void yyclose() throws java.io.IOException {
        yy_atEOF = true;
        yy_endRead = yy_startRead;
        yy_reader.close();
    }


    public final int yystate() {
        return yy_lexical_state;
    }


    public final void yybegin(int newState) {
        yy_lexical_state = newState;
    }


    public final String yytext() {
        return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
    }


    public final int yylength() {
        return yy_markedPos-yy_startRead;
    }


    private void yy_ScanError(int errorCode) throws ParserException {
        try {
            throwParserException("Scanner error ("+YY_ERROR_MSG[errorCode]+")");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throwParserException("Internal parser error ("+YY_ERROR_MSG[YY_UNKNOWN_ERROR]+")");
        }
    }

    private void yypushback(int number)
	throws ParserException
    {
        if ( number > yylength() )
            yy_ScanError(YY_PUSHBACK_2BIG);

        yy_markedPos -= number;
    }


    public int yylex() throws java.io.IOException, ParserException {
        int yy_input;
        int yy_action;

        while (true) {
            yy_action = -1;

            yy_currentPos = yy_startRead = yy_markedPos;

            yy_state = yy_lexical_state;

yy_forAction: 
            while (true) {
                yy_input = yy_advance();
                if (yy_input == YYEOF) break yy_forAction;

                int yy_next = yytrans[ yy_rowMap[yy_state] + yycmap[yy_input] ];
                if (yy_next == -1) break yy_forAction;
                yy_state = yy_next;

                int yy_attributes = YY_ATTRIBUTE[yy_state];
                if ( (yy_attributes & 1) > 0 ) {
                    yy_action = yy_state;
                    yy_markedPos = yy_currentPos;
                    if ( (yy_attributes & 8) > 0 ) break yy_forAction;
                }

            }

            switch (yy_action) {

                case 0: 
                case 4: 
                    {
 emit(4); 
                    }
                case 29: break;
                case 42: 
                case 43: 
                case 44: 
                case 45: 
                case 46: 
                case 47: 
                case 48: 
                case 49: 
                    {
 
                    }
                case 31: break;
                case 6: 
                case 7: 
                case 10: 
                case 11: 
                case 12: 
                case 14: 
                    {
 scanError(); 
                    }
                case 32: break;
                case 5: 
                    {
 emit(5); 
                    }
                case 33: break;
                case 40: 
                    {
 startFragment(); yybegin(SCAN_FILENAME); 
                    }
                case 34: break;
                case 28: 
                    {
 doInclude(); yybegin(SCAN_FILENAME); 
                    }
                case 35: break;
                case 30: 
                    {
 doInclude(); yybegin(YYINITIAL); 
                    }
                case 36: break;
                case 1: 
                case 9: 
                case 19: 
                    {
 recordInclude(); yybegin(SCAN_ALTERNATE);
                    }
                case 37: break;
                case 15: 
                    {
 prepareNextWord(); yybegin(SCAN_FILENAME);
                    }
                case 38: break;
                default: 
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
