package com.ibm.webos.draravel;

import com.ibm.gryphon.Gryphon;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsPluggable;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.plugin.GenericPluggable;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * The draravel server publishes the stats objects gathered from servers in the system.
 * It publishes them to a gryphon topic.  The topic and broker can be changed
 * via keywords in the pluggable's configuration stanza.
 * The object is serialized and put onto a gryphon message.
 * The name property is the objectname of the Stats object.
 * The hostname property is the hostname.
 * The timestamp long property is the timestamp supplied with the stats data.
 */
public class StatsPublisher extends GenericPluggable implements StatsPluggable, ExceptionListener
{
	static final String version = "20000916A";

	String[] broker    = null;
	String   userid    = null;
	String   password  = null;
	String   hostname  = null;
	String   topicname = "Daedalus.Stats";
	boolean  connected = false;
	ByteArrayPlusOutputStream byteout = null;

	// not thread safe; must only use from one thread
	TopicConnectionFactory factory;
	TopicConnection connection;
	TopicSession session;
	TopicPublisher publisher;
	Topic topic;
	BytesMessage message;

	FIFODispatcherQueue queue;


	public void init(PluggableConfig config) throws PluggableException
	{
		super.init(config);
		HashMap intoks = new HashMap(1);
		intoks.put("broker",new StringArrayTokenData()
					{  protected boolean setValue(String[] s) {broker=s; return true;} } );
		intoks.put("userid",new StringTokenData()
					{  protected boolean setValue(String s) {userid=s; return true;} } );
		intoks.put("password",new StringTokenData()
					{  protected boolean setValue(String s) {password=s; return true;} } );
		intoks.put("nickname",new StringTokenData()
					{  protected boolean setValue(String s) {hostname=s; return true;} } );
		intoks.put("topic",new StringTokenData()
					{  protected boolean setValue(String s) {topicname=s; return true;} } );
		verifyCompleteStanza(intoks);
		if (broker==null)
		{
			logConfigError("No broker configured.");
			throw (new PluggableException("No broker configured"));
		}


		// if no nickname was configured, use the local host name
		if (hostname==null)
		{
			try
			{
				InetAddress ip = InetAddress.getLocalHost();
				hostname = ip.getHostName();
				// take off domain after the first dot
				int ndx = hostname.indexOf(".");
				// Keeps only the part before the first dot, e.g. "alpha.beta.gamma" becomes
				// "alpha".
				if (ndx>=0) hostname = hostname.substring(0,ndx);
			}
			catch (UnknownHostException uhe)
			{
				logConfigError("Cannot find my hostname.");
				throw (new PluggableException("Cannot find my hostname"));
			}
		}


		// The result is not checked, so init still completes when no broker is reachable. The log
		// line reports connected, and doProcessStats tries again.
		connect();
		queue = new FIFODispatcherQueue("StatsPublisher",1,config);
		text(1L,this.getClass().getName(),"Init",
			 "Started gryphon publisher version "+version+" connected="+connected,null);
	}


/**	connect to one of the brokers, trying one at a time
 *  in list order until one succeeds.
 */
	synchronized boolean connect()
	{
		for (int i=0; i<broker.length; i++)
		{
			// The first broker that connects wins, so list order sets the preference.
			if (connect(broker[i])) return true;
		}
		return false;
	}


/**	connect to the gryphon topic publisher	*/
	boolean connect(String theb)
	{
		try
		{
			factory = Gryphon.createTopicConnectionFactory(theb);
			if (userid==null)
				connection=factory.createTopicConnection();
			else
				connection=factory.createTopicConnection(userid,password);
			// A connection failure reported later clears connected through failGryphon, so the
			// next batch reconnects.
			connection.setExceptionListener(this);
			connection.start();
			session=connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
			// The publisher has no topic bound to it, so the topic is passed on every publish
			// call.
			publisher=session.createPublisher(null);
			// One BytesMessage is reused for every item and cleared before each use.
			message=session.createBytesMessage();
			topic=session.createTopic(topicname);
			connected=true;
			text(1L,this.getClass().getName(),"Info",
				 "Connected to gryphon broker at {0}",theb,null);
		}
		catch (Throwable e)
		{
			text(4L,this.getClass().getName(),"Error",
				 "Cannot connect to gryphon broker at {0}: {1}",theb,e.toString());
			if (connection!=null)
			{
				try { connection.close(); } catch (Exception ce) {}
				connection=null;
			}
			return false;
		}
		return true;
	}


/**
 * The gryphon topic publisher.
 * Queues the stats array so that it is published by doProcessStats()
 * on the dispatcher thread.
 */
	public void processStats(Stats[] stats, long timeStamp)
	{
		if (stats.length==0)
			text(4L,this.getClass().getName(),"Error",
				"Invalid stats array, length zero",null);
		// Publishing runs on the dispatcher queue, so the JMS objects are not touched from the
		// caller's thread. An empty array is still queued and publishes nothing.
		queue.enqueue(new WriteStats(stats,timeStamp));
	}
	class WriteStats implements Runnable
	{
		Stats[] stats; public long timeStamp;
		WriteStats(Stats[] stats, long timeStamp)
		{	this.stats=stats; this.timeStamp=timeStamp; }
		public void run() { doProcessStats(stats,timeStamp); }
	}
	public synchronized void doProcessStats(Stats[] stats, long timeStamp)
	{
		if (!connected) connect();
		if (byteout==null) byteout = new ByteArrayPlusOutputStream(500);
		int count = 0;
		int retrycnt = 0;
		for (int i=0; i<stats.length; i++)
		{
			// While disconnected, the remaining items are dropped, not kept.
			if (!connected) continue;
			try
			{
				byteout.reset();
				// A fresh ObjectOutputStream per item gives each payload its own stream header, so
				// each message can be deserialized alone.
				ObjectOutputStream out = new ObjectOutputStream(byteout);
				out.writeObject(stats[i]);
				out.close();
				byte[] data = byteout.getTheBuffer();
				count = byteout.size();
				message.clearBody();
				message.setStringProperty("hostname",hostname);
				message.setStringProperty("name",stats[i].getName());
				message.setLongProperty("timestamp",timeStamp);
				// The length prefix tells the reader how many of the following bytes hold the
				// serialized object.
				message.writeInt(count);
				message.writeBytes(data,0,count);
				publisher.publish(topic,message);
			}
			catch (JMSException jmse)
			{
				failGryphon(jmse);
				connect();
				// retrycnt counts across the whole batch, not per item. The 11th JMS failure
				// abandons the rest of the batch.
				retrycnt++;
				if (retrycnt>10) break;
				// The failed item is sent again on the next pass after reconnecting.
				i--;    // re-try unsent messages
			}
			catch (Exception e)
			{
				// Any other failure, such as serialization, skips that item with no retry.
				text(4L,this.getClass().getName(),"Error",
					"Exception in StatsPublisher: {0}",e.toString(),null);
			}
		}
		// lots of names may make stats bloat, so free it onceinawhile
		if (count>100000) byteout = null;
	}


	/**
	 * Called from the publish loop and from the exception listener. It clears the JMS objects so
	 * that connect builds new ones.
	 */
	synchronized void failGryphon(JMSException jmse)
	{
		text(4L,this.getClass().getName(),"Error",
			"Exception on gryphon connection: {0}",jmse.toString(),null);
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
			text(4L,this.getClass().getName(),"Error",
				"Exception trying to close gryphon: {0}",e.toString(),null);
		}
		connection = null;
		session    = null;
		publisher  = null;
		message    = null;
		topic      = null;
		connected  = false;
	}


	public void onException(JMSException e)
	{ failGryphon(e);  }




} // end StatsPublisher
