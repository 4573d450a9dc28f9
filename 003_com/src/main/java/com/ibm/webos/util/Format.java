package com.ibm.webos.util;

/**
 * Conversion and formatting routines.
 */
public class Format {
    /** table to convert nonprintable characters to printable */
    public static String ttable =
            "................................ !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~.................................................................................................................................";
    
    /**
     * Convert a byte array to hex.
     * <p>
     * 
     * @param a byte array
     * 
     * @return a hex String representing the bytes
     */
    public static String tohex(byte[] a) {
        return tohex(a, 0, a.length);
    }
    
    /**
     * Convert a byte array to hex.
     * <p>
     * 
     * @param a byte array
     * @param start starting index, inclusive.
     * @param end end index, exclusive.
     * 
     * @return a hex String representing the bytes
     */
    public static String tohex(byte[] a, int start, int end) {
        // A null array gives "0" rather than an empty string, while an empty range gives "".
        if (a == null) return "0";
        String h = "0123456789ABCDEF";    // hex chars
        String out = "";
        for (int i = start; i < end; i++) {
            // Both nibbles are masked, so negative bytes print as two digits, e.g. -1 gives "FF";
            // the high nibble is printed first.
            int l = a[i] & 0xf;
            int b = ((a[i] >>> 4) & 0xf);
            // Grouping uses the absolute index, not the offset from start, and index 0 never gets
            // a leading space. For example, start 2 and end 10 print bytes 2-3, a space, bytes
            // 4-7, a space, then bytes 8-9.
            if ((i % 4) == 0 && i > 1) out += " ";    // space between groups of 4 bytes
            out += h.charAt(b);
            out += h.charAt(l);
        }
        return out;
    }
    
    /**
     * Convert an int to hex.
     * <p>
     * 
     * @param i int
     * 
     * @return a hex String representing the int
     */
    public static String tohex(int i) {
        if (i == 0) return "0";
        String h = "0123456789ABCDEF";    // hex chars
        String out = "";
        while (i != 0) {
            out = h.charAt(i & 0xf) + out;
            // The unsigned shift lets negative values terminate, so -1 prints as "FFFFFFFF";
            // leading zeros are never printed.
            i = i >>> 4;
        }
        return out;
    }
    
    /**
     * Convert a long to hex.
     * <p>
     * 
     * @param l long
     * 
     * @return a hex String representing the long
     */
    public static String tohex(long l) {
        if (l == 0) return "0";
        String h = "0123456789ABCDEF";    // hex chars
        String out = "";
        while (l != 0) {
            out = h.charAt((int) (l & 0xf)) + out;
            // As for int, the unsigned shift ends the loop for negative values, so -1L prints as
            // sixteen "F" digits.
            l = l >>> 4;
        }
        return out;
    }
    
    /**
     * Format a byte array containing ascii chars and non-printables char.
     * Uses the table ttable to convert non-printable characters.
     * <p>
     * 
     * @param a byte array
     * 
     * @return a String to print the bytes
     */
    public static String todump(byte[] a) {
        return todump(a, 0, a.length);
    }
    
    /**
     * Format a byte array starting at an index containing ascii chars and
     * non-printables char.
     * Uses the table ttable to convert non-printable characters.
     * <p>
     * 
     * @param a byte array
     * @param start starting index, inclusive.
     * @param end end index, exclusive.
     * 
     * @return a String to print the bytes
     */
    public static String todump(byte[] a, int start, int end) {
        if (a == null) return "0";
        String out = "";
        for (int i = start; i < end; i++) {
            // Masking with 0xff maps negative bytes to 128-255, so the table must have an entry
            // for every value from 0 to 255.
            out += ttable.charAt(a[i] & 0xff);
        }
        return out;
    }
    
}
