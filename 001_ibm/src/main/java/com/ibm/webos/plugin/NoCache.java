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

//
// Copies a page through, replacing the num= parameter of counter image
// links (see hotspot) with the page key and the number of distinct links.
//


public class NoCache {
    public static final int YYEOF = -1;
    public static final int SCAN_HREF = 3;
    public static final int SCAN_DIRECTIVE = 2;
    public static final int YYINITIAL = 0;
    public static final int SCAN_URL = 1;
    private static final String yycmap_packed =
        "\t\u0000\u0001\u0001\u0001\u0002\u0001\u0000\u0001\u0001\u0001\u0001" +
        "\u0012\u0000\u0001\u0005\u0001\b\u0001\u0004\u0002\u0007\u0001\u0000" +
        "\u0001\u0007\u0001\u0006\u0002\u0007\u0001\u0000\u0002\u0007\u0001" +
        "\t\u000e\u0007\u0001\u0003\u0001\n\u0001\u001a\u0002\u0007\u0001" +
        "\u000e\u0001\u0013\u0001\r\u0001\u0017\u0001\u0018\u0001\u0007\u0001" +
        "\u0015\u0001\u0007\u0001\u0010\u0001\u0007\u0001\u0014\u0001\u0007" +
        "\u0001\u0019\u0001\u0012\u0001\u0011\u0002\u0007\u0001\f\u0001\u000b" +
        "\u0001\u000f\u0001\u0016\b\u0007\u0001\u0000\u0001\u0007\u0001\u0000" +
        "\u0001\u000e\u0001\u0013\u0001\r\u0001\u0017\u0001\u0018\u0001\u0007" +
        "\u0001\u0015\u0001\u0007\u0001\u0010\u0001\u0007\u0001\u0014\u0001" +
        "\u0007\u0001\u0019\u0001\u0012\u0001\u0011\u0002\u0007\u0001\f\u0001" +
        "\u000b\u0001\u000f\u0001\u0016\u0005\u0007\u0003\u0000\u0001\u0007" +
        "\uff81\u0000";
    private static final char[] yycmap = yy_unpack_cmap(yycmap_packed);
    private static final int[] yy_rowMap;
    static {
        int[] rowMap = new int[45];
        rowMap[1] = 27;
        rowMap[2] = 54;
        rowMap[3] = 81;
        rowMap[4] = 108;
        rowMap[5] = 135;
        rowMap[6] = 81;
        rowMap[7] = 162;
        rowMap[8] = 189;
        rowMap[9] = 216;
        rowMap[10] = 81;
        rowMap[11] = 243;
        rowMap[12] = 270;
        rowMap[13] = 297;
        rowMap[14] = 324;
        rowMap[15] = 351;
        rowMap[16] = 378;
        rowMap[17] = 81;
        rowMap[18] = 162;
        rowMap[19] = 81;
        rowMap[20] = 189;
        rowMap[21] = 405;
        rowMap[22] = 432;
        rowMap[23] = 459;
        rowMap[24] = 486;
        rowMap[25] = 513;
        rowMap[26] = 540;
        rowMap[27] = 567;
        rowMap[28] = 594;
        rowMap[29] = 621;
        rowMap[30] = 648;
        rowMap[31] = 675;
        rowMap[32] = 702;
        rowMap[33] = 729;
        rowMap[34] = 756;
        rowMap[35] = 783;
        rowMap[36] = 810;
        rowMap[37] = 837;
        rowMap[38] = 864;
        rowMap[39] = 891;
        rowMap[40] = 918;
        rowMap[41] = 945;
        rowMap[42] = 972;
        rowMap[43] = 999;
        rowMap[44] = 1026;
        yy_rowMap = rowMap;
    };
    private static final String yy_packed = "\u0003\u0005\u0001\u0006\u0017\u0005\u0002\u0007\u0001\0\u0001\u0007\u0001\b\u0001\u0007\u0001\t\u0013\n\u0001\u0007\b\u000b\u0001\f\u0002\u000b\u0001\r\u0001\u000b\u0001\u000e\u0001\u000f\u0001\u000b\u0001\u0010\u0002\u000b\u0001\u0011\u0006\u000b\u0001\u0012\u001b\0\u0003\u0005\u0001\0\u0017\u0005\u0001\0\u0002\u0006\u0002\0\u0001\u0006\u0017\0\u0001\u0013\u0001\0\u0001\u0014\u0015\u0013\u0003\0\u0001\u0015\u0001\0\u0002\u0015\u0001\u0014\u0013\u0015\b\0\u0013\n\n\0\u0001\u0016\u001d\0\u0001\u0017\u001f\0\u0001\u0018\u0016\0\u0001\u0019&\0\u0001\u001a\u000f\0\u0001\u001b\u0015\0\u0001\u0012\u001e\0\u0001\u001c$\0\u0001\u001d\u0012\0\u0001\u001e \0\u0001\u001f\u0012\0\u0001 \u000e\0\u0002\u001c\u0002\0\u0001\u001c\u0004\0\u0001!(\0\u0001\"\u0012\0\u0001#\u000b\0\u0002\u001f\u0002\0\u0001\u001f)\0\u0001$\u0007\0\u0002!\u0002\0\u0001!(\0\u0001%\u0018\0\u0001&\u001e\0\u0001'\u0013\0\u0001(\u001e\0\u0001\u001c\u0014\0\u0001)\u0019\0\u0001* \0\u0001+!\0\u0001\u001c\u0018\0\u0001,\u0016\0\u0001-\u001f\0\u0001\u001c\u0003\0";
    private static final int [] yytrans = yy_unpack();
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
    private static final byte YY_ATTRIBUTE[];
    static {
        byte[] attributes = new byte[45];
        attributes[0] = 1;
        attributes[1] = 1;
        attributes[3] = 8;
        attributes[4] = 1;
        attributes[5] = 1;
        attributes[6] = 9;
        attributes[7] = 1;
        attributes[8] = 1;
        attributes[9] = 1;
        attributes[10] = 9;
        attributes[11] = 1;
        attributes[12] = 1;
        attributes[13] = 1;
        attributes[14] = 1;
        attributes[15] = 1;
        attributes[16] = 1;
        attributes[17] = 9;
        attributes[19] = 9;
        attributes[30] = 1;
        attributes[32] = 1;
        YY_ATTRIBUTE = attributes;
    };

