package com.ibm.webos.plugin;

import com.ibm.webos.api.AssemblerPluggable;
import com.ibm.webos.api.DependencyPluggable;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.PreprocessorPluggable;
import com.ibm.webos.util.StringTokenData;

import java.util.Map;

/**
 * This implementation gives configuration parameters to the PublishServer, controlling
 * preparsing and preprocessing functions. It extends BaseProcessProperties with the
 * preprocessor, dependency and assembler pluggables.
 *
 * @see com.ibm.webos.plugin.BaseProcessProperties
 */
public class PublishProcessProperties extends BaseProcessProperties {

    /** Stanza keyword identifying the PreprocessorPluggable */
				String wrapperParserName = null;

				/** Stanza keyword identifying the DependencyPluggable */
				String dependencyParserName = null;
    /** Stanza keyword identifying the AssemblerPluggable */
				String assemblerName = null;


				/** Flag set when a preprocessor or dependency pluggable is loaded */
				boolean doPreParse = false;
    /** Flag set when an assembler pluggable is loaded */
				boolean doAssemble = false;

				/** Pluggable reflection Class */
				static Class preprocessorClass;
   	/** Pluggable reflection Class */
	   static Class dependencyClass;
    /** Pluggable reflection Class */
				static Class assemblerClass;

				/**
					* Utility method used by init method.
					* @param tokenMap the config parameter keywords found in the stanza
					*/
				protected void setConfigTokens(Map tokenMap) {
      // Base keywords are registered first, and the three below are added to them.
      super.setConfigTokens(tokenMap);
						tokenMap.put("preprocessor", new StringTokenData() {
										protected boolean setValue(String value) {
            wrapperParserName = value;
            return true;
										}
								});
      tokenMap.put("dependency", new StringTokenData() {
										protected boolean setValue(String value) {
            dependencyParserName = value;
            return true;
        }
								});
						tokenMap.put("assembler", new StringTokenData() {
										protected boolean setValue(String value) {
            assemblerName = value;
            return true;
										}
								});
				}

				protected boolean doinit() {
						
						boolean rc;
						
						rc = super.doinit();


						// When source is not read, each pluggable name is checked against
						// read-from-source=true, and all results accumulate in rc.
						if (!isReadFromSource()) {
            rc &= checkStringConflict("wrapper-parser", wrapperParserName, "read-from-source", "true");
            rc &= checkStringConflict("dependency-parser", dependencyParserName, "read-from-source", "true");
            rc &= checkStringConflict("assembler", assemblerName, "read-from-source", "true");
						} else {
            // With assembler set to no value, the assemble-to-sink and rename-assembled settings
            // are reported through logit.
            if (isNoValue(assemblerName)) {
								if (isAssembledToSink()) {
            			rc = logit("assemble-to-sink", "true", "assembler", "none");
								}
								if (getSinkExtension() != null) {
            			rc = logit("rename-assembled", getSinkExtension(),
																				"assembler", "none");
      }
						}
						}

        
						// Runs even when earlier checks failed, so pluggable loading errors are
						// reported in the same pass.
						rc &= loadPluggables();

      return rc;

				}

				/**
					* Retrieves the pluggables described by the configuration parameters.<p>
					* If a parser or assembler pluggable cannot be loaded, the result is false.<p>
					* The Pluggables are added to the ProcessProperties's parameter map when
					* all of them loaded successfully.
					* @return <b>true</b> if all pluggables loaded successfully, <b>false</b>
					* otherwise.
					*/

				protected final boolean loadPluggables() {

						boolean rc = true;
						PreprocessorPluggable wrapperParser = null;
						DependencyPluggable dependencyParser = null;
						AssemblerPluggable assembler = null;
						// A name with no value skips both loading and the null check, leaving that
						// feature off.
						if (!isNoValue(wrapperParserName))
						{
 							try
								{
									// The Class lookup is cached in a static field on first use.
									wrapperParser = (PreprocessorPluggable)
												 getPluggable(wrapperParserName, ( (preprocessorClass == null) ?
 											             (preprocessorClass = classForName("com.ibm.webos.api.PreprocessorPluggable"))
																		: preprocessorClass));
								} catch (PluggableException pe)
                  {
                  		// a missing pluggable is reported by checkForNull
                  }

 				rc &= checkForNull(wrapperParser, "wrapper-parser", wrapperParserName);
						}

						if (!isNoValue(dependencyParserName))
						{
 							try
								{
									dependencyParser = (DependencyPluggable)
												 getPluggable(dependencyParserName, ( (dependencyClass == null) ?
 											             (dependencyClass = classForName("com.ibm.webos.api.DependencyPluggable"))
																							: dependencyClass));
								} catch (PluggableException pe)
                  {
                  		// a missing pluggable is reported by checkForNull
                  }


 				rc &= checkForNull(dependencyParser, "dependency-parser", dependencyParserName);
						}

						if (!isNoValue(assemblerName)) {
 							try
								{
									assembler = (AssemblerPluggable)
												 getPluggable(assemblerName, ( (assemblerClass == null) ?
 											             (assemblerClass = classForName("com.ibm.webos.api.AssemblerPluggable"))
																		: assemblerClass));
								} catch (PluggableException pe)
                  {
                  		// a missing pluggable is reported by checkForNull
                  }

							rc &= checkForNull(assembler, "assembler", assemblerName);
						}

						// The map and flags change only when every configured pluggable loaded, so
						// a partial set is never published.
						if (rc) 
          {
							if (wrapperParser != null)
                    {
                    		// Either a preprocessor or a dependency pluggable enables pre-parsing.
                    		doPreParse = true;
                    		map.put("preprocessor", wrapperParser);
                    }
							if (dependencyParser != null)
                    {
                    		doPreParse = true;
                    		map.put("dependency", dependencyParser);
                    }
							if (assembler != null)
                    {
                    		doAssemble = true;
                    		map.put("assembler", assembler);
            }
          }

						return rc;

					}

    /** Returns the value of the doPreParse flag */
				public boolean isPreParsed() {
						return doPreParse;
				}

    /** Returns the value of the doAssemble flag */
				public boolean isAssembled() {
						return doAssemble;
				}

    /**
     * Method for classForName throwing unchecked exception
     *
     * @param name the name of a class
     *
     * @return A Class object.
     */

				static Class classForName(String name) {
						// Wraps the checked exception in an Error so callers can use it inline
						// without a try block.
						try {
                return Class.forName(name);
						} catch(ClassNotFoundException ex) {
                    throw new NoClassDefFoundError(ex.getMessage());
						}
				}

}
