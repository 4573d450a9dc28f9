/*
 * Serves Daedalus admin traffic: posted commands become AdminRequest objects through
 * createDaedalusRequest, and a GET returns an HTML job list that reloads itself. The constructor
 * caches the short local host name, which the page uses in its title and heading.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;

import java.io.PrintWriter;
import java.net.InetAddress;

/**
 * The AdminHandler handles "admin" requests sent to Daedalus.
 */
public class AdminHandler extends SyncHandler {
	// Self information
	protected String hostname;

	public AdminHandler() {
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			// Only the part before the first dot is kept, so "node1.domain" becomes "node1". If
			// the lookup throws, the exception text is shown in place of the name.
			int i;
			if ((i = hostname.indexOf(".")) >= 0)
				hostname = hostname.substring(0, i);
		}
		catch (Throwable t) {
			hostname = t.toString();
		}
	}

	@Override
	protected DaedalusRequest createDaedalusRequest(String posttype,
			DaedalusResponse res) {
		return new AdminRequest(this, posttype, res);
	}

	@Override
	public void doGet(HttpDaemonRequest req, HttpDaemonResponse res) {
		String p = req.getPathInfo();
		String refresh = "120";
		// The path must be longer than one character and start with a slash. "/30" gives a refresh
		// of 30 seconds, while "/abc" fails parseInt and falls back to 120.
		if (p != null && p.length() > 1 && p.charAt(0) == '/') {
			// a refresh value was specified on the URL, the admin report will
			// automatically be refreshed at this interval, the value should be
			// specified in seconds
			refresh = p.substring(1);
			try {
				Integer.parseInt(refresh);
			}
			catch (NumberFormatException nfe) {
				refresh = "120";
			}
		}
		PrintWriter out = new PrintWriter(res.getOutputStream());
		out
				.println("<meta http-equiv=\"REFRESH\" content=\"" + refresh
						+ "\">");
		out.print("<TITLE>Job List for ");
		out.print(hostname);
		out.println("</TITLE>");
		out.print("<H3>Active Jobs on ");
		out.print(hostname);
		out.println("</H3>");
		out.println("<TABLE BORDER=1>");
		out.println("<TR>");
		out.println("<TH>External ID</TH>");
		out.println("<TH>Internal ID</TH>");
		out.println("<TH>Handler name</TH>");
		out.println("<TH>State</TH>");
		out.println("<TH>Priority</TH>");
		out.println("<TH>Misc</TH>");
		out.println("</TR>");
		// queryAll writes the job rows into the same writer, between the six-column header row
		// above and the closing table tag.
		getDaedalus().queryAll(out);
		out.println("</TABLE>");
		// Closing flushes the buffered text to the response stream.
		out.close();
		res.setStatus(200);
	}
}
