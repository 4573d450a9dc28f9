/*
 * Keeps Content under string keys with reference counting. The table holds one reference for each
 * stored entry. Each get gives its caller another reference, and replacing an entry or clearing
 * the table releases the table's own references.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.Content;

import java.util.HashMap;
import java.util.Iterator;

/**
 * ContentHashtable is a basic in-memory hashtable of reference
 * counted content.
 */  

public class ContentHashtable {
    HashMap map = new HashMap();

    public synchronized Content get(String key) {
	Content cont = (Content) map.get(key);
	if(cont != null)
	    cont.getRef();
	return cont;
    }

    public synchronized void put(String key, Content cont) {
	// The replaced entry's table reference is released before the new entry takes one.
	Content ret = remove(key);
	if(ret != null)
	    ret.relRef();
	
	map.put(key, cont);
	cont.getRef();
	return;
    }

    public synchronized Content remove(String key) {
	// remove passes the table's reference to the caller and does not release it.
	Content ret = (Content) map.remove(key);
	return ret;
    }

    public synchronized boolean containsKey(String key) {
	return map.containsKey(key);
    }

    public synchronized void clear() {
	Iterator i = map.values().iterator();
	while(i.hasNext()) {
	    Content doomed = (Content) i.next();
	    doomed.relRef();
	}
	map.clear();
    }
}
