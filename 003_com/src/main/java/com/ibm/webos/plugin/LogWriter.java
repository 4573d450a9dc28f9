package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**********************************************************************
**
** LogWriter
**
** This class encapsulates a generic logging facility.
**
***********************************************************************/
public class LogWriter {

 /*====================================================================
  **
  ** LogWriter constants and declarations
  **
  ** banner - a static banner
  **
  ====================================================================*/

  public static String            banner = "********************";

 /*====================================================================
  **
  ** LogWriter instance variables.
  **
  ** log         - the log output stream
  ** logname     - name of the log file
  ** ioerror     - flag indicating an I/O error has occurred
  ** wraplog     - flag indicating whether to wrap the log
  ** maxloglen   - maximum log length before wrapping
  ** curloglen   - current log file size.
  ** context     - pluggable context
  ** suffixFormat - a date format for the suffix of the old log
  ** suffix - a suffix
  **
  ====================================================================*/

  PrintWriter                   log           = null;
  boolean                       ioerror       = false;
  boolean                       wraplog       = true;
  long                          maxloglen     = 64000;
  long                          curloglen     = 0;
  String                        logname;
  PluggableContext              context;

  SimpleDateFormat suffixFormat = null;
  private String suffix = null;
  
 /*----------------------------------------------------------------------
  **
  ** Construct a LogWriter object.
  **
  ** logname - the log name
  ** context - the pluggable context for the log.
  **
  ----------------------------------------------------------------------*/
  public LogWriter(String logname, PluggableContext context) {
    this.context = context;
    setLogname(logname);
  }

 /*----------------------------------------------------------------------
  **
  ** setLogname
  **
  ** Sets the log name.
  **
  ** lname - the log name
  **
  ** This method will fail if the log has already been initialized.
  **
  ----------------------------------------------------------------------*/
  public void setLogname(String lname) {
    // All setters are refused once init() has opened the log, because they only take effect inside
    // init().
    if (log != null) {
      throw new IllegalStateException(
          "Invalid attempt to change log name after log has been initialized");
    }

    // The name is resolved against the server home through context. That makes the constructor's
    // order fixed: context must be set before setLogname is called.
    logname = FileUtil.makeRelativeToHome(context.getServerHome(), lname);
  }

 /*----------------------------------------------------------------------
  **
  ** setLogwrap
  **
  ** Indicate whether the log should wrap.
  **
  ** wrap - a boolean (set true to wrap)
  **
  ** This method will fail if the log has already been initialized.
  **
  ----------------------------------------------------------------------*/
  public void setLogwrap(boolean wrap) {
    if (log != null) {
      throw new IllegalStateException(
          "Invalid attempt to change log wrap indicator after log has been initialized");
    }

    wraplog = wrap;
  }

 /*----------------------------------------------------------------------
  **
  ** setLogsize
  **
  ** Sets the log size.
  **
  ** size - the log size in bytes
  **
  ** This method will fail if the log has already been initialized.
  **
  ----------------------------------------------------------------------*/
  public void setLogsize(long size) {
    if (log != null) {
      throw new IllegalStateException(
          "Invalid attempt to change log size after log has been initialized");
    }

    maxloglen = size;
  }

 /*----------------------------------------------------------------------
  **
  ** setSuffixFormat
  **
  ** Sets the suffix on the old log format
  **
  ** format - a SimpleDateFormat string
  **
  ** This method will fail if the log has already been initialized.
  **
  ----------------------------------------------------------------------*/ 

  public void setSuffixFormat(String format) {
    if (log != null)
      throw new IllegalStateException("Invalid attempt to change suffix " +
                                      "value after log has been initialized");
    
    this.suffixFormat = new SimpleDateFormat(format);
  }

