package com.ibm.webos.util;

/**
* This abstract class represents the presence of a command line option
* that takes no values.
* 
* @see TokenData
*/
public abstract class EmptyTokenData extends TokenData {

    public EmptyTokenData() {
        super(4);
    }

    /**
     * Both null and the empty string count as no value. Any other text is rejected before setValue
     * runs.
     */
    public boolean parseValue(String str) throws ParseTokenException {
        if (str != null && !str.equals("")) {
            throw new ParseTokenException("Unexpected data found while parsing string "+str);
        }

        return setValue();
    }

    protected abstract boolean setValue();
}
