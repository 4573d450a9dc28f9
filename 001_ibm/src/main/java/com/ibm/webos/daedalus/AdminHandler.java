package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;

import java.io.PrintWriter;
import java.net.InetAddress;

/**
 * Admin handler provide for commands which can transmogrify the programs internal state.
 * A GET request returns the list of active jobs.
 */
public class AdminHandler extends SyncHandler
{
  protected String hostname;

  /**
   * Construct an admin handler.
   */
  public AdminHandler()
  {
    try
      {
        InetAddress In = InetAddress.getLocalHost();
        hostname = In.getHostName();
        // Only the short host name is kept, e.g. "alpha.beta.gamma" becomes "alpha".
        int ndx = hostname.indexOf(".");
        if (ndx >= 0)
          hostname = hostname.substring(0,ndx);
      }
    catch (Throwable f)
      {
        // On failure the exception text is shown in place of the host name, so construction never
        // fails.
        hostname = f.toString();
      }
  }

  /** Factory method to create types of ContentRequest appropriate to this handler */
  protected DaedalusRequest createDaedalusRequest(String theLine, DaedalusResponse resp)
  {
    return(new AdminRequest(this,theLine,resp));
  }

    /**
   * Handle a GET method request that is directed to this HttpHandler.
   *
   * @param req HttpDaemonRequest object that specifies the request to be handled.
   * @param resp HttpDaemonResponse object that specifies the response that will be handled.
   */

  public void doGet(HttpDaemonRequest req, HttpDaemonResponse resp)
    {

      String rest = req.getPathInfo();
      String t = "120";
      // A path such as "/30" sets a 30 second refresh. A lone "/" or a non-numeric value keeps the
      // 120 second default.
      if (rest != null && rest.length() > 1 && rest.charAt(0) == '/')
        {
          t = rest.substring(1);
          try
            {
              Integer.parseInt(t);
            }
          catch (NumberFormatException nme)
            {
              t = "120";
            }
        }
      PrintWriter pw = new PrintWriter(resp.getOutputStream());
      pw.println("<meta http-equiv=\"REFRESH\" content=\"" + t + "\">");
      pw.print("<TITLE>Job List for ");
      pw.print(hostname);
      pw.println("</TITLE>");
      pw.print("<H3>Active Jobs on ");
      pw.print(hostname);
      pw.println("</H3>");
      pw.println("<TABLE BORDER=1>");
      pw.println("<TR>");
      pw.println("<TH>External ID</TH>");
      pw.println("<TH>Internal ID</TH>");
      pw.println("<TH>Handler name</TH>");
      pw.println("<TH>State</TH>");
      pw.println("<TH>Priority</TH>");
      pw.println("<TH>Misc</TH>");
      pw.println("</TR>");

      // queryAll writes the table rows between the header row and the table end.
      getDaedalus().queryAll(pw);
      pw.println("</TABLE>");
      pw.close();
      resp.setStatus(200);
    }

}
