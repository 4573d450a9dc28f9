package com.ibm.webos.cddo;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.CompressorAPIInterface;
import com.ibm.webos.api.CompressorPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableContext;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SetHttpHeadersInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.plugin.IOStats;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * A Hub sink that stores data (provided by the Hub) in named, compressed and/or uncompressed
 * files.
 * <p>In addition to the keywords of CDDOSavefile, the keyword 'compressor' names the
 * Compressor used to compress the data.
 */
public class CDDOSinkSavefile extends CDDOSavefile implements SinkPluggable, SystemDispatching
{
  /** Name of compressor */
  protected String compressorname = null;

  /** Compressor */
  protected CompressorPluggable compressor = null;

  /** handles initialization and validation of parms and access to other pluggables */
  public void init(PluggableConfig config) throws PluggableException
  {
    super.init(config);
    stats.type = "hub-sink";
    // Compressed storage cannot be configured without a 'compressor' keyword, so init fails
    // instead of running with no compressor.
    if (keepCompressed && compressorname == null)
      {
        logConfigError("SSave01",null,null, "com_ibm_webos_cddo_CDDOLog");
        throw new PluggableException("Inconsistent keyword specification");
      }

    if (compressorname != null)
      {
        if(keepCompressed)
          {
            PluggableContext pc = getPluggableContext();
            // The lookup is by name and by CompressorPluggable type; null means no pluggable of
            // that name and type exists.
            compressor = (CompressorPluggable) pc.getPluggable(compressorname,CompressorPluggable.class);
            if (compressor == null)
              {
                logConfigError("Save002","compressor" ,compressorname, "com_ibm_webos_cddo_CDDOLog");
                throw new PluggableException("Missing pluggable " + compressorname);
              }
          }
        else
          {
            // The reverse also fails: naming a compressor without keepCompressed is rejected, so
            // the two keywords must be given together.
            logConfigError("SSave02",null,null, "com_ibm_webos_cddo_CDDOLog");
            throw new PluggableException("Inconsistent keyword specification");
          }
      }
    // A false decompress setting only logs a message; init still succeeds.
    if (decompress == false)
      {
        logConfigError("SSave003",null,null, "com_ibm_webos_cddo_CDDOLog");
      }
  }

  /** add configuration item definitions */
  public HashMap getTokens(int parmCount)
  {
    // parmCount is the correct number of valid parameters.
    HashMap tokens = super.getTokens(parmCount+1); // 1 new keyword
    // The checks in init read compressorname, and only this token's setValue sets it.
    tokens.put("compressor",new StringTokenData()
      {
        protected boolean setValue(String svalue)
        {
          compressorname = svalue;
          return(true);
        }
      });
    return(tokens);
  }

