package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

/**
 * Polymorphic structure used for ODG edges. 
 */
abstract class Edge implements Serializable {

    /**
     * Puts a key in the container.
     * @param key the key
     */
    abstract void put(StringHashKey key);

    /**
     * Removes a key from the container
     * @param key key to remove
     */
    abstract void remove(StringHashKey key);

    /**
     * Does the container contain the key?
     * @param key
     * @return true if it contains the key
     */
    abstract boolean containsKey(StringHashKey key) throws ODGFatalException;

    /**
     * Is the container a map?
     * @return true if the container is a map
     */
    abstract boolean isMap();
    
    /**
     * Is the container an array?
     * @return true if the container is an array
     */
    abstract boolean isArray();
    
    /**
     * @return size of the container
     */
    abstract int size();
    
    /**
     * @return an iterator to the container
     */
    abstract Iterator iterator();

    /**
     * Tells the map to commit state, if necessary
     * @throws ODGFatalException
     */
    void commit() throws ODGFatalException {
    }
    
    /**
     * Tells the map to rollback state
     */
    void rollback() {
    }

    /**
     * Tells the map to shut down
     * @throws IOException
     */
    void close() throws IOException {
    }
    
    /**
     * Resets volatile state used at runtime; does nothing by default.
     */
    void restoreVolatile(ODG g) throws ODGFatalException {
    }
}
