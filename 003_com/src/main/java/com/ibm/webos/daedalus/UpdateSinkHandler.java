/*
 * Serves update-sink requests on a worker thread. An update command reads each named key from the
 * source with one UpdateSinkReadTask per key, waits for the whole batch, then hands each key,
 * content and headers to handlePreSink. A delete command queues one UpdateSinkEraseTask for each
 * sink and each name. The "sink-priority" and "queue-collapse" tokens set the priority given to
 * erase tasks and whether createFIFOQueue builds an UpdateSinkFIFOQueue. A true result from the
 * sink step, which includes having no sinks, adds warning M1101 listing the keys.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringUtil;

import java.util.Map;

public class UpdateSinkHandler extends AsyncHandler {
    // may get replaced by configuration tokens
    private Integer sinkPriority = Task.WORST_PRIORITY;
    // use an UpdateSinkFIFOQueue instead of the default FIFO queue
    private boolean queueCollapse = true;

    public UpdateSinkHandler() {
        this.externalName = "update-sink";
    }

    /**
     * Runs after the superclass has filled the map, so a key with the same name replaces the
     * parent's entry. Both setters accept any value and report success.
     */
    protected void setConfigTokens(Map m) {
        super.setConfigTokens(m);
        //--------------------------------------------------
        // Keywords
        //--------------------------------------------------
        m.put("sink-priority", new IntTokenData() {
            protected boolean setValue(int i) {
                sinkPriority = new Integer(i);
                return true;
            }
        });
        m.put("queue-collapse", new BooleanTokenData() {
            protected boolean setValue(boolean b) {
                queueCollapse = b;
                return true;
            }
        });
    }

    public void setSinkPriority(int priority) { 
        sinkPriority = new Integer(priority); 
    }

    /**
     * The flag is read only when this runs, so a queue-collapse value set later does not change a
     * queue that already exists.
     */
    protected void createFIFOQueue() { 
        if (queueCollapse) fifoQueue = new UpdateSinkFIFOQueue();
        else super.createFIFOQueue();
    }

    //--------------------------------------------------
    //  Request factories
    //--------------------------------------------------

    protected DaedalusRequest createDaedalusRequest(String requester, DaedalusResponse response) {
	return new UpdateSinkRequest(this, requester, response);
    }

    protected AsyncRequest createAsyncRequest(String requester, int reqnum) {
	return new UpdateSinkRequest(this, requester, reqnum);
    }

    //--------------------------------------------------
    //  Work Thread
    //--------------------------------------------------

    protected void main(AsyncRequest areq) {
        // Both factories above build UpdateSinkRequest, so the cast matches the requests this
        // handler creates.
        UpdateSinkRequest daedr = (UpdateSinkRequest)areq;
        switch (daedr.getCommand()) {
            case UpdateSinkRequest.CmdUpdateSinkList: 
                updateSink(daedr, daedr.getItems());
            break;
            case UpdateSinkRequest.CmdUpdateSink: 
                // -update carries its single key in item 1, so it is wrapped as a one-element
                // array to share the list path.
                updateSink(daedr, new String[] { daedr.getItem1() });
            break;
            case UpdateSinkRequest.CmdDeleteFromSink: 
                if (eraseFromSinks(daedr)) 
                    daedr.setWarning("M1101", new Object[] {StringUtil.concat(daedr.getItems()).toString()});
            break;
        }
 
        // Reached for every command, including a value that matches no case.
        complete(daedr);
    }

    //--------------------------------------------------
    //  Utility routines
    //--------------------------------------------------

    private void updateSink(UpdateSinkRequest daedr, String keys[]) {
        UpdateSinkReadTask reads[];

        daedr.setState(2);
        Daedalus.text(2147483648L, this.getClass().getName(),  daedr.getID(), "Starting processing of request", null);

        reads = new UpdateSinkReadTask[keys.length];
        // All reads share this one WaitObject, so a single waitForCompletion call covers the whole
        // batch.
        WaitObject w = new WaitObject();
        for (int i=0; i<keys.length; i++) {
            reads[i] = new UpdateSinkReadTask(keys[i], w, daedr);
            enqueue(source, reads[i]);
        }

        if (waitForCompletion(daedr, w)) {
            daedr.setState(5);
            // key changed?
            if (daedr.getItem2() != null) 
                reads[0].setKey(daedr.getItem2());
            Daedalus.text(2147483648L, this.getClass().getName(), daedr.getID(), "Writing to sinks", null);
            if (writeToSinks(daedr, reads))
                daedr.setWarning("M1101", new Object[] {StringUtil.concat(keys).toString()});
        }

        // do explicit release of content
        for (int i=0; i<reads.length; i++) {
            // Release runs whether or not the wait or the write succeeded, so buffers are not held
            // after the request ends.
            if (reads[i] != null) 
                reads[i].clearContent(); 
        }
    }

    private boolean writeToSinks(UpdateSinkRequest daedr, UpdateSinkReadTask reads[]) {
        // Having no sinks counts as true, so the caller still sets warning M1101.
        if (sinks == null) return true;

        WaitObject waitObject = new WaitObject();

        // Every handlePreSink call is given the same waitObject, so the wait below covers all
        // keys.
        for (int i=0; i<reads.length; i++) {
            handlePreSink(waitObject, reads[i].getKey(), reads[i].getContent(), reads[i].getHeaders(), daedr);
        }

        return waitForCompletion(daedr, waitObject);
    }

    protected void setSinkPriority(Task t) {
        t.setPriority(sinkPriority);
    }

    protected boolean eraseFromSinks(UpdateSinkRequest daedr) {
        if (sinks == null) return true;

        WaitObject waitObject = new WaitObject();

        String names[] = daedr.getItems();
        // One task per pair: 2 sinks and 3 names queue 6 erase tasks, all on one waitObject.
        for (int s=0; s<sinks.length; s++) {
            for (int n=0; n<names.length; n++) {
                UpdateSinkEraseTask t = new UpdateSinkEraseTask(names[n], waitObject, daedr);
                setSinkPriority(t);
                enqueue(sinks[s], t);
            }
        }

        return waitForCompletion(daedr, waitObject);
    }
}
