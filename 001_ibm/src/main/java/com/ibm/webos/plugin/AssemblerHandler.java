package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.parser.FragmentParser;
import com.ibm.webos.parser.FragmentParserInterface;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.StringTokenData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
* <code>AssemblerHandler</code> processes requests for fragments. 
*/

public class AssemblerHandler extends DaemonPluggable implements HttpHandler {
                        

	protected String sourcename = null;
    protected SourcePluggable source;

    /**
     * Set up tokens.
     *
     * @param tokens Map used to hold token processing data.
     */
    protected void setConfigTokens(Map tokens) {
        super.setConfigTokens(tokens);

        tokens.put("source", new StringTokenData() {
            protected boolean setValue(String value) {
                sourcename = value;
                return true;
            }
        });
    }

    /**
    * Initializer - stanza has the following format:
    * <pre>
    *  handler <class-name> 
    * source <source-name>
    * </pre>
    *
    * @param config <code>PluggableConfig</code> object containing intialization data.
    * @exception PluggableException Missing attributes or general error
    */
	public void init(PluggableConfig config) throws PluggableException {
		super.init(config);

        HashMap tokens = new HashMap(5);
        // Subclasses add their keywords through setConfigTokens before the stanza is verified.
        setConfigTokens(tokens);

		boolean rc = verifyCompleteStanza(tokens);

        if (rc) {
            if (sourcename == null) {
                text(4, getClass().getName(),
                     "Error", "Missing required keyword 'source'", null);
                rc = false;
            }
            else {

                Class c = com.ibm.webos.api.SourcePluggable.class;
                source = (SourcePluggable)getCompletePluggable(sourcename, c);
                // A null return is treated as a missing stanza for the named source.
                if (source == null) {
                    text(4, getClass().getName(),
                         "Error", "Missing stanza for source '" + sourcename + "'", null);
                    rc = false;
                }
            }
        }

        if (!rc) throw new PluggableException(config, "failed initialization");


	}

	/**
	 * Handles get requests.
	 *
	 * @param req HttpDaemonRequest object containing the HTTP request data.
	 * @param resp HttpDaemonResponse object used to hold response data.
	*/
	public void doGet(HttpDaemonRequest req, HttpDaemonResponse resp) {
        boolean error = true;
        String object = req.getPathInfo();

        // A null or empty path info gets a 400 status. Any exception raised while assembling is
        // reported as a 404 status carrying the exception text.
        if (object != null && object.length() >= 1) {
            try {
                new AssembleFragment(object, req, resp.getOutputStream());
            }
            catch(Exception e) {
                exception(e);
                resp.setStatus(404, e.toString());
            }
        }
        else resp.setStatus(400, "Missing object name");
    }

    

    /****************************************************************************/
    /* AssembleFragment: This inner class handles the fragment parsing && events */
    /****************************************************************************/

    class AssembleFragment implements FragmentParserInterface, ReadAPIInterface {

        OutputStreamWriter outstream;
        public String id;
        public String error = "";
        Reader rdr = null;
        byte[] data = null;
        HttpDaemonRequest request;

        AssembleFragment(String name, HttpDaemonRequest req,
                         OutputStream out) throws IOException, ParserException {
            id = name;
            request = req;
            outstream = new OutputStreamWriter(out);
            // The whole assembly runs in the constructor. If it throws, the flush and close are
            // skipped.
            assemble(name);
            outstream.flush();
            outstream.close();
        }

        void assemble(String name) throws IOException, ParserException {

            if (name.charAt(0) != '/') {
                name = "/" + name;
            }

            // Nested fragments re-enter assemble and overwrite these fields. The outer parser
            // already holds the Reader it got from getReader, so this does not disturb it.
            rdr = null;
            data = null;
            // The source delivers content through the setContent callbacks. On failure, the text
            // passed to setError is included in the exception.
            if (!source.read(name, this)) {
                throw new ParserException("Cannot read " + name + ": " + error);
            }
        
            FragmentParser parser = new FragmentParser();
            parser.parse(getReader(), this);
        }

        Reader getReader() throws IOException {
            // A Reader supplied through ByteArray or CharArray content takes precedence over raw
            // bytes. Raw bytes are decoded with the platform default charset.
            if (rdr != null) return rdr;
            if (data == null) throw new IOException("Unexpectedly found NO DATA!");
            return new InputStreamReader(new ByteArrayInputStream(data));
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
            outstream.write(data, start, len);
        }

        /**
         * API Method to write out fragment directives
         * @param data Data buffer
         * @param start Index of start character.
         * @param len Number of characters to write.
         * @exception IOException Error writing data.
         */
        public void writeFragmentTag(char[] data, int start, int len) throws IOException {
        }
        
        /**
         * API Method to write assemble next fragment
         * @param name1 Fragment name
         * @param name2 Alternate fragment name
         * @exception IOException Error writing data.
         */
        public void writeFragment(String name1, String name2) throws IOException {
            String name = name1;
            try {
                // Only an IOException on the primary name leads to a retry with name2. A
                // ParserException is not retried. name records which name was in use, so the error
                // message reports the right one.
                try {
                    assemble(name);
                }
                catch(IOException e) {
                    System.out.println("Error assembling "
                                       + name1 + "(" + e.toString() + ") trying default named " + name2);
                    assemble(name = name2);
                }


            }
            catch(ParserException e) {
                throw new IOException("Error parsing fragment "
                                      + name + ": " + e.toString());
            }
        }


        /**
         * @return the ID
         */
        public String getID() {
            return id;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setContent(byte[] buf, int index, int len) {
            // The slice is copied, so the caller may reuse buf afterwards.
            data = new byte[len];
            System.arraycopy(buf, index, data, 0, len);
        }

        public void setContent(byte[] buf) {
            // The array is kept by reference, not copied.
            data = buf;
        }

        public void setContent(ByteArray buf) {
            rdr = buf.getReader();
        }

        public void setContent(CharArray buf) {
            rdr = buf.getReader();
        }

        public void setHeaders(CharArray headers) {
        }

        public void setNewName(String name) {
        }

        public HttpDaemonRequest getHttpRequest() { return request; }
    }




}