  /**
   * Handle a Plugee request to perform a Write to this Pluggable instance
   * @param key key specifying the content to be written.
   * @param content a DataInterface object specifying the content to be written
   * @param plugee the plugee object for communication through the pluggable interface
   * @return true if the request was successfully processed.
   */
  public boolean write(String key, DataInterface content, WriteAPIInterface plugee)
  {

    if (!(checkName(key)))
      {
        plugee.setError("Invalid name "+key);
        return(false);
      }

    String trigId = plugee.getID();
    String eid = "";
    int theprio = Integer.MAX_VALUE;

    // Try to get a better ID to send to the log.
    if (plugee instanceof SetHttpHeadersInterface)
      {
        // A scratch request is filled by the plugee only so the external id and priority headers
        // can be read back from it.
        HttpClientRequest req = new HttpClientRequest();
        ((SetHttpHeadersInterface)plugee).setHttpHeaders(req);
        eid = req.getHeader("x-daedalus-external-id");
        // With an external id the log id becomes "eid-id", e.g. "A7" and "42" give "A7-42".
        // Without one, eid is reset to "" so KeyData never gets null.
        if (eid != null)
          trigId = eid + '-' + trigId;
        else
          eid = "";
        String sp = req.getHeader("x-daedalus-priority");
        if (sp != null)
          try
            {
              // A non-numeric priority is ignored, leaving MAX_VALUE, which PushTask treats as no
              // priority.
              theprio = Integer.parseInt(sp);
            }
          catch(NumberFormatException ng) { }
      }
    //
    // Save the content unless the same name/size pair was already written,
    // then queue it for distribution.
    File file = new File(getAbsolutePath(key));
    try
      {
        int ssize = 0;
        int zsize = 0;
        boolean keepzip = false;
        // When checkFile reports the file as already present, nothing is saved or counted, but
        // distribution below still runs.
        if (!checkFile(trigId, file, content.size()))
          {
            if (keepUncompressed)
              {
                // Write the uncompressed data to the normal file.
                int size = content.size();
                ssize = saveStream(content, size, file);
                logSavedMsg(trigId, ssize, file);
              }
            if (compressor != null)
              {
                // Compress the data and write it to the zip file.
                CDDOCompressorAPIInterface cp = new CDDOCompressorAPIInterface(plugee);
                // A compression failure returns false before queuing, though the uncompressed file
                // may already be on disk.
                if (!compressor.compress(key,content,cp))
                  {
                    return(false);
                  }
                // A null encoding means the compressor left the data unencoded, so keepzip stays
                // false and the plain file is what gets distributed.
                if (cp.encoding != null)
                  {
                    keepzip = true;
                    zsize = saveCompressed(key, cp.content, cp.content.size(), trigId);
                    
                  }
                else
                  {
                    // Compressor set no encoding, use uncompressed source (unless already saved above)
                    if (!keepUncompressed)
                      {
                        int size = content.size();
                        ssize = saveStream(content, size, file);
                        logSavedMsg(trigId, ssize, file);
                      }
                  }
              }

            // Both sizes add up when both copies are kept, e.g. 1000 plain bytes and 300
            // compressed bytes are recorded as 1300.
            addStored(file, zsize + ssize);
          }
        boolean rc = true;

        if (dists != null)
          {
            // The queued item carries plugee.getID(), not trigId; the external id travels
            // separately in eid.
            KeyData dd = new KeyData(getAbsolutePath(key),plugee.getID());
            dd.eid = eid;
            dd.priority = theprio;
            if (keepzip)
              {
                // PushTask appends this suffix to the path to find the compressed copy and sends
                // it as gzip.
                dd.zipsuffix = gzipSuffix;
              }
            // When distributors are configured, the result reflects only whether queuing
            // succeeded.
            rc = queue(key, dd);
          }
        return(rc);
      }

    //
    // An error occured
    //
    catch (IOException ioe)
      {
        logErr("An error occured: {0}", ioe.getMessage(), null);
        exception(ioe);
        addFailed(file,ioe);
        return(false);
      }
  }

  /**
   * Handle a Plugee request to perform an Erase to this Pluggable instance
   * @param key key specifying the content to be deleted.
   * @param plugee the plugee object for communication through the pluggable interface
   * @return true if the request was successfully processed.
   */
  public boolean erase(String key, APIInterface plugee)
  {
    // Erase requests are always reported as not processed.
    return(false);
  }

  /**
   * Collects the compressor's output; encoding stays null unless the compressor calls
   * setContentEncoding, and errors and the ID go to the wrapped plugee.
   */
  class CDDOCompressorAPIInterface implements CompressorAPIInterface
  {
    String encoding = null;
    DataInterface content = null;
    APIInterface base = null;

    CDDOCompressorAPIInterface(APIInterface base)
    {
      this.base = base;
    }
    public String getID() { return(base.getID()); }
    public void setError(String error) { base.setError(error); }
    public void setContent(DataInterface buf) { content = buf; }
    public void setContentEncoding(String encoding) { this.encoding = encoding; }
  }

  /** 
   * Method is used by the statistics api to retrieve an interface to the latest statistics.
   * Task statistics are added when the statistics are IOStats.
   */ 
  public Stats getStats()
  {
    Stats s = super.getStats();
    // Task statistics are only added when the statistics object is an IOStats.
    if (s instanceof IOStats)
      getTaskStats((IOStats)s); 
    return(s);
  }
}
