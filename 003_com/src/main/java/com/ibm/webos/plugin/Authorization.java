package com.ibm.webos.plugin;

import com.ibm.webos.api.AuthorizationPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;

/**
 * AuthorizationPluggable that defines the user and password used for
 * authenticated access.  The keyword 'user' is required; if no password
 * is given, it defaults to the user name.
 */
public class Authorization extends GenericPluggable implements AuthorizationPluggable {

    /** user name */
    protected String user = null;

    /** password */
    protected String password = null;

    /** initialize the pluggable with the properties given */
    public void init(PluggableConfig cfg) throws PluggableException {

        // init the base class
        super.init(cfg);
        HashMap tokenList = new HashMap(2);

        // get user
        tokenList.put("user",
                      new StringTokenData() {
                          protected boolean setValue(String s)
                          { user = s ; return true; }});
        // get password
        tokenList.put("password",
                      new StringTokenData() {
                          protected boolean setValue(String value)
                          { password = value; return true; }});
        // A stanza error aborts init before the user check runs.
        boolean rc = verifyCompleteStanza(tokenList);
        if(!rc) {
            throw new PluggableException(cfg, "failed initialization");
	}
        // if no user given, cannot continue
        if(user == null) {
            // 'user' is the only required keyword.
            logConfigError("Keyword 'user' is required but has not been specified");
            throw new PluggableException(cfg, "failed initialization");
	}

	// With no password configured, the password equals the user name; for example, user "guest"
	// also gets password "guest".
	if (password == null)
	    password = user;
    }

    /** @return user name */
    public String getUser() {
        return user;
    }
    /** @return password associated with the only user name */
    public String getPassword() {
        return password;
    }
}
