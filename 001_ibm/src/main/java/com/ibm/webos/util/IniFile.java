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
 * <p>
 * This class reads and processes the data in the IniFile. It builds an internal table
 * that contains the processed data.
 * 
 */
public class IniFile implements LogMsgType, UtilLog
{

    /*
     * Normally the string "#" (or commentchar) starts a comment statement
     * (as though it was a remark). However, if a keyword's value begins
     * with the commment char, then the entire value part should be ignored,
     * and the keyword should be processed by defaults or processors as
     * though the entry was not in the file. This These perimeters describe
     * where the commentstring must be found for this processing to occur.
     */
    public static char commentChar = '#';

    /**
     * Prefix for stanza name for generated names.
     */
    private static final String generatedName = "_Generated";

    /**
     * Properties for the default entry for this interface
     */
    public static Properties defaultStanzaProperties = new Properties();

    /**
     * Return a String describing the line of definition for the specified properties
     */
    public static String getIniFileInfo(Properties p) {
        return getIniFileInfo(p.getProperty(Keywords.nameKey),
                              p.getProperty(Keywords.typeKey),
                              p.getProperty(Keywords.lineKey));
    }
    /**
     * Return a String describing the line of definition for the specified initparameters
     */
    public static String getIniFileInfo(TokenMap tm) {
        return getIniFileInfo(tm.getInitParameter(Keywords.nameKey),
                              tm.getInitParameter(Keywords.typeKey),
                              tm.getInitParameter(Keywords.lineKey));
    }
    /**
     * With name "web", type "Servlet" and line "12" this gives "web:Servlet(12) "; a missing name
     * shows as "?" and a missing line prints as "null".
     */
    private static String getIniFileInfo(String name, String type, String line) {
        if(name == null) {
            name = "?";
        }
        if(type != null) {
            name = name + ":" + type;
        }
        return name + "(" + line + ") ";
    }

    /**
     * This table stores initial parameters for the entries in the ini
     * file
     */
    protected HashMap initable = new HashMap(20);

    /**
     * true if error detected in processing file
     */
    protected boolean error = false;

    /*
     * The object to log information to
     */
    protected LogInterface log;
    
    // counter to append to generated stanza name (must be unique for any .ini file)
    private int generatedIndex = 0;

    /**
     * Static initialization of defaults
     */
    static {
        // Create default entry for this interface.
        defaultStanzaProperties.put(Keywords.nameKey, Keywords.defaultStanzaName);
        // A line value of -1 marks an entry that was not read from a file; addStanza uses the same
        // marker.
        defaultStanzaProperties.put(Keywords.lineKey, "-1");
    }

    // Constructors
    public IniFile(String iniFileName, LogInterface log) {
        this(iniFileName, log, null);
    }
    /**
     * A null file name gives an empty table and no error. When idkey is not null, each stanza's
     * text before its '{' is stored under that key.
     */
    protected IniFile(String iniFileName, LogInterface log, String idkey) {
        this.log = log;

        if(iniFileName == null)  {
            return;
        }

        if(!readFile(iniFileName, idkey))  {
            error = true;
        }

        // Extends clauses are resolved only after every file, includes too, has been read, so a
        // stanza may extend one defined later or in another file.
        if(!error)  {
            handleExtends();
            if(!error)  {
                logInfo("INIFILE7", null); // Success
            }
        }
    }
    
