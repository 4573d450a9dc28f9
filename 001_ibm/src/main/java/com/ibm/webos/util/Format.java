package com.ibm.webos.util;

/**
 * Class providing utility methods that return data formatted as strings,
 * such as hex and printable dumps of byte arrays and hex forms of
 * primitive values.
 *
 */
public class Format { 

  /**
   * Translate table indexed by byte value (0-255): nonprintable
   * positions are translated to periods, printable ones to a
   * display character.
   */
  public static String ttable = "................................ !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~.................................................................................................................................";

  public static String tohex(byte [] x) {
    return tohex(x,0,x.length);
  }

  public static String tohex(byte [] x,int start,int len) {

    if (x == null) {
      return "0";
    }

    String ochars = "0123456789ABCDEF";
    String answer = "";

    // len is used as the end index, not a count.
    for (int i = start; i<len ; i++)
      {
	// r is the low nibble and l the high nibble; the high one is printed first.
	int r = x[i] & 0xF;
	int l = (x[i] >>> 4) & 0xF;
	// A space goes before every fourth byte, e.g. 8 bytes give "00112233 44556677".
	if (i % 4 == 0 && i > 1)
	  {
	    answer = new StringBuffer(answer).append(" ").toString();
	  }
	answer = new StringBuffer(answer).append(ochars.charAt(l)).append(ochars.charAt(r)).toString();
      }
    return answer;
  }

  public static String tohex(int x) {

    if (x == 0)
      {
	return "0";
      }

    String ochars = "0123456789ABCDEF";
    String answer = "";

    // Unsigned shift so negative values end; -1 gives "FFFFFFFF". No leading zeros: 255 gives
    // "FF".
    for (;x != 0; x = x >>> 4)
      {
	answer = new StringBuffer().append(ochars.charAt(x & 0xF)).append(answer).toString();
      }
    return answer;
  }

  public static String tohex(long x) {

    if (x == 0)
      {
	return "0";
      }

    String ochars = "0123456789ABCDEF";
    String answer = "";

    // Unsigned shift so negative values end; -1L gives sixteen 'F's.
    for (;x != 0; x = x >>> 4)
      {
	answer = new StringBuffer().append(ochars.charAt((int)(x & 0xF))).append(answer).toString();
      }
    return answer;
  }

  /** 
   * Return a printable dump of the bytes in question, one character
   * per byte translated through ttable.
   * 
   * @param x array to dump
   * @return formatted data.
   * 
   */ 
  public static String todump(byte [] x)
  {	return todump(x, 0, x.length);
  }

  /** 
   * Return a printable dump of the bytes in question, one character
   * per byte translated through ttable.
   * 
   * @param x array to dump
   * @param start starting point within array
   * @param length index after the last byte to dump
   * @return formatted data.
   * 
   */ 
  public static String todump(byte [] x, int start, int length)
  {	if (x == null)
    {	return "0";
    }
    String answer = "";
    for (int i = start; i<length ; i++)
      answer = new StringBuffer(answer).append(ttable.charAt(x[i] & 0xff)).toString();
    return answer;
  }

}
