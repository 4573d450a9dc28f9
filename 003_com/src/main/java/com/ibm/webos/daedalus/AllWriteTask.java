package com.ibm.webos.daedalus;

import com.ibm.webos.api.SetHttpHeadersInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.net.HttpClientRequest;
import com.ibm.webos.util.DataInterface;

/**
 * The AllWriteTask class represents the execution of a SinkPluggable
 * which writes the content of a request under its key.
 *
 */

public class AllWriteTask extends DaedalusOutTask implements WriteAPIInterface, SetHttpHeadersInterface {
	protected AllWriteTask(WaitObject wo, String pkey, DataInterface pcontent, DataInterface pmetadata, DaedalusRequest adaedr)
	{
		super(wo, pkey, pcontent, pmetadata, adaedr);
	}

	public boolean verifyPluggable() {
		if (plug instanceof SinkPluggable) {
			return true;
		}
		return false;
	}

	protected boolean executeAction() {
		// The cast relies on verifyPluggable having accepted plug as a SinkPluggable.
		return (((SinkPluggable)plug).write(getKey(), getContent(), this));
	}

	public void setFinalError(String s) {
		// The error names the key and the handler with the failure text.
		daedr.setError("M9012", new Object[] {getKey(), getHandlerName(), s});
	}

	/**
	 * Adds the external id and, if set, the priority as HTTP headers.
	 */
	public void setHttpHeaders(HttpClientRequest httpClientRequest) {
		httpClientRequest.setHeader("x-daedalus-external-id", daedr.getTrigID());
		// A priority that is not an Integer sends no priority header.
		Comparable priorityObj = getPriority();
		if (priorityObj instanceof Integer) {
			int priority = ((Integer)priorityObj).intValue();
			// Integer.MAX_VALUE counts as no priority set, so the header is left out.
			if (priority != Integer.MAX_VALUE) {
				httpClientRequest.setHeader("x-daedalus-priority", Integer.toString(priority));
			}
		}
	}
}
