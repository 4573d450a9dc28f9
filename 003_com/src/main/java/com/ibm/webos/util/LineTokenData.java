package com.ibm.webos.util;

/**
 * Specialized version of TokenData for simple line (comment removed) value.
 * Override "setValue" to get line.
 */
public abstract class LineTokenData extends TokenData {
    /**
     * Sole constructor
     */
    public LineTokenData() {
        super(7);
    }
    
    /**
     * Parses value and calls setValue to set it.
     * 
     * @param value string to set
     * 
     * @return true if no error
     */
    public boolean parseValue(String value) throws ParseTokenException {
        int pos;
        // Everything from the first comment char on is dropped and the rest trimmed, so "8080 #
        // port" gives "8080"; without a comment char the value is passed untrimmed.
        if ((pos = value.indexOf(IniFile.commentChar)) != -1) {
            value = value.substring(0, pos).trim();
        }
        return setValue(value);
    }
    
    /**
     * Sets value.
     *
     * @return true if no error
     */
    protected abstract boolean setValue(String val);
}
