package com.ibm.webos.plugin;

import com.ibm.webos.api.AssemblerAPIInterface;
import com.ibm.webos.api.AssemblerPluggable;
import com.ibm.webos.api.DependencyAPIInterface;
import com.ibm.webos.api.DependencyPluggable;
import com.ibm.webos.api.ExtensionPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.PreprocessorAPIInterface;
import com.ibm.webos.api.PreprocessorPluggable;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/**
 * An extension pluggable is associated with objects by their extension.
 * It specifies the names of the pluggables that process the object, and
 * the operations for which it is appropriate, using the following
 * keywords:
 *
 * <pre>
 * --------------------------------------------------------
 * 
 *  extension           <extension list>
 *
 *    The extensions this pluggable applies to.
 *
 *  read-from-source    boolean
 * 
 *    This property determines if the object gets
 *    read in from the source.
 *
 * 
 *  preprocessor        <parser name> | none
 *
 *    The specified parser is used for wrapper parsing.
 * 
 *    This keyword is only valid if read-from-source
 *    is true
 * 
 *  dependency          <parser name>  | none
 * 
 *    The specified parser is used for dependency parsing.
 * 
 *    This keyword is only valid if read-from-source
 *    is true
 *
 * 
 *  assembler           <parser name>  | none
 * 
 *    The specified parser is used for assembly.
 *
 *    This keyword is only valid if read-from-source
 *    is true
 * 
 *  source-to-sink      <boolean>
 * 
 *    Whether the source version of the object is
 *    written to the sink.
 * 
 *    This keyword may only be true if read-from-source
 *    is true
 * 
 *  assemble-to-sink    <boolean> 
 * 
 *    If this is true, the assembled version of the object
 *    will be written to the sink.
 * 
 *    This keyword is only valid if read-from-source is
 *    true and an assembler is specified.
 * 
 *  rename-assembled    <new name> | none
 * 
 *    The name extension for the assembled version of the
 *    object written to the sink.
 * 
 *    This keyword is only valid if assemble-to-sink
 *    is true.
 *
 *  top-level           <boolean>
 *
 *    Whether the object supports being a top level object.
 * 
 * --------------------------------------------------------
 * </pre>
 *
 * If both source-to-sink and assemble-to-sink are true, rename-assembled
 * must be given, otherwise both versions would be written to the sink
 * with the same name.
 */


public class Extension extends GenericPluggable implements ExtensionPluggable {
  
  /**
   * The defaultExtension object is the class assigned to extension
   * pluggables that are not declared
   */
  public static final ExtensionPluggable defaultExtension = new DefaultExtension();
  
  /**
   * The pluggable path
   */
  static final String PluggablePath = "com.ibm.webos.api.";
  
  /**
   * The interface names
   */
  static final String WrapperInterfaceName     = PluggablePath + "PreprocessorPluggable";
  static final String DependencyInterfaceName  = PluggablePath + "DependencyPluggable";
  static final String AssemblerInterfaceName   = PluggablePath + "AssemblerPluggable";
  
	/**
	 * The extensions this extension pluggable applies to
	 */
	public String[] extensionList = null;
	
	/**
	 * The value the created sink object should have
	 */ 
	public String                   sinkExtension = null;
	
  /**
   * Whether to read the object from the source and write it to the sink
   */
  boolean                         readFromSource          = true;
  boolean                         sourceToSink            = true;
  boolean                         assembleToSink          = false;
  boolean                         checkSourceToSinkError  = false;
  
  /**
   * Whether the object supports being a top level object
   */
  public boolean                  topLevel                = false;
  
  /**
   * Names of the three parsing/assembling pluggables that should be called
   * for this object.
   *
   * If a name is null or none, the function for that pluggable will not be performed
   */
  String wrapperParserName = null;
  String dependencyParserName = null;
  String assemblerName = null;
  
  private PreprocessorPluggable wrapperParser = null;
  private DependencyPluggable dependencyParser = null;
  private AssemblerPluggable assembler = null;
  private boolean errorFound;
  
