/*
 * Holds one process-wide JMS topic connection to a Gryphon broker that plugins share, plus static
 * helpers that unpack a stats message. Brokers and credentials are set first, and subscribe then
 * registers a ConnectionObject. connect tries the brokers in order and, on success, replays every
 * registered subscription on the new session. If no broker works, or the connection reports an
 * exception, a background thread retries with doubling waits. Subscriptions added in the meantime
 * wait in topiclist for the next successful connect.
 */
package com.ibm.webos.draravel;

import com.ibm.gryphon.Gryphon;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.util.LogInterface;
import com.ibm.webos.util.StdoutLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

public class GryphonConnection implements ExceptionListener {
  public final static String version = "20000914A";
  private static byte[] buffer;

  public static final GryphonConnection getConnection( ) {
    return singleton;
  }

  public static String getHostname(Message message) throws javax.jms.JMSException {
    return message.getStringProperty("hostname");
  }

  public static long getTimestamp(Message message) throws javax.jms.JMSException {
    return message.getLongProperty("timestamp");
  }

  /**
   * The body starts with an int length. At most that many bytes, capped by the body length, are
   * read and deserialized through STATS_FILTER, and any result that is not a Stats raises
   * InvalidClassException.
   */
  public static Stats getStats(Message message) throws ClassNotFoundException, InvalidClassException, javax.jms.JMSException, java.io.IOException {
    // Get data from message
    BytesMessage m = (BytesMessage)message;
    int len = m.readInt();
    byte[] bytein = new byte[(int) Math.min(len, m.getBodyLength())];
    m.readBytes(bytein);
    
    ByteArrayInputStream bais = new ByteArrayInputStream(bytein);
    ObjectInputStream in = new ObjectInputStream(bais);
    in.setObjectInputFilter(LogStatsPluggable.STATS_FILTER);
    Object obj;
    obj = in.readObject();
    in.close();
    if (obj instanceof Stats) return (Stats)obj;
    throw new InvalidClassException("Object received is not type Stats: " + obj.getClass( ).getName( ));
  }

  private static GryphonConnection singleton = new GryphonConnection( );
  
  private String[] broker = null;
  private String userid = null;
  private String password = null;
  
  LogInterface logger = StdoutLog.stdoutLog;

  private boolean connected = false;
  private ArrayList topiclist = new ArrayList( );
  private Thread reconnect = null;

  private TopicConnectionFactory factory;
  private TopicConnection connection;
  private TopicSession session;

  private GryphonConnection( ) 
  {
    logger.text(1L,
		getClass( ).getName( ),
		"Init",
		"Created gryphon connection object version " + version,
		null);
  }

  public void setBrokers(String[] broker) 
  {
    // Settings are locked only while connected; after onException clears connected they can be
    // changed again.
    if (connected) throw new IllegalStateException("Cannot set broker after connection is made");
    this.broker = broker;
  }

  public void setUser(String userid, String password) 
  {
    if (connected) throw new IllegalStateException("Cannot set user after connection is made");
    this.userid = userid;
    this.password = password;
  }

  public void setLogger(LogInterface log)
  {
    logger = log;
  }

  /**
   * If connect succeeds, the new subscription is attached to the current session at once. It is
   * also added to topiclist so that later reconnects replay it. When this call has just made the
   * connection, subscribeAll runs before the add, so the new entry is subscribed once.
   */
  public synchronized void subscribe(String topicname, String selector, MessageListener listener)
    throws JMSException 
  {
    ConnectionObject newobj = new ConnectionObject(topicname,selector,listener);
    if (connect( )) newobj.subscribe(session);
    topiclist.add(newobj);
  }

  final synchronized boolean connect( ) 
  {
    if (connected) return true;
    if (broker != null)	
      {
	for (int i = 0; i < broker.length; i++) 
	  {
	    if (connect(broker[i]))
	      {
		subscribeAll( );
		return true;
	      }
	  }
      } else {
	// With no broker set, this only logs and starts the retry thread, which keeps polling until
	// setBrokers supplies one.
	logger.text(2L,
		    getClass( ).getName( ),
		    "Warning",
		    "Delaying gryphon connection until broker has been specified",
		    null);
      }
    reconnect( );
    return false;
  }

  private synchronized boolean connect(String theb) 
  {
    try {	
      factory = Gryphon.createTopicConnectionFactory(theb);
      if (userid == null) connection = factory.createTopicConnection( );
      else connection = factory.createTopicConnection(userid, password);
      connection.setExceptionListener(this);

      connection.start( );
      session = connection.createTopicSession(false,
					      TopicSession.AUTO_ACKNOWLEDGE);
      connected = true;
      logger.text(1L,
		  getClass( ).getName( ),
		  "Info",
		  "Connected to gryphon broker at {0}",
		  theb,
		  null);
      return true;
    }
    catch (Throwable e) {
      // A partly opened connection is closed before the next broker is tried.
      if (connection != null) {
	try {
	  connection.close( );
	}
	catch (Exception e1) {}
	connection = null;
      }
      logger.text(4L,
		  getClass( ).getName( ),
		  "Error",
		  "Cannot connect to gryphon broker at {0}: {1}",
		  theb,
		  e.toString( ));
      return false;
    }
  }

  private synchronized void reconnect( ) 
  {
    // The null check keeps a single retry thread: the failing connect calls made inside the loop
    // also call reconnect, but they see the live thread and return.
    if (reconnect == null) 
      {
	reconnect = new Thread() {
	    public void run( ) 
	      {
		// The wait doubles after each failure (1, 2, 4, 8 seconds and so on) with no upper limit.
		long waittime = 1000;
		while (!connect( ))
		  {
		    logger.text(2L,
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
		// Allow a later connection failure to start a new reconnect thread
		synchronized (GryphonConnection.this) {
		  reconnect = null;
		}
	      }
	  };
	reconnect.start( ); 
      }
  }

 private synchronized void subscribeAll( ) 
   {
    for (int i = 0; i < topiclist.size( ); i++) 
      {
	ConnectionObject obj = (ConnectionObject)topiclist.get(i);
	// Errors are logged per topic, so one bad topic or selector does not stop the rest from
	// subscribing.
	try {
	    obj.subscribe(session);
	}
	catch (JMSException e) 
	  {
	    logger.text(4L,
			getClass( ).getName( ),
			"Error",
			"Exception connecting to topic: {0}",
			e.toString( ),
			null);
	  }
      }
  }
  
  public synchronized void onException(JMSException e) {
    logger.text(4L,
		getClass( ).getName( ),
		"Error",
		"Exception on gryphon connection: {0}",
		e.toString( ),
		null);
    
    try {
      connection.close( );
    }
    catch (Exception e1) {}

    connection = null;
    session = null;
    // Clearing connected lets connect try again and lets setBrokers and setUser change the
    // settings before a retry succeeds.
    connected = false;
    reconnect( );
  }
}
