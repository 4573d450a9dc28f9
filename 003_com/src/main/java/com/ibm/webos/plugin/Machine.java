/*
 * Resolves the network address of a machine stanza. The optional "address" token is looked up if
 * present, and the stanza name otherwise. init fails when stanza verification fails or the name
 * cannot be resolved. getAddress then returns the resolved InetAddress.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringTokenData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class Machine extends GenericPluggable
{

  protected String address = null;

  protected InetAddress iaddress = null;

  public void init(PluggableConfig config)
      throws PluggableException
  {
    super.init(config);

    HashMap map = new HashMap(1);
    map.put("address", new StringTokenData() {
      protected boolean setValue(String value)
      {
        address = value;
        return true;
      }
    });

    boolean verified = verifyCompleteStanza(map);
    // The lookup runs even when verification failed, so an unknown host is also logged before the
    // single exception below.
    String check = (address == null) ? getName() : address;

    try
    {
      iaddress = InetAddress.getByName(check);
    }
    catch (UnknownHostException ex)
    {
      logConfigError("Unknown hostname '" + check + "' specified in stanza '" + getName() + "'");
      verified = false;
    }
    if (verified == false)
    {
      throw new PluggableException(config, "failed initialization");
    }
  }

  public InetAddress getAddress()
  {
    return iaddress;
  }

}
