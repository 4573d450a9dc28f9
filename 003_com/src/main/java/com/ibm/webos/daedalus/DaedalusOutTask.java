package com.ibm.webos.daedalus;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.DataInterface;

/**
 * Superclass for all output tasks.
 */
public abstract class DaedalusOutTask
    extends Task
{
    /**
     * Key element associated with this object.
     */
    protected String name;

    /**
     * Content to deliver.
     */
    protected DataInterface content;

    /**
     * Headers to deliver.
     */
    protected DataInterface headers;

    /**
     * Associated daedalus request.  This is used to report the request ID.
     */
    protected DaedalusRequest daedr;

    /**
     * Drops the content, headers and request references. name is kept, so getKey still works
     * afterwards, but getID would throw NullPointerException.
     */
    protected void clearRefs() {
        super.clearRefs();
        content=null;
        headers=null;
        daedr=null;
    }

    protected DaedalusOutTask(
        WaitObject wo,
        String name,
        DataInterface content,
        DataInterface headers,
        DaedalusRequest daedr)
    {
        super(wo);
        this.name=name;
        this.content=content;
        this.headers=headers;
        this.daedr=daedr;
    }

    /**
     * Return the ID of the request that caused this object to be created.
     */
    public String getID() {
	// Needs daedr to be non-null, so it must not be called after clearRefs.
	return daedr.getID();
    }

    /**
     * Return the key associated with this object.
     */
    public String getKey() {
        return name;
    }

    public DataInterface getContent() {
        return content;
    }

    public DataInterface getHeaders() {
        return headers;
    }
}
