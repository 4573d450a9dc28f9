package com.ibm.webos.api;

import java.util.Map;

/**
 * The ProcessProperties interface defines the core set of
 * runtime API's made available to pluggable components (such as Parsers),
 * which are executed at execution points during the processing of a document.
 * The parsers fall into the following "phases" (where "document" refers to
 * the root document being processed):
 *
 * <li>PRE-PARSE (before a document's data is read from a source io stream).
 * <li>PARSE (as a document's data passes from a source to sink stream).
 * <li>ASSEMBLE (after a document's data arrives in the sink stream).
 *
 * <br>The ProcessProperties interface is used to provide information obtained 
 * from the source document (i.e mirror data) and runtime information to Parsers 
 * such that they can make decisions on how to parse a document.  Some properties are
 * only set at certain runtime phases -- such as pre-parse properties which are made 
 * available to pre-parsers.
 * 
 * <br>Implicit properties of parsing are:
 * <ul><li><b>SOURCE_TO_SINK</b>  A parse operation from read from an InputStream (aka the source)
 * and write to an OutputStream (aka the sink)</li>
 * <li><b>ASSEMBLED_TO_SINK</b>  A parse operation from read from an AssemblyInputStream (aka the source)
 * and write to an OutputStream (aka the sink)</li>
 * <li><b>READ_FROM_SOURCE</b> The parse operation will read data directly from an InputStream</li>
 * <li><b>PRE-PARSED</b> The document has gone through a pre-parse operation</li>
 * <li><b>ASSEMBLED</b> The data in the source representing the document is in an AssemblyInputStream</li>
 * </ul></br>
 *
 */
public interface ProcessProperties extends Pluggable { 

	

    /**
     * Processing properties are a set of properties associated with the different phases of processing a document.
     * This method returns all the properties that are associated with the current phase of processing.  These properties
     * the root document associated with the Parser's session.
     *
     * @return Map   The properties associated with the current processing phase of the root document.
     */
	
    public abstract Map getPropertiesMap();


    /**
     * Get an array of all the valid processing properties.  Not all of these
     * properties may be set, since not all properties are set at every phase of 
     * processing (e.g. some are set before the PARSE event occurs, other afterwards).
     * 
     * @return	String[]  containing all possible processing property names
     */
    public String[] getKeyList();
    
    /**
     * Get a property value by name.  This is equivalent to calling getPropertiesMap().get(key).
     *
     * @param	key - The name of the property
     * @return  The value of the property, which may be a String, Boolean, etc.
     *
     */
    public abstract Object getProcessProperty(String key);

    /**
     * @return true if the document is read from its source (i.e. original document)
     */
    public abstract boolean isReadFromSource();

    /**
     * @return	true if the document has been prepared (i.e. pre-parsed) before this parse operation
     */
    public abstract boolean isPreParsed();

    /**
     * @return	true if the document data is to be read from a disassembled form (i.e. from an AssemblyInputStream)
     * This is a common case during the processing of incrementally executing parsers.
     */
    public abstract boolean isAssembled();

    /**
     * @return	true if the parse operation writes data from an InputStream source into an OutputStream
     */
    public abstract boolean isSourceToSink();

    /**
     * @return	true if the parse operation writes data from an AssemblyInputStream source into an OutputStream
     */
    public abstract boolean isAssembledToSink();

}
