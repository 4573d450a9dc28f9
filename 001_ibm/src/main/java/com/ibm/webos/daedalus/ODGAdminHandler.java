/*
 * Creates ODGAdminRequests that share this handler's DaedalusODG, and serves stored object bytes
 * over HTTP GET. Paths of the form "/source/<name>" or "/assembled/<name>" (prefix
 * case-insensitive) return source or assembled bytes from a PublishODG. Any other graph type, path
 * shape or a missing object yields 404.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.util.LogMsgType;

public class ODGAdminHandler extends SyncHandler
  implements DaedalusLog, LogMsgType {
  protected DaedalusODG odg;

  public ODGAdminHandler(DaedalusODG odg) {
    super();
    this.odg = odg;
  }

  protected DaedalusRequest createDaedalusRequest(String cmd, DaedalusResponse res) {
    return new ODGAdminRequest(this,cmd,res);
  }

  public boolean makeAbsolute() {
    return true;
  }

  public void doGet(HttpDaemonRequest req, HttpDaemonResponse resp) {
    // Synchronized because several requests can update the counter at once.
    synchronized(this) {
      totalRequests++;
    }
    boolean error = true;
    String object = req.getPathInfo();
    // The do/while(false) lets each failed check break out to the 404 path.
    do {
      if (!(odg instanceof PublishODG)) break;
      if (object == null || object.length() < 1) break;
      Daedalus.text(1073741824L, this.getClass().getName(), "ODG", "Retrieving odg object {0}", object, null);
      if (object.charAt(0) == '/') object = object.substring(1);
      int slash = object.indexOf('/',0);
      if (slash == -1) break;
      byte[] x;
      boolean sflag;
      String prefix = object.substring(0,slash);
      if (prefix.equalsIgnoreCase("source")) sflag = true;
      else if (prefix.equalsIgnoreCase("assembled")) sflag = false;
      else break;
      // The leading slash of the name is kept: "source/a/b.html" gives "/a/b.html".
      object = object.substring(slash);
      if (sflag) {
        x = ((PublishODG)odg).getSourceByte(object);
      } else {
        x = ((PublishODG)odg).getAssembledByte(object);
      }
      if (x == null) break;
      resp.setContent(x);
      error = false;
    } while(false);
    if (error) {
      resp.setStatus(404);
    }
  }
}
