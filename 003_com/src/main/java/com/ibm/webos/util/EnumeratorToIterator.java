package com.ibm.webos.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Generic class which will create Java Iterator classes from "Enumeration"
 * classes.  This is a form of "wrap" -- it wraps the enumerator in
 * an Iterator interface. The Iterator interface has a remove()
 * method, but Enumeration doesn't -- in case that method
 * is invoked, an UnsupportedOperationException is thrown.
 *
 */
public class EnumeratorToIterator implements Iterator {
    /**
     * The enumeration is consumed by this iterator, so any other reader of the same enumeration
     * skips elements.
     */
    Enumeration enumeration;
    public EnumeratorToIterator(Enumeration e) { enumeration = e; }
    
    public boolean hasNext() { return enumeration.hasMoreElements(); }
    /**
     * Enumeration.nextElement throws NoSuchElementException when exhausted, matching the Iterator
     * contract.
     */
    public Object next() throws NoSuchElementException {
        return enumeration.nextElement();
    }
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
}
