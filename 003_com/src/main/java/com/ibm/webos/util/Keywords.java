package com.ibm.webos.util;

/**
 * Keywords appearing in an Initfile.  Other projects may extend this
 * class to implement specific keywords.
 */
public class Keywords {    
    /**
     * The interface name.
     * Used by classes and extensions that sre plug-able.
     */ 
	public static String typeKey  = "interface";
    
	/** The name of the init entry or init file.
	 * Used to handle searches for class/instance initialization.
	 */ 
	public static String nameKey  = "name";
    
    /**
     * The name of the java class to load to create the instance.
     */ 
    public static String classKey = "class";
    
    /**
     * The Line number value
     */ 
	public static String lineKey  = "_line";
    
    /** The extends keyword
     */
    public static String extendsKey = "extends";
    
    /**
     * The name used for the default stanza.
     */
     public static String defaultStanzaName = "_default";
     
     /**
     * The reserved name used for no stanza.
     */
     public static String defaultNoStanzaName = "_none";
}
