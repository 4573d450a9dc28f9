/*
 * Accepts HTTPS connections by reusing HttpListener's accept loop with an SSL server socket from
 * the default factory that requires client certificates. It also overrides per-request processing
 * so that a failed TLS handshake closes the connection without writing an HTTP response. Other
 * failures keep the parent's 400 handling and keep-alive timeout logic.
 */
package com.ibm.webos.daemon;

import com.ibm.webos.dispatcher.QueueInterface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class HttpsListener extends HttpListener {

	public HttpsListener(int httpport, HttpServicer servicer, int listenThreads) {
		super(httpport, servicer, listenThreads);
		}

	public HttpsListener(int httpport, InetAddress bindAddr, HttpServicer servicer, QueueInterface queue) {
		super(httpport, bindAddr, servicer, queue);
		}

	protected ServerSocket getMainSock() {
		ServerSocket sslServerSock = null;
		// Attempts wait 5, 10, 20, 40 and 80 seconds after each failure. The next delay would be
		// 160000, which ends the loop and returns null, so HttpListener.run logs DListen01 and
		// stops. Shutdown also ends the loop early.
		int delay = 5000;
		while (!com.ibm.webos.daemon.Daemon.shutdown && delay < 120000) { // retry with a doubling delay until the limit is reached
			try {
				com.ibm.webos.daemon.Daemon.log.text(1L, this.getClass().getName(), "Init", "Listening on SSL enabled port {0}",Integer.toString(port), null);
				// setNeedClientAuth(true) makes clients without a certificate fail the handshake.
				// That failure surfaces later as SSLHandshakeException in process.
				ServerSocketFactory ssf = SSLServerSocketFactory.getDefault();
				if (bindAddr == null)
					sslServerSock = (SSLServerSocket)ssf.createServerSocket(port);
				else
					sslServerSock = (SSLServerSocket)ssf.createServerSocket(port, 50, bindAddr);
				((SSLServerSocket)sslServerSock).setNeedClientAuth(true);
				return sslServerSock;
			} catch (IOException ioe) {
				handleIOError(ioe);
				com.ibm.webos.daemon.Daemon.log.message(2L, this.getClass().getName(), "Warning", "DListen04", Integer.toString(delay/1000),Integer.toString(port));
				try { Thread.sleep(delay); }
				catch (InterruptedException iex) {}
				delay = delay * 2;
			}
		}
		return null;
	}

	/**
	 * Process the incoming Https Request - by dispatching to installed servlet
	 * @param sock The socket opened for the incoming https request
	 * @return nextTimeout- the next timeout on the socket - zero if there is no other request to be processed
	 */
	protected int process(Socket sock, DataInputStream is, OutputStream os) {
		HttpServerRequest req;
		boolean rc = false;
		HttpServerResponse resp = null;

		// The response exists before the request is parsed, so a 400 status can still be set if
		// parsing fails.
		resp = new HttpStreamingResponse(os);

		req = null;
		try {
			if(is == null)
				req = new HttpServerRequest(sock);
			else
				req = new HttpServerRequest(sock, is);

			rc = service(req, resp);
		}
		catch (InterruptedIOException iie) {
			com.ibm.webos.daemon.Daemon.log.text(137438953472L, this.getClass().getName(), "KeepAlive", "Interrupted while processing HTTP request {0}", iie.toString(), null);
			return 0;
		}
		catch (SSLHandshakeException e5) {
			com.ibm.webos.daemon.Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen07", e5.toString(), null);
			System.out.println("HANDSHAKE EXCEPTION!!!!!");
			e5.printStackTrace(System.out);
			return 0;
			}
		catch (IOException ioe) {
			com.ibm.webos.daemon.Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen07", ioe.toString(), null);
			try {
				resp.setStatus( 400, ioe.toString() );
				}
			catch (Throwable t1) {
				// do nothing
				}
			}
		// Unread request body is drained before the response is written, so the next keep-alive
		// request starts at its first line.
		try {
			if(req != null)
				req.consumeData();	
			if(os == null)
				resp.sendResponse(sock);
			else
				resp.sendResponse(os);

		}
		catch (Throwable t) {
			com.ibm.webos.daemon.Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen05", null);
			com.ibm.webos.daemon.Daemon.log.exception(this, t);
			rc = false;
			}

		// A nonzero timeout keeps ProcessHttp reading further requests. It is returned only when
		// both servicing and sending succeeded.
		if(rc)
			return resp.getNextTimeout();
		else
			return 0;	
	}
}
