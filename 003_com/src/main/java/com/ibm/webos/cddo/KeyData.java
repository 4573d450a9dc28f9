package com.ibm.webos.cddo;

import java.io.Serializable;

/**
 * Queue entry for one saved file. The default eid of "" and priority of MAX_VALUE mean no external
 * id or priority was given.
 */
public class KeyData implements Serializable, Cloneable
{
    /**
     * This is the absolute path to the file
     */
    protected String pathinfo;
    
    /**
     * ID to use in log messages
     */
    protected String id;
    
    /**
     * External ID of the object, if specified from packet headers
     */
    protected String eid = "";

    /**
     * For distributors, this is the name of the gzip suffix, if used
     */
    protected String zipsuffix = null;
    
    /**
     * Priority specified in the request headers
     */
    protected int priority = Integer.MAX_VALUE;

    /**
     * General purpose data in a string type
     */
    protected String data1 = null;
    
    /**
     * General purpose data in a string type
     */
    protected String data2 = null;
    
    /**
     * General purpose data in an boolean type
     */
    protected boolean flag = false;

    /**
     * General purpose data in an integer type
     */
    protected int value = 0;


    public KeyData (String pathinfo, String id)
    {
	this.pathinfo = pathinfo;
	this.id = id;
    }


    /**
     * Clone this object
     */
    public KeyData getClone ()
    {
	try
	    {
		// Shallow copy: all fields are copied and the String fields are shared.
		return (KeyData)clone();
	    }
	catch (CloneNotSupportedException cnse) // should never happen
	    {
		throw new IllegalStateException(
                        "Unexpected exception " + cnse.toString());
	    }
    }
}
