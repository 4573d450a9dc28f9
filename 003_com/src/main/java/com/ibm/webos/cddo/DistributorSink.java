/*
 * Holds the HTTP settings for a distributor target. setConfigTokens registers keyword handlers
 * that only store their values in the fields: the re-enable interval, acknowledgement names, ack
 * list limit, idle timeout, forward paths, compressed sending and an alternate root. sendCheck
 * probes the receiver with a CONFIG request to judge whether it accepts traffic again.
 * needsForwarding filters file paths by prefix.
 */
package com.ibm.webos.cddo;

import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.plugin.HttpPluggable;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.Map;

public class DistributorSink extends HttpPluggable
{
    /**
     * Seconds, as shown in sendCheck's log message; 180 unless configured.
     */
    protected int autoDeferTime = 180;
    protected String[] acknames = null;
    protected int maxacklist = 1000;
    protected int idletimeout = 60;
    /**
     * Null means every path is forwarded.
     */
    protected String[] forwardPaths = null;
    protected boolean sendCompressed = false;
    /**
     * When set, sendCheck probes this URI instead of root.
     */
    protected String rootAlt = null;

 
    /**
     * Create configuration tokens which hold the configuration
     * information.
     *
     * @param tokens map of configuration tokens
     */
    protected void setConfigTokens (Map tokens)
    {
        // The superclass tokens go in first, so a key registered here with the same name replaces
        // its entry.
        super.setConfigTokens(tokens);

	tokens.put("auto-reenable-defer", new IntTokenData(){
                protected boolean setValue(int autoDeferTime)
                {
		    DistributorSink.this.autoDeferTime = autoDeferTime;
                    return true;
                }
            }
        );

        tokens.put("ack", new StringArrayTokenData(){
                protected boolean setValue(String[] acknames)
                {
		    DistributorSink.this.acknames = acknames;
                    return true;
                }
            }
        );

        tokens.put("max-ack-list", new IntTokenData(){
                protected boolean setValue(int maxacklist)
                {
		    DistributorSink.this.maxacklist = maxacklist;
                    return true;
                }
            }
        );

        tokens.put("idle-timeout", new IntTokenData(){
                protected boolean setValue(int idletimeout)
                {
		    DistributorSink.this.idletimeout = idletimeout;
                    return true;
                }
            }
        );

        tokens.put("forward-paths", new StringArrayTokenData(){
                protected boolean setValue(String[] forwardPaths)
                {
		    DistributorSink.this.forwardPaths = forwardPaths;
                    return true;
                }
            }
        );

        tokens.put("send-compressed", new BooleanTokenData(){
                protected boolean setValue(boolean sendCompressed)
                {
		    DistributorSink.this.sendCompressed = sendCompressed;
                    return true;
                }
            }
        );

        tokens.put("auto-reenable-root", new StringTokenData(){
                protected boolean setValue(String rootAlt)
                {
		    DistributorSink.this.rootAlt = rootAlt;
                    return true;
                }
            }
        );
    }


    /**
     * Check to see if the receiver is enabled again.
     *
     * @return true if enabled
     */
    protected boolean sendCheck ()
    {
	text(1L, getClass().getName(), "Info", 
	     "Checking for automatic enable (every {0} seconds)", 
	     Integer.toString(autoDeferTime), null);

	// The probe goes to the same iaddress and port as normal traffic.
	HttpClientRequest request = new HttpClientRequest(iaddress, port);
	request.setMethod("CONFIG");
	// use the alternate root if configured
	if (rootAlt != null)
	    request.setURI(rootAlt);
	else
	    request.setURI(root);

	try
	    {
		int status = request.sendRequest().getStatus();
		// Any status below 299 counts as enabled: 200 gives true and 404 false, while 299 itself
		// fails.
		if (status < 299)
		    return true;
		// not implemented also counts as enabled
		else if (status == 501)
		    return true;
		return false;
	    }
	catch (IOException ioe1)
	    {
		// A connection failure counts as not enabled.
		return false;
	    }
    }


    /**
     * See if we're supposed to forward this file.
     * @param path The absolute path to this file
     */
    protected boolean needsForwarding (String path)
    {
	if (forwardPaths == null)
	    return true;

	// This is a plain string prefix test, so "/data/a" also matches "/data/abc/x"; an empty array
	// forwards nothing.
	for (int i = 0; i<forwardPaths.length; i++)
	    {
		if (path.startsWith(forwardPaths[i]))
		    return true;
	    }

	return false;
    }

}
