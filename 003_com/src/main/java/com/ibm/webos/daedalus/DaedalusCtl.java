/*
 * Parses command-line arguments into a single Daedalus command plus connection options, sends it
 * to a Daedalus daemon as one or more HTTP POST requests, and prints the reply. Administrative
 * commands share one request to "/admin" whose body is a command string. Submit and send instead
 * post to a handler URI; a submitted file goes either whole or line by line across worker threads.
 * Parsing in run fills instance fields that the request builders read later, so parsing must
 * finish before any request is built. Bad arguments, missing files, unresolvable hosts and I/O
 * failures print a message and end the process with System.exit(0).
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.net.HttpClientResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/** The class DaedalusCtl is a control program for sending
 *  commands to Daedalus.  It is invoked by the
 *  declaration:
 *
 *      java [-classpath] DaedalusCtl <args>
 *
 *  where args are specified as:
 *
 *   [-h(ost) <host>] [-p(ort) <port)] [-r(aw)] [-th(reads) <n>] <command>
 *
 *  <command> must one of the following:
 *
 *     su(bmit) <handler> <filename>
 *     se(nd) <handler> "<command>"
 *     qu(eues)
 *     qt(rigger) <id>
 *     qa(ll)
 *     chs(ink) <sink name> <"enable"|"disable">
 *     p(urge) <id>
 *     sta(rtlog)
 *     sto(plog)
 *     quitnow
 *     r(ollog)
 *     te(rminate)
 *
 *  <host> is the name of the host receiving the request, or
 *  "localhost" if not specified.
 *
 *  <port> is the port number listened to by Daedalus; 7049 if not
 *  specified.
 *
 *  <command> is multi-token, so it must be in quotes.
 *
 *  "-raw" specifies not to interpret the output of Daedalus queue
 *  Commands; just print it.
 *
 *  Only one command may be issued.  If more than one appears a
 *  message is printed and the program exits.
 *
 */
public class DaedalusCtl {

    /**
     * For submit this is the path of the file to post, but for send it holds the whole command
     * text that becomes the request body.
     */
    String filename = null;
    /**
     * URI path that submit and send post to (a leading slash is added before use), or the sink
     * name for chsink.
     */
    String handler = null;
    /**
     * ID argument of qtrigger and purge, appended after the keyword in the request body.
     */
    String trigid   = null;
    String trigger_file = null;

    String host = "localhost";
    /**
     * Zero means no usable -port was given, so run replaces it with 7049; an explicit "-port 0"
     * also ends up on the default.
     */
    int    port = 0;
    /**
     * When set, queues returns the daemon reply unformatted instead of building the table.
     */
    boolean raw = false;
    /**
     * Worker count for submit; zero or less sends the file as a single request.
     */
    int     threads = 0;

    String newState = null;
    String changeCommand = null;

    /**
     * Shared by the worker threads of sendMultiple and touched only through the synchronized
     * getLine; cur is the index of the last line handed out, so starting at -1 makes the first
     * call return element 0.
     */
    Vector lines = null;
    int cur = -1;
    /**
     * Stays NOCOMMAND until verifyCmd accepts the first command keyword; run dispatches on it, and
     * sendCommand checks it for TERMINATE.
     */
    int command = NOCOMMAND;

    /**
     * Codes for the switch in run; they must stay distinct, and NOCOMMAND there leads to usage.
     */
    final static int NOCOMMAND        = -1;
    final static int TERMINATE        = 0;
    final static int QUEUES           = 1;
    final static int PURGE            = 2;
    final static int STARTLOG         = 3;
    final static int STOPLOG          = 4;
    final static int ROLLOG           = 5;
    final static int SUBMIT           = 6;
    final static int QTRIGGER         = 7;
    final static int SEND             = 8;
    final static int QALL             = 9;
    final static int CHANGE           = 10;
    final static int TERMNOW          = 11;

    /**
     * All parsed state lives in instance fields, so main builds an instance and hands it the
     * arguments.
     */
    public static void main(
        String[] param
        )
        throws IOException
    {
        (new DaedalusCtl()).run(param);
    }

