package draravel;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Internal class used to store information for a connection.
 * Some information is passed to the object while other information
 * is obtained from the object.  The reason we don't keep all of
 * the information in the object is because the actual TopicSession
 * object has to be created after we've connected to the broker,
 * and this object is just created before we've made a connection
 * and so we don't have the connection parameters.
 */
class ConnectionObject {

  String topicname;
  String selector;
  MessageListener listener;

  ConnectionObject(String topicname, String selector,
                   MessageListener listener) {
    this.topicname = topicname;
    this.selector = selector;
    this.listener = listener;
  }

  void subscribe(TopicSession session) throws JMSException {
    Topic topic = session.createTopic(topicname);
    TopicSubscriber subscriber = null;
    if (selector.equals("*")) {
      subscriber = session.createSubscriber(topic);
    } else {
      subscriber = session.createSubscriber(topic, selector, false);
    }
    ((MessageConsumer)subscriber).setMessageListener(listener);
  }

}
