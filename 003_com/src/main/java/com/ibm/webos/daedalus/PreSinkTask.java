package com.ibm.webos.daedalus;

import com.ibm.webos.api.PreSinkPluggable;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.DataInterface;

/**
 * Class which processes the content using a PreSink extension
 * before it gets output to the sinks.
 */
public class PreSinkTask extends DaedalusOutTask
{
    /**
     * Set by executeAction and handed to the sinks in postTaskProcessing.
     */
    protected DataInterface result;

    protected void clearRefs()
    {
        super.clearRefs();
        result = null;
    }

    protected PreSinkTask(WaitObject waitObject,
        String key, DataInterface content, DataInterface headers, DaedalusRequest daedr)
    {
        super(waitObject, key, content, headers, daedr);
    }

    public boolean verifyPluggable()
    {
        // executeAction casts plug to PreSinkPluggable, so this check must pass before the task
        // runs.
        if (plug instanceof PreSinkPluggable)
            return true;
        return false;
    }

    /**
     * Return true on success, and false on failure.
     */
    protected boolean executeAction()
    {
        result = ((PreSinkPluggable)plug).preprocess( getKey(), getContent(), this);
        // A null result from the pluggable is the only failure signal here.
        if (result == null)
            return false;
        return true;
    }

    /**
    * Perform whatever required post processing on the result
    */
    protected void postTaskProcessing()
    {
        // Only asynchronous requests write the result to the sinks from here.
        if (daedr instanceof AsyncRequest)
            ((AsyncHandler)daedr.requestHandler).
                writeDataToSinks(wcnt,getKey(),result,getHeaders(),(AsyncRequest)daedr);
    }

    /**
    * Return error to client
    */
    public void setFinalError(String errmsg)
    {
        daedr.setError("M9015", new Object[] { getKey(), getHandlerName(), errmsg });
    }
}
