package com.ibm.webos.util;

/**
 * Specialized version of TokenData for simple integer value.
 * Override "setValue" to get parsed integer.
 */
public abstract class IntTokenData extends TokenData {
    /**
     * Sole constructor
     */
    public IntTokenData() {
        // This number differs from the other TokenData subclasses; float uses 3, int array 6 and
        // line 7.
        super(2);
    }
    
    /**
     * Parses value and calls setValue to set it.
     * 
     * @param value string to parse
     * 
     * @return true if no error
     */
    public boolean parseValue(String value) throws ParseTokenException {
        // setValue runs only if parsing returns normally, and its result is returned unchanged.
        return setValue(TokenUtil.parseInt(value));
    }
    
    /**
     * Sets value.
     *
     * @return true is no error
     */
    protected abstract boolean setValue(int val);
}
