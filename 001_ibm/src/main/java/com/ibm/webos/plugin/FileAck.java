/*
 * Acknowledgement plug-in that appends ack messages to a log file and also takes the dispatching
 * and HTTP tokens from DaemonPluggable. init collects those tokens plus file, resolves the file
 * against the server home and opens it for appending. processAck writes one line per Ack through
 * logit, each stamped with the time and an id taken from the first ack. getStats reuses the
 * parent's statistics and relabels the type as ack.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.MsgUtil;
import com.ibm.webos.util.StringTokenData;
import com.ibm.webos.util.StringUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.MissingResourceException;

public class FileAck extends DaemonPluggable
    implements AckPluggable, SystemDispatching, StatsProducer
{
    protected String file = "ack.log";

    public void init(PluggableConfig config)
	throws PluggableException
    {

	super.init(config);

	HashMap tokens = new HashMap(1);

        setConfigTokens(tokens);

	tokens.put( "file", new StringTokenData()
	    { protected boolean setValue(String value)
	    { file = value; return true;}}); 



	verifyCompleteStanza(tokens);

	String home = getPluggableContext().getServerHome();
	file = FileUtil.makeRelativeToHome(home, file);

	try
	{

	    log = new PrintWriter(
		new FileOutputStream(file,true));

	}
	catch(IOException e)
	{

	    log(e,"Cannot open log:" + file);

	    throw new PluggableException(config,"failed initialization");

	}

	// The static formatter is shared by all instances and replaced on each init.
	dateFormatter = new SimpleDateFormat();

	String dateFormat = "MM/dd HH:mm:ss.SSS";

	dateFormatter.applyPattern(dateFormat);

    }

    public Stats getStats()
    {
	Stats s = super.getStats();
	s.type="ack";
	return s;
    }

    public boolean processAck(Ack[] acks,
	  APIInterface plugee)
    {
	// An empty array is logged against the caller and rejected.
	if (acks.length == 0)
	{
            log(plugee.getID(),"Invalid ack array, length zero");
	    return false;
	}

	// The id comes from the first ack only: external, internal and handler IDs separated by
	// spaces.
	String id = acks[0].getExternalID() + 
		    " " +
		    acks[0].getInternalID()     +
		    " " + acks[0].getHandlerID();

	logit(id,acks[0]);

	if (acks.length == 1) return true;

	//
	// pad the message id with enough
	// spaces to line up the messages text
	// for the following ack's
	//
	id = StringUtil.pad("", id.length(), ' ');

	// Later acks get a blank id of the same length, so with id E1 I2 H3 (8 characters) their lines
	// show eight spaces in the parentheses and the message text lines up.
	for(int i=1; i< acks.length;i++)
	{
	    logit(id,acks[i]);
	}
	return true;
    }

    private void logit(String id, Ack ack)
    {
	String msg;

	msg = ack.getMessageID() + " ";
	// A missing resource for the text is replaced by an error message built from the key and
	// arguments, so the line is still written.
	try
	{
        msg += ack.getMessage();
	}
	catch(MissingResourceException e)
	{
	  msg += MsgUtil.formatMsgError(ack.getMessageKey(),
	    ack.getMessageArgs(),e);
	}

	String date = dateFormatter.format(new Date()) + " ("+id + ") ";

	// msg is never empty here because it starts with the message ID and a space; a message already
	// ending in a newline gets no second one.
	if (msg.charAt(msg.length() -1 ) == '\n')
	    log.print(date + msg);
	else
	    log.println(date + msg);
	log.flush();
    }
    private static SimpleDateFormat dateFormatter;

    PrintWriter log;
}
