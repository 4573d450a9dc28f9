/*
 * Forwards each write to another machine as a serialized SerializeSinkData carrying the writer's
 * ID, the object name and the data bytes, POSTed with content type application/x-trigger-sink.
 * init gathers machinename, port and root from keyword handlers, resolves the Machine pluggable
 * and normalizes root, and write reuses those fields on every call, so init must complete first. A
 * write succeeds only when the status is 299 or lower, and erase always fails.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.Serializer;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.HashMap;

/**
The SerializeSink pluggable simply transfers the data through to the specified machine
using Java serialization. It always communicates using POST commands.
There is no compression.

Example configuration stanza:
<pre>
pluggable outrelay SerializeSink
outrelay machine frontend
outrelay port 9081
outrelay root gzipsink
</pre>
*/
public class SerializeSink extends DaemonPluggable implements SinkPluggable, SystemDispatching, StatsProducer {
    String machinename;
    /**
     * Starts at -1 so that leaving out the port keyword makes init fail.
     */
    int port = -1;
    String root = "";
    Machine machine;

    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        HashMap map = new HashMap(1);
        setConfigTokens(map);
        map.put("machine", new StringTokenData() {
            protected boolean setValue(String str) {
                machinename = str;
                return true;
            }
        });
        map.put("port", new IntTokenData() {
            protected boolean setValue(int num) {
                port = num;
                return true;
            }
        });
        map.put("root", new StringTokenData() {
            protected boolean setValue(String str) {
                root = str;
                return true;
            }
        });
        // All keyword handlers are in the map before this call; the machine and port checks that
        // follow only log and clear init, and the exception is thrown once at the end.
        boolean init = verifyCompleteStanza(map);
        if(machinename==null) {
            logConfigError("Required keyword 'machine' is missing");
            init = false;
        } else
            machine = (Machine)getCompletePluggable(machinename,
                                                    (machineClass==null
                                                      ? (machineClass=loadClass("com.ibm.webos.plugin.Machine"))
                                                      : machineClass));
        if(port<0) {
            logConfigError("Invalid port "+port);
            init = false;
        }
        if(root.length()>0) {
            if(root.charAt(0)!='/'&&!root.regionMatches(true,0,"http://",0,7))
                root = "/"+root;
            if(root.charAt(root.length()-1)=='/')
                root = root.substring(0, root.length()-1);
        }
        if(!init)
            throw new PluggableException(config, "failed initialization");
    }
    public Stats getStats() {
        Stats stats = super.getStats();
        stats.type = "sink";
        return stats;
    }

    /**
     * Two trace lines bracket the send, both giving the length from data.size(); the second is
     * written only after a status of 299 or lower.
     */
    public boolean write(String name, DataInterface data, WriteAPIInterface writeapii){
        text(2199023255552L, getClass().getName(), writeapii.getID(), "Sending sink data name ={0} length={1}",name,Integer.toString(data.size()));
        // The target receives one object holding the ID, the name and the bytes together.
        SerializeSinkData ssi = new SerializeSinkData();
        ssi.data = data.getBytesCopy();
        ssi.id = writeapii.getID();
        ssi.name = name;
        HttpClientRequest httprequest = new HttpClientRequest(machine.getAddress(), port);
        httprequest.setHeader("Content-type", "application/x-trigger-sink");
        httprequest.setMethod("POST");
        try {
            int status = httprequest.sendRequest(root, Serializer.writeObject(ssi)).getStatus();
            // Statuses above 299, redirects included, fail the write; the message is both logged
            // and set on writeapii.
            if(status>299) {
                log(writeapii.getID(), "Received error status ("+status+") accessing '"+"http://"+machinename+":"+port+root+"'");
                writeapii.setError("Received error status ("+status+") accessing '"+"http://"+machinename+":"+port+root+"'");
                return false;
            }
        text(2199023255552L, getClass().getName(), writeapii.getID(), "Finished sending sink data name ={0} length={1}",name,Integer.toString(data.size()));
            return true;
        } catch(IOException e) {
            // An IOException from connecting or sending is reported with the exception text and
            // the configured machine name.
            log(writeapii.getID(), "Received exception ("+e.toString()+") accessing '"+"http://"+machinename+":"+port+root+"'");
            writeapii.setError("Received exception ("+e.toString()+") accessing '"+"http://"+machinename+":"+port+root+"'");
            return false;
        }
    }
    /**
     * Erase is refused for every name: the error is set on apii and false is returned without
     * contacting the machine.
     */
    public boolean erase(String name, APIInterface apii) {
        apii.setError("Erase from this sink is not supported");
        return false;
    }

    static Class machineClass;
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
