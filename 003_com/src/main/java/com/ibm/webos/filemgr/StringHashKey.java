package com.ibm.webos.filemgr;

import java.io.Serializable;

/**
 *
 * A string wrapper that allows us to disambiguate the varous
 * hash entries we stash in a file.
 *  
 */
public final class StringHashKey implements Serializable {

    private String key;

    public StringHashKey(String key) {
	this.key = key;
    }

    public String toString() {
	return key;
    }

    /*
     *  Generate a hash code for this object.
     *	
     *	@return The hash code for this object. 
     */	
    
    public int hashCode() {
	// Same polynomial as String.hashCode (31*h + c), so a key hashes like its text.
	char[] v = new char[key.length()];
	key.getChars(0, v.length, v, 0);

	int h = 0;
	int off = 0;

	for (int i = 0; i < v.length; i++) {
	    h = 31*h + v[off++];
	}
	return h;
    }

    /**
     *	Compares this object to the specified object.  The result is
     *	<code>true</code> if and only if the argument is not
     *	<code>null</code>, is a <code>StringHashKey</code>, and its key is an identical
     *	character sequence to the key of this object.
     *	@param anObject The object to compare this <code>StringHashKey</code> against
     *	@return <code>true</code> if the objects are the same, <code>false</code> otherwise.
     */
    public boolean equals(Object anObject) {
	// Only another StringHashKey with the same key text counts as equal; a plain String does not.
	return (anObject instanceof StringHashKey) && key.equals(((StringHashKey) anObject).key);
    }

}
