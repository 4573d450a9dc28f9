package com.ibm.webos.parser;

import java.io.IOException;

/**
 * The interface for the fragment assembler. The parser uses this
 * interface to identify the stages of the parse to whomever is working
 * with it.
 */

public interface FragmentParserInterface {
    
    /**
     * Writes a buffer after a parser action.
     */

    void write(char[] buffer, int start, int length) throws IOException;
    
    /**
     * Writes the fragment tag as it is seen in the text. This will
     * normally be called for each piece of a fragment tag.
     */

    void writeFragmentTag(char[] buffer, int start, int len)
        throws IOException;
    
    /**
     * Writes the fragment itself as using the name. The first will be
     * the one seen in the source text and the second will be a default.
     */
    
    void writeFragment(String name1, String name2) throws IOException;

}
