package com.ibm.webos.util;

/**
 * Specialized version of TokenData for simple float value.
 * Override "setValue" to get parsed float.
 */
public abstract class FloatTokenData extends TokenData {
    /**
     * Sole constructor
     */
    public FloatTokenData() {
        // Each specialised TokenData passes its own number to the base constructor: float 3, int
        // 2, int array 6, line 7.
        super(3);
    }
    
    /**
     * Parses value and calls setValue to set it.
     * 
     * @param value string to parse
     * 
     * @return true if no error
     */
    public boolean parseValue(String value) throws ParseTokenException {
        // setValue is reached only if parsing returns normally, and its result becomes this
        // method's result.
        return setValue(TokenUtil.parseFloat(value));
    }
    
    /**
     * Sets value.
     *
     * @return true is no error
     */
    protected abstract boolean setValue(float val);
}
