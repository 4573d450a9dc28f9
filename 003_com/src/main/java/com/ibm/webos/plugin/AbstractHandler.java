package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * All Handlers should extend this abstract base class
 */
public abstract class AbstractHandler
    extends DaemonPluggable implements HttpHandler {

    /**
     * Override this and fill in the list of expected configuration
     * keywords for this plugin.
     *
     * @return Map object filled with the token keywords for the configuration file.
     * @param count
     */
    protected abstract HashMap getTokens(int count);

    /**
     * Generic init function for HTTP handlers that sets up the config
     * and logging and then calls the "verifyCompleteStanza" method.
     *
     * @param cfg
     *
     * @exception PluggableException
     */
    public void init(PluggableConfig cfg)
	throws PluggableException
    {
	super.init(cfg);

	// Logged only after super.init(cfg), so the name and pluggable info printed here come from the
	// config just applied.
	text(0x200000000L|getDefaultMsgType(),
	     this, getLogId(), "<{0}> {1}", getName(), getPluggableInfo());

	// The count argument is always 0 here. A stanza that fails verification aborts init with a
	// PluggableException.
	HashMap map = getTokens(0);

	if (verifyCompleteStanza(map) == false)
	    throw new PluggableException("Handlers stanza contains an error");
    }

    protected long getDefaultMsgType() {
	// The low byte of this mask is all ones, so flags 2 and 4 are already set. logErr and logWarn
	// produce a different type than logMsg only when a subclass overrides this.
	return 0xFFFFFFFFFEFFFFFFL;
    }

    protected abstract String getLogId();

    protected void logMsg(String msg, Object arg1, Object arg2) {
	text(getDefaultMsgType(),
	     this, getName(), msg, arg1, arg2);
    }

    protected void logMsg(String msg, Object[] args) {
	text(getDefaultMsgType(),
	     this, getName(), msg, args);
    }

    protected void logErr(String msg, Object arg1, Object arg2) {
	text(getDefaultMsgType() | 4L,
	     this, getName(), msg, arg1, arg2);
    }

    protected void logWarn(String msg, Object arg1, Object arg2) {
	text(getDefaultMsgType() | 2L,
	     this, getName(), msg, arg1, arg2);
    }

    /**
     * Serialize an object and set the HTTP response content to the
     * resulting bytes.
     *
     * @param obj input Object to be converted to a byte array
     * @param response The response to be set to the object
     *
     * @return true on success; false on error.
     */
    public static boolean setResponseToObject(Object obj, HttpDaemonResponse response)
    {
	// Any failure, including an object that is not serializable, returns false and leaves the
	// response content unchanged.
	try {
	    ByteArrayOutputStream bout =
		new ByteArrayOutputStream();
	    ObjectOutputStream oout =
		new ObjectOutputStream(bout);
	    // write the object in serialized form
	    oout.writeObject(obj);
	    // Content is set only after writeObject has completed without an exception.
	    response.setContent(bout.toByteArray());
	    return true;
	}
	catch(Exception e) {
	    System.err.println(e);
	    return false;
	}
    }
}
