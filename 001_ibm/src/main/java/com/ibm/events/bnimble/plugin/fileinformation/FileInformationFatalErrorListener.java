package com.ibm.events.bnimble.plugin.fileinformation;

/**
 * Listener notified when a fatal file information error occurs.
 */
public interface FileInformationFatalErrorListener
{
    /**
     * This takes no arguments, so a listener learns only that a fatal error occurred, not where.
     */
    public void fatalErrorOccurred();
}
