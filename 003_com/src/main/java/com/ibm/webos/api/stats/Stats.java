package com.ibm.webos.api.stats;

import java.io.Serializable;

/**
 * Base class used by the producers and consumers of the stats.
 * 
 */
public class Stats implements Serializable, Cloneable {
    /** Default deliminter used when generating stats in text form */
    public static char delim=' ';

    /**
     * Text describing the type of stats, defaults to '.'.
     */
    public String type=".";

    /**
     * Instance name.
     */
    private String name;

    /**
     * Create stats with name
     */
    public Stats(String namearg) {
        // The name can only be set here; there is no setter.
        name=namearg;
    }
    
    /**
     * Get the name of the object.
     *
     * @return String name
     */
    public String getName() { return name; }   
   
    /**
     * Create text version of stats.
     * @return String describing stats instance.
     */
    public String toString() {
        // The static delim is shared by all Stats, so changing it alters every subclass's text.
        // For example, name "q1" and type "job" print as "q1 job".
        return getName()+delim+type;
    }
                    
    /**
     * Create a clone of the Stats.
     * 
     * @return Stats
     */
    public Stats getClone() {
        try {
            // This is a shallow Object.clone, so reference fields are shared with the copy.
            return (Stats)clone();
        } catch(CloneNotSupportedException e) {
            // This should really never happen.
            throw new IllegalStateException("Unexpected exception "+e.toString()); 
        }
    }
 
}
