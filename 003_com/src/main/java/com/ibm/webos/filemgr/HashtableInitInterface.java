package com.ibm.webos.filemgr;

/** This interface is used to tell the on disk hashtable how it should
 *  initialize new entries.
 */
public interface HashtableInitInterface {

    /** The function that initializes a new entry in the hashtable
     *
     * @param key of the new item
     * @param value of the new item
    */
    public void initialize(Object key, Object value);
}