 /*----------------------------------------------------------------------
  **
  ** init
  **
  ** Initializes the log before any actual logging takes place.
  **
  ----------------------------------------------------------------------*/
  public void init() throws IOException {

    // Wrapping by length is turned off if wraplog is false

    if (wraplog == false)
      maxloglen = 0;

    File file = new File(logname);

    // With an existing file, the suffix is taken from its last-modified time. A log left over from
    // an earlier period is then rotated under that period's name on the first write.
    if (suffixFormat != null) {
      // No need for byte count rotation if we're doing date rotation
      if (wrapByLength())
        maxloglen = -1;

      // Figure out the suffix
      if (file.exists())
        // if the file exists, we'll use the timestamp when it was last modfied
        suffix = suffixFormat.format(new Date(file.lastModified()));
      else
        // if the file doesn't exist, we'll use the current time
        suffix = suffixFormat.format(new Date());
    }

    // In append mode, the size count must start from the existing file length, or the first wrap
    // would come late.
    if (wrapByLength() && file.exists())
      curloglen = file.length();

    // The log opens in append mode, so earlier content survives a restart.
    log = new PrintWriter(new FileOutputStream(logname, true));
    write(banner, "logging started on " + new Date().toString() + " " + banner);
      
  }

  /**
   * maxloglen 0 (wrapping off) and -1 (date rotation) both disable size-based wrapping.
   */
  private boolean wrapByLength() {
    return (maxloglen > 0);
  }

 /*----------------------------------------------------------------------
  **
  ** write
  **
  ** Write a log entry.
  **
  ** banner - banner string
  ** msg    - additional message
  **
  ----------------------------------------------------------------------*/
  public void write(String banner, String msg) {
    boolean wrote = false;
    int extra = 0;

    checkForRotate();

    // A null or empty message becomes a lone newline, so the charAt check below always has a
    // character to look at.
    if (msg == null || msg.length() == 0)  msg = "\n";
     
    if (log != null) {
      log.print(banner);
      if (msg.charAt(msg.length()-1) == '\n') 
        log.print(msg);
      else {  
        log.println(msg);
        // println adds a line end that msg does not contain, and it is counted as one character.
        // Lengths are counted in chars, not bytes. For example, a 20-character banner plus "x"
        // counts as 22.
        extra = 1;
      }
      wrote = checkLog();
    }

    // If the log is not open or the write failed, the entry goes to System.err instead and is not
    // counted.
    if (wrote) {
      if (wrapByLength())
        updateLogLen(banner.length() + msg.length() + extra);
    }
    else {
      System.err.print(banner);
      if (msg.charAt(msg.length()-1) == '\n') 
        System.err.print(msg);
      else
        System.err.println(msg);
    }
  }

 /*----------------------------------------------------------------------
  **
  ** checkLog
  **
  ** This method is called to check whether an error has occurred after
  ** a log write operation. If we haven't already reported the error, 
  ** we do so now.
  **
  ** Return - true if no error occurred.
  **
  ----------------------------------------------------------------------*/
  private boolean checkLog() {
    // The error is reported only once per failing run; the next successful write clears the flag.
    if (log.checkError()) {
      if (ioerror == false) {
        ioerror = true;
        System.err.println("Error writing to log: " + log.toString());
      }
      return false;
    }
    else {
      ioerror = false;
      return true;
    }
  }

 /*----------------------------------------------------------------------
  **
  ** checkError
  **
  ** Indicate whether a prior write operation failed.
  **
  ** Return - true if an error occurred.
  **
  ----------------------------------------------------------------------*/
  public boolean checkError() {
    return ioerror;
  }

 /*----------------------------------------------------------------------
  **
  ** write (Throwable)
  **
  ** Write a log entry.
  **
  ** banner - banner string
  ** t      - a Throwable
  **
  ----------------------------------------------------------------------*/
  public void write(String banner, Throwable t) {
    boolean wrote = false;

    checkForRotate();

    if (log != null) {
      log.print(banner);
      t.printStackTrace(log);
      wrote = checkLog();
    } 

    if (wrote) {
      if (wrapByLength()) {
        // The length of a stack trace is not known, so the size is reread from the file.
        // updateLogLen(0) then only tests the threshold.
        File file = new File(logname);
        if (file.exists()) {
          curloglen = file.length();
        }
        updateLogLen(0);
      }
    }
    else {
      System.err.print(banner);
      t.printStackTrace(System.err);
    }
  }
    

