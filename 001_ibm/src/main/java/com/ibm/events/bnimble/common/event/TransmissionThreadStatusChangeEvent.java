package com.ibm.events.bnimble.common.event;

import com.ibm.events.bnimble.common.ContentTransmissionThread;

import java.util.EventObject;

/**
 * An event that is delivered to a <code>TransmissionThreadStatusChangeListener</code>.
 *
 * @see TransmissionThreadStatusChangeListener
 */
public class TransmissionThreadStatusChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance.
     *
     * @param transmissionThread
     *  the <code>ContentTransmissionThread</code> which is responsible for the
     *  creation of this event.
     */
    public TransmissionThreadStatusChangeEvent(final ContentTransmissionThread transmissionThread) {
        // EventObject rejects a null source, so the thread must be non-null.
        super(transmissionThread);
    }

    /**
     * Returns the source <code>ContentTransmissionThread</code> instance
     * associated with this event.
     *
     * @return
     *  the <code>ContentTransmissionThread</code> instance that triggered this event.
     */
    public ContentTransmissionThread getSourceTransmissionThread() {
        // The cast holds because the only constructor takes a ContentTransmissionThread.
        return (ContentTransmissionThread) this.getSource();
    }

}
