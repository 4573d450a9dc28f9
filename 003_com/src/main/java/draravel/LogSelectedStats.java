package draravel;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.plugin.GenericPluggable;
import com.ibm.webos.util.LineTokenData;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.MsgUtil;
import com.ibm.webos.util.StringTokenData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 Logs the Stats messages received on a Gryphon topic, with the
 sending host name and a formatted time stamp.
 The following is an example initialization stanza
   plugin stats
      plugin-class=draravel.LogSelectedStats
      initialize=true
      topic=Daedalus.Stats
      select=*
      log-type=ALL

*/
public class LogSelectedStats extends GenericPluggable 
    implements MessageListener, LogMsgType {

  String topicname = "Daedalus.Stats";
  String selector = "*";
  String logtype = "TYPE_EXTENSION01";
  long logflag;
  SimpleDateFormat dateFormatter = new SimpleDateFormat();

  public void init(PluggableConfig config) throws PluggableException {
    super.init(config);
   
    HashMap tokens = new HashMap(1);
    
    tokens.put("topic", new StringTokenData() {
      protected boolean setValue(String value) {
        topicname = value;
        return true;
      }
    });
    
    tokens.put("select", new LineTokenData() {
      protected boolean setValue(String value) {
        selector = value;
        return true;
      }
    });

    tokens.put("log-type", new StringTokenData() {
      protected boolean setValue(String value) {
        logtype = value;
        return true;
      }
    });
    
    boolean rc = verifyCompleteStanza(tokens);
    if (!rc) {
      throw new PluggableException("Error during configuration");
    }
    //
    // Subscribe for the desired stats and events
    //
    GryphonConnection c = GryphonConnection.getConnection();
    try {
      c.subscribe(topicname, selector, this); 
    } catch (JMSException e) {
      exception(e);
      throw new PluggableException(
                 "Unable to subscribe to the specified topic/selector="
                 +topicname+"/"+selector);
    }
    logflag = MsgUtil.maskLongValue(logtype, this);
    dateFormatter.applyPattern("MM/dd-HH:mm:ss.SSS");

  }

  public void onMessage(Message message) {
    try {
      Stats data = GryphonConnection.getStats(message);
      String host = GryphonConnection.getHostname(message);
      long timestamp = GryphonConnection.getTimestamp(message);
      update(host,data,timestamp);
    } catch (Exception je) {
      exception(je);
    }
  }

  /**
   * Log the received Stats with a formatted time stamp.
   * This is called for each Stats message
   * received from the broker.
   */
  public void update(String hostname, Stats news, long timestamp) {
    String formatts = dateFormatter.format(new Date(timestamp));
    text(logflag,
         this.getClass().getName(),
         hostname,
         "{0} {1}",
         formatts, news.toString());
  }

}
