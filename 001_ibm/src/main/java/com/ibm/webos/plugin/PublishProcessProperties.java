package com.ibm.webos.plugin;

import com.ibm.webos.api.AssemblerPluggable;
import com.ibm.webos.api.DependencyPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.PreprocessorPluggable;
import com.ibm.webos.util.StringTokenData;

import java.util.Map;

/**
 * This pluggable, <code>com.ibm.webos.plugin.PublishProcessProperties</code>,
 * is used as a map of which pluggable objects to use to process a resource.
 * The defaults are:
 * <ul><li>no preprocessor parser</li>
 * <li>no dependency parser</li>
 * <li>no assembly or transcoding done</li>
 * </ul>
 * <p>
 * The configuration format is as follows
 * <p>
 * <code>
 * pluggableStanza:  "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     preprocessorEntry ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     preprocessorEntry ";" dependencyEntry ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     preprocessorEntry ";" dependencyEntry ";" assemblerEntry ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     preprocessorEntry ";" assemblerEntry ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     dependencyEntry ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     dependencyEntry ";" assemblerEntry ";"<br>
 *                   | "pluggable" "=" "com.ibm.webos.plugin.PublishProcessProperties" ";"
 *                     assemblerEntry ";"<br>
 * preprocessorEntry:"preprocessor" "=" preprocessorObjectName<br>
 * dependencyEntry: "dependency" "=" dependencyObjectName<br>
 * assemblerEntry:  "assembler" "=" assemblerObjectName<br>
 * </code>
 * <p>
 * <strong>preprocessor:</strong> Name of the pluggable to use for preprocessing the source resource.
 * <p>
 * <strong>dependency:</strong> Name of the pluggable to use for determining the dependencies of the source resource.
 * <p>
 * <strong>assembler:</strong> Name of the pluggable to use for assembling and transcoding the source resource.
 * <p>
 * Example:
 *
 * <code>
 *   pluggable=com.ibm.webos.plugin.PublishProcessProperties;
 *       name= ssi_prop;
 *       preprocessor= ssi_parse;
 *       dependency= ssi_parse;
 * </code>
 * @see BaseProcessProperties
 */
public class PublishProcessProperties 
   extends BaseProcessProperties 
{
   /**
    * These hold the configured names and stay null when the keyword is absent.
    */
   String wrapperParserName = null;
   String dependencyParserName = null;
   String assemblerName = null;
   boolean doPreParse=false;
   boolean doAssemble=false;
	
   /**
	* Defines the callbacks connecting the properties <code>preprocessor</code>,
	* <code>dependency</code> and <code>assembler</code> to the names of
	* the pluggables to use
    * @see StringTokenData
    */
	protected void setConfigTokens(Map tokens) {
		// The base tokens go into the same map first; the three keywords here are added to them.
		super.setConfigTokens(tokens);
		final PublishProcessProperties thePPPObject = this;

		tokens.put("preprocessor", new StringTokenData() {
			protected boolean setValue(String value) {
				thePPPObject.wrapperParserName = value;
				return true;
			}
		});
		tokens.put("dependency", new StringTokenData() {
			protected boolean setValue(String value) {
				thePPPObject.dependencyParserName = value;
				return true;
			}
		});
		tokens.put("assembler", new StringTokenData() {
			protected boolean setValue(String value) {
				thePPPObject.assemblerName = value;
				return true;
			}
		});
	}

   /**
    * Does some additional verification of the initialization parameters
    * defined in <code>config</code>
    */
   protected boolean doinit() {
		boolean rc= super.doinit();
		// Without read-from-source, naming any of the three pluggables is checked as a conflict.
		// &= keeps every check running so all conflicts are reported. The labels wrapper-parser
		// and dependency-parser differ from the keywords preprocessor and dependency.
		if (!isReadFromSource()) {
		    rc&= checkStringConflict("wrapper-parser", wrapperParserName, "read-from-source","true");
		    rc&= checkStringConflict("dependency-parser", dependencyParserName, "read-from-source","true");
		    rc&= checkStringConflict("assembler", assemblerName, "read-from-source","true");
		} else {
			if (isNoValue(assemblerName)) {
				// With read-from-source but no assembler, the assemble-to-sink and
				// rename-assembled settings are reported against assembler=none.
				if (isAssembledToSink()) rc=logit("assemble-to-sink", "true", "assembler", "none");
				if (getSinkExtension() != null) rc=logit("rename-assembled", getSinkExtension(), "assembler", "none");
			}
		}
	    // Loading runs even after earlier failures, so lookup problems are reported alongside
	    // them.
	    rc&= loadPluggables();
		return rc;
   }
	
   /**
    * Loads the pluggable objects defined in this stanza
    */
    protected final boolean loadPluggables() {
    	boolean rc=true;
   	    PreprocessorPluggable wrapperParser=null;
   	    DependencyPluggable dependencyParser=null;
   	    AssemblerPluggable assembler=null;
   	    
    	// Names for which isNoValue holds are skipped, and that stage stays unset.
    	if (!isNoValue(wrapperParserName)) {
			try {
				wrapperParser = (PreprocessorPluggable) getPluggable(wrapperParserName, PreprocessorPluggable.class);
			} catch (PluggableException e) {
			}
			// A PluggableException from the lookup is dropped. The resulting null is reported here
			// instead, so one bad name does not stop checks of the others.
			rc &= checkForNull(wrapperParser, "wrapper-parser", wrapperParserName);
    	}
    	if (!isNoValue(dependencyParserName)) {
			try {
				dependencyParser = (DependencyPluggable) getPluggable(dependencyParserName, DependencyPluggable.class);
			} catch (PluggableException e) {
			}
			rc &= checkForNull(dependencyParser, "dependency-parser", dependencyParserName);
    	}
    	if (!isNoValue(assemblerName)) {
			try {
				assembler = (AssemblerPluggable) getPluggable(assemblerName, AssemblerPluggable.class);
			} catch (PluggableException e) {
			}
			rc &= checkForNull(assembler, "assembler", assemblerName);
    	}
    	// The map and flags change only when every named pluggable resolved. A partial failure
    	// registers none of them.
    	if (rc) {
    		if (wrapperParser != null) {
    			doPreParse=true;
    			map.put("preprocessor", wrapperParser);
    		}
    		if (dependencyParser != null) {
    			// Either a preprocessor or a dependency parser makes isPreParsed true.
    			doPreParse=true;
    			map.put("dependency",dependencyParser);
    		}
    		if (assembler != null) {
    			doAssemble=true;
    			map.put("assembler",assembler);
    		}
        }
        return rc;
    }

	public boolean isPreParsed(){
		return doPreParse;
	}
     
	public boolean isAssembled(){
		return doAssemble;
	}

}
