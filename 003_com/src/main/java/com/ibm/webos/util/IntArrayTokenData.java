package com.ibm.webos.util;

/**
 * Specialized version of TokenData for integer array value.
 * Override "setValue" to get parsed integer array.
 */
public abstract class IntArrayTokenData extends TokenData {
    /**
     * Sole constructor
     */
    public IntArrayTokenData() {
        // This number differs from the other TokenData subclasses; int uses 2, float 3 and line 7.
        super(6);
    }
    
    /**
     * Parses value and calls setValue to set it.
     * 
     * @param value string to parse
     * 
     * @return true if no error
     */
    public boolean parseValue(String value) throws ParseTokenException {
        // setValue runs only if parsing the array returns normally, and its result is returned
        // unchanged.
        return setValue(TokenUtil.parseIntArray(value));
    }
    
    /**
     * Sets value.
     *
     * @return true if no error
     */
    protected abstract boolean setValue(int[] val);
}
