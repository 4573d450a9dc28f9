package com.ibm.webos.filemgr;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Map wrapper so that a HashtableOnDisk can be used with Java Collections */
public class HTODMap implements Map
{
    
    //----------------------------------
    //- MEMBERS
    //----------------------------------
    
    /** The hashtable that is being wrapped */
    HashtableOnDisk htod;
    
    //---------------------------------------
    //- CONSTRUCTOR / DESTRUCTOR / CLOSE
    //---------------------------------------
    
    /** Constructor that takes a file name and an isOverwrite flag, and opens a HashtableOnDisk
     *  with them
     */
    HTODMap(String htod_file_name, boolean isOverwrite) 
    throws FileManagerException,  ClassNotFoundException,  IOException, HashtableOnDiskException {
        // Package-private, so code outside this package must use one of the public constructors
        // below.
        htod = new HashtableOnDisk(htod_file_name, isOverwrite);
    }
    
    /** Constructor that takes a String file_name, which is used to construct
     *  a HashtableOnDisk with the supplied name.
     */
    public HTODMap(String htod_file_name) 
    throws FileManagerException,  ClassNotFoundException,  IOException, HashtableOnDiskException {
        htod = new HashtableOnDisk(htod_file_name);
    }
    
    /** Constructor that takes a String filename and an open mode("r", "rw", etc) and opens
     *  that file.
     */
    public HTODMap(String filename, String openMode) 
    throws FileManagerException, ClassNotFoundException, IOException, HashtableOnDiskException {
        htod = new HashtableOnDisk(filename, openMode);
    }
    
    /** Constructor that takes a String htod_file_name, an inital_capacity, and a load_factor,
     *  which creates a HashtableOnDisk using the supplied parameters.
     */
    public HTODMap(String htod_file_name, int initial_capacity, float load_factor) 
    throws FileManagerException,  ClassNotFoundException, IOException, HashtableOnDiskException {
        htod = new HashtableOnDisk(htod_file_name, initial_capacity, load_factor);
    }
    
    /** Constructor that takes the parameters listed below and creates the corresponding
     * HashtableOnDisk
     */
    public HTODMap(String  htod_file_name, int initial_capacity, float load_factor, HashtableInitInterface initializer) 
    throws FileManagerException,  ClassNotFoundException, IOException, HashtableOnDiskException {
        htod = new HashtableOnDisk(htod_file_name, initial_capacity, load_factor, initializer);
    }
    
    /** force the hashtable on disk to close */
    public void close() {
        try {
            // close is not part of Map, yet any failure from the table, checked or not, is still
            // rethrown as the unchecked HTODMapException.
            htod.close();
        } catch( Exception e ) {
            throw new HTODMapException( e );
        }
    }
    
	/**  return the file name on disk */
	public String getFilename() {
	    return htod.getFilename();
	}

    //----------------------------------
    // - ACCESSORS / MODIFIERS
    //----------------------------------
    
    /** Return the number of items in the map */
    public int size() { return htod.size(); }
    /** Return whether the map is empty */
    public boolean isEmpty() { return (htod.size() == 0); }
    /** Delete all entries in the map */
    public void clear() {
        try {
            // Map.clear cannot declare IOException, so it is wrapped; runtime exceptions from the
            // table pass through unwrapped here.
            htod.clear();
        } catch( IOException ioe ) {
            throw new HTODMapException( ioe );
        }
    }
    /** Remove any value associated with key */
    public Object remove(Object key) { 
        try {
            // Every failure from the table, runtime ones included, reaches the caller as
            // HTODMapException, with the cause kept in getOriginalException.
            return htod.mapRemove(key);
        } catch( Exception e ) {
            throw new HTODMapException( e );
        }
    }
    /** Store a key-value pair */
    public Object put(Object key, Object value) {
	    try {
	        // The third argument to mapPut is fixed to true for every put made through this map.
	        return htod.mapPut( key, value, true);
	    } catch( Exception e ) {
	        throw new HTODMapException( e );
	    }
    }
    
    /** Fetch the value associated with key */
    public Object get(Object key) { 
        try {
            return htod.get(key);
        } catch( Exception e ) {
            throw new HTODMapException( e );
        }
    }
    
    /** Check if the map contains a value associated with key */
    public boolean containsKey(Object key) {
        try {
            return htod.containsKey(key);
        } catch( Exception e ) {
            throw new HTODMapException( e );
        }
    }

    /** NOT IMPLEMENTED, therefore will return exception */
    public boolean containsValue(Object value) {
        // Always throws HTODMapException, which is unchecked but not an
        // UnsupportedOperationException. putAll, keySet and entrySet behave the same way.
        throw new HTODMapException( "HTODMap does not implement containsValue");
    }
    
    /** NOT IMPLEMENTED */
    public void putAll(Map t) {
        throw new HTODMapException( "HTODMap does not implement putAll");
    }
    
    /** NOT IMPLEMENTED */
    public Set keySet() { 
	    throw new HTODMapException( "HTODMap does not implement keySet");
    }	  
    
    /** Return a collection view backed by this map */
    public Collection values() throws UnsupportedOperationException {
        // A new view is built on every call; the declared UnsupportedOperationException is never
        // thrown here.
        return new HTODCollection( this );
    }
    
    /** NOT IMPLEMENTED */
    public Set entrySet() {
        throw new HTODMapException( "HTODMap does not implement entrySet");
    }
    
    
    //----------------------------------
    //- HELPERS
    //----------------------------------

    /** Return an iterator to the collection */
    public Iterator iterator() {
        // Not part of Map; exceptions from the wrapped table's iterator reach the caller
        // unwrapped.
        return htod.iterator();
    }
    
    
    
} // End of Class HTODMap
