package com.ibm.webos.util;

public abstract class TokenData {

    static final int BooleanType = 1;
    static final int IntType = 2;
    static final int FloatType = 3;
    static final int StringType = 4;
    static final int StringArrayType = 5;
    static final int IntArrayType = 6;
    static final int UrlType = 7;
    static final int UrlArrayType = 8;
    protected int type;

    public TokenData(int type) {
	this.type = type;
    }

    /*
     * Parse value in string and store parsed value.
     * @param value String to be parsed.
     * @throws ParseTokenException if unable to parse string.
     */
    public abstract boolean parseValue(String value) throws ParseTokenException;
}
