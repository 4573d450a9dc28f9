/*
 * Sends batches of Ack objects to another machine by serializing the whole array with
 * Serializer.writeObject and POSTing it with content type application/x-trigger-ack. init fills
 * machinename, port and root from keyword handlers, resolves the named Machine pluggable and
 * normalizes root; processAck then uses those fields for every request, so init must succeed
 * before any ack is processed. A batch succeeds only when the response status is 299 or lower, and
 * failures are both logged and recorded on the caller's APIInterface.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.Serializer;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.HashMap;

/**
<p>
The SerializeAck pluggable simply transfers the acknowledgment through to the specified machine
using Java serialization. It always communicates using POST commands.
<p>
Example configuration stanza:
<pre>
pluggable outrelay SerializeAck
outrelay machine frontend
outrelay port 9081
outrelay root gzipsink
</pre>
*/
public class SerializeAck extends DaemonPluggable implements AckPluggable, SystemDispatching, StatsProducer {
    String machinename;
    /**
     * Defaults to -1 so that a stanza with no port keyword fails the port<0 check in init; a port
     * of 0 passes.
     */
    int port = -1;
    String root = "";
    Machine machine;

    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        HashMap map = new HashMap(1);
        // The inherited keyword handlers go in first, so verifyCompleteStanza receives them
        // together with the three added below.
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
        boolean init = verifyCompleteStanza(map);
        // A missing machine keyword leaves machine null and clears init instead of throwing at
        // once, so a bad port is still reported in the same pass before the single exception at
        // the end.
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
        stats.type = "ack";
        return stats;
    }

    /**
     * An empty array returns false without opening a connection; otherwise each call builds its
     * own HttpClientRequest.
     */
    public boolean processAck(Ack[] acks, APIInterface api){
        if(acks.length==0) {
            log(api.getID(), "Invalid ack array, length zero");
            return false;
        }
        HttpClientRequest httprequest = new HttpClientRequest(machine.getAddress(), port);
        httprequest.setHeader("Content-type", "application/x-trigger-ack");
        httprequest.setMethod("POST");
        try {
            int status = httprequest.sendRequest(root, Serializer.writeObject(acks)).getStatus();
            // Any status above 299 is a failure, so a 302 fails just like a 500. The message names
            // the configured machinename, not the address the request actually went to.
            if(status>299) {
                log(api.getID(), "Received error status ("+status+") accessing '"+"http://"+machinename+":"+port+root+"'");
                api.setError("Received error status ("+status+") accessing '"+"http://"+machinename+":"+port+root+"'");
                return false;
            }
            return true;
        } catch(IOException e) {
            log(api.getID(), "Error accessing '"+"http://"+machinename+":"+port+root+"': "+e);
            api.setError("Error accessing '"+"http://"+machinename+":"+port+root+"': "+e);
            return false;
        }
    }

    static Class machineClass;
    /**
     * A missing class becomes a NoClassDefFoundError, an unchecked error out of init rather than a
     * PluggableException; callers cache the result in machineClass.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
