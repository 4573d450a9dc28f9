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

public class PushTask extends Task implements WriteAPIInterface, SetHttpHeadersInterface
{
  protected String name;
  protected KeyData kdata;
  protected CDDODistributor distributor;

  public PushTask(String name, KeyData dd, CDDODistributor distributor)
  {
    this.name = name;
    this.kdata = dd;
    this.distributor = distributor;
    // Task priority comes from the queued item; MAX_VALUE stands for no explicit priority.
    setPriority(new Integer(dd.priority));
  }

  /** The action required to perform this request */
  protected boolean executeAction()
  {
    boolean rc = true;
    outer:
    while (true)
      {
        // Any nonzero distributor status stops the push with false before the file is read.
        if(distributor.getStatus() != 0)
	  {
	    rc = false;
	    break;
	  }
        String filename  = kdata.pathinfo;
        // The compressed copy is stored under the key path plus the gzip suffix.
        if (kdata.zipsuffix != null) filename += kdata.zipsuffix;
        File thefile = new File(filename);
        // Remember the timestamp to detect a change of the file while it is pushed.
        long timestamp = thefile.lastModified();
        distributor.text(1125899906842624L,this.getClass().getName(),getID(),"{2}: {1} {0}",new Object[] { name,String.valueOf(timestamp),distributor.getName()});
        //
        // Read the file contents to the end.
        byte[] data = (byte[])null;
        try
          {
            // The whole file is read into memory before it is sent.
            data = FileUtil.read(thefile);
          }
        catch (IOException ioe)
          {
            distributor.message(4L,this.getClass().getName(),getID(),"Push001", filename ,ioe.toString(), "com_ibm_webos_cddo_CDDOLog");
            setError(ioe.toString());
            rc = false;
            break outer;
          }
        final ByteDataInterface bdi = new ByteDataInterface(data);
        // Write the data.
        rc = distributor.http.write(name, bdi, this);
        // A failed write ends the loop; only a changed file causes another pass.
        if (rc == false) break outer;
        // If this returns true so far the file data is sent.  Find out if the file has changed while this copy was in progress.
        synchronized (distributor)
          {
            long newts = thefile.lastModified();
            // A changed timestamp means the file was rewritten during the send, so the loop reads
            // and sends it again.
            if (newts == timestamp)
              {
                // Unchanged during the push: delete the file.
                distributor.deleteName(name);
                String sprio = "";
                // The priority appears in the log only when one was set.
                if (kdata.priority != Integer.MAX_VALUE)
                  sprio = " priority " + kdata.priority;
                distributor.text(2251799813685248L,this.getClass().getName(),distributor.getName(),"{3}-{0}: Sent {1} bytes named {2}{4}", new Object[] { getID(),Integer.toString(bdi.size()),name,kdata.eid, sprio});
                break outer;
              }
          }
        distributor.text(1125899906842624L,this.getClass().getName(),getID(),"{2}: {1} {0}",new Object[] { name,"Retry push  ",distributor.getName()});
      }
    return(rc);
  }

  /** This method must return an identifier that tags log statements written
   * about this request.
   */
  public String getID()
  {
    return(kdata.id);
  }

  public DataInterface getHeaders() { return(null); }

  public void setHttpHeaders(HttpClientRequest req)
  {
    if (kdata.zipsuffix != null)
      req.setHeader("content-encoding","gzip");
    // The external id header is sent even when it is empty.
    req.setHeader("x-daedalus-external-id",kdata.eid);
    if (kdata.priority != Integer.MAX_VALUE)
      req.setHeader("x-daedalus-priority",Integer.toString(kdata.priority));
  }

  /** Logs the final error and suspends the distributor. */
  public void setFinalError(String msg)
  {
    if (msg != null && !msg.equals(""))
      distributor.message(4L,this.getClass().getName(),this.getID(),"Push002", new Object[] { this.name,msg,this.distributor.getName()}, "com_ibm_webos_cddo_CDDOLog");
    // The distributor is suspended even when the message is empty and nothing is logged.
    distributor.autoSuspend();
  }


}
