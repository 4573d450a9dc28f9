package com.ibm.webos.util;

/*
 * These are keywords that have significance to the ini file
 */
public class Keywords
{
    /**
     * These keys name stanza properties; IniFile.getFirstVal cuts the Name, Interface and Class
     * values to their first word.
     */
    public static String typeKey = "Interface";

    /**
     * A Name starting with '_' is reserved, so stanzas in a file cannot take the generated or
     * default names.
     */
    public static String nameKey = "Name";

    public static String classKey = "Class";
    
    /*
     * This is the token for the line key
     */
    public static String lineKey = "_line";

    /*
     * This is the token for the extends key
     */
    public static String extendsKey = "extends";

    /**
     * <p>
     * This is a keyword for the default entry, set in the properties by the main
     * processing code, before fetching the interface keyword for the entire entry
     */
    public static String defaultStanzaName = "_default";
    
    /**
     * This is the name of default stanza of the type that contains no keywords. This is
     * used to allow default detection without using dummy values in other fields.
     */
    public static String defaultNoStanzaName = "_none"; 
}
