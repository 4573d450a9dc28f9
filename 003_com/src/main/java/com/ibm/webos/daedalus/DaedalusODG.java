/*
 * Runs an ODG as a pluggable that also answers HTTP admin commands by passing them to an
 * ODGAdminHandler it owns. It adds request-facing operations that report their results on a
 * DaedalusRequest. The "api-update" and "http-auth" config tokens set fields, and init hands the
 * auth name to the handler after the handler is initialized. getLock and relLock wrap the
 * inherited lock to record which request holds it.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.plugin.ODGPluggable;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DaedalusODG
    extends ODGPluggable
    implements HttpHandler
{
    /**
     * The leading separator lets the name be appended straight to odgroot, so "/odg" gives
     * "/odg/snapshot.log" on Unix.
     */
    final public static String snapshotfile =
        File.separatorChar + "snapshot.log";

    protected boolean apiUpdate = true;
    protected String authname = null;

    ODGAdminHandler httphandler;
    DaedalusRequest owningReq = null;

    /**
     * Construct an ODG with its admin HTTP handler.
     */
    public DaedalusODG() {
        super();
        httphandler = new ODGAdminHandler(this);
    }

    public void init(PluggableConfig conf)
        throws PluggableException
    {
        super.init(conf);
        httphandler.init(conf);
        if (authname != null) {
            httphandler.setHttpAuth(authname);
        }
    }

    protected void setConfigTokens(Map tokens)
    {
        super.setConfigTokens(tokens);

        // Each token setter accepts any value, writes it straight into this ODG's field and
        // returns true.
        tokens.put("api-update", new BooleanTokenData() {
            protected boolean setValue(boolean value) {
                DaedalusODG.this.apiUpdate = value;
                return true;
            }
        });
        tokens.put("http-auth", new StringTokenData() {
            protected boolean setValue(String value) {
                DaedalusODG.this.authname = value;
                return true;
            }
        });
    }

    public void destroy() {
        super.destroy();
        httphandler.destroy();
    }

    /**
     * Combines the ODG's counters with the admin handler's lifetime added count, which is gathered
     * into a scratch TaskStats.
     */
    public Stats getStats() {
        DaedalusODGStats s = new DaedalusODGStats(getName());

        s.getStatsFromOdg(getCounterObject());
        TaskStats ts = new TaskStats(getName());
        httphandler.getTaskStats(ts);
        s.adminTotalAdded = ts.totalAdded;
        return s;
    }

    public void getLock(DaedalusRequest daedr) {
        getLock();
        owningReq = daedr;
    }

    /**
     * The owner is cleared before the inherited release, so it is already empty once the lock is
     * free.
     */
    public void relLock() {
        owningReq = null;
        super.relLock();
    }

    /**
     * Handle the HTTP command by passing it to the admin handler.
     */
    public void service(HttpDaemonRequest req, HttpDaemonResponse resp) {
        httphandler.service(req, resp);
    }

    /**
     * On IOException, the error M9122 carries the exception text and the success warning M1120 is
     * skipped.
     */
    public void takeSnapshot(DaedalusRequest daedr)
        throws ODGFatalException
    {
        try {
            takeSnapshot(odgroot+snapshotfile);
        }
        catch (IOException e) {
            daedr.setError("M9122", new Object[] { e.getMessage() });
            return;
        }
        daedr.setWarning("M1120", new Object[] { getName() });
    }

    public void copy(DaedalusRequest daedr) 
        throws ODGFatalException {
        daedr.setError("M9120", null);
    }
}
