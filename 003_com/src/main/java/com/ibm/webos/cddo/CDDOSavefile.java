package com.ibm.webos.cddo;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.plugin.Savefile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;

import java.util.HashMap;

/** Savefile that also queues the saved objects to CDDODistributors.
 */
public class  CDDOSavefile extends Savefile {

    /**
     *  Names of the distributor pluggables.
     */
    protected String[] distnames = null;

    /**
     *  The distribution pluggables for the hub
     */
    protected CDDODistributor[]	dists = null;


    /**
     *
     * Simple list of forwarding paths.
     * strings that can match the incoming paths.
     * Simple can-the-path-start-with syntax.
     * String, rather than regexp, for speed
     */
    protected String[] forwardPaths = null;

    /**
     * Priority cap applied to the queued objects.
     */
    protected int priority = Integer.MAX_VALUE;


    /** 
     * Initialize configuration
     */
    public void init(PluggableConfig config) throws PluggableException
    {
        super.init(config);
        stats.type="hubsavefile";
        if (distnames != null) {
            dists = new CDDODistributor[distnames.length];
            boolean hasUncompressed = false;
            for (int i = 0; i < distnames.length; i++) {
                // Every configured distributor name must resolve; a missing one fails init.
                dists[i] = (CDDODistributor)getPluggableContext().getPluggable(distnames[i], CDDOSavefile.distributorClass == null ? (CDDOSavefile.distributorClass = CDDOSavefile.classForName("com.ibm.webos.cddo.CDDODistributor")) : CDDOSavefile.distributorClass);
                if (dists[i] == null) {
                    logConfigError(CDDOLog.Save002, "CDDODistributor", distnames[i], CDDOLog.MsgFile);
                    throw new PluggableException("Missing pluggable "+distnames[i]);
                }

                if (!dists[i].sendCompressed()) {
                    hasUncompressed = true;
                }
            }

            // A distributor that does not send compressed data needs uncompressed copies, so this
            // combination is rejected.
            if (hasUncompressed && !keepUncompressed) {
                logConfigError(CDDOLog.Save003, "CDDODistributor", null, CDDOLog.MsgFile);
                throw new PluggableException("Inconsistent configuration");
            }
        } else {
            message(2L, this.getClass().getName(), "Warning", CDDOLog.Save001, null, CDDOLog.MsgFile);
        }
    }

    /**
     *  Return a map from token names to objects that properly set the 
     *  corresponding field values.
     */
    public HashMap getTokens(int maxlevel) {
        HashMap	mapping = super.getTokens(maxlevel+2);

        mapping.put("distributor",new StringArrayTokenData() {
            protected boolean setValue(String[] names) {
                distnames = names;
                return true;
            }
        });
        mapping.put("forward-paths",new StringArrayTokenData() {
            protected boolean setValue(String[] names) {
                forwardPaths = names;
                return true;
            }
        });
        mapping.put("priority",new IntTokenData() {
            protected boolean setValue(int p) {
                priority = p;
                return true;
            }
        });

        return mapping;
    }

    /**
     *     Saves the object, then queues it to the distributors.
     */
    public void doPost(HttpDaemonRequest request,HttpDaemonResponse response) {
        super.doPost(request,response);
        // A failed save, and an erase, is never distributed.
        if (response.getStatus() > 299 || isErase(request)) {
            return;
        }


        // if there's no distributor, then there's nothing more to do
        if (dists == null)
            return;
        String path = request.getPathInfo();
        String id = request.getHeader("x-daedalus-id");
        if (id == null)
            id = "";
        KeyData data = new KeyData(getAbsolutePath(path), id);

        String eid = request.getHeader("x-daedalus-external-id");
        if (eid == null)
            eid = "";
        data.eid = eid;

        data.zipsuffix = null;
        // The gzip suffix is recorded only when the request was compressed and a compressed copy
        // is kept.
        if (isCompressed(request) && keepCompressed)
            data.zipsuffix = gzipSuffix;

        // optional priority header
        if ((eid = request.getHeader("x-daedalus-priority")) != null) {
            try {
                data.priority = Integer.parseInt(eid);
                text(2251799813685248L, this.getClass().getName(), data.id, "{0} queued with priority {1}", path, eid);
            } catch(NumberFormatException e) {
            }
        }

        // The object is already saved, but the client gets a 500 when any distributor refused it.
        if (!queue(path, data)) {
            response.setStatus(500,"Error distributing");
        }
    }


    /**
     * Distribute a modification
     * And, forward its location
     */
    protected boolean queue(String path, KeyData data) {
        if (dists == null) return true;
        if (path != null && needsForwarding(path)) {
            // the data must be queued to all of our pushees
            if (priority < data.priority) data.priority = priority;
            for (int i = 0; i < dists.length; i++) {
                // Stops at the first refusal; distributors earlier in the list keep the queued
                // push.
                if (!dists[i].queue(path, data)) {
                    text(4L, this.getClass().getName(), data.id, "Could not queue to {0}", dists[i].getName(), null);
                    return false;
                }
            }
            return true;
        }
        text(1125899906842624L, this.getClass().getName(), data.id, "{2}: {1} {0}", new Object[]{ path, "Not forwarded", getName() });
        return true; 
    }

    /**
     * see if a path needs to be forwarded to a specific destination node.
     */
    private boolean needsForwarding(String path) {
        // With no forward-paths configured, every path is forwarded. Otherwise a plain prefix
        // match applies; for example, "/a" matches "/abc".
        if (forwardPaths == null) return true;

        for (int i = 0; i < forwardPaths.length; i++) 
            if (path.startsWith(forwardPaths[i]))
                return true;

        return false;
    }


    /**
     * Filled lazily on the first lookup in init.
     */
    static Class distributorClass;

    /** Class lookup for the cached class field.
     */
    static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        } 
    }

}