    private Reader yy_reader;
    private int yy_state;
    private int yy_lexical_state = 0;
    private char yy_buffer[] = new char[16384];
    private int yy_markedPos;
    private int yy_currentPos;
    private int yy_startRead;
    private int yy_endRead;
    private int yyline;
    private int yychar;
    private int yycolumn;
    private boolean yy_atBOL;
    private boolean yy_atEOF;
    private boolean imageTag = false;
    static String hotspot = "http://counter.example/rc/common/images/uc.GIF?";
    static int hotspot_len = hotspot.length();
    static String imgcount = "num=30";
    static int imgcount_len = imgcount.length();

    int	 		numlinks;
    ArrayList		page;
    CharArray		partial;
    ByteArray	answer;
    HashMap		map;

    public NoCache() {
        numlinks = 0;
    	page = new ArrayList(10);
        partial = new CharArray();
        answer = new ByteArray();
        map = new HashMap(100);
    }

    public ByteArray parse(String key, Reader in) throws ParserException {
       	this.yy_reader = in;
        try {
            yylex();
            int len = page.size();
            for (int i = 0; i < len; i++) {
            	CharArray s = (CharArray)page.get(i);
            	if ( s == null ) {
                    String num = "pag=" + key + "&num=" + numlinks;
                    answer.append(num.getBytes());
				}
				else
					answer.append(s.getBytes());
			}
			answer.append(partial.getBytes());
        } catch (IOException e) {
        	throw new ParserException(e.toString());
        }
        return answer;
	}

    void throwParserException() throws ParserException {
        throwParserException("Parser error");
    }

    void throwParserException(String message) throws ParserException {
        int beg = yy_startRead-10;
        if (beg < 0) beg = 0;
        int end = beg+30;
        if (end > (yy_buffer.length - 1)) end = yy_buffer.length - 1;
        String context = new String(yy_buffer, beg, end-beg);
        throw new ParserException(message + " near \""+context+"\"", context);
    }

    void emit(int x) {
        System.out.println("("+x+")emit["+yytext()+"] "+
            " yy_startRead = "+yy_startRead+
            " yy_markedPos = "+yy_markedPos+
            " yy_buffer.length = "+yy_buffer.length);
        emit();
    }

    void emit() {
        partial.append(yy_buffer, yy_startRead, yy_markedPos - yy_startRead);
    }

    void emit(String text) {
        partial.append(text);
    }

    void scanError(int id) throws ParserException {
        emit(id);
        throwParserException("Poorly formed link tag");
    }

    void recordLink() throws ParserException {
        int	begin	= yy_startRead;
        int end		= yy_markedPos;
        String	quote = null;
        if (yy_buffer[yy_startRead] == '"') {
        	quote = "\"";
            begin++;
            if (yy_buffer[yy_markedPos - 1] == '"')
            	end--;
        }
        else if (yy_buffer[yy_startRead] == '\'') {
        	quote = "'";
            begin++;
            if (yy_buffer[yy_markedPos - 1] == '\'')
            	end--;
        }
        String word = new String(yy_buffer, begin, end - begin);
        if (!map.containsKey(word)) {
            map.put(word,word);
            numlinks++;
        }
        if ( imageTag ) {
            if (word.length() >= hotspot_len) {
                if (word.substring(0, hotspot_len).equalsIgnoreCase(hotspot)) {
                    int ndx = word.indexOf(imgcount);
                    if (ndx > 0) {
                        String first = word.substring(0, ndx);
                        String last = word.substring(ndx + imgcount_len);

                        // the count is filled in by parse() at the null entry
                        if (quote != null)
                        	emit(quote);
                        emit(first);
                        page.add(partial);
                        page.add(null);
                        partial =new CharArray();
                        emit(last);
                        if (quote != null)
                        	emit(quote);
 					}
 					else
 						emit();
				}
				else
					emit();
			}
			else
				emit();
            imageTag = false;
		}
		else
			emit();

        boolean error = true;
    }

