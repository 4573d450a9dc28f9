package com.ibm.webos.plugin;

import com.ibm.webos.api.Pluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.dispatcher.SemaphoreQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.FloatTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Convenience base class to Pluggable-ize the
 * com.ibm.webos.odg.ODG class.
 * <br>
 * Classes which wish to make use of an Object-Dependency Graph (ODG) 
 * can extend this class, while retaining the underlying
 * access methods of the ODG class.<br>
 * 
 * ODGPluggable accepts the following directives:<br>
 * 
 * <dl>
 * <dt>[edges <i>edge-name</i> ...]<dd>
 * <dt>[edge-threshold <i>count</i>]<dd>
 * <dt>[initial-hashtable-size <i>size</i>]<dd>
 * <dt>[hash-load-factor <i>factor</i>]<dd>
 * <dt>[debug-commit | debug-htod | debug-init | debug-general <i>boolean</i>]<dd>
 * </dl><br>
 *
 * @see com.ibm.webos.odg.ODG
 *
 */
public class ODGPluggable extends com.ibm.webos.odg.ODG
/*                       */ implements Pluggable, StatsProducer {

/**
 * The file in which object-dependency data is stored on disk
 */
 protected String odgfile =
 /*             */ new StringBuffer().append(File.separatorChar)
 /*                  */ .append("odgfile.odg").toString();

/**
 * The file in which object-dependency data changes are logged on disk
 */
 protected String odgrecover =
 /*                */ new StringBuffer().append(File.separatorChar)
 /*                     */ .append("odgfile.audit").toString();

/**
 * The full path to this object's ODG-related data
 */
 protected String odgroot;

 /**
  * plugged in GenericPluggable
  */
 private GenericPluggable plug;

 /**
  * semaphore queue object of ODG
  */
 private SemaphoreQueue lock = new SemaphoreQueue();

 /**
  * Edge threshold passed to the ODG on initialization.
  */
 int edge_threshold = 50; 

 /**
  * The number of predicted objects we expect to include in our ODG.
  * This is used by the ODG to determine the initial size of its
  * hashtable.
  */
  int initial_hashtable_size = 4999;

  /**
   * The loading factor at which the ODG hash table should overflow.
   */
  float hash_load_factor = 0.75f;

  /**
   * debug feature
   */
  int odg_debug = 0;

  /**
   * The list of odg edges to be used in this pluggable
   */
  String edges[] = { "composition" };


  /**
   * All Pluggable methods delegate to this GenericPluggable, so it is created here, before init
   * can run.
   */
  public ODGPluggable() {

    plug = new GenericPluggable();

  }

  /***************************************************************************
   * Initialize the plugged-in GenericPluggable, read the configuration
   * tokens and then initialize the ODG.
   **************************************************************************/
  public void init(PluggableConfig c) throws PluggableException {

    boolean ready;

    // This must come first, because getName and getPluggableContext, which initialize relies on,
    // depend on the initialized GenericPluggable.
    plug.init(c);
    
    HashMap m = new HashMap(10);

    // Subclasses that override setConfigTokens should call this version too, or the ODG directives
    // are never registered.
    setConfigTokens(m);

    // A false result skips initialize and ends in the PluggableException below.
    ready = plug.verifyCompleteStanza(m);

    // perform the ODG initialization only if everything checks out so far
    if (ready) {

      ready = initialize();
    }

    if (!ready) {

      throw new PluggableException(c, "failed initialization");
    }

  }

  /**
   * Fields keep their declared defaults unless a token's setValue runs. Every handler returns
   * true, so no range checks happen here. The debug directives OR bits into odg_debug, and a false
   * value never clears a bit; debug-commit and debug-general both true give 1 | 4 = 5.
   */
  protected void setConfigTokens(Map m) {
    
    m.put("edges", new StringArrayTokenData() {
      protected boolean setValue(String[] value) {
        edges = value;
        return true;
      }
    });

    m.put("edge-threshold", new IntTokenData() {
      protected boolean setValue(int value) {
        edge_threshold = value;
        return true;
      }
    }); 

    m.put("initial-hashtable-size", new IntTokenData() {
      protected boolean setValue(int value) {
        initial_hashtable_size = value;
        return true;
      }
    }); 

    m.put("hash-load-factor", new FloatTokenData() {
      protected boolean setValue(float value) {
        hash_load_factor = value;
        return true;
      }
    });

    m.put("debug-commit", new BooleanTokenData() {
      protected boolean setValue(boolean value) {
        if (value) {
          odg_debug |= 1;
        }
        return true;
      }
    });

    m.put("debug-htod", new BooleanTokenData() {
      protected boolean setValue(boolean value) {
        if (value) {
          odg_debug |= 2;
        }
        return true;
      }
    });

    m.put("debug-init", new BooleanTokenData() {
      protected boolean setValue(boolean value) {
        if (value) {
          odg_debug |= 3;
        }
        return true;
      }
    });

    m.put("debug-general", new BooleanTokenData() {
      protected boolean setValue(boolean value) {
        if (value) {
          odg_debug |= 4;
        }
        return true;
      }
    });

  }

  public String getPluggableInfo() {
    return plug.getPluggableInfo();
  }

  public void destroy() {
    // A failing close is only logged, so plug.destroy still runs. The ODG is closed first because
    // printException reports through plug.
    try { close(); } catch(ODGFatalException odgfe) { printException(odgfe); }
    plug.destroy();
  }

  public PluggableConfig getPluggableConfig() {
    return plug.getPluggableConfig();
  }

  public String getName() {
    return plug.getName();
  }

  /**
   * Determine and verify all dynamic names and parameters required to 
   * establish the ODG.
   * @return true if the ODG files could be created and the ODG initialized 
   * using the name of this ODG Object as the root for it's name.
   */
  protected boolean initialize() {

    // the server home directory
    String root = plug.getPluggableContext().getServerHome();

    // what is the name of this object?
    String my_name = getName().replace('/',File.separatorChar);
 
    // merge the two together to form the name of this object ODG path
    odgroot = new StringBuffer().append(root).append(File.separatorChar)
    /*                     */ .append(my_name).toString();

    // do the files exist?  If not, create enough path to guarantee success
    File f = new File(odgroot);
    // mkdirs also creates any missing parent directories; its return value is not checked.
    if (!f.isDirectory()) f.mkdirs();

    // Allocate and define all file names required and initialize the ODG
    Object resource = null; 
    try {
      // Debug flags are applied before init so they are already set while it runs.
      setDebug(odg_debug);
      // With server home "/srv" and name "odg/main", odgroot is "/srv/odg/main" on a '/' system,
      // giving "/srv/odg/main/odgfile.odg" and "/srv/odg/main/odgfile.audit".
      init(new StringBuffer().append(odgroot).append(odgfile).toString(),
      /*   */ new StringBuffer().append(odgroot).append(odgrecover).toString(),
      /*   */ edges, 
      /*   */ initial_hashtable_size,
      /*   */ hash_load_factor,
      /*   */ edge_threshold);

      return true;
    } catch (ODGFatalException odg) {
      // Returning false makes init throw PluggableException.
      plug.logConfigError("ODG01", null, null);
      printException(odg);
      return false;
    }
    
  }

  public Stats getStats() {
    // getStatsFromOdg resets the ODG counters, so each call reports only activity since the
    // previous call.
    ODGStats stats = new ODGStats(getName());
    stats.getStatsFromOdg(getCounterObject()); 
    return stats;
  }

  /**
   * Obtains a lock on this ODG Pluggable
   */
  public void getLock() {
      // Pair each getLock with exactly one relLock on every path, including exceptions, or later
      // callers of getLock may block.
      lock.p();
  }

  /**
   * Releases the lock on this ODG Pluggable
   */
  public void relLock() {
      lock.v();
  }

   /**
   * Shut down the lock queue of this object.
   */
  public void shutdown(WaitObject w) {
      lock.shutdown(w);
  }

  /**
   * Log a message to the plugin's logfile.
   * @param msg message to log
   * @see PluggableContext.text()
   */
  protected void log(String msg) {
    plug.text(1073741824L,getClass().getName(), "ODG", msg, null, null);
  }

  /**
   * Log an error message to the plugin's logfile.
   * @param msg message to log
   * @see PluggableContext.text()
   */
  protected void error(String msg) {
    plug.text(4L, getClass().getName(), "Error", msg, null, null);
  }

  /**
   * Log an exception to the plugin's logfile.
   * @param t any Throwable exception
   * @see PluggableContext.exception()
   */
  protected void printException(Throwable t) {
    plug.exception(t);
  }

 
}
