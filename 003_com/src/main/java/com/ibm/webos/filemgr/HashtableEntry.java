package com.ibm.webos.filemgr;

/** Entry into the hashtable - has the key-value pair */
public class HashtableEntry 
{
    //-----------------------------------
    //- MEMBERS
    //-----------------------------------

    /** Location on disk */
    long location = 0;
    /** The key for this entry */
    Object key = null;
    /** The value corresponding to key */
    Object value = null;
    /** Location of the next entry */
    long next = 0;
    /** Previous entry */
    HashtableEntry previous = null;
    /** Hash value */
    int hash = 0;

    //cache list links
    /** next in cache */
    HashtableEntry cache_next;
    /** previous in cache */
    HashtableEntry cache_prev;

    //-----------------------------------
    //- CONSTRUCTORS / DESTRUCTORS
    //-----------------------------------

    /** Constructor */
    HashtableEntry(long location, Object key, Object value, long next, HashtableEntry previous, int hash ) {
	    this.location = location;
	    this.key = key;
	    this.value = value;
	    this.next = next;
	    // next is a long location, while previous is an in-memory reference; cache_next and
	    // cache_prev form a separate list.
	    this.previous = previous;
	    this.hash = hash;
    }
    
    /** Constructor */
    HashtableEntry(Object key, Object value, int hash, HashtableEntry previous ) {
	    // location and next stay 0 with this constructor.
	    this.key = key;
	    this.value = value;
	    this.hash = hash;
	    this.previous= previous;
    }
    
    //------------------------------------
    //- ACCESSORS
    //------------------------------------

    /** Return the key */
    public Object getKey() { return key; }
    /** Return the value */
    public Object getValue() { return value; }  
}
