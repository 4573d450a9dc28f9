package com.ibm.webos.plugin;

import com.ibm.webos.api.PreprocessorAPIInterface;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.CharArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class WrapperParser {

	// Lexical states
	public static final int YYEOF = -1;
	public static final int END_EXTRACTION = 3;
	public static final int SCAN_FILENAME = 1;
	public static final int EXTRACT = 2;
	public static final int YYINITIAL = 0;

	boolean showFragmentNames = true;
	boolean used = false;

	PreprocessorAPIInterface action = null;
	CharArray data;
	String objName;

	public WrapperParser() {
	}

	/**
	 * parse
	 *
	 * Scans the input and hands each extracted fragment to the given action.
	 */
	public int parse(Reader in, PreprocessorAPIInterface act, boolean show)
											throws ParserException, IOException {
		if(used) {
			throw new IllegalStateException("Attempt to reuse wrapper parser");
		}
		else {
			used = true;
		}

		yy_reader = in;
		showFragmentNames = show;
		action = act;

		return yylex();
	}

	void throwParserException() throws ParserException {
		throwParserException("Parser error");
	}

	/**
	 *
	 * Throws a ParserException with the given message and provides
	 * the previous 10 chars (plus perhaps 20 more) for context.
	 * Note that the current excecution of the scanner must be alive
	 * within the scope of this call!
	 */
	void throwParserException(String message) throws ParserException {
		int beg = yy_startRead - 10;
		if(beg < 0) beg = 0;

		int end = beg + 30;
		if(end > yy_endRead) end = yy_endRead;

		String context = new String(yy_buffer, beg, end - beg);

		throw new ParserException(message + " near \"" + context + "\"",
									context);
	}

	void emit(int x) throws ParserException {
		if(data == null) {
			throwParserException("Internal error: no CharArray in emit()");
		}

		data.append(yy_buffer, yy_startRead, yy_markedPos-yy_startRead);
	}

	void startFragment() throws ParserException {
		data = new CharArray();
		if(showFragmentNames) emit(4);
	}

	void recordFilename() throws ParserException {
		if(showFragmentNames) emit(5);

		int begin = yy_startRead;
		int end = yy_markedPos;

		// Strip off leading quote
		if(yy_buffer[yy_startRead] == '"') begin++;

		// Strip off trailing quote
		if(yy_buffer[yy_markedPos-1] == '"') end--;

		objName = new String(yy_buffer, begin, end - begin);
	}

	void beginExtract() throws ParserException {
		if(showFragmentNames) emit(6);

		if(objName == null) {
			throwParserException("No fragment name found");
		}
	}

	void endExtract() throws ParserException {
		if(showFragmentNames) emit(7);

		action.setObject(objName, data);
		data = null;
		objName = null;
	}

	void debug(int id) {
	}

public WrapperParser(Reader in) throws ParserException {
    this.yy_reader = in;
}

  public WrapperParser(InputStream in) throws ParserException {
	this(new InputStreamReader(in));
  }

  private static int [] yy_unpack(String packed) {
	int [] trans = new int[1219];
	int i = 0;  /* index in packed string  */
	int j = 0;  /* index in unpacked array */
	while (i < 340) {
	  int count = packed.charAt(i++);
	  int value = packed.charAt(i++);
	  value--;
	  do trans[j++] = value; while (--count > 0);
	}
	return trans;
  }

  private static char [] yy_unpack_cmap(String packed) {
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


  private java.io.Reader yy_reader;

  private int yy_state;

  private int yy_lexical_state = YYINITIAL;

  private char yy_buffer[] = new char[16384];

  private int yy_markedPos,yy_currentPos,yy_startRead;
  private int yy_endRead;

  private int yyline,yychar,yycolumn;

  private boolean yy_atBOL;

  private boolean yy_atEOF;


  private static final int [] yy_rowMap = {

	  /*E0*/	     0,    23,    46,    69,    92,   115,    69,   138,   138,   161,
	  /*E1*/	   184,   207,   230,   253,   276,   207,   184,    69,   299,   322,
	  /*E2*/	   345,   368,   391,   414,   437,    69,   460,   483,   506,   529,
	  /*E3*/	   552,   575,   598,   621,   644,   667,   690,   713,   736,   759,
	  /*E4*/	   782,   805,   828,   851,   874,   897,   920,   943,   966,   989,
	  /*E5*/	  1012,  1035,  1058,  1081,  1104,  1127,  1150,  1173,  1196,    69
};

private static final String yycmap_packed = "\t\0\u0001\u0001\u0001\u0002\u0001\0\u0001\u0001\u0001\u0001\u0012\0\u0001\u0001\u0001\u0005\u0001\u0014\u0002\u0003\u0001\b\u0001\u0003\u0001\0\u0001\u0013\u0001\u0015\u0001\0\u0001\u0003\u0001\0\u0001\u0006\u000e\u0003\u0001\u0004\u0001\u0003\u0001\u0007\u001c\u0003\u0001\0\u0001\u0003\u0002\0\u0001\u0003\u0001\0\u0001\u0010\u0001\t\u0001\u0003\u0001\u0016\u0001\n\u0001\u000e\u0001\u000b\u0001\u0003\u0001\f\u0003\u0003\u0001\u0011\u0001\r\u0003\u0003\u0001\u000f\u0001\u0003\u0001\u0012\u0006\u0003\u0003\0\u0001\u0003\uff81\0";

  /* translates characters to character classes */
  private static final char [] yycmap = yy_unpack_cmap(yycmap_packed);

  private static final String yy_packed = "\u0004\u0005\u0001\u0006\u0012\u0005\u0001\u0007\u0001\b\u0001\t\u0001\n\u0001\u0007\u0002\n\u0002\u0007\n\n\u0001\u0007\u0001\u000b\u0001\f\u0001\n\u0004\r\u0001\u000e\u0012\r\u0017\0\u0004\u0005\u0001\0\u0012\u0005\u0005\0\u0001\u000f\u0012\0\u0002\t\u0012\0\u0001\u0010\u0004\0\u0001\n\u0001\0\u0002\n\u0002\0\n\n\u0003\0\u0001\n\u0003\0\u0001\u0011\u0001\0\u0002\u0011\u0002\0\n\u0011\u0001\0\u0001\u0012\u0001\0\u0001\u0011\u0006\u0010\u0001\u0013\u0001\0\u000f\u0010\u0004\r\u0001\0\u0012\r\u0005\0\u0001\u0014\u0017\0\u0001\u0015\u0010\0\u0006\u0010\u0001\u0016\u0001\0\u000f\u0010\u0006\0\u0001\u0017\u0016\0\u0001\u0018\u0010\0\u0001\u0010\u0002\u0019\u0003\u0010\u0001\u0016\u0001\u001a\u000f\u0010\u0006\0\u0001\u001b\u0011\0\u0002\u0018\u0005\0\u0001\u001c\u000e\0\u0001\u0010\u0002\u0019\u0003\u0010\u0001\u0013\u0001\u001a\u000f\u0010\u0001\0\u0002\u001b\u0005\0\u0001\u001d\u0017\0\u0001\u001e\u0017\0\u0001\u001f\u0016\0\u0001 \u0019\0\u0001!\u0014\0\u0001\"!\0\u0001#\f\0\u0001$\u0010\0\u0001%\u001d\0\u0001&\u0017\0\u0001'\u000e\0\u0001(\u001f\0\u0001)\u0015\0\u0001*\u0018\0\u0001+\u0015\0\u0001,\u0012\0\u0001-\u001b\0\u0001.\u0017\0\u0001/\u0010\0\u00010\u0015\0\u00011\u001d\0\u00012\u0012\0\u00013\u0013\0\u00014\u001e\0\u00015\u0011\0\u00016\t\0\u00065\u00017\u0001\0\u000f5\u0012\0\u00018\u0004\0\u00065\u00019\u0001\0\u000f5\u0013\0\u0001:\u0003\0\u00015\u0002;\u00035\u00019\u0001<\u000f5\u0001\0\u0002:\u0014\0\u00015\u0002;\u00035\u00017\u0001<\u000f5";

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

  /**
   * YY_ATTRIBUTE[aState] contains the attributes of state
   * <code>aState</code>
   */
  private final static byte YY_ATTRIBUTE[] = {
	1, 1, 1, 8, 1, 1, 9, 1, 0, 1,
	1, 1, 1, 1, 0, 0, 0, 9, 0, 0,
	0, 0, 0, 0, 0, 9, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 1, 0, 9
  };


  private int yy_advance()
	throws java.io.IOException {

	if (yy_currentPos < yy_endRead)
	  return yy_buffer[yy_currentPos++];

	if (yy_atEOF) {
	  return -1;
	}

	if (yy_startRead > 0) {
	  System.arraycopy(yy_buffer, yy_startRead,
					   yy_buffer, 0,
					   yy_endRead-yy_startRead);

	  yy_endRead-= yy_startRead;
	  yy_currentPos-= yy_startRead;
	  yy_markedPos-= yy_startRead;
	  yy_startRead = 0;
	}

	// Double the buffer size when it is full

	if (yy_currentPos >= yy_buffer.length) {
	  char tbuf[] = new char[yy_currentPos*2];	
	  System.arraycopy(yy_buffer,0,tbuf,0,yy_buffer.length);
	  yy_buffer = tbuf;
	}

	int numRead = yy_reader.read(yy_buffer, yy_endRead,yy_buffer.length-yy_endRead); 

	if (numRead == -1){
	  return -1;
	}
	else {
	  yy_endRead+= numRead;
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

  public final void yybegin(int newState) {
	yy_lexical_state = newState;
  }

  public final String yytext() {
	return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
  }

  public final int yylength() {
	return yy_markedPos-yy_startRead;
  }

  private void yy_ScanError(int errorCode)
	throws ParserException {
	try {
		throwParserException("Scanner error (" + YY_ERROR_MSG[errorCode] + ")");
	}
	catch ( ArrayIndexOutOfBoundsException e ) {
		throwParserException("Internal parser error (" +
						YY_ERROR_MSG[YY_UNKNOWN_ERROR] + ")");
	}
  }
  private void yypushback(int number)
	throws ParserException {
	if ( number > yylength() )
	  yy_ScanError(YY_PUSHBACK_2BIG);

	yy_markedPos -= number;
  }

  public int yylex()
	throws java.io.IOException, ParserException {
	int yy_input;
	int yy_action;

	while(true) {

	  yy_action = -1;
	  yy_currentPos = yy_startRead = yy_markedPos;
	  yy_state = yy_lexical_state;

	  yy_forAction: {
		while (true) {

		  yy_input = yy_advance();
		  if (yy_input == YYEOF) break yy_forAction;

		  int yy_next = yytrans[yy_rowMap[yy_state] + yycmap[yy_input]];
		  if (yy_next == -1) break yy_forAction; else yy_state = yy_next;

		  int yy_attributes = YY_ATTRIBUTE[yy_state];
		  // remember the longest match so far; stop when the state is final
		  if ((yy_attributes & 1) > 0) {
			yy_action = yy_state;
			yy_markedPos = yy_currentPos;
			if ((yy_attributes & 8) > 0) break yy_forAction;
		  }
		}
	  } // end forAction loop

	  switch (yy_action) {
	  case 0:
	  case 4:
		debug(2);
		break;
	  case 1:
	  case 9:
	  case 17:
		recordFilename();
		break;
	  case 2:
	  case 12:
		emit(1);
		break;
	  case 5:
		debug(3);
		break;
	  case 6:
	  case 7:
	  case 10:
	  case 11:
		throwParserException("Cannot recognize input");
		break;
	  case 13:
		emit(2);
		break;
	  case 25:
		beginExtract();
		yybegin(EXTRACT);
		break;
	  case 57:
		startFragment();
		yybegin(SCAN_FILENAME);
		break;
	  case 59:
		endExtract();
		yybegin(YYINITIAL);
		break;
	  case 61:
	  case 62:
	  case 63:
	  case 64:
	  case 65:
	  case 66:
	  case 67:
	  case 68:
	  case 69:
		break;
	  default:
		if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
		  yy_atEOF = true;
		  return YYEOF;
		}
		yy_ScanError(YY_NO_MATCH);
	  }
	} // end infinite loop
  }

}
