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

/**
 * This class extends ODG to provide Daedalus specific functionality.
 *
 */
public class DaedalusODG extends ODGPluggable implements HttpHandler
{
  /** Path to snapshot file in <code>odgroot</code> */
  public static final String snapshotfile = File.separatorChar+"snapshot.log";

  protected boolean apiUpdate = true;
  ODGAdminHandler httphandler;
  protected String authname = null;

  DaedalusRequest owningReq = null;

  /**
   * The admin handler is built here so it exists before init passes it the same configuration.
   */
  public DaedalusODG()
  {
    super();
    httphandler = new ODGAdminHandler(this);
  }

  public void init(PluggableConfig config) throws PluggableException
  {
    super.init(config);
    httphandler.init(config);
    // Applied only after both inits; with no http-auth token the handler's own setting is left
    // unchanged.
    if (authname != null)
    {
      httphandler.setHttpAuth(authname);
    }
  }

  /**
   * Registers the configuration tokens accepted by this pluggable.
   *
   * <p>
   * The properties accepted by this method are:
   * </p>
   *
   * <dl>
   * <dt><code>api-update</code></dt>
   * <dd>Sets the api update flag</dd>
   * <dt><code>http-auth</code></dt>
   * <dd>Authorization name used by the admin handler</dd>
   * </dl>
   *
   * @param tokens The map of configuration tokens
   */
  protected void setConfigTokens(Map tokens)
  {
    super.setConfigTokens(tokens);

    tokens.put("api-update", new BooleanTokenData()
      {
        protected boolean setValue(boolean value)
        {
          apiUpdate = value;
          return true;
        }
      } );
    tokens.put("http-auth", new StringTokenData()
      {
        protected boolean setValue(String value)
        {
          authname = value;
          return true;
        }
      } );
  }

  /**
   * Cleanup any resources used by a pluggable.
   */
  public void destroy()
  {
    super.destroy();
    httphandler.destroy();
  }

  /**
   * Get statistics for this ODG, including the total added via the admin interface.
   *
   * @return ODG statistics
   */
  public Stats getStats()
  {
    // Combines the ODG counters with the admin handler's lifetime total, reported as
    // admin-lifetime-total.
    DaedalusODGStats cstats = new DaedalusODGStats(getName());
    cstats.getStatsFromOdg(getCounterObject());

    // Get latest stats from admin handler
    TaskStats t = new TaskStats(getName());
    httphandler.getTaskStats(t);
    cstats.adminTotalAdded = t.totalAdded;

    return cstats;
  }

  /**
   * The owner is recorded only after the lock is held.
   */
  public void getLock(DaedalusRequest tr)
  {
    getLock();
    owningReq = tr;
  }

  public void relLock()
  {
    // Cleared before release, so a request that acquires the lock next cannot have its owner reset
    // to null.
    owningReq = null;
    super.relLock();
  }

  public void service(HttpDaemonRequest req, HttpDaemonResponse resp)
  {
    httphandler.service(req, resp);
  }

  /**
   * Writes to odgroot plus the separator and snapshot.log. On IOException only error M9122 is
   * reported; M1120 is sent only on success.
   */
  public void takeSnapshot(DaedalusRequest tr) throws ODGFatalException
  {
    try 
    {
      takeSnapshot(odgroot + snapshotfile);
    }
    catch (IOException e)
    { 
      tr.setError("M9122", new Object[] { e.getMessage() } );
      return;
    }
    tr.setWarning("M1120", new Object[] { getName() } );
  }

  /**
   * Copying is always rejected with error M9120.
   */
  public void copy(DaedalusRequest tr) throws ODGFatalException
  {
    tr.setError("M9120", null);
  }
}