    public void run(
        String[] param
        ) {

        // Tests run in the order shown and the first match wins, so an earlier option can claim a
        // short token: a lone "p" is taken as port (minimum 1), so purge needs at least "pu", and
        // "r" selects rollog because raw needs three letters.
        for (int i = 0; i < param.length; i++) {

            // usage exits the process, so parsing stops here.
            if (    abbrev(param[i], "?", 1)
                 || abbrev(param[i], "-?", 2)
               )
                usage();

            if (    abbrev(param[i], "hostname",1)
                 || abbrev(param[i], "-host",   2)
               ) {
                // incr exits through usage when the value is missing, so param[i] is always in
                // range after it.
                i = incr(param, i, "Hostname is missing.");
                host = param[i];
                continue;
            }

            if (    abbrev(param[i], "port", 1)
                 || abbrev(param[i], "-port", 2)
               ) {
                i = incr(param, i, "Port is missing.");
                // Integer.parseInt throws NumberFormatException on non-numeric text, and run does
                // not catch it.
                port = Integer.parseInt(param[i]);
                continue;
            }

            if (    abbrev(param[i], "raw", 3)
                 || abbrev(param[i], "-raw", 4)
                  ) {
                raw = true;
                continue;
            }

            if (    abbrev(param[i], "threads", 2)
                 || abbrev(param[i], "-threads", 3)
                 ) {
                i = incr(param, i, "Thread number is missing.");
                threads = Integer.parseInt(param[i]);
                continue;
            }
            if (    abbrev(param[i], "submit", 2)
                 || abbrev(param[i], "-submit", 3)
               ) {
                // verifyCmd runs before the arguments are consumed, so a second command keyword is
                // rejected even when its arguments are present.
                command = verifyCmd(SUBMIT);
                i = incr(param, i, "Handler is missing.");
                handler = param[i];
                i = incr(param, i, "Filename is missing.");
                filename = param[i];
                continue;
            }

            if (    abbrev(param[i], "send", 2)
                 || abbrev(param[i], "-send", 3)
               ) {
                command = verifyCmd(SEND);
                i = incr(param, i, "Handler is missing.");
                handler = param[i];
                i = incr(param, i, "Command is missing.");
                filename = param[i];
                // the rest of the arguments make up the command
                for (int j = i+1; j < param.length; j++) {
                    filename += ' ' + param[j];
                }
                // break rather than continue, because every later token has already been joined
                // into the command text; options must come before send, e.g. "se h a b -raw" sends
                // the body "a b -raw".
                break;
            }

            if (    abbrev(param[i], "startlog", 3)
                 || abbrev(param[i], "-startlog", 4)
               ) {
               command = verifyCmd(STARTLOG);
               continue;
            }

            if (    abbrev(param[i], "stoplog", 3)
                 || abbrev(param[i], "-stoplog", 4)
               ) {
               command = verifyCmd(STOPLOG);
               continue;
            }

            if (    abbrev(param[i], "terminate", 2)
                 || abbrev(param[i], "-terminate", 3)
               ) {
               command =  verifyCmd(TERMINATE);
               continue;
            }

            // quitnow must be typed in full, so it never competes with the shorter queues,
            // qtrigger or qall prefixes.
            if (    abbrev(param[i], "quitnow", 7)
                 || abbrev(param[i], "-quitnow", 8)
               ) {
               command = verifyCmd(TERMNOW);
               continue;
            }

            if (    abbrev(param[i], "queues", 2)
                 || abbrev(param[i], "-queues", 3)
               ) {
                 command = verifyCmd(QUEUES);
                 continue;
            }

            if (    abbrev(param[i], "qtrigger", 2)
                 || abbrev(param[i], "-qtrigger", 3)
               ) {
                 command = verifyCmd(QTRIGGER);
                 i = incr(param, i, "ID to query is missing.");
                 trigid = param[i];
                 continue;
            }

            if (    abbrev(param[i], "chsink", 4)
                 || abbrev(param[i], "-chsink", 5)
               ) {
                 command = verifyCmd(CHANGE);
                 // Literal keyword that change puts first in the request body.
                 changeCommand = "-chsink";
                 i = incr(param, i, "Handler name to change is missing.");
                 handler = param[i];
                 i = incr(param, i, "Enable/Disable indication missing.");
                 newState = param[i];
                 continue;
            }


            if (    abbrev(param[i], "qall", 2)
                 || abbrev(param[i], "-qall", 3)
               ) {
                 command = verifyCmd(QALL);
                 continue;
            }

            if (    abbrev(param[i], "purge", 1)
                 || abbrev(param[i], "-purge", 2)
               ) {
                 command = verifyCmd(PURGE);
                 i = incr(param, i, "ID to purge is missing.");
                 trigid = param[i];
                 continue;
            }

            if (    abbrev(param[i], "rollog", 1)
                 || abbrev(param[i], "-rollog", 2)
               ) {
               command = verifyCmd(ROLLOG);
               continue;
            }
            else {
                // This else belongs only to the rollog test, reached after every earlier test has
                // failed; any unrecognized token ends the process with status 0.
                System.out.println("Unknown option \""
                                   + param[i]
                                   + "\"");
                System.exit(0);
            }
        } //for

        // set defaults

        if (host == null)
            host = getMyHostname();
        if (port == 0)
            port = (short) 7049;

        HttpClientResponse response = null;

        HttpClientRequest request = null;

        // Every admin command uses this one request POSTed to "/admin"; submit and send build
        // their own requests aimed at the handler, so request stays null for them.
        if (    command != SUBMIT
             && command != SEND) {
            request = new HttpClientRequest(host,
                                            port);
            request.setHeader("Content-type",
                              "application/x-trigger-request");
            request.setMethod("POST");
            request.setURI("/admin");
        }

        // Each case either returns a response to print below, or prints its own output and leaves
        // response null.
        switch (command) {
        case NOCOMMAND:
            System.out.println("No command specified.");
            usage();
            break;
        case TERMINATE:
            response = terminate(request);
            break;
        case TERMNOW:
            response = termnow(request);
            break;
        case QUEUES:
            response = queues(request);
            break;
        case PURGE:
            response = purge(request);
            break;
        case STARTLOG:
            response = startlog(request);
            break;
        case STOPLOG:
            response = stoplog(request);
            break;
        case ROLLOG:
            response = rollog(request);
            break;
        case SUBMIT:
            invokeHandler();
            break;
        case QTRIGGER:
            response = qtrigger(request);
            break;
        case SEND:
            sendCommand();
            break;
        case QALL:
            response = qall(request);
            break;
        case CHANGE:
            response = change(request);
            break;
        default:
            System.out.println("Command not implemented yet");
        }
        // printResponse ignores null, so submit, send and formatted queues output is not printed
        // twice; with worker threads, run reaches here while the workers are still sending.
        printResponse(response);
    } //run

