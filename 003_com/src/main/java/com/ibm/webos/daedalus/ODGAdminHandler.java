/*
 * Answers HTTP GETs for a PublishODG. A path "source/<name>" or "assembled/<name>" returns that
 * object's bytes, with the first segment matched case-insensitively. Every other request gets a
 * 404.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.util.LogMsgType;

public class ODGAdminHandler extends SyncHandler implements com.ibm.webos.daedalus.DaedalusLog, LogMsgType {

	protected DaedalusODG odg;

	public ODGAdminHandler(DaedalusODG odg) {
		super();
		this.odg = odg;
	}

	protected DaedalusRequest createDaedalusRequest(String wpath, DaedalusResponse response) {
		return new ODGAdminRequest(this, wpath, response);
	}

	public boolean makeAbsolute() {
		return true;
	}

	/**
	 * Serves the source or assembled bytes of an ODG object; any other
	 * request gets a 404.
	 */
	public void doGet(HttpDaemonRequest request, HttpDaemonResponse response) {
		boolean isDoc = true;

		synchronized (this) {
			// The increment is synchronized on the handler so that concurrent requests don't lose
			// counts.
			totalRequests++;
		}

		String pathinfo = request.getPathInfo();

		if ((odg instanceof PublishODG) && pathinfo != null && pathinfo.length() >= 1) {
			byte[] obj;

			Daedalus.text(1073741824L, this.getClass().getName(), "ODG", "Retrieving odg object {0}", pathinfo, null);

			if (pathinfo.charAt(0) == '/') {
				pathinfo = pathinfo.substring(1);
			}
			int slashloc = pathinfo.indexOf('/', 0);
			if (slashloc != -1) {
				String requestType = pathinfo.substring(0, slashloc);
				PublishODG c = (PublishODG) odg;

				boolean isSource;

				if (requestType.equalsIgnoreCase("source")) {
					isSource = true;
				} else if (requestType.equalsIgnoreCase("assembled")) {
					isSource = false;
				} else {
					response.setStatus(404);
					return;
				}

				// The name keeps its leading slash. The path "/source/a/b" gives the type "source"
				// and the name "/a/b".
				String objectName = pathinfo.substring(slashloc);
				if (isSource) {
					obj = c.getSourceByte(objectName);
				} else {
					obj = c.getAssembledByte(objectName);
				}

				// A null lookup leaves isDoc true, so a missing object gets a 404. The same
				// happens for a path with no second slash and for an ODG that is not a PublishODG.
				if (obj != null) {
					response.setContent(obj);
					isDoc = false;
				}
			}
		}

		if (isDoc)
			response.setStatus(404);
	}
}
