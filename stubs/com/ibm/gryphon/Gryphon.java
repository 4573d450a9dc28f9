/*
 * Stand-in for the Gryphon JMS publish/subscribe client, which no registry serves. It holds only
 * the member this project calls and hands the work on to the ActiveMQ 5.18.x client (javax.jms).
 */
package com.ibm.gryphon;

import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Gryphon {

    /** Port taken when the broker address names only a host. */
    private static final int DEFAULT_PORT = 61616;

    /**
     * Returns a factory for topic connections to the broker at address, given as "host" or
     * "host:port".
     */
    public static TopicConnectionFactory createTopicConnectionFactory(String address) {
        String hostPort = address.trim();
        if (hostPort.indexOf(':') < 0) {
            hostPort = hostPort + ":" + DEFAULT_PORT;
        }
        return new ActiveMQConnectionFactory("tcp://" + hostPort);
    }
}
