/*
 * Stand-in for the Gryphon broker: starts an embedded ActiveMQ 5.18.x broker that listens on
 * 127.0.0.1, so that the statistics publishers and viewers have a broker to talk to.
 * Usage: java broker.EmbeddedBroker [port]   (default 61616; stops on Ctrl-C)
 */
package broker;

import org.apache.activemq.broker.BrokerService;

public class EmbeddedBroker {

    public static BrokerService start(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("gryphon-standin-" + port);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 61616;
        BrokerService broker = start(port);
        System.out.println("Broker listening on tcp://127.0.0.1:" + port);
        broker.waitUntilStopped();
    }
}
