package com.ibm.webos.daemon;

import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.QueueInterface;
import com.ibm.webos.util.LogMsgType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** This is used by the Daemon for listening on a designated
 *  port for an httpConnection request.  When it sees a
 *  connection request, it creates a ProcessHttp task and
 *  puts it on the queue.
 */

public class HttpListener extends Thread implements LogMsgType, DaemonLog
{	
	int port;
	InetAddress bindAddr;
	HttpServicer httpAction;
	private ServerSocket mainSock = null;
	QueueInterface queue;
	
	/**
	 * Constructor to define the blocking queue attribute of HttpListener object
	 *
	 * @param port Port to listen on
	 * @param httpAction The Servicer that is to process the request
	 * @param maxServicers the maximum number of concurrrent servicers processing request.
	 */
	public HttpListener(int port, HttpServicer httpAction, int maxServicers)
	{
		super (String.valueOf(port) + "_HttpListener");
		this.port = port;
		this.bindAddr = null;
		this.httpAction = httpAction;
		queue = new FIFODispatcherQueue("HttpPool", maxServicers, Daemon.log);
	}
	
	/**
	 * Constructor to define http listener port, bind IP with blocking queue
	 * 
	 * @param port Port to listen on
	 * @param bindAddr the Address to bind to.
	 * @param httpAction The Servicer that is to process the request
	 * @param queue the queue the requests are put on.
	 */
	public HttpListener(int port, InetAddress bindAddr, HttpServicer httpAction, QueueInterface queue)
	{
		super (String.valueOf(port) + "_HttpListener");
		this.port = port;
		this.bindAddr = bindAddr;
		this.httpAction = httpAction;
		this.queue = queue;
	}
	/** 
	 * Method to listen on the socket and create the objects for the
	 * HttpRequest and then process the request by putting it on the 
	 * blocking queue.
	 */
	public void run()
	{
		try {
			Socket sock;
			mainSock = getMainSock();
			while (Daemon.shutdown == false) {
				if (mainSock == null)
				{
					Daemon.log.message (4L, getClass().getName(), "Error",
							"DListen01", Integer.toString(port), null);
					return;
				}
				try {
					sock = mainSock.accept();
					if (Daemon.shutdown) {
						Daemon.log.message (1L, getClass().getName(), "Exit",
								"DListen02", Integer.toString(port), null);
						try
						{
							sock.close();
							mainSock.close();
						} catch (Throwable t)
						{
							Daemon.log.exception (t);						
						}
						return;
					}
					if (sock != null)
					{
						Runnable work = new ProcessHttp(sock);
						queue.enqueue(work);
					}
				} catch (IOException e) {
					handleIOError(e);
					try {
						mainSock.close();
					} catch (IOException x) {}
					mainSock = getMainSock();
				}
			}
		} catch (Throwable t) {
			Daemon.log.message (4L, getClass().getName(), "Error", "D13",null);
			Daemon.log.exception(this, t);
			// some problem
			Daemon.theDaemon.terminate();            
		}
	}
	/**
	 *  Function to cleanup the daemon
	 */
	public void destroy()
	{
		try {
			new Socket((bindAddr == null || bindAddr.isAnyLocalAddress())
					? InetAddress.getByName("localhost") : bindAddr, port).close();
		} catch (Throwable t) {
			Daemon.log.text (1L, getClass().getName(), "Exit",
					"Cleanup of socket received error {0}", t.toString(), null);
		}
	}
	/**
	 *  Function to get a connection on the daemon socket
	 */
	private ServerSocket getMainSock()
	{
		int timeOut = 5000;
		// The algorithm loops when a failure occurs with a wait between
		// each iteration in increasing time-outs.
        while (Daemon.shutdown == false && timeOut < (120 * 1000)) {
            try {
				Daemon.log.message (1L, getClass().getName(), "Init", "DListen03", Integer.toString(port), null);
				if (bindAddr == null) {
					return new ServerSocket(port);
				} else {
					return new ServerSocket(port, 50, bindAddr);
				}
            } catch (IOException e) {
                handleIOError(e);
				Daemon.log.message (2L, getClass().getName(), "Warning", "DListen04",
                    Integer.toString(timeOut/1000), Integer.toString(port));
                try { Thread.sleep(timeOut); } catch (InterruptedException x) { }
                timeOut *= 2;
            }
        }
        return null;	
    }	
	/**
	 * Log I/O error messages
	 *
	 * @param e The I/O error exception to log
	 */
	public void handleIOError(IOException e)
	{	
		Daemon.log.message (2L, getClass().getName(), "Warning", "D12" , e.toString(), null);
	}
	
	/**
	 * Class that reads the server request from socket, creates HttpServer
	 * request and response objects to process the request.
	 */
	class ProcessHttp implements Runnable
    {
		Socket sock;
		BufferedInputStream iStream;
		
        ProcessHttp(Socket s)
		{
			sock = s;
			try
			{
				iStream = new BufferedInputStream(sock.getInputStream());
			} catch (Throwable t)
			{
				Daemon.log.message (4L, getClass().getName(), "Error", "DListen05", null);
				Daemon.log.exception(this, t);
			}
        }	    
		
		public void run()
		{
			try
			{
				do
				{
					// while there was a previous request and there maybe a next request
					
					int ka = process();
					if (ka <= 0)
						break;
					
					// set the socket time-out to the keep alive timeout
					// and read another request
					sock.setSoTimeout(ka);
					
					Daemon.log.text (137438953472L, getClass().getName(), "KeepAlive",
							"Reading next request with timeout {0}", Integer.toString(ka), null);
				} while (true);
				
				// close the socket
				sock.close();
				
			} catch (Throwable t)
			{
				Daemon.log.message (4L, getClass().getName(), "Error", "DListen05", null);
				Daemon.log.exception(this, t);
				try { sock.close(); } catch (IOException x) {}
			}
		}
		
		/*
		 Returns Keep Alive timeout
		 */
		private int process()
		{
			boolean keepAlive = false;
			Object app = null;
			HttpServerResponse res = new HttpServerResponse();
			
			// read request
			try
			{
				HttpServerRequest req = new HttpServerRequest(sock, iStream);
				keepAlive = service(req, res);
			} catch(InterruptedIOException e)
			{
				// happens in read when a socket timeout is antcipated
				Daemon.log.text (137438953472L, getClass().getName(), "KeepAlive",
						"Interrupted while processing HTTP request {0}", e.toString(), null);
				return 0;
			} catch(IOException e)
			{
				// returns response with status 400 Bad Request        
				Daemon.log.message (4L, getClass().getName(), "Error", "DListen07", e.toString(), null);
				res.setStatus(400, e.toString());
			}
			
			// send response
			try
			{
				res.sendResponse(sock);
			} catch (Throwable t)
			{
				Daemon.log.message (4L, getClass().getName(), "Error", "DListen05",null);
				Daemon.log.exception(this, t);
				return 0;
			}
			
			return (keepAlive ? res.getNextTimeout() : 0);
		}

		/*
		* Service the request
		*/
		private boolean service(HttpServerRequest req, HttpServerResponse res)
		{
			try
			{
				HttpListener.this.httpAction.service(req, res);
				return true;
			} catch(Throwable t)
			{
				Daemon.log.message (4L, getClass().getName(), "Error", "DListen05",null);
				Daemon.log.exception (this, t);
				res.setStatus(500, t.toString());
				return false;				
			}
		}		
	}
}
