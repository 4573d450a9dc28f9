package com.ibm.webos.daedalus;

import com.ibm.webos.api.DirectHandler;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.LogMsgType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/** Abstract class that is the superclass of all command handlers associated
 *  with requests to Daedalus.
 */
public abstract class DaedalusHandler
  extends DaemonPluggable
  implements HttpHandler, StatsProducer, LogMsgType, DaedalusLog, DaedalusMsg,
             DirectHandler
{
    /** Daedalus singleton */
    private Daedalus daed;

    /**
     * init
     * 
     * Gains access to Daedalus singleton. Sublasses should call super.init(), if
     * they override init.
     * 
     * @param config The configuration data for subclasses of DaedalusHandler.
     */
    public void init(PluggableConfig config)
      throws PluggableException
    {
        // super.init runs first; daed then holds whatever Daedalus.daedalus refers to when init
        // runs.
        super.init(config);
        daed = Daedalus.daedalus;
        Daedalus.message(
            1L,
            this.getClass().getName(),
            "Init",
            "DHand01",
            this.getClass().getName(),
            getName());
    }

    /** Return a reference to the Daedalus singleton. */
    public final Daedalus getDaedalus()
    {
        return daed;
    }

    /**
     * makeAbsolute
     * 
     * @return <code>false</code>
     */
    public boolean makeAbsolute()
    {
        return false;
    }

    /**
     * Does nothing.
     *
     * @param  waitObj The waitObject to close.
     *
     */
    public void close(WaitObject waitObj)
    {
    }

    /**
     * DaedalusCtl sends a POST message with content = to a
     * newline delimited list of commands to be executed.
     * Blank lines and lines starting with '#' are skipped.
     *
     * @param request daemon request.
     * @param response daemon response.
     *
     */
    public void doPost(HttpDaemonRequest request,
                   HttpDaemonResponse response)
    {
        // Each line that is non-blank after trimming and does not start with '#' is run in order.
        // All output collects in one DaedalusResponse, which is written to the HTTP response only
        // after the last line.
        BufferedReader commandIn = null;
        DaedalusResponse dr = new DaedalusResponse();
        String line;

        byte[] input = request.getContent();
        if ( input == null)
        {
            // A request with no content gets status 400 and runs nothing.
            response.setStatus(400,"No Content Received");
            return;
        }
        // Bytes are decoded with the platform default charset.
        String inputString = new String(input);
        commandIn = new BufferedReader(new StringReader(inputString));
        while (true)
        {
            try
            {
                line = commandIn.readLine();
            }
            catch (IOException e)
            {
                // Reading from a StringReader is not expected to fail; a failure is rethrown as an
                // unchecked exception.
                throw new IllegalStateException("Found IOException "
                                                + e.toString()
                                                + " when reading from string");
            }
            if (line == null)
            {
                // If a command throws, this is never reached and nothing from dr is written.
                dr.setResponse(response);
                return;
            }
            line = line.trim();
            if ( line.equals(""))
                continue;
            if ( line.charAt(0) == '#')
                continue;
            runCommand( line, dr);
        }
    }

    /**
     * Provides an interface wherein a command string
     * can be executed directly.
     *
     * Output of the command is appended to the CharArray.
     * If Daedalus is not yet completely initialized, the command
     * is queued and 0 is returned.
     *
     */
    public int doCommand( String commandLine, CharArray response)
    {
        // Reads the static singleton directly rather than the field set in init. When
        // initialization is complete, output goes straight into the caller's CharArray and the
        // command's status is returned.
        if ( Daedalus.daedalus.completelyInitialized)
        {
            DaedalusResponse dr = new DaedalusResponse();
            dr.content = response;
            runCommand( commandLine, dr);
            return dr.getStatus();
        }
        else
        {
            // Before initialization completes, the command is queued and 0 is returned instead of
            // a command status.
            Daedalus.daedalus.queueDoCommand( this, commandLine);
            response.append("Requested task will be queued after completion of initialization");
            return 0;
        }
    }

    /**
     * Parsing always happens; execute is skipped when parsing flagged an error.
     */
    private void runCommand( String commandLine, DaedalusResponse dr)
    {
        DaedalusRequest dReq = null;

        // Call subclass's abstract method
        dReq = createDaedalusRequest(commandLine, dr);

        // Parse the command
        dReq.processCommand();

        // Execute only if the command was processed without error
        if (!dReq.isError())
        {
            execute(dReq);
        }
    }

    /**
     * createDaedalusRequest
     * 
     * Creates a DaedalusRequest suitable for the request.
     * Each sublclass decides which variety of DaedalusRequest it wants.
     *
     * @param commandLine command string
     * @param response Daedalus response
     *
     * @return DaedalusRequest this fucntion creates
     */
    protected abstract
        DaedalusRequest createDaedalusRequest( String commandLine,
                                               DaedalusResponse response);

    /**
     * execute
     * 
     * Performs the action of the created request on a Daedalus task.
     * 
     * @param request request passed to execute
     */

    public abstract void execute (DaedalusRequest request);

    public abstract boolean getTaskStats( TaskStats stats);
} //DaedalusHandler
