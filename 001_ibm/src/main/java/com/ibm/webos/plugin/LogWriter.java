package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes banner-framed entries to a log file and rotates it either by date suffix or by size,
 * never both; entries go to System.err whenever the log is missing or fails.
 */
public class LogWriter {
    public static String banner = "********************";

    PrintWriter log = null;
    boolean ioerror = false;

    // Log Wrapping can occur based on date and/or length, or not at all.
    // Suffix is the part of the date (e.g., ".031501") that appears on the saved filename
    // The suffix only begins changing on the indicated formats, which match those
    //		used by SimpleDateFormat (e.g., "MMddyy" means "combined month, day, and year"
    SimpleDateFormat suffixFormat = null;		// by date
    private String suffix = null;
    boolean wraplog = true;						// by length
    long maxloglen = 64000;
    long curloglen = 0;
    String logname;
    PluggableContext context;

    public LogWriter( String filename, PluggableContext context ) {
	this.context = context;
	setLogname( filename );
    }

    /**
     * Like the other setters, this is only allowed before init(); afterwards it throws
     * IllegalStateException.
     */
    public void setLogname( String filename ) {
	if( log != null ) {
		throw new IllegalStateException("Invalid attempt to change log name after log has been initialized");
	}
	
	logname = FileUtil.makeRelativeToHome( context.getServerHome(), filename );
    }

    public void setLogwrap( boolean wraplog ) {
   	if( log != null ) {
		throw new IllegalStateException("Invalid attempt to change log wrap indicator after log has been initialized");
	}
      	this.wraplog = wraplog;
    }

    public void setLogsize( long logsize ) {
   	if( log != null ) {
		throw new IllegalStateException("Invalid attempt to change log size after log has been initialized");
	}
      	maxloglen = logsize;
    }
    
    public void setSuffixFormat( String formatString ) {
    	if( log != null ) {
    		throw new IllegalStateException("Invalid attempt to change suffix value after log has been initialized");
    	}
    	suffixFormat = new SimpleDateFormat(formatString);
    }
    

    public void init() throws IOException {
	// A limit of 0 makes wrapByLength() false, so no size-based wrap happens.
	if( !wraplog ) {
	    // disable wrapping by length..
	    maxloglen = 0;
	}

	File file = new File( logname );
	if( suffixFormat != null ) {
		// If date-based suffix is specified, *OR* with not checking length
		// NOTE: either file log wrapping is not done at all, or it's on date *OR* by length, not both
		if( wrapByLength() ) {
			// -1 keeps wrapByLength() false, so a date suffix turns off size wrapping even when
			// wraplog is set.
			maxloglen = -1;
		}
		if( file.exists() ) {
			// base suffix on last modification time
			suffix = suffixFormat.format( new Date(file.lastModified()) );
		} else {
			// no log yet, base suffix on current time
			suffix = suffixFormat.format( new Date() );
		}
	}
	if( wrapByLength() && file.exists() ) {
	    // Appending keeps the old contents, so the count starts from the existing size.
	    curloglen = file.length();
	}
	
	log = new PrintWriter(new FileOutputStream(logname, true));
	write(banner, "logging started on " + (new Date()).toString() + " " + banner );
    }
    
    private boolean wrapByLength() {
	if( maxloglen > 0 ) {
		return true;
	} 
	return false;
    }

    public void write( String base, String msg ) {
	checkForRotate();
	boolean logok = false;
	int extra = 0;
	// Turning null or empty into "\n" keeps the charAt(length-1) checks below in range.
	if (msg == null || msg.length() == 0) msg = "\n";
	if (log != null) {
	    log.print(base);
            if (msg.charAt(msg.length()-1) == '\n') {    //avoid double newlines at end of message
                log.print(msg);
            } else {
	        log.println(msg);              
                // This counts the newline println adds, e.g. base "ab" plus msg "xyz" adds 2+3+1 =
                // 6.
                extra = 1;
            }
	    logok = checkLog();
	}
	if( logok ) {
	    if( wrapByLength() ) {
		updateLogLen( base.length() + msg.length() + extra );
	    }
	} else {
	    System.err.print(base);
            if (msg.charAt(msg.length()-1) == '\n') {    //avoid double newlines at end of message
                System.err.print(msg);
            } else {
	        System.err.println(msg);              
            }
        }
    }
    
    private boolean checkLog() {
	if( log.checkError() ) {
	    // Only the first failure in a run is reported; a good write resets the flag.
	    if( !ioerror ) {
		ioerror = true;
		System.err.println("Error writing to log: " + log.toString());
	    }
	    return false;
	} else {
	    ioerror = false;
	    return true;
	}
    }

    public boolean checkError() {
    	return ioerror;
    }

    public void write( String base, Throwable except ) {
	checkForRotate();
	boolean logok = false;
	if (log != null) {
	    log.print(base);
	    except.printStackTrace(log);
	    logok = checkLog();
	}
	if( logok ) {
	    if( wrapByLength() ) {
		// re-find the length of the log file.
		File file = new File(logname);
		if( file.exists() ) {
		    curloglen = file.length();
		}
    
		updateLogLen( 0 );
	    }
	} else {
	    System.err.print(base);
	    except.printStackTrace(System.err);
	}
    }
    
    private void updateLogLen( int len ) {
	curloglen += len;
	if( curloglen > maxloglen ) {
	    doWrapLog( "old" );
	}
    }
    
    private boolean checkForRotate() {
		if( suffixFormat == null ) {
			return false;
		}
		
		// rotate if current time dictates change for date-based log name
		String newSuffix = suffixFormat.format(new Date());
		if( newSuffix.equals(suffix) ) {
			// no rotate necessary
			return false;
		}
		// rotate
		doWrapLog( suffix );
		suffix = newSuffix;
		return true;

	}
    
    
    // Wrap log file
    public boolean wrapLog() {
    	return doWrapLog("old");	// ".old" if called externally
    }

    public void close() {
	if (log == null) return;
	
	log.println(banner + "logging ended on " + (new Date()).toString() + banner );
	log.close();
	log = null;
    }

    private boolean doWrapLog(String newsfx) {
	if (log == null) return false;
	// write end-marker on this batch of log entries
	log.println(banner + "log wrapped on " + (new Date()).toString() + banner );
	log.close();
	log = null;

	renameLogFile(newsfx);

	try {
	    // Without append, the new log starts empty. If this fails, log stays null and writes go to
	    // System.err.
	    log = new PrintWriter(new FileOutputStream(logname));
	} catch (IOException e) {
	    ioerror = true;
	    System.err.println("Error creating new log: " + logname);
	    e.printStackTrace(System.err);
	    return false;
	}

	curloglen = 0;
	// write continuation flag to new log
	log.println(banner + "log continued on " + (new Date()).toString() + " " + context.getServerInfo() + " " + banner );
	return true;
    }

    private void renameLogFile(String newsfx) {
	File logFile = new File(logname);
	if( logFile.exists() ) {

	    // backup log file as (logname).<newsfx>
	    File backup = new File(logFile.getPath() + "." + newsfx);

	    // Any earlier backup with this suffix is deleted so the rename has a free target, e.g.
	    // ".old" keeps one copy.
	    if (backup.exists()) {
		if (!backup.delete()) {
		    // Log and continue
		    System.err.println("Error deleting old back file "+backup.getName());
		}
	    }

	    // rename log file to become the backup
	    if (!logFile.renameTo(backup)) {
		// Log and continue
		System.err.println("Error renaming "+logFile.getName()+" to "+backup.getName());
	    }
	}

    }

}
