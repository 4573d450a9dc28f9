package com.ibm.webos.cddo;

import com.ibm.webos.api.Ack;
import com.ibm.webos.api.AckPluggable;
import com.ibm.webos.api.dispatcher.Task;

/** 
 * Task used to send Acks to the AckPluggable.
 *
 */

public class AckTask extends Task { 
    
    protected Ack[] ackdata;
    
    protected String id;
    
    public AckTask(Ack[] ackdata, String id) {
        // There is no wait object, so wcnt stays null and enqueue, dequeue and purge by wait count
        // do not apply.
        super();
        this.ackdata = ackdata;
        this.id = id;
    }
    
    /**
     * Verify that the plgin assigned to this task supports acks.
     */
    public boolean verifyPluggable() {
        // A null plug also fails this check, so setPluggable throws DispatchingException for
        // anything that is not an AckPluggable.
        if(plug instanceof AckPluggable) {
           return true;
        }
           
        return false;
    }
    
    /**
     * Use to send the acks.
     */
    protected boolean executeAction() {       
       // The cast relies on setPluggable having verified the type. A false return sends the task
       // to deferral or failure in run.
       return ((AckPluggable)plug).processAck(ackdata, this);
    }
    
    /** 
     * Log the final error for the ack that could not be sent.
     */
    public void setFinalError(String errmsg) {
        // If no pluggable was ever set, nothing is logged. run calls this before clearRefs, so
        // plug is still set at that point.
        if(plug != null) {
            // Log an error.
            plug.getPluggableConfig().text(4L, 
               this.getClass().getName(), // Use most dericed class
              getID(),  // getID must be implemented by most derived class
              "Error sending ack to ack specified in stanza {0}: {1}",
              getHandlerName(),
              errmsg); // put the output of setError here.
        }
    }
    
    /** 
     * Return the id associated with the ack data.
     */ 
    public String getID() {
        return id;
    }

}
