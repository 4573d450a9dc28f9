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

/*************************************************/
/*                                               */
/* Parse a fragment and assemble the fragments   */
/* into the object.                              */
/*                                               */
/*************************************************/

public class Assembler extends GenericPluggable implements AssemblerPluggable {
                        

	boolean showFragmentNames = false;
	String defaultObject = null;
	String[] skip = null;

    public Assembler() {}

    /**
     * Read the stanza from the config file.  The stanza looks like this:
     * <pre>
     * assembler <class>
     * [default-included-object <file-name>]
     * [show-directives true|false]
     * [skip-fragments-beginning ::string::..]
     * </pre>
     *
     * @param config PluggableConfig object containing data from config file.
     * @exception PluggableException Unexpected errors in the data.
     */
	public void init(PluggableConfig config) throws PluggableException {
		super.init(config);

        HashMap tokens = new HashMap(2);

        tokens.put("show-directives", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                showFragmentNames = value;
                return true;
            }
        });
        tokens.put("default-included-object", new StringTokenData() {
            protected boolean setValue(String value) {
                defaultObject = value;
                return true;
            }
        });

        tokens.put("skip-fragments-beginning", new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                skip = value;
                return true;
            }
        });

		// The conflict check still runs after a failed stanza check, so both problems get logged.
		boolean rc = verifyCompleteStanza(tokens);

        // Both keywords cannot be set together. With show-directives on, directive text is never
        // buffered, so a skip match would write an empty buffer.
        if (skip != null && showFragmentNames) {
            text(4, getClass().getName(),
                 "Error", "Mutually exclusive keywords show-directives and skip-fragments-beginning found", null);
            rc = false;
        }

        if (!rc) throw new PluggableException(config, "failed initialization");
	}

	/**
	 * Parse the object, invoking assembly functions as necessary.
	 *
    * @param rdr Input stream
    * @param plugee The plugee object
    * @return true on success, false on error.
	*/
    public boolean parse(Reader rdr, AssemblerAPIInterface plugee) throws IOException {
 		FragmentParser parser = new FragmentParser();
		try {
			parser.parse(rdr, new AssemblerObject(plugee));
			return true;
		}
		catch (ParserException e) {
			log(plugee.getID(), "Error assembling " + plugee.getKey() + ": " + e.getMessage());
			plugee.setError(e.getMessage());
			return false;
		}
	}

    /**
     * Read the included fragment, using the specified name and then the
     * default names if the specified names cannot be read.
     *
     * @param name1 primary include name
     * @param name2 secondary include name, may be null
     * @param action The plugee
     */
    void doInclude(String name1, String name2, AssemblerAPIInterface action) throws IOException {
        // The fallbacks are tried in order: name1, name2, this assembler's
        // default-included-object, then the plugee's global default. The first one that succeeds
        // stops the chain. Each failed name is appended to the message; for example, "/a" and "/d"
        // both failing gives "Cannot find any of the included objects '/a, /d'".
        if (!writeObject(name1, action)) {
            boolean rc = false;
            String errmsg = name1;
            if (name2 != null) {
                rc = writeObject(name2, action);
                if (!rc) errmsg += ", " + name2;
            }
            if (!rc && defaultObject != null) {
                rc = writeObject(defaultObject, action);
                if (!rc) errmsg += ", " + defaultObject;
            }
            if (!rc) {
                String globalDefault = action.getDefaultObjectName();
                if (globalDefault != null) {
                    rc = writeObject(globalDefault, action);
                    if (!rc) errmsg += ", " + globalDefault;
                }
            }
            
            if (!rc) throw new IOException("Cannot find any of the included objects '" + errmsg + "'");
        }
    }

    /**
     * Only FileNotFoundException counts as "not found" and moves on to the next fallback. Any
     * other IOException propagates and ends the include.
     */
    static boolean writeObject(String thename, AssemblerAPIInterface action) throws IOException {
        try {
            action.writeObject(thename);
        }
        catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }

	/****************************************************************************/
	/* AssemblerObject: This inner class handles the fragment parsing && events */
	/****************************************************************************/

	class AssemblerObject implements FragmentParserInterface {

        // The data sink
		AssemblerAPIInterface action;
        // Buffers the fragment directive when skip strings are configured.
        // If the fragment name begins with a skip string, the buffered directive
        // is written to the document instead of the fragment; otherwise the
        // directive is discarded and the fragment is included.
        CharArrayWriter tag = null;

		AssemblerObject(AssemblerAPIInterface act) {
            action = act;
            // The buffer is allocated only when skip prefixes are configured. Every use of tag is
            // guarded by the same condition.
            if (skip != null) tag = new CharArrayWriter();
        }

        /**
         * API Method to write remaining data back to client
         *
         * @param data Data buffer
         * @param start Index of start character.
         * @param len Number of characters to write.
         * @exception IOException Error writing data.
         */
		public void write(char[] data, int start, int len) throws IOException {
			action.write(data, start, len);
		}

        /**
         * API Method to write out fragment directives
         * @param data Data buffer
         * @param start Index of start character.
         * @param len Number of characters to write.
         * @exception IOException Error writing data.
         */
		public void writeFragmentTag(char[] data, int start, int len) throws IOException {
            // With show-directives set, directive text goes straight to the output. With skip
            // prefixes set, it is held until writeFragment decides. With neither set, it is
            // dropped. init rejects having both set, so tag exists whenever the skip branch runs.
            if (showFragmentNames) write(data, start, len);
            else if (skip != null) {
                tag.write(data, start, len);
            }
		}
        
        /**
         * API Method to write assemble next fragment
         * @param name1 Fragment name
         * @param name2 Alternate fragment name
         * @exception IOException Error writing data.
         */
		public void writeFragment(String name1, String name2) throws IOException {
            boolean doinclude = true;
            if (name1.charAt(0) != '/') { name1 = "/" + name1; }
            // Skip prefixes are tested against the name after the leading slash is added. The
            // first prefix that matches wins, and the buffered directive text is written in place
            // of the fragment.
            if (skip != null) {
                for (int i = 0; i < skip.length; ++i) {
                    if (name1.startsWith(skip[i])) {
                        action.write(tag.toCharArray(), 0, tag.size());
                        doinclude = false;
                        break;
                    }
                }
                // The buffer is cleared after every fragment, whether or not it was written, so
                // directive text never carries over into the decision for the next fragment.
                tag.reset();
            }
            if (doinclude) doInclude(name1, name2, action);
		}
	}

}
