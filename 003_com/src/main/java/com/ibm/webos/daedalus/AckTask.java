/*
 * Runs an acknowledgement plugin as a dispatcher task. verifyPluggable accepts only an
 * AckPluggable, and executeAction passes it the stored Ack array with this task as the callback. A
 * final error is recorded on the owning DaedalusRequest as M9013, naming the handler.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;

public class AckTask extends Task {
    protected Ack[] ackdata;
    protected DaedalusRequest daedr;

    public AckTask(WaitObject wo, DaedalusRequest daedr, Ack[] ackdata) {
        super(wo);
        this.daedr = daedr;
        this.ackdata = ackdata;
    }

    @Override
    public boolean verifyPluggable() {
        if (plug instanceof AckPluggable) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean executeAction() {
        return ((AckPluggable) plug).processAck(ackdata, this);
    }

    @Override
    public void setFinalError(String s) {
        daedr.setError("M9013", new Object[] { getHandlerName(), s });
    }

    public String getID() {
        return daedr.getID();
    }
}