    static void doit(String filename) {
        try {
            NoCache nck = new NoCache();
            System.out.print(filename);
            FileReader fr = new FileReader(filename);
            ByteArray ba;
            try {
                ba = nck.parse(filename, fr);
            } finally {
                fr.close();
            }
            System.out.println(ba.toString());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public static void main(String[] argv) {
        if (argv.length != 1) {
            System.out.println("Usage: NoCacheKludge <fn>");
            System.exit(0);
        }
        try {
        	if (argv[0].equals("-")) {
            	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            	String line = in.readLine();
            	while (line != null && !line.equals("quit")) {
                	doit(line);
	                line = in.readLine();
            	}
            	return;
        	}
            doit(argv[0]);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }


    public NoCache(Reader in) throws ParserException {
        this();
        this.yy_reader = in;
    }


    public NoCache(InputStream in) throws ParserException {
        this(new java.io.InputStreamReader(in));
    }

    private static int [] yy_unpack() {
        int [] trans = new int[1053];
        yy_unpack(yy_packed, 0, trans);
        return trans;
    }


    private static int yy_unpack(String packed, int offset, int [] trans) {
        int j = offset;
        int p = 0;
        while (p < 228) {
            int count = packed.charAt(p++);
            int value = packed.charAt(p++);
            value--;
            do trans[j++] = value; while (--count > 0);
        } 
        return j;
    }


    private static char [] yy_unpack_cmap(String packed) {
        char [] map = new char[0x10000];
        int i = 0;  
        int j = 0;  
        while (i < 142) {
            int  count = packed.charAt(i++);
            char value = packed.charAt(i++);
            do map[j++] = value; while (--count > 0);
        }
        return map;
    }


    private int yy_advance() throws java.io.IOException {
        if (yy_currentPos < yy_endRead)
            return yy_buffer[yy_currentPos++];
        else if (yy_atEOF)
            return YYEOF;
        else {
            if (yy_startRead > 0) {
                System.arraycopy(yy_buffer, yy_startRead,
                                 yy_buffer, 0,
                                 yy_endRead-yy_startRead);

                yy_endRead-= yy_startRead;
                yy_currentPos-= yy_startRead;
                yy_markedPos-= yy_startRead;
                yy_startRead = 0;
            }
            if (yy_currentPos >= yy_buffer.length) {
                char newBuffer[] = new char[yy_currentPos*2];
                System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
                yy_buffer = newBuffer;
            }
        
            int numRead = yy_reader.read(yy_buffer, yy_endRead,
                                                    yy_buffer.length - yy_endRead);
        
            if (numRead == -1)
                return YYEOF;
            else {
                yy_endRead+= numRead;
                return yy_buffer[yy_currentPos++];
            }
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
            throwParserException( "Scanner error (" + YY_ERROR_MSG[errorCode] + ")" );
            } catch (ArrayIndexOutOfBoundsException e) {
            throwParserException( "Internal parser error (" + YY_ERROR_MSG[YY_UNKNOWN_ERROR] + ")" );
        }
    }

    private void yypushback(int number) throws ParserException {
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

            // longest match: remember the last accepting state
            yy_forAction: {
                while (true) {
                    yy_input = yy_advance();
                    if (yy_input == YYEOF) break yy_forAction;

                    int yy_next = yytrans[yy_rowMap[yy_state]+yycmap[yy_input]];
                    if (yy_next == -1) break yy_forAction;
                    yy_state = yy_next;

                    int yy_attributes = YY_ATTRIBUTE[yy_state];
                    if ( (yy_attributes & 1) > 0 ) {
                        yy_action = yy_state;
                        yy_markedPos = yy_currentPos;
                        if ( (yy_attributes & 8) > 0 ) break yy_forAction;
                    }
                }
            }

            switch (yy_action) {
                case 0:
                case 4:
                    { emit(); }
                    break;
                case 1:
                case 9:
                case 19:
                    { recordLink(); yybegin(YYINITIAL); }
                    break;
                case 5:
                    { emit(); yybegin(SCAN_DIRECTIVE); }
                    break;
                case 6:
                case 7:
                case 8:
                    { scanError(8); }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    { emit(); }
                    break;
                case 17:
                    { emit(); yybegin(YYINITIAL); }
                    break;
                case 30:
                    { emit(); imageTag = true; }
                    break;
                case 32:
                    { emit(); yybegin(SCAN_URL); }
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
                        {  return YYEOF; }
                    } 
                    else {
                        yy_ScanError(YY_NO_MATCH);
                    } 
            }
        }
    }
}
