package com.ibm.webos.filemgr;

/** This interfaces makes available the interface for the on disk hashtable callback
 */
public interface HashtableAction 
{
    /** The hashtable action execution statement
     *  @param key key for table item being called back on
     *  @param value value for table item being called back on
     */
    public boolean execute( Object key, Object value ) throws Exception;
}
