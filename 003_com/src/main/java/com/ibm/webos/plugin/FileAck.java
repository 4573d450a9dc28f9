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

/**
 * Write Acks to a file<p>
 * This pluggable is used to write Acks to the file specified by the 'file' configuration keyword<p>
 *
 * CONFIGURATION FILE PARAMETERS:
 *
 *	file  <i>value</i><br>
 */
public class FileAck extends DaemonPluggable implements AckPluggable,SystemDispatching,StatsProducer
{

	/**
	 * Keeps reference to file that acks are logged to<p>
	 */
	protected String file="ack.log";
	/**
	 * Formats the timestamp written with each Ack<p>
	 */
	private SimpleDateFormat dateFormatter;

	/**
	 * Parses the configuration and opens the log file
	 * @param p the pluggable configuration object.
	 * @throws PluggableException when the log file cannot be opened
	 */
	public void init(PluggableConfig p) throws PluggableException
	{
		super.init(p);
		HashMap configTokens=new HashMap(1);
		setConfigTokens(configTokens);

		configTokens.put("file",new StringTokenData()
			{
				protected boolean setValue(String a)
					{file=a;return true;}
			}
		);

		verifyCompleteStanza(configTokens);
		file=FileUtil.makeRelativeToHome(getPluggableContext().getServerHome(),file);		

		try
			{
			log=new PrintWriter(new FileOutputStream(file,true));
			}
		catch (IOException ie)
			{
			log(ie,"Cannot open log:"+file);
			throw new PluggableException(p,"failed initialization");
			}
		dateFormatter = new SimpleDateFormat();
        	// "HH" gives hours 0-23; the failed-task log uses "kk" (1-24).
        	dateFormatter.applyPattern("MM/dd HH:mm:ss.SSS");
	}

	/**
	 * get Stats for 'ack' pluggables<p>
	 * @return a Stats object
	 */
	public Stats getStats()
	{
		Stats s=super.getStats();
		// The "ack" type marks these statistics as coming from an ack pluggable.
		s.type="ack";
		return s;
	}

	/**
	 * PrintWriter to which string is written<p>
	 */
	PrintWriter log;

	/**
	 * Logs the passed Ack<p>
	 * @param a the Ack array: the first is logged with its ids, the following Acks
	 *          are logged on their own lines, padded to the same width.
	 * @param r the API interface where the acks originated from
	 * @return true if the log was successful, false otherwise
	 */
	public boolean processAck(Ack [] a, APIInterface r)
	{
		// An empty array is rejected here so that a[0] below always exists.
		if(a.length==0)
			{
			log(r.getID(),"Invalid ack array, length zero");
			return false;
			}
		// For ids "E1", "I2" and "H3", s is "E1 I2 H3", 8 characters long.
		String s=a[0].getExternalID()+" "+a[0].getInternalID()+" "+a[0].getHandlerID();
			
		logit(s,a[0]);
		if(a.length==1)
			return true;
		// Later acks get 8 spaces in the same example, so their messages line up under the first.
		String pad=StringUtil.pad("",s.length(),' ');
		for(int i=1;i<a.length;i++)
			logit(pad,a[i]);
			
		return true;
	}

	/**
	 * Internally used to pad the message with the request/external-id
	 * @param s the string to pad
	 * @param a the ack object holding the message
	 */
	private synchronized void logit(String s,Ack a)
	{
	 	// msg always ends with at least the space, so the charAt check below never sees an empty
	 	// string.
	 	String msg=a.getMessageID()+" ";
		try{
		msg+=a.getMessage();
		}catch(MissingResourceException e){
                msg+=MsgUtil.formatMsgError(a.getMessageKey(),a.getMessageArgs(),e);        }

		String date = dateFormatter.format(new Date());
		// A message that already ends in a newline is printed without a second one, so no blank
		// line is written.
		if(msg.charAt(msg.length()-1)=='\n')
                	log.print(date+" ("+s+") "+msg);
            	else
			log.println(date+" ("+s+") "+msg);
		
		log.flush();
        }
}
