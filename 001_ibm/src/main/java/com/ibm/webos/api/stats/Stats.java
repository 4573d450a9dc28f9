package com.ibm.webos.api.stats;

import java.io.Serializable;

/**
 * Parent stat container.
 */
public class Stats implements Serializable, Cloneable
    {
    /** separator for human reading/machine parsing */
    public static char delim = ' ';

    /** assumed type/category */
    public String type = ".";

    /** Set once in constructor */
    private String name;    

    /** initializer */
    public Stats(String name)       
        {
        // No setter exists, so the name stays fixed for the object's life.
        this.name=name;
        }

    /** 
     * Get the object key
     */
    public String getName()
        {
        return name;
        }

    /**
     * Own line human/machine entry for list collections.
     */
    public String toString()
        {
        // delim is static and not final, so changing it alters the output of every Stats object.
        return getName()+delim+type;        
        }

    /**
     * Returns a shallow clone.
     */
    public Stats getClone()
        {
        try
            {
            // Object.clone() copies all subclass fields too; strings are shared, primitives
            // copied.
            return (Stats)clone();    
            }
        catch(CloneNotSupportedException e)
            {
            //implements Cloneable, so this should not happen
            throw new IllegalStateException("Unexpected exception "+e.toString());
            }
        }
    }
