package com.ibm.webos.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Gets the "stanzas" from a config file.
 * A config file consists of 0 or more "stanzas" and "include" lines.
 * A stanza has an open brace `{' on its first line.  The contents follow on
 * the following lines in a format suitable for SpecialProperties.  A close
 * brace line ends the stanza.  The stanza is stored under its "name" value;
 * a stanza without a name is given a name of _Generated<n>, where n is an
 * incremental value starting at 0.
 * <p>
 * An "include" line names another config file to read.  A relative name is
 * taken relative to the directory of the including file, and a <token> in
 * the name is replaced with the system property of that name.
 * <p>
 * Lines starting with the comment char or '!' are ignored.
 */
public class IniFile implements LogMsgType, UtilLog {    
    /** character to start a comment line
     */
	public static char commentChar = '#';
    
    /** prefix for generated stanza names
	 */
	private static final String generatedName = "_Generated";
    
    /** defaults for stanza in config file
     */
	public static Properties defaultStanzaProperties = 
	    new Properties();
    static {
        // These defaults name the stanza "_default" and use line "-1", the same marker given to
        // stanzas that were not read from a file.
        defaultStanzaProperties.put(Keywords.nameKey,
            Keywords.defaultStanzaName);
        defaultStanzaProperties.put(Keywords.lineKey,
            "-1");
    }
	
	/**
	 * retrieve stanza name, type and line number from a properties set
	 */
	public static String getIniFileInfo(Properties props) {
		return getIniFileInfo(props.getProperty(Keywords.nameKey),
			props.getProperty(Keywords.typeKey),
			props.getProperty(Keywords.lineKey));
	}
    
	/**
	 * retrieve stanza name, type and line number from a TokenMap
	 */
	public static String getIniFileInfo(TokenMap txp) {
		return getIniFileInfo(txp.getInitParameter(Keywords.nameKey),
			txp.getInitParameter(Keywords.typeKey),
			txp.getInitParameter(Keywords.lineKey));
	}
    
	/**
	 * private routine for getting Info from a IniFile record
	 */
	private static String getIniFileInfo(String name, String type, String location) {	
		// For example, name "web", type "server" and location "12" give "web:server(12) ", with
		// the trailing space kept.
		if (name == null) name = "?";
		if (type != null) {
			name += ":"+type;
		}
		return name+"("+location+") ";
	}

	/** table of config entries */
	protected HashMap initable = new HashMap(20);
    
	/** true if any error encountered */
	protected boolean error = false;

	/** log for reporting messages */
	protected LogInterface log;
	
	/** counter for generated stanza names
	  */
	private int generatedIndex = 0;
    
    /**
     * Gets values from config file with named file.
     * @param filename describes the INI file
     * @param log where to send messages
	 */
	public IniFile(String filename, LogInterface log) {
        this(filename, log, null);
    }
  
	/**
	 * Gets values from config file.
	 *
     * @param filename describes the INI file
     * @param log where to send messages
     * @param servertype key under which the stanza header name is stored, or null
     */
	protected IniFile(String filename, LogInterface log, String servertype) {
		this.log = log;
		// A null file name leaves an empty table with no error, ready for addStanza.
		if (filename == null) return;

		// extends is resolved only after every file, includes too, has been read, so a stanza can
		// extend one defined later or in another file.
		if (!readFile(filename, servertype)) 
                error = true;
            else {
                // readfile succeeds, handle extends
                handleExtends();
                // The success message is logged only if no extends target was missing.
                if (!error) logInfo("INIFILE7", null);
            }
	}

	/**
     * Gets values from config file.
	 *
	 * @param filename
     * @param servertype
	 * @return true if no error
	 */
	private boolean readFile(String filename, String servertype)
	{
		ArrayList extraFiles = new ArrayList();
		
		// expand the file name
   		File chkFile = new File(filename);
   		
   		// make sure it exists, is a file, and I can read it.  If
   		// it fails one of these tests, it fails this level and this
   		// file is dropped
   		if (!chkFile.exists()) {
   			// The checks run in the order exists, readable, plain file, so each failure logs its
   			// own message; any failure rejects this file and its includes.
   			logErr("INIFILE1", filename, null);
   			return false;
   		}

   		if (!chkFile.canRead()) {
   			logErr("INIFILE2", filename, null);
   			return false;
   		}
   		
   		// is it a file?
   		if (!chkFile.isFile()) {
   			logErr("INIFILE3", filename, null);
   			return false;
   		}
   		
   		logInfo("INIFILE4", filename, null);
   		try {
            get(chkFile, servertype, extraFiles);
            // get() sets error for bad lines without throwing, so a file with bad lines stops here
            // before its includes are read.
            if (error) return false;
        } catch (IOException ex) {
			logErr("INIFILE5", filename, null);
            log.exception(TYPE_ERROR | TYPE_ERROR_EXC, getClass().getName(), "Exception", ex);
   			error = true;
   			return false;
   		}
		
		// get the parent directory because it may be needed for additional
		// files.
		String filedir = chkFile.getParent();
		
		// read the extra files
		int index;
		// Includes are read only after the whole including file, in the order they appear, and
		// each may include further files.
		for (index = 0; index < extraFiles.size(); index++) {
			
			// get the file name					
			String xFile = (String)extraFiles.get(index);
			
			// '/' in an include name becomes the platform separator, so config files can use '/'
			// on every platform.
			xFile = xFile.replace('/', File.separatorChar); 
			File speFile = new File(xFile);

			// if its not an absolute name, use the files
			// parent directory as the path.  if there is no parent,
			// use the name as given
			String fullName = null;
			// A relative include is resolved against the including file's directory, not the
			// working directory.
			if(speFile.isAbsolute()) fullName = xFile;
			else if (filedir != null) fullName = filedir+File.separatorChar+xFile;
			else fullName = xFile;
			
			
			// read it again
			if (!readFile(fullName, servertype)) { 
				// push errors up.  underlying level logged message
				error = true;
                // The first failing include stops the includes that remain.
                return false;
			}
		}
        return true;
    }

	/**
	 * Return true if there was an error.
	 * @return true if there was an error
	 */
	public boolean isError() { return error; }

	/**
	 * Add a stanza.
	 * <p>
	 * @param name is the stanza name
	 * @param classname is the name of the class
	 * @param type is interface name
	 */
	public void addStanza(String name, String classname, String type) {
		Properties props = new Properties();
		props.put(Keywords.nameKey, name);
		if (classname != null) props.put(Keywords.classKey, classname);
		if (type != null) props.put(Keywords.typeKey, type);
		props.put(Keywords.lineKey, "-1");
		setEntry(props);
	}
    
	/**
	 * Add a stanza.
	 * <p>
	 * @param props table of keywords
     * @return true if added ok
	 */
	public boolean addStanza(Properties props) {
		// A stanza without a name is refused. Because error is never reset, this returns false
		// after any earlier error, even when this stanza is added.
		if (props.getProperty(Keywords.nameKey) == null) {
			logErr("INIFILE11", Keywords.nameKey, null);
			error = true;
		} else {
			// Line "-1" marks a stanza that did not come from a file.
			props.put(Keywords.lineKey, "-1");
			setEntry(props);
		}
		if (error) return false;
		return true;
	}

	/**
	 * Retrieve values for named stanza.
	 * <p>
	 * @param name of stanza
	 * @return stanza as Properties
	 */
	public Properties get(String name) {
		return (Properties)initable.get(name);
	}
    
	/**
	 * Iterate over the entries, returning Map.Entry values.
	 * <p>
	 * @return an Iterator over the initentries
	 */
	public Iterator iterateEntries() {
		return initable.entrySet().iterator();
	}
    
	
	/**
	 * Retrieve values from config file.
	 * Simply load the stanzas into SpecialProperties.
	 * Keep a list of entries starting with "include".
	 * <p>
     * @param file is the config file
	 * @param stanzaName is for internal use
     * @param extraFiles list of files for additional loads
	 */
	private void get(File file, String stanzaName, ArrayList extraFiles)
            throws IOException {
		BufferedReader f;
		f = new BufferedReader(new FileReader(file));
		try {
		String line;
		String name;
		Properties props;
		String include;
		int pos;
		int lineno;

		lineno = 0;
		while((line = f.readLine()) != null) {
			lineno ++;

			if (isComment(line)) continue;

			// Any non-comment line holding '{' opens a stanza. Text before the brace is the header
			// name, stored only when servertype is given, and text after it is ignored.
			pos = line.indexOf('{');
			if (pos != -1) {
				name = line.substring(0,pos).trim();
				// The stanza body is read from the same reader, so its lines are consumed here and
				// not seen by this loop.
				StanzaInputStream in = new StanzaInputStream(f);
				props = new SpecialProperties();
				if (stanzaName != null) props.put(stanzaName, name);
				props.put(Keywords.lineKey, Integer.toString(lineno));
				readStanza(in, props);
				// Adding the lines the stanza consumed keeps later line numbers in error messages
				// correct.
				lineno += in.lines;
				continue;
			}

			// check for extra file
            include = findInclude(line);
            // Every other non-comment line must be an include. A bad line sets error, but reading
            // goes on so that all bad lines are reported.
            if (include != null) extraFiles.add(include);
            else {
                logErr("INIFILE6",
                    Integer.toString(lineno),
                    line);
                error = true;
            }
		}
		} finally {
        f.close();
		}
	}

    // find include directive in line
    // <token> is replaced with a system property value
    private String findInclude(String line) {
        String include = null;
		StringTokenizer st = new StringTokenizer(line);
		// "include" must be the first token, in lower case and followed by a name; tokens after
		// the name are ignored.
		if (st.countTokens() >= 2 &&
            st.nextToken().equals("include")) {
            // found include directive
            // check for properties tokens
            include = replaceToken(st.nextToken());
        }
        return include;
    }
    
    // token name contained within <> gets replaced by system property value
    private String replaceToken(String token) {
        // find start of token
        int start = token.indexOf('<');
        // Only the first <token> is replaced. For example, "<cfg.dir>/extra.ini" with cfg.dir set
        // to /opt/cfg becomes "/opt/cfg/extra.ini".
        if (start < 0) return token;
        // find end of token
        int end = token.indexOf('>', start+1);
        // Since start is at least 0, end is below 1 only when no '>' follows the '<'.
        if (end < 1) {
            log.text(TYPE_WARN, getClass().getName(),
                "Warning", "Invalid token found in {0}, using name without substitution",
                token, null);
            return token;
        }
        
        // construct the string
        String prefix = token.substring(0, start);
        String suffix = token.substring(end+1);
        // get the name and it's value
        String name = token.substring(start+1, end); // skip delimters
        String value = System.getProperty(name);
        if (value == null) {
            log.text(TYPE_WARN, getClass().getName(),
                    "Warning", "Token \"{0}\" specified in {1} not found, using name without substitution",
                    name, token);
            return token;
        } else return prefix+value+suffix;
    }
    
	private void readStanza(StanzaInputStream in, Properties props)
            throws IOException {
		props.load(in);
		// Entries with an empty key, as load can produce, are dropped.
		props.remove("");

		// get name from props, check for invalid
		String name = getFirstVal(Keywords.nameKey, props);
		if (name != null && name.length() == 0) name = null;
		getFirstVal(Keywords.typeKey, props);
		getFirstVal(Keywords.classKey, props);
		
        // reserved names are rejected; if no name, use generated name
        if (isReserved(name)){
            logErr("INIFILE8",
                    getIniFileInfo(props), null);
            error = true;
        } else {
        	if (name == null) {
            	// The counter covers every file read by this IniFile, giving _Generated0,
            	// _Generated1 and so on in reading order.
            	String autoname = generatedName + generatedIndex;
            	generatedIndex++;
            	props.put(Keywords.nameKey, autoname);
        	}
        	setEntry(props);
       	}
    }
    
	/**
	 * look for a reserved name.
     * @param name to check for
     * @return true if reserved name
	 */
	static boolean isReserved(String name) {
		// A missing name is allowed here, because it gets a generated name.
		if (name == null) return false;
		if (name.charAt(0) == '_') return true;
		return false;
    }
    
    /**
     * return first entry of keyword.
     * Put this back with any comment replaced with ""
     * because anything after the first item is a comment.
     * @param key property to retrieve
     * @param props properties to retrieve from
     * @return value found
     */
    protected static String getFirstVal(String key, Properties props) {
		String first = props.getProperty(key);
		first = TokenUtil.getFirst(first);
		// A missing key leaves props untouched and returns null.
		if (first == null) return null;
		// if starts with the comment char, replace with ""
		if (first.length() > 0 && first.charAt(0) == commentChar) first = "";
		props.put(key, first);
		return first;
	}
    
	private void setEntry(Properties props) {
		String name = props.getProperty(Keywords.nameKey);
		// When names repeat, the first stanza stays and the later one is dropped with an error.
		if (initable.get(name) != null) {
			logErr("INIFILE9",
				getIniFileInfo(props), null);
			error = true;
		} else 
			initable.put(name, props);
	}
	
	/**
	 * Handle all the entries with an extends keyword.  Each such entry takes
	 * the stanza it names as its defaults.
	 */
	
	protected void handleExtends() {
		// The constructor calls this once, so stanzas added afterwards are not linked to their
		// extends target.
		Iterator iterator = iterateEntries();

		// loop over all the entries, handle extend
		while(iterator.hasNext()) {
			// set up the entry for this unit
			Map.Entry me = (Map.Entry)iterator.next();
			Properties props = (Properties)(me).getValue();
			
			// check for extends
			String extname = props.getProperty(Keywords.extendsKey);
			
			// Only the first token of extends is used as the target name.
			extname = TokenUtil.getFirst(extname);
			if (extname == null) continue;
			// A stanza carrying extends must be a SpecialProperties, as every stanza read from a
			// file is, because the defaults are set through that type.
			Properties superProps = get(extname);
			if (superProps == null) {
				// extension not found
				logErr("INIFILE10",
					new Object[] {getIniFileInfo(props),
						Keywords.nameKey,
						extname});
				error = true;
			} else {
				((SpecialProperties)props).setDefaults(superProps);
			}
		}
	}

	private boolean isComment(String line) {
		String uline = line.trim();
		// Blank and whitespace-only lines count as comments.
		if (uline.length() > 0) {
			// its not 0 length
			char c = uline.charAt(0);
			if (c != commentChar && c != '!') return false;
		}
		return true;
	}

    private void logErr(String msg, Object a, Object b) {
        log.message(TYPE_ERROR, getClass().getName(),
                    "Error", msg, a, b,
                    "com_ibm_webos_util_UtilLog");    
    }
    
    private void logErr(String msg, Object[] params) {
        log.message(TYPE_ERROR, getClass().getName(),
                    "Error", msg, params,
                    "com_ibm_webos_util_UtilLog");    
    }
    
    private void logInfo(String msg, Object a, Object b) {
        log.message(TYPE_INFO, getClass().getName(),
                    "Init", msg, a, b,
                    "com_ibm_webos_util_UtilLog");
    }

    private void logInfo(String msg, Object[] params) {
        log.message(TYPE_INFO, getClass().getName(),
                    "Init", msg, params,
                    "com_ibm_webos_util_UtilLog");
    }
    
    /**
     * main code for test app
     * @param args config file name
     */
    public static void main(String[] args) {
    	if (args.length == 0) {
    		System.out.println("You must specify the config file name as the first param");
    	} else {
    	    // Messages go to standard output, and the table is printed only when no error
    	    // occurred.
    	    IniFile initable = new IniFile(args[0], StdoutLog.stdoutLog);
			if (initable.isError()){
			System.out.println("Error found processing file");
			} else 
            initable.printValues();
        }
    }
        
	private void printValues() {
        // set up a iterator through the init table
        Iterator iterator = iterateEntries();

		while(iterator.hasNext()) {
			// set up the entry for this unit
			Map.Entry me = (Map.Entry)iterator.next();
			Properties props = (Properties)(me).getValue();
			System.out.println("{");
			props.list(System.out);
			System.out.println("}");
		}
	}
}
