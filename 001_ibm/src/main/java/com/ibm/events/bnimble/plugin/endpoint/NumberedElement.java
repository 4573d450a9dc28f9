package com.ibm.events.bnimble.plugin.endpoint;

/**
 * Distributable content "element" carrying a sequence number used to
 * order elements.
 */
public interface NumberedElement {

    /**
     * Signaling sequence number ({@value}) used for to signify no content, but
     * specifying content was received up to this point.
     */
    public static final long SIGNAL_NUMBER = Long.MAX_VALUE;

    /**
     * Get sequence number for DistributableContent element.  
     *
     * @return sequencing long representing distribution origination 
     */
    public long getNumber();

}
