package com.ibm.webos.util;

public abstract class StringTokenData extends TokenData {

    public StringTokenData() {
	super(StringType);
    }

    /*
     * Parse value in string and store parsed value.
     */
    public boolean parseValue(String value) throws ParseTokenException {
	return (setValue(TokenUtil.parseString(value)));
    }

    /*
     * Set parsed value.
     */
    protected abstract boolean setValue(String value);
}
