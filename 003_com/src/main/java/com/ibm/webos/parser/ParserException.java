/*
 * Exception carrying a parse error message and, optionally, the surrounding input text.
 */
package com.ibm.webos.parser;

public class ParserException extends Exception {
    
    public ParserException(String s) {
        super(s);
    }
    
    public ParserException(String s, String c) {
        super(s);
        context=c;
    }
    
    /**
     * Stays null unless the two-argument constructor supplies context.
     */
    public String context=null;
}
