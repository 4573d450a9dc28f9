/*
 * Serves HTTP GET requests and SourcePluggable reads by asking an ordered list of source
 * pluggables in turn; the first whose read returns true supplies the data. init resolves the
 * "source-path" names into pluggables in configured order and fails when the list is missing or
 * empty. doGet copies the winning data into the response and logs which source answered, or sets
 * 404. read applies the same first-match search on behalf of another caller.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.util.StringArrayTokenData;

import java.util.HashMap;

public class MultSourcePluggable extends DaemonPluggable
    implements HttpHandler, SourcePluggable, SystemDispatching
{

  protected String[] sourcenames;

  protected SourcePluggable[] sourcelist;


  public void init(PluggableConfig config)
      throws PluggableException
  {
    super.init(config);

    HashMap map = new HashMap(1);
    // Tokens from setConfigTokens go into the map first; "source-path" is then added, so the
    // stanza is verified against both sets.
    setConfigTokens(map);

    map.put("source-path", new StringArrayTokenData() {
      protected boolean setValue(String[] value)
      {
        sourcenames = value;
        return true;
      }
    });

    boolean initSuccess = verifyCompleteStanza(map);

    if (initSuccess)
    {
      // An empty "source-path" is rejected as if it were absent.
      if (sourcenames == null || sourcenames.length < 1)
      {
        text(4L, this.getClass().getName(), "Error",
            "Missing required keyword '" + "source-path" + "'", null);

        initSuccess = false;
      }
      else
      {
        sourcelist = new SourcePluggable[sourcenames.length];
        for (int i = 0; i < sourcenames.length; i++)
        {
          // Each name is resolved with SourcePluggable.class, and the array keeps the configured
          // order, which sets the search priority.
          sourcelist[i] = (SourcePluggable) getCompletePluggable(sourcenames[i],
              SourcePluggable.class);
        }
      }
    }

    if (initSuccess == false)
    {
      throw new PluggableException(config, "failed initialization");
    }
  }




  public void doGet(HttpDaemonRequest request, HttpDaemonResponse response)
  {
    boolean notFound = true;
    String uri = request.getPathInfo();
    // A null or empty path skips the search, so the request falls through to the 404 branch.
    if (uri != null && uri.length() >= 1)
    {
      // One DataRead object is passed to every source in turn, and its data goes into the response
      // once a source reports success.
      DataRead read = new DataRead("");
      for (int i = 0; i < sourcelist.length; i++)
      {
        if (sourcelist[i].read(uri, read))
        {
          response.setContent(read.data);
          notFound = false;
          this.text(1099511627776L, this.getClass().getName(), "MultSource",
              "Retrieved object {0} from source {1}", uri, sourcelist[i].getPluggableConfig().getName());
          break;
        }
      }
    }
    if (notFound)
    {

      response.setStatus(404);
      // uri may be null here and then appears as "null" in the logged text.
      text(4L, this.getClass().getName(), "Error",
          "Failed to find requested object '" + uri + "' among listed sources", null);
    }
  }


  /**
   * Uses the caller's ReadAPIInterface in the same order as doGet; returns false when no source
   * matches.
   */
  public boolean read(String uri, ReadAPIInterface dataRead)
  {
    for (int i = 0; i < sourcelist.length; i++)
    {
      if (sourcelist[i].read(uri, dataRead))
      {
        return true;
      }
    }
    return false;
  }

}
