package com.ibm.events.bnimble.common.event;

import com.ibm.events.bnimble.common.ContentTransmissionThread;

import java.util.EventObject;

/**
 * An event that is delivered to a <code>TransmissionThreadErrorListener</code>.
 *
 * @see TransmissionThreadErrorListener
 */
public class TransmissionThreadErrorEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String optionalMessage;

    /**
     * Creates a new instance.
     *
     * @param transmissionThread
     *  the <code>ContentTransmissionThread</code> within which we've encountered an error.
     *
     * @param optionalMessage
     *  an optional message describing the error that occurred.
     */
    public TransmissionThreadErrorEvent(final ContentTransmissionThread transmissionThread,
            final String optionalMessage) {
        // The thread becomes the EventObject source. EventObject rejects a null source with
        // IllegalArgumentException, so a thread must always be supplied.
        super(transmissionThread);
        this.optionalMessage = optionalMessage;
    }

    /**
     * Creates a new instance.
     *
     * @param transmissionThread
     *  the <code>ContentTransmissionThread</code> within which we've encountered an error.
     */
    public TransmissionThreadErrorEvent(final ContentTransmissionThread transmissionThread) {
        // A null message means the error has no description; callers of getOptionalMessage must
        // allow for it.
        this(transmissionThread,null);
    }

    /**
     * Returns the source <code>ContentTransmissionThread</code> within which
     * we have encountered an error.
     *
     * @return
     *  the <code>ContentTransmissionThread</code> instance that triggered this error.
     */
    public ContentTransmissionThread getTransmissionThread() {
        // The cast holds because every constructor takes a ContentTransmissionThread as the
        // source. The source is transient, so after deserialization this returns null.
        return (ContentTransmissionThread) this.getSource();
    }

    /**
     * Returns any optional message associated with the error (this
     * may be <code>null</code>).
     */
    public String getOptionalMessage() {
        return this.optionalMessage;
    }

}