    // read an ini file
    private boolean readFile(String filename, String idkey) {
        // The get routine collects the included ini files in a list; each of
        // them is then read in turn until the ini table is complete.
        ArrayList imbedlist = new ArrayList();

        File iniFile = new File(filename);
        if(!iniFile.exists()) {
            logErr("INIFILE1", filename, null);  // missing 
            return false;
        }

        if(!iniFile.canRead()) {
            logErr("INIFILE2", filename, null);  // no read
            return false;
        }

        if(!iniFile.isFile()) {
            logErr("INIFILE3", filename, null);  // not file
            return false;
        }

        logInfo("INIFILE4", filename, null); // reading file

        try {
            get(iniFile, idkey, imbedlist);
            // get keeps reading after an unexpected line, a reserved name or a duplicate, so every
            // such problem is logged; only then does this return, and the file's includes are not
            // read.
            if(error) {
                return false;
            }
        } catch(IOException e) {
            logErr("INIFILE5", filename, null);
            // 132 is 0x84, the TYPE_ERR (4) and TYPE_ERROR_EXC (0x80) bits as
            // MsgUtil.maskLongValue maps them.
            log.exception(132L, this.getClass().getName(), "Exception", e);
            error = true;
            return false;
        }

        // Process each of the imbeded files.
        String dir = iniFile.getParent(); // Get base directory for relative file names
        // Includes are read only after the whole including file, one after another and depth
        // first; the first one that fails stops the rest.
        for(int i=0; i< imbedlist.size(); i++) {
            String iname = (String)imbedlist.get(i);
            // Forward slashes in an include name work on every platform; a relative name is
            // resolved against the directory of the including file.
            String tmp = iname.replace('/', File.separatorChar);
            // Check to see if the inFile name is an absolute path or not.
            java.io.File f = new java.io.File(tmp);
            if(f.isAbsolute()){
            	iname = tmp;
            } else if(dir != null) {
            	iname = dir + File.separatorChar + tmp;
            } else {
            	iname = tmp;
            }
            if(!readFile(iname, idkey)) { // process the file that is imbeded
                error = true;
                return false;
            }
        }
        return true;
    }

    public boolean isError() {
        return error;
    }

    // method to allow for adding stanzas to table
    public void addStanza(String name, String cls, String type) {
        Properties p = new Properties();
        p.put(Keywords.nameKey, name);
        if(cls != null)  {
            p.put(Keywords.classKey, cls);
        }
        if(type != null)  {
            p.put(Keywords.typeKey, type);
        }
        p.put(Keywords.lineKey, "-1");
        setEntry(p);
    }
    // method to add a properties object for a stanza
    public boolean addStanza(Properties p) {
        // The result follows the object-wide error flag, so it is false after any earlier failure
        // even when this stanza was stored.
        String name = (String)p.getProperty(Keywords.nameKey);
        if(name == null) {
            logErr("INIFILE11", Keywords.nameKey, null);  // No name
            error = true;
        } else {
            p.put(Keywords.lineKey, "-1");
            setEntry(p);;
        }
        if(error)
            return false;

        return true;
    }
    // Method to get an entry from the table.
    public Properties get(String name) {
        return (Properties)initable.get(name);
    }
    // Method to get an entry from the table.
    public Iterator iterateEntries() {
        return initable.entrySet().iterator();
    }

