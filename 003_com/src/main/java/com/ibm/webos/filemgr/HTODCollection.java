package com.ibm.webos.filemgr;

import java.util.AbstractCollection;
import java.util.Iterator;

/** Collection view of the values of an HTODMap, backed by its HashtableOnDisk */
public class HTODCollection extends AbstractCollection
{
    /** The map whose values are viewed */
    HTODMap map;

    /** Constructor that takes the map whose values are viewed */
    HTODCollection( HTODMap map ) {
        this.map = map;
    }

    /** Return an iterator over the values, read from disk as it goes */
    public Iterator iterator() { return map.iterator(); }

    /** Return the number of values in the map */
    public int size() { return map.size(); }

} // End of Class HTODCollection
