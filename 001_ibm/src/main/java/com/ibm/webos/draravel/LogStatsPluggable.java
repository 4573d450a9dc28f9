/*
 * Logs stats messages from a topic over its own JMS connection to a Gryphon broker, separate from
 * the shared GryphonConnection. init reads the broker, credentials, topic and selector, then tries
 * each broker in order or starts a retry thread. A successful connect subscribes this object as
 * the listener on the new session. onMessage deserializes a length-prefixed Stats through
 * STATS_FILTER into a reused buffer, and update logs it with the host and timestamp. onException
 * drops the connection and starts retrying.
 */
package com.ibm.webos.draravel;

import com.ibm.gryphon.Gryphon;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.plugin.GenericPluggable;
import com.ibm.webos.util.LineTokenData;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.ByteArrayInputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class LogStatsPluggable extends GenericPluggable
implements MessageListener, ExceptionListener, LogMsgType
{
    static final String version = "20000827A";
	
    String[] broker = null;
    String userid = null;
    String password = null;
    String hostname = null;
    String topicname = "Daedalus.Stats";
    String selector = "*";

    boolean connected = false;
    byte[] bytein;

    TopicConnectionFactory factory;
    TopicConnection connection;
    TopicSession session;

    SimpleDateFormat dateFormatter = new SimpleDateFormat();

    public void init(PluggableConfig config) throws PluggableException
    {
	super.init(config);

	HashMap tokens = new HashMap(1);
	tokens.put("broker", new StringArrayTokenData( )
	    {
		protected boolean setValue(String[] value)
		{
		    broker = value;
		    return true;
		}
	    }
	    );
	tokens.put("userid", new StringTokenData( )
	    {
		protected boolean setValue(String value)
		{
		    userid = value;
		    return true;
		}
	    }
	    );
	tokens.put("password", new StringTokenData( )
	    {
		protected boolean setValue(String value)
		{
		    password = value;
		    return true;
		}
	    }
	    );
	tokens.put("topic", new StringTokenData( )
	    {
		protected boolean setValue(String value)
		{
		    topicname = value;
		    return true;
		}
	    }
	    );
	tokens.put("select", new LineTokenData( )
	    {
		protected boolean setValue(String value)
		{
		    selector = value;
		    return true;
		}
	    }
	    );

	boolean rc = verifyCompleteStanza(tokens);
	if (!rc)
	    throw new PluggableException("Error during configuration");
		
	// A failed first attempt does not fail init; retries continue in the background and the log
	// line reports connected=false.
	if (!connect( )) reconnect( );

	dateFormatter.applyPattern("MM/dd-HH:mm:ss.SSS");

	text(1L,
	     getClass( ).getName( ),
	     "Init",
	     "Started gryphon logger version " + version + " connected=" + connected,
	     null);
    }

    boolean connect( )
    {
	// Expects broker to be set by the broker keyword, and stops at the first broker that both
	// connects and subscribes.
	for (int i = 0; i < broker.length; i++)
	    {
		if (connect(broker[i])) return true;
	    }
	return false;
    }

    boolean connect(String theb)
    {
	try {	
	    factory = Gryphon.createTopicConnectionFactory(theb);
	    if (userid == null) connection = factory.createTopicConnection( );
	    else connection = factory.createTopicConnection(userid, password);
	    connection.setExceptionListener(this);

	    connection.start( );
	    session = connection.createTopicSession(false,
						    TopicSession.AUTO_ACKNOWLEDGE);
	    // The subscription is made before connected is set, so a failing subscribe counts as a
	    // failed connect and the next broker is tried.
	    subscribeAll(session);
	    connected = true;
	    text(1L,
		 getClass( ).getName( ),
		 "Info",
		 "Connected to gryphon broker at {0}",
		 theb,
		 null);
	    return true;
	}
	catch (Throwable e) 
	    {
		text(4L,
		     getClass( ).getName( ),
		     "Error",
		     "Cannot connect to gryphon broker at {0}: {1}",
		     theb,
		     e.toString( ));
		return false;
	    }
    }

    private void reconnect( ) 
    {
	// Each call starts a new retry thread, whose waits double from 1 second until connect returns
	// true.
	Thread t = new Thread() {
		public void run( ) 
		{
		    long waittime = 1000;
		    while (!connect( ))
			{
			    text(2L,
				 getClass( ).getName( ),
				 "Warning",
				 "Waiting " + (waittime/1000L) + " seconds to try reconnecting",
				 null);
				
			    try {
				Thread.currentThread( ).sleep(waittime);
			    }
			    catch (InterruptedException e) {}
			    waittime = waittime*2;
			}
		}
	    };
	t.start( );
    }

    void subscribeAll(TopicSession session)
	throws JMSException
    {
	Topic topic = session.createTopic(topicname);
	TopicSubscriber subscriber = null;
	if (selector.equals("*"))
	    {
		subscriber = session.createSubscriber(topic);
	    }
	else
	    {
		subscriber = session.createSubscriber(topic, selector, false);
	    }
	subscriber.setMessageListener(this);
    }

    public void onMessage(Message message) {
	try {
	    BytesMessage m = (BytesMessage)message;
	    int len = m.readInt();
      
	    Object obj;
	    // Locking on topicname makes concurrent onMessage calls use the single bytein buffer one
	    // at a time. The buffer is reallocated only when it is missing or shorter than the
	    // announced length, and is sized to min(len, body length). For example, len 500 and then
	    // 300 reuses the 500-byte array.
	    synchronized(topicname) {
		// Optimization to avoid too much alloc/free during processing
		if (bytein == null || bytein.length < len)
		    bytein = new byte[(int) Math.min(len, m.getBodyLength())];
	
		m.readBytes(bytein);
		ByteArrayInputStream bais = new ByteArrayInputStream(bytein);
		ObjectInputStream in = new ObjectInputStream(bais);
		in.setObjectInputFilter(STATS_FILTER);

		try {
		    obj = in.readObject();
		    in.close();
		}
		catch (InvalidClassException e) {
		    text(4L,
			 getClass( ).getName( ),
			 "Error",
			 "Could not read object: {0}",
			 e.toString( ),
			 null);
		    return;
		} 

		// Do not keep an oversized buffer around
		if (bytein.length > 100000) bytein = null;
	    }

	    String host = m.getStringProperty("hostname");
	    long timestamp = m.getLongProperty("timestamp");
	    update(host, (Stats)obj,timestamp);
	} catch (Exception e) {
	    exception(e);
	}
    }

    /** Lets a stream read only Stats and the java.lang, java.util and stats API classes they hold. */
    public static final ObjectInputFilter STATS_FILTER = info -> {
	Class base = info.serialClass();
	// serialClass is null for checks that are not about a class, such as depth or reference
	// counts, and those are left to other limits. Array types are reduced to their element type,
	// so arrays of allowed classes pass. Any class outside the allowed set is REJECTED, which
	// makes readObject fail.
	if (base == null) return ObjectInputFilter.Status.UNDECIDED;
	while (base.isArray()) base = base.getComponentType();
	String n = base.getName();
	return base.isPrimitive() || Stats.class.isAssignableFrom(base)
	    || n.startsWith("java.lang.") || n.startsWith("java.util.")
	    || n.startsWith("com.ibm.webos.api.stats.")
	    ? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED;
    };

    public void update(String hostname, Stats news, long timestamp)
    {

	String formatts = dateFormatter.format(new Date(timestamp));
	// A fixed log mask, unlike LogSelectedStats, which takes its mask from configuration.
	text(2199023255552L,
	     getClass( ).getName( ),
	     hostname,
	     "{0} {1}",
	     formatts,
	     news.toString( ));
    }

    public void onException(JMSException e) {
	text(4L,
	     getClass( ).getName( ),
	     "Error",
	     "Exception on gryphon connection: {0}",
	     e.toString( ),
	     null);
		
	try {
	    connection.close( );
	}
	catch (Exception ee) {
	    text(4L,
		 getClass( ).getName( ),
		 "Error",
		 "Exception trying to close gryphon: {0}",
		 ee.toString( ),
		 null);
	}
	connection = null;
	session = null;
	connected = false;
	// Each onException starts its own retry thread after clearing the connection state.
	reconnect( );
    }
}