    HttpClientResponse terminate(HttpClientRequest request) {
        // terminate and termnow send their keyword without the "-id DaedalusCtl" prefix that the
        // other admin bodies carry.
        request.setContent("-terminate");
        return sendCommand(request);
    }

    HttpClientResponse termnow(HttpClientRequest request) {
        request.setContent("-terminate now");
        return sendCommand(request);
    }

    HttpClientResponse rollog(HttpClientRequest request) {
        // The body is "-id DaedalusCtl" followed by a space and the keyword; the startlog,
        // stoplog, qall, qtrigger and purge builders use the same shape.
        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-rolllog");
        return sendCommand(request);
    }

    HttpClientResponse stoplog(HttpClientRequest request) {
        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-stoplog");
        return sendCommand(request);
    }

    HttpClientResponse startlog(HttpClientRequest request) {
        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-startlog");
        return sendCommand(request);
    }

    HttpClientResponse queues(HttpClientRequest request) {

        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-queues");
        HttpClientResponse response = sendCommand(request);

        // Non-200 replies and raw mode are returned unchanged, so run prints them verbatim.
        if (response.getStatus() != 200)
            return response;
        if (raw)
            return response;

        // Column widths for pad; pad only widens, so a value longer than its width shifts the
        // later columns right.
        int wd = 20;    // name of entity
        int active = 7;
        int queued = 7;
        int defer = 7;
        int total = 7;
        int failed = 7;
        int retried = 8;
        int status = 14;

        BufferedReader input = null;

        String s = null;

        // The reply bytes are decoded with the platform default charset.
        input = new BufferedReader(
                       new InputStreamReader(
                          new ByteArrayInputStream(response.getContent())));

        System.out.println(
              pad("NAME OF ENTITY", wd, true)
            + pad("ACTIVE", active, false)
            + pad("QUEUED", queued, false)
            + pad("DEFER", defer, false)
            + pad("TOTAL", total, false)
            + pad("FAILED", failed, false)
            + pad("RETRIED", retried, false)
            + pad("STATUS", status, false));
        System.out.println(
              pad("--------------", wd, true)
            + pad("------", active, false)
            + pad("------", queued, false)
            + pad("-----", defer, false)
            + pad("-----", total, false)
            + pad("------", failed, false)
            + pad("-------", retried, false)
            + pad("-------", status, false));

        // capture fields and print
        while (true) {
            // An IOException is reported and then treated as end of input, which ends the loop.
            try {
                s = input.readLine();
            }
            catch (IOException z) {
                System.out.println("Unexpected IOException: '"
                                   + z.toString()
                                   + "'");
                s = null;
            }

            String name = null;
            String act  = null;
            String que  = null;
            String def  = null;
            String tot  = null;
            String fail = null;
            String ret  = null;
            String stat = null;

            int pos;
            int pos2;
            int end;
            if (s == null)
                break;
            else if (s.startsWith("1140")) {
                pos = s.indexOf('!');
                if (pos > 0) {
                    // every field is searched for from the '!' onwards
                    name = s.substring(pos+2,
                            s.indexOf(':', pos));
                    pos2 = s.indexOf("active=", pos);
                    // Each value ends at the next space after its key, or at the end of the line
                    // when none follows, so the last field needs no trailing space; the short keys
                    // search from the key itself, which holds no space.
                    if ((end = s.indexOf(' ', pos2)) <= 0)
                        end = s.length();
                    act  = s.substring(pos2 + 7, end);
                    pos2 = s.indexOf("queued=", pos);
                    if ((end = s.indexOf(' ', pos2)) <= 0)
                        end = s.length();
                    que  = s.substring(pos2 + 7, end);
                    pos2 = s.indexOf("defer=", pos);
                    if ((end = s.indexOf(' ', pos2)) <= 0)
                        end = s.length();
                    def  = s.substring(pos2 + 6, end);
                    pos2 = s.indexOf("lifetime-total=", pos);
                    if ((end = s.indexOf(' ', pos2 + 15)) <= 0)
                        end = s.length();
                    tot  = s.substring(pos2 + 15, end);
                    pos2 = s.indexOf("lifetime-failed=", pos);
                    if ((end = s.indexOf(' ', pos2 + 16)) <= 0)
                        end = s.length();
                    fail = s.substring(pos2 + 16, end);
                    pos2 = s.indexOf("lifetime-retried=", pos);
                    if ((end = s.indexOf(' ', pos2 + 17)) <= 0)
                        end = s.length();
                    ret  = s.substring(pos2 + 17, end);
                    pos2 = s.indexOf("status=", pos);
                    if ((end = s.indexOf(' ', pos2 + 7)) <= 0)
                        end = s.length();
                    stat = s.substring(pos2 + 7, end);

                    System.out.println(
                          pad(name, wd, true)
                        + pad(act, active, false)
                        + pad(que, queued, false)
                        + pad(def, defer, false)
                        + pad(tot, total, false)
                        + pad(fail, failed, false)
                        + pad(ret, retried, false)
                        + pad(stat, status, false));
                    // line has been formatted, don't print it raw
                    s = null;
                } // if pos
            } // if 1140
            if (s != null)
                System.out.println(s);

        }

        // output has already been printed
        return null;

    }   // queues

