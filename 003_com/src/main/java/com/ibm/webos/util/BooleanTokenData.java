package com.ibm.webos.util;

/**
* This abstract class represents a boolean value sought by a command line tag.
* Subclasses must implement the setValue method, which receives the parsed value.
* 
* @see TokenData
*/
public abstract class BooleanTokenData extends TokenData {
    public BooleanTokenData() {
        // Passes kind code 1 to TokenData. That code is interpreted by TokenData.
        super(1);
    }

    /**
     * setValue only receives the value converted by TokenUtil.parseBoolean, and its result is
     * returned unchanged.
     */
    public boolean parseValue(String str) throws ParseTokenException {
        return setValue(TokenUtil.parseBoolean(str));
    }

    protected abstract boolean setValue(boolean value);
}
