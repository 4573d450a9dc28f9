package com.ibm.webos.util;

public abstract class StringArrayTokenData extends TokenData {

    public StringArrayTokenData() {
	super(StringArrayType);
    }

    /*
     * Parse value in string and store parsed value.
     */
    public boolean parseValue(String value) throws ParseTokenException {
	return (setValue(TokenUtil.parseStringArray(value)));
    }

    /*
     * Set parsed value.
     */
    protected abstract boolean setValue(String[] value);
}