    /**
     * Widens s to the given width with spaces: up true left-aligns by appending them, false
     * right-aligns by prepending them. pad("DEFER", 7, false) gives "  DEFER", and longer strings
     * come back untruncated.
     */
    String pad(String s, int spaces, boolean up) {

        if (s.length() >= spaces)
            return s;
        String temp = "";
        // Runs spaces minus s.length() times, e.g. 7 - 5 = 2 spaces for "DEFER".
        for (int i = spaces;
                i > s.length();
                i--) {
            temp += " ";
        }
        if (up)
            s = s + temp;
        else
            s = temp + s;
        return s;
    }

    HttpClientResponse purge(HttpClientRequest request) {
        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-purge"
                           + " "
                           + trigid);
        return sendCommand(request);
    }

    HttpClientResponse qall(HttpClientRequest request) {
        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-qall");
        return sendCommand(request);
    }

    HttpClientResponse qtrigger(HttpClientRequest request) {
        request.setContent("-id DaedalusCtl"
                           + " "
                           + "-qtrigger"
                           + " "
                           + trigid);
        return sendCommand(request);
    }

    HttpClientResponse change(HttpClientRequest request) {
        // The body is "-chsink <handler> <state>", again without the -id prefix.
        request.setContent(changeCommand
                           + " "
                           + handler
                           + " "
                           + newState);
        return sendCommand(request);
    }

    /**
     * Handles submit: it validates the file, then sends it either as one request or through
     * sendMultiple.
     */
    void invokeHandler() {
        FileReader fr;
        char[] abyte = null;
        int len = 0;

        // This rewrites the handler field itself, so the worker threads of sendMultiple later read
        // the slash-prefixed value.
        if (!handler.substring(0,1).equals("/")) {
            // make it an absolute URL
            handler = "/" + handler;
        }
        File file = new File(filename);

        // A missing or unreadable file ends the process with status 0 before any request is sent.
        if (!file.exists()) {
            System.out.println("File \"" + filename
                               + "\" does not exist.");
            System.exit(0);
        }

        if (!file.canRead()) {
            System.out.println("File \"" + filename
                               + "\" can not be read.");
            System.exit(0);
        }

        // now try specification of multiple threads to execute the file
        if (threads > 0) {
            sendMultiple(file);
        }
        else {

            // trad single thread version
            abyte = new char[(int) file.length()];
            try {
                fr = new FileReader(file);
                int n;
                // read can return fewer chars than requested, so the loop continues until the
                // buffer is full or read returns -1.
                while (len < abyte.length
                       && (n = fr.read(abyte, len, abyte.length - len)) > 0)
                    len += n;
                fr.close();
            }
            catch (IOException e) {
                System.out.println("IO Error reading file \""
                                   + filename + "\"");
                System.out.println(e);
                System.exit(0);
            }

            HttpClientResponse response = null;
            HttpClientRequest request = null;

            // send the whole file as one request
            request = new HttpClientRequest(host,
                                             port);
            request.setHeader("Content-type",
                              "application/x-trigger-request");
            request.setMethod("POST");
            request.setURI(handler);
            // Only the first len chars become the body, which drops any unfilled tail of the
            // buffer.
            request.setContent(new String(abyte, 0, len));

            response = sendCommand(request);
            printResponse(response);
        }

    } //  invokeHandler

    /**
     * Loads the file's request lines into the shared vector, then starts the requested number of
     * workers that drain it.
     */
    void sendMultiple(File file) {
        BufferedReader input = null;
        lines = new Vector(10,10);

        try {
            input = new BufferedReader(
                        new FileReader(file));
        }
        catch (FileNotFoundException e) {
            System.out.println("File \"" + filename
                               + "\" does not exist.");
            System.exit(0);
        }

        //
        // Read file into vector.  Each line is a trigger request
        //
        try {
            String s;
            while ((s = input.readLine()) != null) {
                // Blank lines and lines whose first non-blank character is '#' are skipped, the
                // same lines DaedalusHandler.doPost skips on the receiving side.
                if (s.trim().length() == 0
                    || s.trim().charAt(0) == '#')
                    continue;
                lines.addElement(s);
            }
            input.close();
        }
        catch (IOException e) {
            System.out.println("IO Error reading file \""
                               + filename + "\"");
            System.out.println(e);
            System.exit(0);
        }

        // start threads
        for (int i = 0; i < threads; i++) {
            // Each worker pulls lines until getLine returns null and posts each line as a separate
            // request, with the same headers as the single-request path.
            Thread t = new Thread() {
                public void run () {
                    while (true) {
                        String line;
                        if ((line = getLine()) == null)
                            break;

                        // one request per line
                        HttpClientRequest request = new HttpClientRequest(
                                                            host,
                                                            port);
                        request.setHeader("Content-type",
                                          "application/x-trigger-request");
                        request.setMethod("POST");
                        request.setURI(handler);
                        request.setContent(line);

                        // send request
                        HttpClientResponse response = sendCommand(request);

                        // print result
                        printResponse(response);

                    }

                }
            };
            // The threads are not joined; run returns while they work, and the JVM stays alive
            // until these non-daemon threads finish. A send failure in any worker calls
            // System.exit, which ends all of them.
            t.start();
        }

    }   //sendMultiple

    /**
     * Synchronized so that no two workers receive the same index. Once the lines are used up,
     * every call returns null, because cur keeps growing past the size.
     */
    synchronized String getLine() {
        cur++;
        if (cur >= lines.size())
            return null;
        else
            return (String) lines.elementAt(cur);
    }

    /**
     * Handles send: it posts the joined command text, kept in filename, to the slash-prefixed
     * handler URI.
     */
    void sendCommand() {

        if (!handler.substring(0,1).equals("/")) {
            // make it an absolute URL
            handler = "/" + handler;
        }

        HttpClientRequest request = new HttpClientRequest(host, port);
        request.setHeader("Content-type", "application/x-trigger-request");
        request.setMethod("POST");
        request.setURI(handler);
        request.setContent(filename);
        HttpClientResponse response = sendCommand(request);

        printResponse(response);
    }

    /**
     * Prints "Status=<code> <message>" and then the body decoded with the default charset; a null
     * response means the output was already printed.
     */
    void printResponse(HttpClientResponse response) {

        if (response == null)
            return;

        String statusMessage = response.getStatusMessage();
        if (statusMessage == null)
            statusMessage = "";
        System.out.println("Status=" +
                           response.getStatus() + " " + statusMessage);

        byte[] abyte = response.getContent();
        if (abyte != null)
            System.out.println(new String(abyte));
    }

    /**
     * Returns only after sendRequest completes without an exception; every failure prints, or
     * stays quiet, and then ends the process with status 0.
     */
    HttpClientResponse sendCommand(HttpClientRequest request) {

        HttpClientResponse response = null;
        try {
            response = request.sendRequest();
        }
        catch (UnknownHostException e) {
            System.out.println("Host "
                               + host
                               + " cannot be resolved.  "
                               + "Command not issued.");
            System.exit(0);
        }
        catch (IOException e) {
            // A "Connection reset by peer" error is not reported when the command is TERMINATE;
            // any other IOException is printed, including one during TERMNOW.
            if (    !"Connection reset by peer".equals(e.getMessage())
                || command != TERMINATE ) {

                    System.out.println(
                    "IOError sending request, command may not have succeeded.");
                System.out.println("The error is:");
                System.out.println(e);
            }
            System.exit(0);
        }
    return response;
}


