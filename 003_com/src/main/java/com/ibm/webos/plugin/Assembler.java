package com.ibm.webos.plugin;

import com.ibm.webos.api.AssemblerAPIInterface;
import com.ibm.webos.api.AssemblerPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.parser.FragmentParser;
import com.ibm.webos.parser.FragmentParserInterface;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/**
 * Assembler pluggable that folds referenced fragments into the
 * assembled output.
 */
public class Assembler extends GenericPluggable implements AssemblerPluggable {

    /** option */
    boolean showFragmentNames = false;

    /** option */
    String defaultObject = null;

    /** option */
    String[] skip = null;

    /**
     * This is the config initializer that the Pluggable Framework will call
     *
     * @param cfg Properties passed in from the pluggable framework
     * @exception PluggableException If a missing property is found, a show stopping exception is thrown.
     *
     * @see #parse
     */
    public void init(PluggableConfig cfg) throws PluggableException {

	// init the base class
	super.init(cfg);

	// Capacity 2 is only a hint; the map grows to hold the three keywords.
	HashMap tokenList = new HashMap(2);
	// get a true/false value
	tokenList.put("show-directives",
		      new BooleanTokenData() {
			  protected boolean setValue(boolean b) {
			      showFragmentNames = b;
			      return true;
			  }
		      }
	);

	// get default object if defined
	tokenList.put("default-included-object",
		      new StringTokenData() {
			  protected boolean setValue(String s) {
			      defaultObject = s;
			      return true;
			  }
		      }
	);

	// get list of fragments to skip if their names match
	tokenList.put("skip-fragments-beginning",
		      new StringArrayTokenData() {
			  protected boolean setValue(String[] strings) {
			      skip = strings;
			      return true;
			  }
		      }
	);
	// Verification errors and the exclusivity check below both feed rc, so one exception reports
	// either kind.
	boolean rc = verifyCompleteStanza(tokenList);

	// These are exclusive because writeFragmentTag sends tags straight to the output when
	// show-directives is on. It buffers them only when skip is set and show-directives is off.
	if (skip != null && showFragmentNames) {
	    text(4L, this.getClass().getName(),
		 "Error", "Mutually exclusive keywords show-directives and skip-fragments-beginning found", null);
	    rc = false;
	}

	// throw an exception, if the forced error is seen
	if(!rc)
	    throw new PluggableException(cfg, "failed initialization");
    }

    /**
     * This will parse the incoming configuration fragment, fold in any
     * other fragment references, and pass tags and data to the
     * AssemblerAPIInterface.
     *
     * @param reader source of the fragment to assemble
     * @param aapii assembler interface that receives the output
     * @exception IOException Any fragment not caught will wind up here
     *                        more specific errors are kicked up through
     *                        the AssemblerAPIInterface
     * @return boolean - false if an error occurred
     */
    public boolean parse(Reader reader, AssemblerAPIInterface aapii) throws IOException {
	// create a parser object to identify fragments in the stream
	FragmentParser parser = new FragmentParser();
	try {
	    // A fresh AssemblerObject per call gives each parse its own tag buffer.
	    parser.parse(reader, new AssemblerObject(aapii));
	}
	catch (ParserException pe) {
	    // Only ParserException becomes a false return. An IOException, including an unresolved
	    // include, propagates to the caller.
	    String msg = "Error assembling " + aapii.getKey() + ": " + pe.getMessage();
	    //tell the user...
	    log(aapii.getID(), msg);
	    //and the API.
	    aapii.setError(pe.getMessage());
	    return false;
	}
	return true;
    }

    /**
     * Names are tried in a fixed order: the fragment name, its fallback, the configured default,
     * then the API default. The first one found is written. For example, with "/a" and "b" both
     * missing and no defaults, the message lists '/a, b'.
     */
    void doInclude(String objectname, String otherObjectName,
		   AssemblerAPIInterface aapii) throws IOException
    {
	if (writeObject(objectname, aapii))
	    return;
	String tried = objectname;

	if (otherObjectName != null) {
	    if (writeObject(otherObjectName, aapii))
		return;
	    tried += ", " + otherObjectName;
	}
	if (defaultObject != null) {
	    if (writeObject(defaultObject, aapii))
		return;
	    tried += ", " + defaultObject;
	}
	String defObject = aapii.getDefaultObjectName();
	if (defObject != null) {
	    if (writeObject(defObject, aapii))
		return;
	    tried += ", " + defObject;
	}
	throw new java.io.IOException("Cannot find any of the included objects '"+ tried + "'");
    }

    /**
     * tries to write the object using the assembler api
     * @return true if the object was written; false if it was not found.
     * @exception IOException on errors other than a missing object
     * @param objectname of object to retrieve
     * @param aapii to use to get object
     */
    static boolean writeObject(String objectname, AssemblerAPIInterface aapii) throws IOException {
	try {
	    // Only FileNotFoundException counts as "not found". Other IOExceptions propagate and stop
	    // the fallback chain.
	    aapii.writeObject(objectname);
	    return true;
	}
	catch(FileNotFoundException fnf) {
	    return false;
	}
    }

    class AssemblerObject implements FragmentParserInterface {
	AssemblerAPIInterface aapii;
	CharArrayWriter cw = null;

	AssemblerObject(AssemblerAPIInterface aapii) {
	    this.aapii = aapii;
	    // The tag buffer exists only when skip prefixes are configured. writeFragmentTag touches
	    // it only under the same condition.
	    if (skip != null) {
		cw = new CharArrayWriter();
	    }
	}

	public void write(char[] data, int start, int length) throws IOException {
	    aapii.write(data, start, length);
	}

	public void writeFragmentTag(char[] data, int start, int length) throws IOException {
	    if (showFragmentNames) {
		write(data, start, length);
	    } else if (skip != null) {
		cw.write(data, start, length);
	    }
	}

        public void writeFragment(String fragmentName, String defaultName) throws IOException  {
	    boolean skipf = true;

	    // Names are normalized to a leading '/', e.g. "hdr" becomes "/hdr". Skip prefixes
	    // therefore match only if they also start with '/'. An empty name throws here.
	    if (fragmentName.charAt(0) != '/')
		fragmentName = "/" + fragmentName;
	    if (skip != null) {
		// matching fragments are not included; their tag text is written instead
		for (int i=0; i<skip.length; i++) {
		    if (fragmentName.startsWith(skip[i])) {
			// A matching fragment is not included; the buffered tag text is written in its place.
			aapii.write(cw.toCharArray(), 0, cw.size());
			skipf = false;
			break;
		    }
		}
		// The buffer is cleared whether or not a prefix matched, so the next fragment starts with
		// only its own tag.
		cw.reset();
	    }
	    if (skipf) {
		doInclude(fragmentName, defaultName, aapii);
	    }
	}
    }
}
