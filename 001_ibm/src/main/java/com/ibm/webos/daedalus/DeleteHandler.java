/*
 * Deletes a request's items from a configured ODGPluggable before the inherited sink erase runs.
 * The "odg" config token stores a plugin name, doinit resolves that name to the plugin, and
 * eraseFromSinks then uses it under the plugin's lock inside one session. The session commits only
 * if every item was deleted.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.PluggableException;
import com.ibm.webos.daemon.DaemonPluggableWrap;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.plugin.ODGPluggable;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.Map;

public class DeleteHandler extends UpdateSinkHandler {
  private String odgname = null;
  private ODGPluggable odg;

  public DeleteHandler() {
    super();
    externalName = "delete-sink";
  }

  protected void setConfigTokens(Map map) {
    super.setConfigTokens(map);
    map.put("odg", new StringTokenData() {
      protected boolean setValue(String s) {
        odgname = s;
        return true;
      }
    });
  }

  protected boolean doinit() {
    if (!super.doinit()) return false;
    try {
      // The plugin interface Class is looked up by name once and cached in the static odgClass; a
      // missing class surfaces as NoClassDefFoundError.
      odg = (ODGPluggable)getPluggable(odgname, (odgClass == null ? (odgClass = Class.forName("com.ibm.webos.plugin.ODGPluggable")) : odgClass));
      if (odg == null) {
        Daedalus.logConfigError("AsyncH03",new Object[] {IniFile.getIniFileInfo(this), "odg", odgname});
        return false;
      }
      return true;
    } catch (PluggableException e) {
      DaemonPluggableWrap.handlePluggableException(e);
      return false;
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected boolean eraseFromSinks(UpdateSinkRequest tr) {
    boolean rc = true;
    String[] items = tr.getItems();
    // The lock is taken before the session and released in the outer finally, so it is freed even
    // if beginSession, commit or rollback throws.
    odg.getLock();
    try {
      odg.beginSession();
      try {
        for (int j = 0; j < items.length; j++) {
          // The arguments match the force and dorphans slots used by ODGAdminRequest: force true,
          // dorphans false. The first failed delete records M9104 for that item and stops, so
          // earlier deletes are rolled back.
          if (!odg.deleteObject(items[j], true, false)) {
            tr.setError("M9104", new Object[] {items[j]});
            rc = false;
            break;
          }
        }
      } catch (ODGFatalException e) {
        // Passed to the outer handler, which logs it through handleODGFatal and sets M9150.
        throw e;
      } catch (Throwable e) {
        rc = false;
        tr.setError("M9151", new Object[] {e.toString()});
        Daedalus.exception(tr.getID(), e);
      } finally {
        if (rc) {
          odg.commit();
        } else {
          odg.rollback();
        }
      }
    } catch (ODGFatalException e) {
      Daedalus.handleODGFatal(tr.getID(), "DeleteHandler", e);
      tr.setError("M9150", null);
    } catch (IOException e) {
      rc = false;
      Daedalus.exception(tr.getID(), e);
      tr.setError("M9150", null);
    } finally {
      odg.relLock();
    }
    // Sinks are erased only after the graph deletes succeeded.
    if (!rc) return false;
    return super.eraseFromSinks(tr);
  }
  static Class odgClass;
}
