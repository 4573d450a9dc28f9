/*
 * Handles POST requests to the admin service. The request body is read as a command, the command
 * is logged, and it is then checked against "-terminate" with TokenUtil.abbrev using 3 as the
 * length argument. A match queues a daemon shutdown and answers 200; anything else answers 400.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.plugin.DaemonPluggable;
import com.ibm.webos.util.TokenUtil;

/**
 * Class which implements the daemon administration service.
 */
public class DaemonAdminHandler extends DaemonPluggable implements HttpHandler {

    public void doPost(HttpDaemonRequest request,
                       HttpDaemonResponse response) {

        byte[] content = request.getContent();
        if (content == null) {
            response.setStatus(400, "No Content Received");
            return;
        }
        // Decodes the bytes with the platform default charset, not the configured content
        // encoding.
        String command = new String(content);

        Daemon.log.text(33554432L,
                        this.getClass().getName(),
                        "Command",
                        "<{0}> Parsing command: {1}",
                        "admin",
                        command);

        if(TokenUtil.abbrev(command,
                            "-terminate",
                            3)) {

            Daemon.log.message(1L,
                               this.getClass().getName(),
                               "Exit", DaemonLog.DADMIN01,
                               null);

            // queueTerminate shuts down on a separate thread after about one second. That lets
            // this method return with status 200 before terminate calls System.exit.
            Daemon.theDaemon.queueTerminate();
            response.setStatus(200, "Daemon terminated");
        }
        else {
            response.setStatus(400, 
                               "Invalid Command " + command);
            return;
        }
    }

}
