/*
 * Records one topic subscription (topic name, selector and listener) so that GryphonConnection can
 * replay it on each new session after a connect or reconnect.
 */
package com.ibm.webos.draravel;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

//Supporting class for Gryphon Connection
class ConnectionObject
{
    String topicname;
    String selector;
    MessageListener listener;
    
    ConnectionObject(String topicname, String selector, MessageListener listener)
    {
      this.topicname = topicname;
      this.selector = selector;
      this.listener = listener;
    }

    void subscribe(TopicSession session)
      throws JMSException
    {
      Topic topic = session.createTopic(topicname);
      TopicSubscriber subscriber = null;
      // "*" means no selector, so every message on the topic is received; otherwise the selector
      // filters them, and false still delivers messages published on the same connection.
      if (selector.equals("*"))
	{
	  subscriber = session.createSubscriber(topic);
	}
      else
	{
	  subscriber = session.createSubscriber(topic, selector, false);
	}
      subscriber.setMessageListener(listener);
    }
}