 /*----------------------------------------------------------------------
  **
  ** updateLogLen
  **
  ** This method is called to update the length of the log. If the new
  ** log length is greater than the threshold, then the log is renamed
  ** with a .old suffix and a new log file is created.
  **
  ** length - the number of bytes just written to the log.
  **
  ----------------------------------------------------------------------*/
  private void updateLogLen(int length) {
    curloglen += length;

    // Wrapping happens only once the size is strictly over the limit, so a log can exceed
    // maxloglen by up to one entry.
    if (curloglen > maxloglen)
      doWrapLog("old");
  }

  /**
   * The old file gets the previous period's suffix, and only then does suffix move to the new
   * period. Returns true when a rotation happened.
   */
  private boolean checkForRotate() {   
    if (suffixFormat == null)
      return false;

    // What does the suffix look like now
    String checkSuffix = suffixFormat.format(new Date());

    // If it's the same as what we're using, then we haven't rolled over yet
    if (checkSuffix.equals(suffix))
      return false;
    else {
      // We've rolled over, so wrap up the old log
      doWrapLog(suffix);
      suffix = checkSuffix;
      return true;
    }
  }

 /*----------------------------------------------------------------------
  **
  ** WrapLog
  **
  ** public method to wrap the log
  **
 ----------------------------------------------------------------------*/
  public boolean wrapLog() {
    return doWrapLog("old");
  }

 /*----------------------------------------------------------------------
  **
  ** close
  **
  ** Close the log.
  **
  ----------------------------------------------------------------------*/
  public void close() {

    // If log is null, we've already closed it, so don't do anything
    if (log == null)
      return;

    // close() sets log to null, so a second close() does nothing.
    log.println(banner + "logging ended on " + new Date().toString() + banner);
    log.close();
    log = null;
  }

 /*----------------------------------------------------------------------
  **
  ** doWrapLog
  **
  ** Wrap up the existing log and start a new one
  **
  ** suffix - the suffix to add for the old log
  **
  ----------------------------------------------------------------------*/
  private boolean doWrapLog(String suffix) {
    // Nothing to wrap when the log is not open
    if (log == null)
      return false;

    // close the old log
    log.println(banner + "log wrapped on " + 
                new Date().toString() + banner);
    log.close();
    log = null;

    // Rename the log
    renameLogFile(suffix);

    // Re-open the log file
    try {
      // The file was just renamed away, so this opens without append and starts empty. On failure
      // log stays null, and later writes go to System.err.
      log = new PrintWriter(new FileOutputStream(logname));
    }
    catch (IOException e) {
      ioerror = true;
      System.err.println("Error creating new log: " + logname);
      e.printStackTrace(System.err);
      return false;
    }

    // Reset the current log length
    curloglen = 0;

    // Write a log heading.
    log.println(banner + "log continued on " + new Date().toString() + 
                          " " + context.getServerInfo() + " " + banner);

    return true;
  }

 /*----------------------------------------------------------------------
  **
  ** renameLogFile
  **
  ** Rename the log file to the specified suffix
  **
  ** suffix - the suffix to add for the old log
  **
  ----------------------------------------------------------------------*/
  private void renameLogFile(String suffix) {

    // Rename the log
    File fin = new File(logname);
    if (fin.exists()) {
      File fout = new File(fin.getPath() + "." + suffix);
      // Any earlier backup with the same suffix is deleted first, because File.renameTo can fail
      // when the target exists. Only one ".old" backup is ever kept.
      if (fout.exists()) {
        if (fout.delete() == false)
          System.err.println("Error deleting old back file "
                + fout.getName());
      }
      if (fin.renameTo(fout) == false) {
        System.err.println("Error renaming " + fin.getName() 
            + " to " + fout.getName());
      }
    }
  }
}
