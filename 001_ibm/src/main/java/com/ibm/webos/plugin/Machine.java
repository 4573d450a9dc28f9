/*
 * Resolves a host name to an InetAddress during init, taking it from the "address" setting when
 * present, and rejects the stanza if verification fails or the name cannot be resolved; getAddress
 * then returns the result.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringTokenData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class Machine extends GenericPluggable {
	protected String address = null;
	protected InetAddress iaddress = null;

	public void init(PluggableConfig config)
		throws PluggableException {
		super.init(config);

		HashMap tokens = new HashMap(1);
		tokens.put("address",
			new StringTokenData() {
				protected boolean setValue(String value) {
					address = value;
					return true;
				}
			});

		// The failed check is only recorded here, so the host lookup still runs and an unknown
		// name is logged too.
		boolean rc = verifyCompleteStanza(tokens);

		String hostname;

		// without an explicit address the stanza name is used as the host name
		if (address == null) {
			hostname = getName();
		} else {
			hostname = address;
		}
		try {
			// The lookup may query DNS and so can block init.
			iaddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			logConfigError("Unknown hostname '" + hostname + "' specified in stanza '" + getName() + "'");
			rc = false;
		}

		if (rc == false) {
			throw new PluggableException(config, "failed initialization");
		}
	}

	/**
	 * Returns the InetAddress of this machine.
	 */
	public InetAddress getAddress() {
		return iaddress;
	}
}
