package draravel;

import com.ibm.gryphon.Gryphon;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.draravel.LogStatsPluggable;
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
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

/**
 * This class represents a connection with the Gryphon broker.
 * It is a singleton object; there is only one instance of
 * it per address space.  All connections to the Gryphon
 * broker should be made with this object.
 * In addition, this class provides some static methods to
 * help extract information from TopicMessages when they
 * arrive.
 * <p>
 * Usage: 
 * <ul>
 * <li>Set configuration parameters: brokeraddress, userid, password.
 * <li>Use subscribe() to subscribe to Gryphon subscriber topics.
 * <li>Extract contents of TopicMessage with static methods such as getStats().
 * <li>Use onException() to handle exceptions on the Gryphon connection.
 * </ul><p>
 * 
 */
public class GryphonConnection 
              implements ExceptionListener {

  // Version number, logged when the connection object is created
  public static final String version = "20000914A";

  /**
   * Return a singleton instance of this class.
   */
  public static final GryphonConnection getConnection() {
    return singleton;
  }

  /**
   * Get the host name from a message
   */
  public static String getHostname(Message message) 
                       throws JMSException {
    return message.getStringProperty("hostname");
  }

  /**
   * Get the time stamp from a message
   */
  public static long getTimestamp(Message message) 
                       throws JMSException {
    return message.getLongProperty("timestamp");
  }

  /**
   * Get the Stats information from a message
   */
  public static Stats getStats(Message message) 
                                throws ClassNotFoundException,
                                       InvalidClassException,
                                       JMSException,
                                       IOException {
    // Status info is contained within the Message itself
    BytesMessage m = (BytesMessage)message;
    int len = m.readInt();
    byte bytein[] = new byte[(int) Math.min(len, m.getBodyLength())];
    m.readBytes(bytein);
    ByteArrayInputStream bais = new ByteArrayInputStream(bytein);
    ObjectInputStream in = new ObjectInputStream(bais);
    in.setObjectInputFilter(LogStatsPluggable.STATS_FILTER);
    Object obj = in.readObject();
    in.close();
    if (obj instanceof Stats) {
      return (Stats)obj;
    } else { 
      throw new InvalidClassException("Object received is not type Stats: "
                                           +obj.getClass().getName());
    }
  }

  // Instance Methods and Variables

  private static GryphonConnection singleton = new GryphonConnection();
  private static byte[] buffer;

  private String[] broker = null;    // list of broker addresses to be used
  private String userid = null; 
  private String password = null;
  LogInterface logger = StdoutLog.stdoutLog;

  private boolean connected = false;
  private ArrayList topiclist = new ArrayList();
  private Thread reconnect = null;

  private TopicConnectionFactory factory;
  private TopicConnection connection;
  private TopicSession session;


  private GryphonConnection() {
    logger.text(1L, this.getClass().getName(),
                "Init", "Created gryphon connection object version "
                +version, null);
  }

  /**
   * Defines the list of broker addresses to be used to attempt connection.
   * Must be set before subscribe() is called.
   */
  public void setBrokers(String[] broker) {
    if (connected) {
      throw new IllegalStateException("Cannot set broker after connection is made");
    }
    this.broker = broker;
  }

  /**
   * Define the userid/password that will be used when connecting
   * to the broker.  If not called, the connection is made
   * without a userid and password.
   * Must be called before subscribe().
   */
  public void setUser(String userid,String password) {
    if (connected) {
      throw new IllegalStateException("Cannot set user after connection is made");
    }
    this.userid = userid;
    this.password = password;
  }

  /**
   * Use this to change the default logger destination.
   */
  public void setLogger(LogInterface log) {
    this.logger = log;
  }


  /**
   * Subscribe to the given topic and selector.
   * The subscription is remembered so that it can be made again
   * whenever the connection to the broker is re-established.
   * @param topicname The Topic you want to subscribe to.
   * @param selector The selector you want to use.
   * @param listener the MessageListener that this topic will use when messages are
   *         received from this topic.
   * @throws JMSException.
   */
   synchronized public void subscribe(String topicname, String selector,
                                      MessageListener listener)
                            throws JMSException {

     ConnectionObject newobj = new ConnectionObject(topicname,selector,listener);
     if(connect()) {
       newobj.subscribe(session);  // note: if we're not connected, we'll always
                                   // do the subscribes on the reconnect.
     }
     topiclist.add(newobj);
  }

  /**
   * Attempt to connect to one of the broker addresses that has been defined.
   */
  final synchronized boolean connect() {
    if (connected) {
      return true;
    } if (broker!=null) {
      for (int i=0;i<broker.length;i++) {
        if (connect(broker[i])) {
          subscribeAll();
          return true;
        }
      }
    } else {
      logger.text(2L, this.getClass().getName(),
                "Warning", "Delaying gryphon connection until broker has been specified", null); 
    }
    reconnect();
    return false;

  }

  /**
   * Attempt to connect to a specific broker address.
   */
  private synchronized boolean connect(String theb) 
               {
    try {
      factory = Gryphon.createTopicConnectionFactory(theb);
      if (userid==null) {
        connection = factory.createTopicConnection();  // connection without credentials
      } else {
        connection = factory.createTopicConnection(         // connection with userid/password
             userid,
             password);
      }
      connection.setExceptionListener(this);
      connection.start();
      session = connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
      connected = true;
      logger.text(1L, this.getClass().getName(),
                  "Info", "Connected to gryphon broker at {0}", 
                  theb, null); 
      return true;
    } catch (Throwable e) {
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception ee) { }
        connection = null;
      }
      logger.text(4L, this.getClass().getName(),
                "Error", "Cannot connect to gryphon broker at {0}: {1}",
                 theb, e.toString()); 
      return false;
    }
  }

  /**
   * Called when we detect that we've just lost our connection to
   * the broker and there is no other place to signal it.
   */
  private synchronized void reconnect() {
    if (reconnect==null || !reconnect.isAlive()) {
      reconnect = new Thread() {
        public void run() {
          long waittime = 1000;
          while(!connect()) {
            logger.text(2L, this.getClass().getName(),
                "Warning", "Waiting " + (waittime/1000) + " seconds to try reconnecting",
                 null); 
            try {
              Thread.currentThread().sleep(waittime);
            } catch (InterruptedException e) { }
            waittime *= 2;
          }
        }
      };
      reconnect.start();
    }
  }

  // subscribe to all topics
  private synchronized void subscribeAll() {
    for (int i=0;i<topiclist.size();i++) {
      ConnectionObject obj = (ConnectionObject)topiclist.get(i);
      try {
        obj.subscribe(session);
      } catch (JMSException e) {
        logger.text(4L, this.getClass().getName(),
                "Error", "Exception connecting to topic: {0}",
                 e.toString(), null); 
      }
    }
  }


  /**
   * Our handler for exceptions on the gryphon connection.
   */
   synchronized public void onException(JMSException e) {
    logger.text(4L, this.getClass().getName(),
                "Error", "Exception on gryphon connection: {0}",
                 e.toString(), null); 
      try {
        connection.close();   // clean up what's left of this connection
      } catch (Exception ee) { }
      connection = null;
      session = null;
      connected = false;

      reconnect();
   }
}
