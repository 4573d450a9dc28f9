package com.ibm.events.bnimble.common.event;

import java.util.EventListener;

/**
 * Interface which must be implemented by all parties who wish to
 * be notified of a <i>significant</i> error which has been encountered
 * within a <code>ContentTransmissionThread</code>.
 *
 * <p>
 * While it is expected that this event will be propagated to clients
 * in the event of a <i>serious</i> error, it is not <i>necessary</i> for
 * the application to use this mechanism to alert clients to errors
 * which may arise in the course of normal operation - for example, if
 * the local system is unable to connect to a remote system. It is only
 * intended to alert clients when a <i>true error</i> condition arises
 * from within the plugin app - for example, when an HTTP response is
 * received which has no associated HTTP request.
 *
 * @see TransmissionThreadErrorEvent
 */
public interface TransmissionThreadErrorListener extends EventListener {

    /**
     * An error has occurred within the transmission thread calling
     * this method.
     *
     * @param e
     *  the event which identifies both who exactly sent the
     *  event as well as (potentially) the nature of the error.
     *
     * @see TransmissionThreadErrorEvent
     */
    public void errorOccurred(TransmissionThreadErrorEvent e);

}
