package com.ibm.webos.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/*
 * These are utility methods for dealing with messages that are common to
 * the various processor run-time entities.
 */
public abstract class MsgUtil
implements LogMsgType
{

    /**
     * Retrieve a message from a msgfile and format it using the args.
     * @param key Key for message to retrieve from file
     * @param args Arguments to use in formatting the message
     * @param msgfile msgfile to retrieve message from
     * @return Message from msgfile for the specified key
     * @throws MissingResourceException if key cannot be resolved in msgfile
     */
    public static String formatMsg(String key, Object []args, String msgfile)
    throws MissingResourceException
    {
        // The US locale is used whatever the default locale is; a missing bundle or key throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(msgfile, Locale.US);
        String msg = bundle.getString(key);
        // The message text is a MessageFormat pattern, so a single quote starts a quoted section
        // and a placeholder with no matching argument stays as written.
        return MessageFormat.format(msg, args);
    }
    
    /**
    * Retrieve a message from a msgfile and format it using the args. If
    * there is a problem return a default string with no formatting.
    * @param key Key for message to retrieve from file
    * @param args Arguments to use in formatting the message
    * @param msgfile msgfile to retrieve message from
    * @return Message from msgfile for the specified key
    */
    public static String formatMsgDefault(String key, Object []args, String msgfile)
    {
        try {
            return formatMsg(key, args, msgfile);
        } catch(MissingResourceException e) {
            // Bundle problems never reach the caller; the key, the arguments and the exception
            // text are returned instead.
            return formatMsgError(key, args, e);
            
        }
    }
    
    /**
    * Format a default message, starting with the key, then the parameters
    * and finally the exception message. All the text will be written in one
    * block of the message, as this should not occur in a steady-state 
    * environment.
    * @param key Key used to retrieve message
    * @param args Arguments passed to retrieve message
    * @return String formatted with given parameters
    */
    public static String formatMsgError(String key, Object[] args,
                                                   MissingResourceException e){           
       String arglist = "";
       if(args != null)
           arglist = " [" + StringUtil.concat(args, 0, args.length, ", ") + "]";
           
       return "(" + key +") " + e.getMessage() + arglist;
    }
        
    /**
     * Whitespace-separated type names are applied left to right, and a leading '-' clears the
     * name's bits instead of setting them. Order matters: "TYPE_ALL -TYPE_PERF" is every bit but
     * 0x8000, while "-TYPE_PERF TYPE_ALL" keeps it. An empty string gives 0.
     */
    public static long maskLongValue(String types, LogInterface log) {
    	long result = 0;
    	StringTokenizer st = new StringTokenizer(types);
    	while (st.hasMoreElements()) {
    		String type = st.nextToken();
    		boolean addit = true;
    		// A lone "-" leaves an empty name, which matches nothing below and is treated as
    		// unknown.
    		if (type.charAt(0) == '-') {
    			addit = false;
    			type = type.substring(1);
    		}
			long flag;
    	    // Most names set one bit; some are composites. TYPE_DEFAULT_MESSAGE 0xf is INFO, WARN,
    	    // ERR and FATAL together (1+2+4+8). TYPE_DEFAULT_TRACE 0x7ff0 covers 0x10 through
    	    // 0x4000, API up to SVC, but not PERF (0x8000). TYPE_ALL's 0xffffffff is the int -1,
    	    // which widens to a long with all 64 bits set, so it covers the higher bits too.
    	    // TYPE_ALWAYS is every bit except TYPE_PLUGGABLE's 0x1000000. TYPE_UPDATESINK needs
    	    // its L suffix: as an int, 0x80000000 is negative and would widen with all upper 32
    	    // bits set.
    	    if (type.equals("TYPE_INFO") || type.equals("TYPE_INFORMATION"))
    	    	flag = 1;
    	    else if (type.equals("TYPE_WARN") || type.equals("TYPE_WARNING"))
    	    	flag = 2;
    	    else if (type.equals("TYPE_ERR") || type.equals("TYPE_ERROR"))
    	    	flag = 4;
    	    else if (type.equals("TYPE_FATAL"))
    	    	flag = 8;
    	    else if (type.equals("TYPE_DEFAULT_MESSAGE"))
    	    	flag = 0xf;
    	    else if (type.equals("TYPE_API"))
                flag = 0x10;
    	    else if (type.equals("TYPE_CALLBACK"))
                flag = 0x20;
    	    else if (type.equals("TYPE_ENTRY_EXIT"))
                flag = 0x40;
    	    else if (type.equals("TYPE_ERROR_EXC"))
                flag = 0x80;
    	    else if (type.equals("TYPE_MISC_DATA"))
                flag = 0x100;
    	    else if (type.equals("TYPE_OBJ_CREATE"))
                flag = 0x200;
    	    else if (type.equals("TYPE_OBJ_DELETE"))
                flag = 0x400;
    	    else if (type.equals("TYPE_PRIVATE"))
                flag = 0x800;
    	    else if (type.equals("TYPE_PUBLIC"))
                flag = 0x1000;
    	    else if (type.equals("TYPE_STATIC"))
                flag = 0x2000;
    	    else if (type.equals("TYPE_SVC"))
                flag = 0x4000;
    	    else if (type.equals("TYPE_LEVEL1"))
                flag = 0x10000;
    	    else if (type.equals("TYPE_LEVEL2"))
                flag = 0x20000;
    	    else if (type.equals("TYPE_LEVEL3"))
                flag = 0x40000;
    	    else if (type.equals("TYPE_PERF"))
                flag = 0x8000;
    	    else if (type.equals("TYPE_DEFAULT_TRACE"))
                flag = 0x7ff0;
    	    else if (type.equals("TYPE_ALL"))
                flag = 0xffffffff;
    	    else if (type.equals("TYPE_PLUGGABLE"))
                flag = 0x1000000;
    	    else if (type.equals("TYPE_COMMAND"))
                flag = 0x2000000;
    	    else if (type.equals("TYPE_HANDLER"))
                flag = 0x4000000;
    	    else if (type.equals("TYPE_ALWAYS"))
                flag = ~0x1000000L;
    	    
            else if (type.equals("TYPE_HTOD"))
                flag = 0x10000000;
            else if (type.equals("TYPE_FILEMGR"))
                flag = 0x20000000;
            
            // TYPE_ODG : send object and field readiness events (SOMDD + DSO)
            else if (type.equals("TYPE_ODG"))
                flag = (long)0x40000000;    

            //updatesink operations
            else if (type.equals("TYPE_UPDATESINK"))
                flag = 0x80000000L;    
            else if (type.equals("TYPE_PUBLISH"))
                flag = (long)0x100000000L;    

            //recovery
            else if (type.equals("TYPE_CONFIG"))
                flag = (long)0x200000000L;   

            else if (type.equals("TYPE_ACKMSG"))
                flag = (long)0x400000000L;   

            //tcp keep alive
            else if (type.equals("TYPE_KEEPALIVE"))
                flag = (long)0x2000000000L;   

            // Defer for RS
            else if (type.equals("TYPE_DEFER"))
                flag = (long)0x4000000000L;   

            // WebServer
            else if (type.equals("TYPE_WEBSERVER"))
                flag = (long)0x800000000L;

            // message assembly 
            else if (type.equals("TYPE_ASSEMBLE"))
                flag = (long)0x1000000000L;
           
			// Java WebSerivce Extension types
            else if (type.equals("TYPE_EXTENSION00"))
                flag = (long)0x10000000000L;
            else if (type.equals("TYPE_EXTENSION01"))
                flag = (long)0x20000000000L;
            else if (type.equals("TYPE_EXTENSION02"))
                flag = (long)0x40000000000L;
            else if (type.equals("TYPE_EXTENSION03"))
                flag = (long)0x80000000000L;
            else if (type.equals("TYPE_EXTENSION04"))
                flag = (long)0x100000000000L;
            else if (type.equals("TYPE_EXTENSION05"))
                flag = (long)0x200000000000L;
            else if (type.equals("TYPE_EXTENSION06"))
                flag = (long)0x400000000000L;
            else if (type.equals("TYPE_EXTENSION07"))
                flag = (long)0x800000000000L;
            else if (type.equals("TYPE_EXTENSION08"))
                flag = (long)0x1000000000000L;
            else if (type.equals("TYPE_EXTENSION09"))
                flag = (long)0x2000000000000L;
            else if (type.equals("TYPE_EXTENSION10"))
                flag = (long)0x4000000000000L;
            else if (type.equals("TYPE_EXTENSION11"))
                flag = (long)0x8000000000000L;
            else if (type.equals("TYPE_EXTENSION12"))
                flag = (long)0x10000000000000L;
            else if (type.equals("TYPE_EXTENSION13"))
                flag = (long)0x20000000000000L;
            else if (type.equals("TYPE_EXTENSION14"))
                flag = (long)0x40000000000000L;
            else if (type.equals("TYPE_EXTENSION15"))
                flag = (long)0x80000000000000L;
            else {
        	    // only log a warning if an invalid string is entered....
                if (log != null)
                    log.message(2L, "MsgUtil", "Warning", "MSGUTIL01", type, null, "com_ibm_webos_util_UtilLog");
                // Flag 0 makes an unknown name a no-op: it sets nothing, and with '-' clears
                // nothing, since ~0 keeps every bit.
                flag = 0;
            }
            if (addit)
            	result |= flag;
            else
            	result &= (~flag);
    	}
    	return result;
    }
}
