package com.ibm.events.bnimble.common.event;

import java.util.EventListener;

/**
 * Interface which must be implemented by all parties who wish to
 * be notified of specific changes which may occur to the status of
 * a <code>ContentTransmissionThread</code>.
 *
 * <p>
 * For example, when an Agent successfully connects to a remote
 * host it will notify clients that the remote host <i>is</i> responding.
 * Alternatively, when it encounters a long period of time in which the
 * remote host is <i>not</i> responding it will notify clients that
 * the remote host is <i>not</i> responding.  Since it is this distinction
 * that is important, rather than the various and numerous errors that may
 * occur while the remote host is unresponsive, those details are only
 * available through the log file.
 *
 * @see TransmissionThreadStatusChangeEvent
 */
public interface TransmissionThreadStatusChangeListener extends EventListener {
    /**
     * The <code>ContentTransmissionThread</code> in question has encountered
     * a <i>significant change</i> such that the remote host target is acting as
     * expected and is responding to requests as it should normally do.  A
     * good example of this would be that the local Agent was experiencing
     * a problem (eg: remote host unresponsive) and has since been able to
     * connect to the remote host again.
     *
     * @param e
     *  the event which identifies both who exactly sent the
     *  hostResponding event.
     */
    public void hostResponding(TransmissionThreadStatusChangeEvent e);

    /**
     * The <code>ContentTransmissionThread</code> in question has encountered
     * a <i>significant change</i> such that the remote host target is not
     * responding as expected and is not functional. A good example of this
     * would be that the local Agent cannot connect to the remote host for
     * an unusually long period of time.
     *
     * @param e
     *  the event which identifies both who exactly sent the
     *  hostUnresponsive event.
     */
    public void hostUnresponsive(TransmissionThreadStatusChangeEvent e);

}
