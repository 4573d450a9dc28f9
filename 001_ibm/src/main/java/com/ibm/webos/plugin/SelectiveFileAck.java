package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

  /**
 * A plugin that allows you to dump the result of specified Acks to a file.
 * <p>
 * Configuration Tokens:
 * <ul>
 * <li>'select-msgids' list of message IDs that you want to be logged and dumped to the file
 * <li>'log-name' name of the pluggables log file
 * </ul>
 *
 */
public class SelectiveFileAck 
   extends DaemonPluggable
   implements AckPluggable, SystemDispatching, StatsProducer 
{
   // Default Log file name
   public static String defaultLogname = "sfileack.log";
   // Log Manager
   LogWriter writer;
   // Log the raw millisecond time instead of a formatted date
   protected boolean logRawTime = true;
   // Message IDs
   protected String[] msgids = null;
   // A formatter - used to display date in ack dumps
   private static SimpleDateFormat dateFormatter;
   
   /**
    * The writer is created first because the log-name, log-size and wrap-log callbacks call into
    * it.
    */
   public void init (PluggableConfig config) throws PluggableException {
      super.init(config);
      
      // Create a default log
      writer = new LogWriter(defaultLogname, config.getPluggableContext());
      
      // Set up configuration item callbacks
      HashMap tokens = new HashMap(1);
      // The map is registered before it is filled; the entries below go into that same map object.
      setConfigTokens(tokens);
      
      tokens.put("log-name", new StringTokenData() {
            protected boolean setValue(String value) { 
               writer.setLogname(value);
               return true; 
            }
         });

      tokens.put("log-size", new IntTokenData() {
            protected boolean setValue(int value) { 
               writer.setLogsize(value);
               return true; 
            }
         });

      tokens.put("wrap-log", new BooleanTokenData() {
            protected boolean setValue(boolean value) { 
               writer.setLogwrap(value);
               return true; 
            }
         });

      tokens.put("select-msgids", new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
               msgids = value;
               return true; 
            }
         });

      tokens.put("log-raw-time", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
               logRawTime = value;
               return true; 
            }
         });

      // The msgids check below runs only after this call, so it sees whatever select-msgids set.
      verifyCompleteStanza(tokens);
      
      // check that message IDs have been configured
      if (msgids == null) {
         text(4L,null,"Error","Required keyword msgids not specified",null);
         throw new PluggableException(config, "failed initialization");
      }
      
      // Initialize the writer
      try {
         // Runs after the token checks, so the writer is opened with the configured name, size and
         // wrap settings.
         writer.init();
      } catch (IOException e) {
         text(4L,null,"IOEXCEPTION",e.toString(),null);
         throw new PluggableException(config, "failed initialization");
      }
      
      // Initialize the date formatter
      dateFormatter = new SimpleDateFormat();
      // "kk" gives the hour as 1-24 rather than 0-23.
      String dateFormat = "MM/dd kk:mm:ss";
      dateFormatter.applyPattern(dateFormat);
   }
 
   // Get stats from Pluggable  
   public Stats getStats() {
      Stats s = super.getStats();
      s.type = "ack";
      
      return s;
   }

   // Close the log file
   public void destroy() {
      writer.close();
   }

   // Check if there is a  match and dump stuff to log
   public boolean processAck (Ack[] acks, APIInterface plugee) {
      // Reject an empty ack array
      if (acks.length == 0) {
         // An empty array is logged and answered with false; any non-empty array returns true,
         // even when nothing matched.
         log(plugee.getID(),"Invalid ack array, length zero");
         return false;
      }
      
      // Match ack message IDs to Message IDs specified in the config file
      for (int i=0; i<acks.length; i++) {
         String msgid = acks[i].getMessageID();
         
         for (int j=0; j<msgids.length; j++) {
            // Exact, case-sensitive match; an ID listed twice in msgids logs the ack twice.
            if (msgid.equals(msgids[j])) {
               // match - log the ack
               logit(acks[i]);
            }
         }
      }
      
      return true;
   }
   
   // Log entries
   private void logit(Ack ack) {
      String curDate;
      
      if (logRawTime) {
         curDate = Long.toString(System.currentTimeMillis());
      } else {
         curDate = dateFormatter.format(new Date());
      }
      
      // Each entry starts with the timestamp and a space.
      writer.write(curDate + ' ', ack.getFormatedMessage());
   }
}