  public void init(PluggableConfig config) throws PluggableException {
    super.init(config);
    HashMap map = new HashMap(8);
    map.put("extension",new StringArrayTokenData()
            {
	      protected boolean setValue(String[] v)
	      {extensionList = v; return(true);}
            });
    map.put("read-from-source",new BooleanTokenData()
            {
	      protected boolean setValue(boolean v) 
	      { readFromSource = v;return(true); }
            });
    map.put("preprocessor",new StringTokenData()
            {
	      protected boolean setValue(String v)
	      {wrapperParserName = v; return(true);}
            });
    map.put("dependency",new StringTokenData()
            {
	      protected boolean setValue(String v)
	      {dependencyParserName = v; return(true);}
            });
    map.put("assembler",new StringTokenData()
            {
	      protected boolean setValue(String v)
	      {assemblerName= v; return(true);}
            });
    map.put("source-to-sink",new BooleanTokenData()
            {
	      protected boolean setValue(boolean v) 
	      { checkSourceToSinkError = true; sourceToSink = v;return(true); }
            });
    map.put("assemble-to-sink",new BooleanTokenData()
            {
	      protected boolean setValue(boolean v) 
	      { assembleToSink = v;return(true); }
            });
    map.put("rename-assembled",new StringTokenData(){
      protected boolean setValue(String v)
      {sinkExtension = v; return(true);}
    });
    map.put("top-level",new BooleanTokenData()
            {
	      protected boolean setValue(boolean v) 
	      { topLevel = v;return(true); }
            });
    
    boolean success = verifyCompleteStanza(map);
    if(!success)
      {
        throw new PluggableException(config,"failed initialization");
      }
    if(!readFromSource)
      {
        success &= checkStringConfict("wrapper-parser",wrapperParserName,"read-from-source","true");
        success &= checkStringConfict("dependency-parser",dependencyParserName,"read-from-source","true");
        success &= checkStringConfict("assembler",assemblerName,"read-from-source","true");
        if(checkSourceToSinkError)
	  if(sourceToSink)
            success &= logit("source-to-sink","true","read-from-source","true");
        if(assembleToSink)
	  success &= logit("assemble-to-sink","true","read-from-source","true");
        if(sinkExtension != null)
	  success &= logit("rename-assembled",sinkExtension,"read-from-source","true");
      } else {
        if(isNoValue(assemblerName))
	  {
            if(assembleToSink)
	      success &= logit("assemble-to-sink","true","assembler","none");
            if(sinkExtension != null)
	      success &= logit("rename-assembled",sinkExtension,"assembler","none");
	  } else {
            if(!assembleToSink)
	      {
                if(sinkExtension != null)
		  success &= logit("rename-assembled",sinkExtension,"assemble-to-sink","false");
	      } else {
		if(sourceToSink && sinkExtension == null)
		  {
		    logConfigError("Invalid state specified.  The state specified will cause both the source and assembled versions of the object to be written to the sink with the same name.  We suggest you use the rename-assembled keyword to specify a new name for the assembled version of the object.");
		    success = false;
		  }
	      }
	  }
      }
    success = success & loadPluggables();
    if(!success)
      {
        throw new PluggableException(config,"failed initialization");
      }
  }
  final boolean logit(String s1,String s2,String s3,String s4)
  {
    logConfigError("Keyword '"+s1+"' contains an invalid value '" + s2 + "'." +
                   " This value is invalid because '" + s3 +"' is '" + s4 + "'.");
    return(false);
  }
  final boolean checkStringConfict(String thisKey,String thisValue,
                                   String thatKey,String thatValue)
  {
    if(isNoValue(thisValue))
      return(true);        // no value set, so no conflict
    return(logit(thisKey,thisValue,thatKey,thatValue));
  }
  
  final boolean isNoValue(String str)
  {
    if(str == null)
      return(true);
    if(str.equals(Keywords.defaultNoStanzaName))
      return(true);
    return(false);
  }
  final boolean checkForNull(Object obj,String key,String stanza)
  {
    if(obj == null)
      {
        logConfigError("Stanza '" + stanza + "' specified by keyword " + key + " is missing or invalid");
        return(false);
      }
    return(true);
  }
  
  
  final boolean loadPluggables()
  {
    boolean success = true;
    if(!isNoValue(wrapperParserName))
      {
        try {
          wrapperParser = 
	    (PreprocessorPluggable)
	    getPluggable(wrapperParserName,
			 PreprocessorPluggable.class);
        } catch(PluggableException e) {}
        success &= checkForNull(wrapperParser,"wrapper-parser",wrapperParserName);
      }
    if(!isNoValue(dependencyParserName))
      {
        try {
          dependencyParser = 
	    (DependencyPluggable)
	    getPluggable(dependencyParserName,
			 DependencyPluggable.class);
        } catch(PluggableException e) {}
        success &= checkForNull(dependencyParser,"dependency-parser",dependencyParserName);
      }
    if(!isNoValue(assemblerName))
      {
        try {
          assembler = 
                 (AssemblerPluggable)
          getPluggable(assemblerName,
                       AssemblerPluggable.class);
        } catch(PluggableException e) {}
        success &= checkForNull(assembler,"assembler",assemblerName);
      }
    return(success);
  }
  public final boolean isReadFromSource() { return(readFromSource); }
  public final boolean isDependencyParsed() { return(dependencyParser != null); }
  public final boolean isWrapperParsed() { return(wrapperParser != null); }
  public final boolean isAssembled() { return(assembler != null); }
  public final boolean isSourceToSink() { return(sourceToSink); }
  public final boolean isAssembledToSink() { return(assembleToSink); }
  public boolean wrapperParse(Reader i,PreprocessorAPIInterface api)
    throws IOException
  {
    if(wrapperParser == null)
      {
        api.setError("Wrapper parsing not supported");
        return(false);
      }
    return(wrapperParser.parse(i,api));
  }
  public boolean dependencyParse(Reader i,DependencyAPIInterface api) 
    throws IOException
  {
    if(dependencyParser == null)
      {
        api.setError("Dependency parsing not supported");
        return(false);
      }
    return(dependencyParser.parse(i,api));
  }
  public String[] getDependencyEdges()
  {
    return(dependencyParser.getEdgeTypes());
    
  }
  public boolean assemble(Reader i,AssemblerAPIInterface api) 
    throws IOException
  {
    if(assembler == null)
      {
        api.setError("Assemble not supported");
        return(false);
      }
    return(assembler.parse(i,api));
  }
}