/** Find my hostname so it can be used as a default.
 */

String getMyHostname() {
    // Resolves the local host's name through InetAddress.getLocalHost and exits if it cannot be
    // resolved.
    InetAddress addr=null;
    try {
        addr = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
        System.out.println("Well dont' that beat all.  "
                   + "I can't resolve my own hostname.");
        System.out.println("Command cannot be issued.");
        System.exit(0);
    }
    String hostname = addr.getHostName();
    return hostname;
}

/** Increment the index into the parameter array.  If the end of
 *  array is reached, assume a specification was missing and issue
 *  the corresponding error message.
 */
int incr(
    String[] param,
    int i,
    String errorMessage
    )
{
    // usage exits when the array runs out, so callers can index param with the returned value
    // directly.
    i++;
    if (i >= param.length) {
        System.out.println(errorMessage);
        usage();
    }
    return i;
}

/** Verify only one command specified on the command line.  If some
 *  other command specification had already been encountered
 *  complain and exit.
 */
int verifyCmd(
    int cmd
    )
{
    // The first command keyword is accepted; any later one goes to usage, which never returns, so
    // the final return only satisfies the compiler.
    if (command == NOCOMMAND) {
        return cmd;
    }
    else {
        System.out.println("Conflicting commands issued.");
        usage();
    }
    return cmd;
}

