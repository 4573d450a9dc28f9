/*
 * Handles POSTed admin commands sent as the plain request body. The terminate command schedules a
 * delayed daemon shutdown and replies 200, a missing body gets 400, and any other text gets 400
 * quoting the command.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.util.TokenUtil;

/**
 * The com.ibm.webos.daemon.DaemonAdminHandler class is the default
 * handler (servlet) for the Daemon web administration console.
 */
public class DaemonAdminHandler extends DaemonPluggable
      implements HttpHandler
{
   public void doPost(HttpDaemonRequest req, HttpDaemonResponse res)
   {
      //
      // Read command
      //
      byte[] tmp = req.getContent();
      if (tmp == null) {
         res.setStatus(400,
                       "No Content Received");
         return;
      }

      // The body is decoded with the platform default charset, not the configured content
      // encoding.
      String command = new String(tmp);
      Daemon.log.text(33554432L, this.getClass().getName(), "Command", "<{0}> Parsing command: {1}", "admin", command);

      //
      // Parse command
      //
      if (TokenUtil.abbrev(command, "-terminate", 3)) {
        Daemon.log.message(1L, this.getClass().getName(), "Exit", "DADMIN01", null);

          // queueTerminate returns at once, so the 200 status is set before the delayed shutdown
          // begins.
          Daemon.theDaemon.queueTerminate();
          res.setStatus(200,
                        "Daemon terminated");
      }
      else
         res.setStatus(400,
                       (new StringBuffer("Invalid Command ")).append(command).toString());
   }
}
