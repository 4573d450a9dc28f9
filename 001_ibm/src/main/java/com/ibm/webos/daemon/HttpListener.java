package com.ibm.webos.daemon;

import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.QueueInterface;
import com.ibm.webos.util.LogMsgType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on one port and hands each one to the queue as a ProcessHttp job. This
 * thread only accepts; pool threads read and answer the requests.
 */
public class HttpListener extends Thread implements LogMsgType, DaemonLog {
	protected int port;
	protected InetAddress bindAddr;
	protected HttpServicer httpAction;
	protected ServerSocket mainSock = null;
	protected QueueInterface queue;

	/**
	 * Constructor
	 * 
	 * @param httpport The port to listen on
	 * @param servicer The configured Http servicer
	 * @param listenThreads The number of threads allocated to handle the listen requests
	 */
	public HttpListener(int httpport, HttpServicer servicer, int listenThreads) {
		super(httpport+"_HttpListener");
		port = httpport;
		bindAddr = null;
		httpAction = servicer;
		queue = new FIFODispatcherQueue("HttpPool", listenThreads, Daemon.log);

	}

	/**
	 * Constructor
	 * 
	 * @param httpport The port to listen on
	 * @param bindAddr The specific address to bind this port to
	 * @param servicer The configured Http servicer
	 * @param queue The queue that handles the accepted connections
	 */
	public HttpListener(int httpport, InetAddress bindAddr, HttpServicer servicer, QueueInterface queue) {
		super(httpport+"_HttpListener");
		port = httpport;
		this.bindAddr = bindAddr;
		httpAction = servicer;
		this.queue = queue;
	}

	public void run() {
		try {
			mainSock = getMainSock();
			while (!Daemon.shutdown) {
				// Reached when binding gave up, either at start or after a failed rebind below;
				// the listener thread then ends.
				if(mainSock == null) {
					Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen01",Integer.toString(port) , null);
					return;
				}
				try {
					Socket localSock = mainSock.accept();
					if (Daemon.shutdown) {
						Daemon.log.message(1L, this.getClass().getName(), "Exit", "DListen02", Integer.toString(port), null);
						// try to close the socket so it doesn't hang around for a while...
						try {
							localSock.close();
							mainSock.close();
						} catch (Throwable e) {
							Daemon.log.exception(e);
						}
						return;
					}
					if (localSock != null)
						queue.enqueue(new ProcessHttp(localSock));
				} catch (IOException ioe) {
					handleIOError(ioe);

					// dump the old sock and get a new one.
					try {
						// After an accept() failure the server socket is discarded and rebound on
						// the same retry schedule.
						mainSock.close();
					} catch (IOException ioee) {
					}
					mainSock = getMainSock();
				}
			}

		} catch (Throwable t) {
			// Anything other than an IOException escaping the accept loop stops the whole daemon,
			// not just this listener.
			Daemon.log.message(4L, this.getClass().getName(), "Error", "D13", null);
			Daemon.log.exception(this, t);
			Daemon.theDaemon.terminate();
		}

	}

	/**
	 * Opens a throwaway connection to unblock accept(). run() then sees Daemon.shutdown and closes
	 * both sockets, so Daemon.shutdown must already be set; otherwise the connection is queued
	 * like any other.
	 */
	public void destroy() {
		// make a connection to the port we are listening on - will not accept this because if going down - this must be ignored.
		try {
			new Socket("localhost", port).close();
		} catch (Throwable t) {
			Daemon.log.text(1L, this.getClass().getName(), "Exit", "Cleanup of socket received error {0}", t.toString(), null);
		}

	}

	/**
	 * Tries up to five binds, sleeping 5, 10, 20, 40 and 80 seconds after each failure (155 s in
	 * all). Doubling to 160000 ms ends the loop, as does shutdown, and null is returned.
	 */
	protected ServerSocket getMainSock() {
		int delay = 5000;
		while (!Daemon.shutdown && delay < 120000) { // retry with a doubling delay until the limit is reached
			try {
				Daemon.log.message(1L, this.getClass().getName(), "Init", "DListen03",Integer.toString(port), null);
				if (bindAddr == null)
					return new ServerSocket(port);
				else
					return new ServerSocket(port, 50, bindAddr);
			} catch (IOException ioe) {
				handleIOError(ioe);
				Daemon.log.message(2L, this.getClass().getName(), "Warning", "DListen04", Integer.toString(delay/1000),Integer.toString(port));
				try { Thread.sleep(delay); }
				catch (InterruptedException iex) {}
				delay = delay * 2;
			}
		}
		return null;
	}

	public void handleIOError(IOException ioe) {
		Daemon.log.message(2L, this.getClass().getName(), "Warning", "D12", ioe.toString(), null);
	}

	class ProcessHttp implements Runnable {
		Socket sock;

		ProcessHttp(Socket s) {
			sock = s;
			}

		public void run() {
			try {

				DataInputStream is;
				is = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				OutputStream os = sock.getOutputStream();

				int timeout;
				// Keep-alive: a positive value becomes the read timeout for the next request on
				// this connection. The same buffered stream is reused so that bytes already read
				// ahead are not lost. A timeout arrives as an InterruptedIOException, which
				// process() turns into 0.
				while ((timeout = process(sock, is, os)) > 0){
					sock.setSoTimeout(timeout);
					Daemon.log.text(137438953472L, this.getClass().getName(), "KeepAlive", "Reading next request with timeout {0}", Integer.toString(timeout), null);
				}
				sock.close();
			} catch (Throwable t) {
				Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen05", null);
				Daemon.log.exception(this, t);
			} finally {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}	
	}

	/**
	 * Process the incoming Http Request - by dispatching to installed servlet
	 * @param sock The socket opened for the incoming http request
	 * @return nextTimeout- the next timeout on the socket - zero if there is no other request to be processed
	 */
	protected int process(Socket sock, DataInputStream is, OutputStream os) {
		HttpServerRequest req;
		boolean rc = false;
		HttpServerResponse resp = null;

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
			// Must stay ahead of the IOException catch, being its subclass. It covers an empty
			// first line and a keep-alive timeout, and closes the connection without writing a
			// response.
			Daemon.log.text(137438953472L, this.getClass().getName(), "KeepAlive", "Interrupted while processing HTTP request {0}", iie.toString(), null);
			return 0;
		}
		catch (IOException ioe) {
			// A malformed request still gets a 400 reply, but rc stays false, so the connection
			// closes afterwards.
			Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen07", ioe.toString(), null);
			try {
				resp.setStatus( 400, ioe.toString() );
				}
			catch (Throwable t1) {
				// do nothing
				}
			}
		try {
			// Unread body bytes are drained so the next keep-alive request starts at its request
			// line.
			if(req != null)
				req.consumeData();	
			if(os == null)
				resp.sendResponse(sock);
			else
				resp.sendResponse(os);

		}
		catch (Throwable t) {
			Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen05", null);
			Daemon.log.exception(this, t);
			rc = false;
			}

		if(rc)
			return resp.getNextTimeout();
		else
			return 0;	
	}

	/**
	 * Service to be overridden
	 */
	protected boolean service(HttpServerRequest req, HttpServerResponse resp) {
		// Any servicer failure sets status 500 where headers are not yet sent, and ends
		// keep-alive.
		try {
			httpAction.service(req,resp);
			return true;
		}
		catch (Throwable t) {
			Daemon.log.message(4L, this.getClass().getName(), "Error", "DListen05", null);
			Daemon.log.exception(this, t);
			try {
				resp.setStatus( 500, t.toString() );
			}
			catch (Throwable t1) {
				// do nothing
			}
			return false;
		}	
	}
}