/* See if command line is an abbreviation of the command specified.
   Note we use the convention that a minimum length of abbreviation
   must be specified.

   @param commandSubstring command specifed on the command line
   @param commandName full name of command
   @param minlength    minimum number of chars that must match.

   @return true if commandSubstring is an abbreviation of commandName.
*/
boolean abbrev(
    String commandSubstring,
    String commandName,
    int minlength
    )
{
    // Substrings need to be shorter versions of the commandName
    if (commandSubstring.length() > commandName.length()) {
        // A token longer than the full name can never match, e.g. "quitnow" against "queues".
        return false;
    }

    // The comparison covers minlength chars, widened to the typed length; a token shorter than
    // minlength fails because the region overruns it. abbrev("qu","queues",2) is true, "q" is
    // false, "QUEUE" compares 5 chars ignoring case and is true, and "quex" is false.
    if (commandSubstring.length() > minlength) {
        minlength=commandSubstring.length();
    }

    // Otherwise, check the leading substring for a match
    return
        commandSubstring.regionMatches(true, 0,
                                       commandName, 0,
                                       minlength);
}

/** Provide instructions for running the program and then exit
 */
static void usage()
{
// Prints every command form and exits with status 0; incr, verifyCmd and run all rely on usage
// never returning.
System.out.println();
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " su(bmit) <handler> <fn>");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " se(nd) <handler> "
                   + '"'
                   + "<command>"
                   + '"');
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " qu(eues)");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " qt(rigger) <id>");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " qa(ll>");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " p(urge) <id>");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " sta(rtlog)");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " sto(plog)");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " r(ollog)");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " te(rminate)");
System.out.println("DaedalusCtl [-h(ost) <host> -p(ort) <port>]"
                   + " quitnow");
System.exit(0);
}

} // class DaedalusCtl
