/*
 * Holds a pluggable's processing settings, filled from configuration tokens during init. init
 * builds a token map whose handlers write into this object's fields or into the field map, passes
 * it to the inherited verifyCompleteStanza, then calls doinit to check that the settings fit
 * together. A false result from either step is raised as a PluggableException. The getters answer
 * from the fields and from map, so configured values only show up after init has run.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ProcessProperties;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.Keywords;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a base class for any ProcessProperties implementation.
 * It manages the configured processing properties of a pluggable.
 */
public  class BaseProcessProperties extends GenericPluggable
  implements ProcessProperties
{
    /**
       Shared instance holding the default properties
    */
    public final static BaseProcessProperties	defaultProcessProperties = new BaseProcessProperties();

    /**
     * Set only by the "extension" token handler; stays null if that token is never applied.
     */
    public String 			keyList[] = null;
    public String			sinkExtension = null;
    boolean	 			readFromSource = true;
    boolean	 			sourceToSink = true;
    boolean				assembleToSink = false;
    /**
     * Records that source-to-sink was given explicitly, so doinit can tell a configured true from
     * the default true.
     */
    boolean				checkSourceToSinkError = false;

    /**
     * Backs getProcessProperty; holds "top-level" and, once configured, "rename-assembled".
     */
    public HashMap 			map = new HashMap(20);

    protected void	setDefaultMap()
      {
        // Puts top-level into the field map as false, so it reads false even when the token is
        // absent.
        map.put("top-level", new Boolean(false));
      }

    protected void	setConfigTokens(Map map)
      {
        // The parameter map shadows the field, so the handlers below go into the caller's token
        // map, while setDefaultMap writes the field map.
        setDefaultMap();

        /*
          'extension': the list of extensions handled by this pluggable.
        */

        map.put("extension", new StringArrayTokenData()
		{
		  protected boolean setValue(String[] value)
		    {
		      keyList = value;
		      return true;
		    }
		});

        /*	'read-from-source': whether input is read from a source.
		When false, source-to-sink, assemble-to-sink and rename-assembled
		must not be set.
        */
        map.put("read-from-source", new BooleanTokenData()
		{
		  protected boolean setValue(boolean value)
		    {
		      readFromSource = value;
		      return true;
		    }
		});

        /*
	  'source-to-sink': source data is written directly to the sink.

	  default: true
        */
        map.put("source-to-sink", new BooleanTokenData()
		{
		  protected boolean setValue(boolean value)
		    {
			// Without this flag, read-from-source=false would always clash with the default
			// source-to-sink of true.
			checkSourceToSinkError = true;
		      sourceToSink = value;
		      return true;
		    }
		});

        map.put("assemble-to-sink", new BooleanTokenData()
		{
		  protected boolean setValue(boolean value)
		    {
		      assembleToSink = value;
		      return true;
		    }
		});

        map.put( "rename-assembled", new StringTokenData()
	    {
		// Stored in the field map rather than a field, so getSinkExtension reads it back through
		// getProcessProperty.
		protected boolean setValue(String value) {

	        /*
		  Store the extension used for the assembled output
		*/
		    BaseProcessProperties.this.map.put("rename-assembled", value);
		    return true;
		}
	    });

        map.put("top-level", new BooleanTokenData()
		{
		  protected boolean setValue(boolean value)
		    {
		      // Replaces the default false set by setDefaultMap.
		      BaseProcessProperties.this.map.put("top-level", new Boolean(value));
		      return true;
		    }
		});
      }


      public	void			init(PluggableConfig config)
	throws PluggableException
        {
          super.init(config);

          // A fresh token map per init call; only the handlers' side effects on this object
          // outlive it.
          HashMap map = new HashMap(10);
	  setConfigTokens(map);
          boolean rc = verifyCompleteStanza(map);
          if (rc) {
		// doinit runs only when the stanza checks succeeded.
		rc = doinit();
	  }
	  if( !rc ) throw new PluggableException(config, "failed initialization");
        }

	protected boolean doinit()
	  {
	    boolean rc = true;

          // Each conflict is logged and sets rc to false; checking goes on, so every conflict in
          // one stanza gets reported.
          if( !isReadFromSource() ) {
	    if (checkSourceToSinkError && isSourceToSink()){
	      rc = logit("source-to-sink", "true", "read-from-source", "true");
	    }
	    if( isAssembledToSink() ){
	      rc = logit("assemble-to-sink", "true", "read-from-source", "true");
	    }
            // 'rename-assembled' requires 'read-from-source'
            if( getSinkExtension() != null ) {
	      rc = logit("rename-assembled", getSinkExtension(), "read-from-source", "true");
	    }
	  }
          else {
	    // rename-assembled only makes sense when output is assembled.
	    if( !isAssembledToSink() ) {
	         if( getSinkExtension() != null ) {
			rc = logit("rename-assembled", getSinkExtension(), "assemble-to-sink", "false");
	         }
	    }
	    else if( isSourceToSink() && getSinkExtension() == null ) {
		// Example: read-from-source true, assemble-to-sink true, source-to-sink left at its
		// default true, and no rename-assembled leads here, and init throws.
		logConfigError("EXT01", null, null);
		rc = false;
	     }
	  }
	  return rc;
	}

      protected final boolean logit( String errorKeyword, String errorValue,
				     String otherKeyword, String otherValue )
	{
		// The leading null fills the first message slot; always returns false so callers can
		// assign the result to rc.
		logConfigError("EXT02", new Object[]{null, errorKeyword, errorValue, otherKeyword, otherValue});
		return false;
	}

      protected final boolean	isNoValue( String val )
	{
	  if( val == null ) return true;
	  // A value equal to Keywords.defaultNoStanzaName counts as absent, the same as null.
	  if( val.equals(Keywords.defaultNoStanzaName) ) return true;
	  return false;
	}

      protected final boolean	checkForNull(Object o, String keyword, String value)
	{
	  if (o == null) {
	    // Note that the value comes before the keyword in the message arguments.
	    logConfigError("EXT03", new Object[]{null,value,keyword});
	    return false;
          }
	  return true;
	}

      protected final boolean checkStringConflict( String errorKeyword, String errorValue,
						   String otherKeyword, String otherValue )
	{
	  // An absent value cannot conflict, so this returns true without logging.
	  if( isNoValue(errorValue) ) return true;
	  return logit(errorKeyword, errorValue, otherKeyword, otherValue);
	}

    public static boolean getBooleanValue(String key, boolean def, ProcessProperties p)
      {
        Boolean rc = null;
        rc = (Boolean)p.getProcessProperty(key);
        // Returns def for a key that is absent; a value that is present is cast to Boolean.
        if (rc == null) return def;
        return rc.booleanValue();
      }

    public boolean	checkForValue(String key)
      {
	Object rc = null;
	rc = getProcessProperty(key);
	// Also false for a key that is present but mapped to null.
	if( rc == null ) return false;
	return true;
      }

     public Map		getPropertiesMap()
      {
        // Returns the field itself, not a copy.
        return map;
      }

    public String[]	getKeyList()
      {
        return keyList;
      }

    public Object	getProcessProperty(String key)
      {
        return map.get(key);
      }


    public boolean	isReadFromSource()
      {
        return readFromSource;
      }

    /**
     * Fixed answers here, independent of configuration.
     */
    public boolean	isPreParsed() { return false; }

    public boolean	isAssembled() { return false; }

    public boolean  	isSourceToSink() { return sourceToSink; }


    public boolean	isAssembledToSink() { return assembleToSink; }

    public final String	getSinkExtension()
      {
        // Null until a rename-assembled token has been applied.
        return (String)getProcessProperty("rename-assembled");
      }
};
