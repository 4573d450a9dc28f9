/*
 * Stores and fetches content as files on an FTP server, acting as a source (read) and a sink
 * (write, erase). init reads the machine, port, root, user and pass keywords and resolves the
 * machine name to a Machine pluggable, whose address every connection uses. Each read, write or
 * erase opens its own Ftp connection, maps the key to a remote path with getFtpName, and closes
 * the connection in a finally block. An IOException becomes a logged message that is also set as
 * the request's error, and the call returns false.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.net.Ftp;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.HashMap;

public class FtpPluggable extends DaemonPluggable implements SinkPluggable, SourcePluggable, SystemDispatching, StatsProducer
{

  final static int PRELIM = 1;
  final static int COMPLETE = 2;
  final static int CONTINUE = 3;
  final static int TRANSIENT = 4;
  final static int ERROR = 5;

  String machinename = null;
  /**
   * Standard FTP control port; the port keyword overrides it.
   */
  int port = 21;
  /**
   * Prefix joined to every key; init drops one trailing slash, so "/data/" becomes "/data".
   */
  String root = "";
  String user;
  String pass;
  boolean keepAlive = false;
  /**
   * Resolved in init from machinename; only its address is used, when each connection opens.
   */
  Machine machine;
  int timeout = 0;
  /**
   * Static, so the Class lookup done by the first init is shared by every later instance.
   */
  static Class machineClass = null;

  public void init(PluggableConfig config) throws PluggableException {
    super.init(config);

    // Each keyword maps to a handler whose setValue stores the parsed value in a field of this
    // object.
    HashMap tokens = new HashMap(6);
    setConfigTokens(tokens);
    tokens.put("machine", new StringTokenData() {
      protected boolean setValue(String value) {
        machinename = value;
        return true;
      }
    });
    tokens.put("port", new IntTokenData() {
      protected boolean setValue(int value) {
        port = value;
        return true;
      }
    });
    tokens.put("root", new StringTokenData() {
      protected boolean setValue(String value) {
        root = value;
        return true;
      }
    });
    tokens.put("user", new StringTokenData() {
      protected boolean setValue(String value) {
        user = value;
        return true;
      }
    });
    tokens.put("pass", new StringTokenData() {
      protected boolean setValue(String value) {
        pass = value;
        return true;
      }
    });

    // False when the stanza holds entries that the token map does not cover; that case aborts at
    // once.
    boolean rc = verifyCompleteStanza(tokens);
    if (!rc) {
      throw new PluggableException(config, "failed initialization");
    }
    // From here failures only clear rc, so every missing value is logged before the single
    // exception at the end.
    if (user == null) {
      logConfigError("A value for the user keyword is required");
      rc = false;
    }
    // With no pass keyword, the user name also serves as the password.
    if (pass == null) {
      pass = user;
    }
    if (machinename == null) {
      logConfigError("A value for the machine keyword is required");
      rc = false;
    } else {
      //We need at least a machine definition
      PluggableContext pluggableContext = getPluggableContext();
      String machinename = this.machinename;
      Class c = machineClass;
      if (c == null) {
        try {
          c = Class.forName("com.ibm.webos.plugin.Machine");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        machineClass = c;
      }
      // A null result means no stanza with that name was found for the Machine class.
      machine = (Machine) pluggableContext.getPluggable(machinename, c);
      if (machine == null) {
        logConfigError("Stanza defining machine '" + this.machinename + "' specified in stanza " + getName() + " is missing");
        rc = false;
      }
    }
    if (root.length() > 0 && root.charAt(root.length() - 1) == '/') {
      root = root.substring(0, root.length() - 1);
    }
    if (!rc) {
      throw new PluggableException(config, "failed initialization");
    }
  }

  /**
   * With root "/data" and key "/a/b.txt" the result is "/data/a/b.txt", so keys need a leading
   * slash. With an empty root the slash is dropped, giving "a/b.txt", a path relative to the login
   * directory.
   */
  String getFtpName(String name) {
    if (root.length() == 0)
      if (name.charAt(0) == '/')
        return name.substring(1);
      else
        return name;
    return root + name;
  }

  String createMsg(String action, String name, IOException e) {
    String msg = "Error " + action + " ftp://" + machinename + ":" + port + "/" + name + ":" + e.toString();
    return msg;
  }

  /**
   * Loads the whole remote file into memory and passes its buffer to r; stats count the byte size
   * only when the download succeeds.
   */
  public boolean read(String key, ReadAPIInterface r) {
    isSource = true;
    boolean rc = false;
    String name = getFtpName(key);
    try {
      Ftp ftp = new Ftp(machine.getAddress(), port, user, pass);
      try {
        ByteArrayPlusOutputStream buf = ftp.getFile(name);
        // The buffer is closed before its array and size are handed on.
        buf.close();
        r.setContent(buf.getTheBuffer(), 0, buf.size());
        updateStats(buf.size());
      } finally {
        // Runs on success and failure alike; an IOException thrown by close also reaches the catch
        // below.
        ftp.close();
      }
      rc = true;
    } catch (IOException e) {
      String msg = createMsg("reading", name, e);
      log(r.getID(), msg);
      r.setError(msg);
    }
    return rc;
  }

  public boolean erase(String key, APIInterface r) {
    isSink = true;
    boolean rc = false;
    String name = getFtpName(key);
    try {
      Ftp ftp = new Ftp(machine.getAddress(), port, user, pass);
      try {
        ftp.eraseFile(name);
      } finally {
        ftp.close();
      }
      rc = true;

    } catch (IOException e) {
      String msg = createMsg("erasing", name, e);
      log(r.getID(), msg);
      r.setError(msg);
    }
    return rc;
  }

  /**
   * Walks the path one directory at a time, changing into each one and creating it if the change
   * fails. For "a/b/c.txt" it enters a, then b, and returns "c.txt". A leading slash stays on the
   * first part, so "/data/x.txt" enters "/data". Leaves the connection in the last directory.
   */
  private String createdir(Ftp ftp, String dir) throws IOException {
    int start = 0;
    if (dir.charAt(0) == '/')
      start = 1;
    int i = dir.indexOf('/', start);
    if (i == -1)
      return dir;
    String predir = dir.substring(0, i);
    String postdir = dir.substring(i + 1);
    // Creation is tried only when the directory cannot be entered.
    if (ftp.sendCommand("cwd " + predir))
      return createdir(ftp, postdir);
    if (ftp.sendCommand("xmkd " + predir)) {
      if (ftp.sendCommand("cwd " + predir))
        return createdir(ftp, postdir);
      else
        throw new IOException("Failed changing to directory " + predir + ": " + ftp.getLastReply());
    } else
      throw new IOException("Failed creating directory " + predir + ": " + ftp.getLastReply());
  }

  public boolean write(String key, DataInterface c, WriteAPIInterface r) {
    isSink = true;
    // Counted before the transfer, so failed writes add to the stats too.
    updateStats(c.size());
    boolean rc = false;
    String name = getFtpName(key);
    try {
      Ftp ftp = new Ftp(machine.getAddress(), port, user, pass);
      try {
        // Because createdir leaves the connection in the target directory, putFile gets only the
        // bare file name.
        String fname = createdir(ftp, name);
        ftp.putFile(fname, c);
      } finally {
        ftp.close();
      }
      rc = true;
    } catch (IOException e) {
      String msg = createMsg("writing", name, e);
      log(r.getID(), msg);
      r.setError(msg);
    }
    return rc;
  }

}
