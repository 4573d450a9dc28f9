/*
 * A task built from a queued KeyData reads the saved file, adding the gzip suffix when a
 * compressed copy was stored, and writes it through the distributor's HTTP pluggable. The task
 * acts as the writer itself, supplying the ID and the request headers. It loops while the
 * distributor status is 0. After a successful write it deletes the name from the distributor only
 * if the file's modification time is unchanged; otherwise it sends the file again. setFinalError
 * reports a final failure and suspends the distributor.
 */
package com.ibm.webos.cddo;

import com.ibm.webos.api.SetHttpHeadersInterface;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.util.ByteDataInterface;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Task that pushes a saved file through the distributor and removes its
 * name from the distributor once the file was sent unchanged.
 */

public class PushTask extends Task implements WriteAPIInterface, SetHttpHeadersInterface
{
    protected String name;
    protected KeyData kdata;
    protected CDDODistributor distributor;
    
    public PushTask(String name, KeyData kdata, CDDODistributor distributor)
    {
	this.name = name;
	this.kdata = kdata;
	this.distributor = distributor;
	// Records without a priority header get Integer.MAX_VALUE here.
	setPriority(new Integer(kdata.priority));
    }

    
    protected boolean executeAction()
    {
	// Any status other than 0 ends the loop and the task returns false.
	while (distributor.getStatus() == 0)
	    {
		String pathinfo = kdata.pathinfo;
		if (kdata.zipsuffix != null)
		    pathinfo += kdata.zipsuffix;
		File file = new File(pathinfo);
		// Taken before reading so that a rewrite during the send can be detected afterwards.
		long modifiedBefore = file.lastModified();
		distributor.text(1L << 50, getClass().getName(), getID(), 
				 "{2}: {1} {0}", 
				 new Object[] { name, String.valueOf(modifiedBefore), distributor.getName() });
		
		ByteDataInterface data = null;
		try 
		    {
			// The whole file is read into memory as one byte block.
			data = new ByteDataInterface(FileUtil.read(file));
		    }
		catch (IOException ioe)
		    {
			distributor.message(4L, 
					    getClass().getName(),
					    getID(), "Push001", 
					    pathinfo, ioe.toString(), 
					    "com_ibm_webos_cddo_CDDOLog"); 
			// A read failure ends the task at once without retrying.
			setError(ioe.toString());
			return false;
		    }
		
		// this may block or return an error
		boolean retval = distributor.http.write(name, data, this);
		
		// if successful, check the modify times and delete src if stable
		if (!retval)
		    return retval;
		// check the modify time and remove the name while holding
		// the distributor lock
		synchronized (distributor) 
		    {
			// The check and deleteName run under the distributor's monitor.
			if (file.lastModified() == modifiedBefore) 
			    {   // okay, we can remove it.
				distributor.deleteName(name);
				String modifier = "";
				// For example, priority 5 appends " priority 5" to the log line.
				if (kdata.priority != Integer.MAX_VALUE)
				    modifier = " priority " + kdata.priority;

				distributor.text(1L << 51, getClass().getName(), 
						 distributor.getName(),
						 "{3}-{0}: Sent {1} bytes named {2}{4}", 
						 new Object[]{getID(), 
							      Integer.toString(data.size()),
							      name, kdata.eid,
							      modifier});
				return retval;
			    }
		    }
		// The file changed during the send, so the loop reads it again and resends.
		distributor.text(1L << 50, getClass().getName(), getID(), 
				 "{2}: {1} {0}", 
				 new Object[] { name, "Retry push  ", 
				 distributor.getName() });
	    } 
	return false;  
    }
    
    public String getID()
    {
	return kdata.id;
    }
    
    public DataInterface getHeaders()
    {
	return null;
    }
    
    public void setHttpHeaders(HttpClientRequest request)
    {
	// A suffix marks a compressed copy; the external id is always sent, possibly as "".
	if (kdata.zipsuffix != null)
	    request.setHeader("content-encoding", "gzip");
        request.setHeader("x-daedalus-external-id", kdata.eid);
	if (kdata.priority != Integer.MAX_VALUE)
	    request.setHeader("x-daedalus-priority", 
			      Integer.toString(kdata.priority));
    }
    
    public void setFinalError(String error)
    {
	// Null or empty errors are not logged, but the distributor is still suspended.
	if ((error != null) && !error.equals(""))
	    distributor.message(4L, 
				getClass().getName(),
				getID(), "Push002", 
				new Object[] { name, error, 
					       distributor.getName() }, 
				"com_ibm_webos_cddo_CDDOLog");
	distributor.autoSuspend();
    }
}
