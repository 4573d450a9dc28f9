/*
 * Deletes a request's items from an ODG inside one locked session, then lets the parent
 * update-sink handler erase them from its sinks. The "odg" config token names the pluggable, which
 * doinit resolves. eraseFromSinks commits only if every deletion succeeds; otherwise it rolls back
 * and never reaches the sinks.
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

/**
 * Extended UpdateSink handler which erases objects from the ODG as well
 */
public class DeleteHandler extends UpdateSinkHandler {
	private String odgname = null;
	private ODGPluggable odg;

	public DeleteHandler() {
		super();
		externalName = "delete-sink";
	}

	/** Add delete-sink specific config tags here */
	protected void setConfigTokens(Map map) {
		super.setConfigTokens(map);

		map.put("odg", new StringTokenData() {
			protected boolean setValue(String value) {
				odgname = value;
				return true;
			}
		});
	}

	protected boolean doinit() {
		if (!super.doinit())
			return false;
		try {
			// odgname is still null if the "odg" token was never configured. A null lookup result
			// is logged as a config error and init fails.
			odg = (ODGPluggable)getPluggable(odgname, ODGPluggable.class);
			if (odg == null) {
				Daedalus.logConfigError("AsyncH03", new Object[] { IniFile.getIniFileInfo(this), "odg", odgname });
				return false;
			}
		} catch (PluggableException e) {
			DaemonPluggableWrap.handlePluggableException(e);
			return false;
		}

		return true;
	}

	protected boolean eraseFromSinks(UpdateSinkRequest request) {
		boolean success = true;
		String[] items = request.getItems();
		// The lock is taken before the session begins and released in the outer finally. It is
		// freed even if beginSession, commit or rollback throws.
		odg.getLock();
		try {
			odg.beginSession();
			try {
				for (int i = 0; i < items.length; i++) {
					if (!odg.deleteObject(items[i], true, false)) {
						request.setError("M9104", new Object[] { items[i] });
						success = false;
						// Stops at the first failed deletion. The finally then rolls back the
						// deletions this session already made.
						break;
					}
				}
			} catch (ODGFatalException e) {
				success = false;
				// Rethrown after the inner finally has rolled back, so the outer catch can report
				// the fatal ODG error.
				throw e;
			} catch (Throwable t) {
				success = false;
				request.setError("M9151", new Object[] { t.toString() });
				Daedalus.exception(request.getID(), t);
			} finally {
				if (success)
					odg.commit();
				else
					odg.rollback();
			}
		} catch (ODGFatalException e) {
			success = false;
			Daedalus.handleODGFatal(request.getID(), "DeleteHandler", e);
			request.setError("M9150", null);
		} catch (IOException ioe) {
			success = false;
			Daedalus.exception(request.getID(), ioe);
			request.setError("M9150", null);
		} finally {
			odg.relLock();
		}

		// The sinks are touched only after the ODG deletions have been committed.
		if (!success)
			return false;
		return super.eraseFromSinks(request);
	}
}
