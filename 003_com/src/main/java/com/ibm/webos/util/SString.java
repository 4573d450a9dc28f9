/*
 * Builds text in a reusable char array: len counts the characters in use, spare counts free slots
 * an append may fill without copying, and every append calls checkLen before writing. When spare
 * is too small, checkLen copies into an array of exactly len plus the needed size and sets spare
 * to zero; reset keeps the array but empties the text and makes its whole length spare.
 */
package com.ibm.webos.util;

public class SString {

    protected char[] data;
    int len;
    int spare = 0;

    public SString(int size) {
        data = new char[size];
        spare = 0;
    }

    public SString(char[] data) {
        this.data = data;
        len = data.length;
    }

    public SString(String s) {
        data = s.toCharArray();
        len = data.length;
    }

    public int length() {
        return len;
    }

    public String toString() {
        return new String(data, 0, length());
    }

    public void reset() {
        len = 0;
        spare = data.length;
    }

    public void append(SString src) {
        checkLen(src.length());
        System.arraycopy(src.data, 0, data, len, src.length());
        len += src.length();
    }

    public void append(String in) {
        checkLen(in.length());
        for (int lp = 0; lp < in.length(); lp++)
            data[lp + len] = in.charAt(lp);
        len += in.length();
    }

    public void append(char c) {
        checkLen(1);
        data[len] = c;
        len++;
    }

    public void append(char[] src) {
        append(src, 0, src.length);
    }

    public void append(char[] src, int offset, int length) {
        checkLen(length);
        System.arraycopy(src, offset, data, len, length);
        len += length;
    }

    /**
     * Example: with len 3, spare 0 and needed 2, data becomes a new 5-char array with spare 0;
     * with spare 4 instead, spare drops to 2 and data is kept.
     */
    private void checkLen(int needed) {
        if (spare < needed) {
            char[] tmp = new char[len + needed];
            System.arraycopy(data, 0, tmp, 0, len);
            data = tmp;
            spare = 0;
        } else
            spare -= needed;
    }
}
