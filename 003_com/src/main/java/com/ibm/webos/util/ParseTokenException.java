package com.ibm.webos.util;

/**
 * Thrown to indicate that a string could not be parsed as a valid value for a
 * TokenData parameter.
 */
public class ParseTokenException extends java.lang.Exception {
	// key and value associated with the error
    public String key = null;
    public String value = null;
    // individual errors when several occurred while parsing a stanza
    public ParseTokenException[] errors = null;


    /**
     * Constructs a ParseTokenException with the specified detail
     * message.
     * 
     * @param s the detail message.
     */
    public ParseTokenException(String s) {
        super(s);
    }


    /**
     * @param errors the individual errors found in the stanza
     */
    public ParseTokenException(ParseTokenException[] errors)
    {
        super("Multiple errors parsing stanza");
        this.errors = errors;
    }

}