    private void get(File f, String idkey, ArrayList ilist) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(f));
        int lineno = 0;
        String str, id;
        try {
        while((str = in.readLine()) != null) {
         lineno++;
 
         if(isComment(str)) {
             continue;
         }

         // Any non-comment line holding '{' opens a stanza; the trimmed text before it is the id
         // and the rest of that line is ignored. The stanza body is read from the same reader.
         int index = str.indexOf('{');
         if(index != -1) {
             id = str.substring(0, index).trim();
             StanzaInputStream instream = new StanzaInputStream(in);
             Properties p = new SpecialProperties();
             if (idkey != null) // set the idkey to the stanza name
                 p.put(idkey, id);
             p.put(Keywords.lineKey, Integer.toString(lineno));

             readStanza(instream, p);
             // Adding the stanza's line count keeps later line numbers, which appear in messages,
             // in step with the file.
             lineno += instream.lines;
         } else {
             // Every other non-comment line must be an include statement, or the file is in error.
             String iname = findInclude(str);
             if(iname != null) {
                 ilist.add(iname);
             } else {
                 logErr("INIFILE6", Integer.toString(lineno), str);  // unexpected line
                 error = true;
             }
         }
        }
        } finally {
            in.close();
        }
    }


    private String findInclude(String str) {
        String iname = null;
        StringTokenizer tok = new StringTokenizer(str);
        // Only the first two tokens count: "include a.ini b.ini" includes a.ini alone, and
        // "include" by itself is an unexpected line.
        if(tok.countTokens() >= 2 &&
           tok.nextToken().equals("include")) { // process an include statment
            iname = tok.nextToken();
            iname = replaceToken(iname);
        }
        return iname;
    }

    // method to expand any tokens that appear in the name, it suplys the substituion mechanism so that
    // property values can appear in the name.
    private String replaceToken(String name) {
    	// first find the start of the token
    	int index = name.indexOf('<');
    	// Only the first <...> pair is replaced, from the Java system properties: with
    	// -Dcfg.dir=/etc, "<cfg.dir>/a.ini" becomes "/etc/a.ini". A missing '>' or an unknown
    	// property only logs a warning and keeps the name as written.
    	if (index < 0)
    		return name;
    	
    	// next find the end of the token
    	int index2 = name.indexOf('>', index+1);
    	if (index2 < 1) {
    	    // Type 2 is the TYPE_WARN bit in MsgUtil.maskLongValue.
    	    log.text(2L, this.getClass().getName(), "Warning",
    	             "Invalid token found in {0}, using name without substitution", name, null);
    		return name;
    	}
    	String before = name.substring(0, index);
    	String after = name.substring(index2+1);
    	String token = name.substring(index+1, index2);
    	
    	// now obtain the replacement for the token
    	String newname = System.getProperty(token);
    	if (newname == null) {
            log.text(2L, this.getClass().getName(), "Warning",
                     "Token \"{0}\" specified in {1} not found, using name without substitution", token, name);
    		return name;
    	}
  		return before+newname+after;
    }
     
    /**
     * Load one stanza into the properties and store it in the table.
     */
    private void readStanza(StanzaInputStream instream, Properties properties) throws IOException
    {
        String name;
        properties.load(instream);
        // Drops any entry that load produced with an empty key.
        properties.remove(""); // this removes any key with a blank key name

        // Name, type and class are cut to their first word and stored back, so later lookups see
        // the shortened value.
        name = getFirstVal(Keywords.nameKey, properties);
        if(name != null && name.length() == 0) {
            name = null;
        }
        getFirstVal(Keywords.typeKey, properties);
        getFirstVal(Keywords.classKey, properties);

        if(isReserved(name)) {  // reserved name
            logErr("INIFILE8", getIniFileInfo(properties), null);
            error = true;
        } else {
            // Unnamed stanzas become _Generated0, _Generated1 and so on. The counter belongs to
            // this object, so names stay unique across included files, and the leading '_' keeps
            // them apart from names given in files, which isReserved rejects.
            if(name == null) { // Must be the default
                // Generate a name for this one
                name = generatedName + generatedIndex;
                generatedIndex += 1;
                properties.put(Keywords.nameKey, name);
            }
            setEntry(properties);
        }
    }

    /**
     * Check to see if name begins with _, which is reserved for the interface use.
     */
    static boolean isReserved(String name) {
        // A null name is not reserved; readStanza gives it a generated name instead.
        if(name == null) {
            return false;
        }
        if(name.charAt(0) == '_') {
            return true;
        }
        return false;
    }

    /**
     * For the specified key in the properties, get the value of the first
     * word. If the value begins with the comment character, use an empty
     * string as the value. Store the first word as the value of the key in
     * the properties
     * @param key Key in properties to retrieve first string for
     * @param p   Properties to retrieve and store first string in
     * @return The first word of the key, or an empty string if it begins with the comment char
     */
    protected static String getFirstVal(String key, Properties p)
    {
        String val = TokenUtil.getFirst(p.getProperty(key));
        if(val != null)
        {
            // A value starting with commentChar, such as "Class=#x", is stored as an empty string.
            if(val.charAt(0) == commentChar) {
                val = "";
            }
            p.put(key, val);
        }
        return val;
    }

    /**
     * Set a key, value pair in the file
     */
    private void setEntry(Properties p) {
        String name = p.getProperty(Keywords.nameKey);
        // The first stanza with a name wins; a later one with the same name is logged and dropped,
        // and sets the error flag.
        if(initable.get(name) != null) { // Name already used
            logErr("INIFILE9", getIniFileInfo(p), null);
            error = true;
        } else {
            initable.put(name, p);
        }
    }

    /*
     * Handle extends clauses of each entry. pull values that are not there from
     * the other entry.
     */
    protected void handleExtends() {
    
    	// Iterate over each entry, determine if it has an extends clauses, and apply
        Iterator it = iterateEntries();
        while(it.hasNext()) {
            // Get entry and properties for this entry
            Map.Entry entry = (Map.Entry) it.next();
            Properties p = (Properties)entry.getValue();
            // check for extend keyword
            String extendsname = TokenUtil.getFirst(p.getProperty(Keywords.extendsKey));
            if(extendsname != null) {  // Must be extending another entry
                // Set all values not in this one.
                Properties def = get(extendsname); // Get entry to extend
                if(def == null) {  // Did not find entry to extend. Missing stanza reference
                    logErr("INIFILE10", new Object[] { getIniFileInfo(p), Keywords.nameKey, extendsname });
                    error = true;
                    continue;
                }
                ((SpecialProperties)p).setDefaults(def);
            }
        }
    }

    /**
     * Check if a string is a comment
     */
    private boolean isComment(String line)
    {

        // Blank lines and lines whose first non-blank character is commentChar or '!' are
        // comments, the same two markers Properties.load skips.
        line = line.trim();
        if(line.length() > 0)
        {
            char firstChar = line.charAt(0);
            if(firstChar != commentChar && firstChar != '!')
                return false;
        }
        return true;
    }

    /**
    * Log an error message to the log. The message text will be formatted with the
    * two parameters and written as an ERROR.
    */
    private void logErr(String msgid, Object arg1, Object arg2) {
        // Type 4 is the TYPE_ERR bit in MsgUtil.maskLongValue; logInfo uses 1, the TYPE_INFO bit.
        log.message(4L, this.getClass().getName(), "Error",
                    msgid, arg1, arg2, "com_ibm_webos_util_UtilLog");
    }

    /**
     * Log an error message to the log. The message text will be formatted with the
     * parameters and written as an ERROR.
     */
    private void logErr(String msgid, Object[] arg) {
        log.message(4L, this.getClass().getName(), "Error", 
                    msgid, arg, "com_ibm_webos_util_UtilLog");
    }

    /**
     * Log an information message to the log. The message text will be formatted with
     * the parameters and written as information
     */
    private void logInfo(String msgid, Object arg1, Object arg2) {
        log.message(1L, this.getClass().getName(), "Init", 
                    msgid, arg1, arg2, "com_ibm_webos_util_UtilLog");
    }

    /**
     * Log an informational message to the log. The message text will be formatted
     * with the parameters and written as information
     */
    private void logInfo(String msgid, Object[] arg) {
        log.message(1L, this.getClass().getName(), "Init", 
                    msgid, arg, "com_ibm_webos_util_UtilLog");
    }

    /**
     * This main method takes one parameter whcih is the configuration file name, and gets that and prints the
     * entries in the file.
     */
    public static void main(String []args) {
        if(args.length == 0)  {
            System.out.println("You must specify the config file name as the first param");
        } else {        
            IniFile f = new IniFile(args[0], StdoutLog.stdoutLog);
            if(f.isError()) {
                System.out.println("Error found processing file");
            } else {
                f.printValues();
            }
        }
    }

    /**
     * Print all values to the console.
     */
    private void printValues() {
        Iterator it = iterateEntries();
        while (it.hasNext()) { // print all parts of the table.
            Map.Entry entry = (Map.Entry) it.next();
            Properties p = (Properties)entry.getValue();
            System.out.println("{");
            p.list(System.out);
            System.out.println("}");
        }
    }
}
