/*
 * Carries content bytes with a distribution limit and a basic authorization value. It renders
 * these, together with fields from ContentObject, into a block of HTTP request header lines, each
 * ending in CRLF. The block is built on the first getHeaderString call and cached. Later calls to
 * the setters do not change the cached block, so the setters must run before the first call.
 */
package com.ibm.events.bnimble.common;

import java.io.Serializable;

public class TransmittableContentObject extends ContentObject implements Headers, Serializable 
{
	/**
	 * headerString is not transient, so a serialized copy keeps any header block already built.
	 */
	private static final long serialVersionUID = 1000L;
	
	/**
	 * Null means the header block has not been built yet; once built, it is never cleared.
	 */
	private String headerString = null;
    
    protected String limitedDistributionTargets = null;
    protected String authorization;
    
    protected byte[] content;

    public void setLimitedDistributionList(String limitedDistributionTargets)
    {
        this.limitedDistributionTargets = limitedDistributionTargets;
    }
    
    public final void setBasicAuthorizationValue(String authorization)
    {
        this.authorization = authorization;
    }
    
    /**
     * When first invoked for this object, builds and caches the http request
     * header for content.
     */
    public final synchronized String getHeaderString()
    {
        // The check runs under the object lock, so concurrent first calls build the block only
        // once. If no header applies, the empty string is cached; it is non-null, so it is not
        // rebuilt.
        if (headerString == null)
        {
            StringBuffer headerBuffer = new StringBuffer();
            
            if (originatorID != null)
            {
                headerBuffer.append("Originator-ID");
                headerBuffer.append(": ");
                headerBuffer.append(originatorID);
                headerBuffer.append("\r\n");
            }
            
            if (limitedDistributionTargets != null)
            {
                headerBuffer.append("Distribution-Limit");
                headerBuffer.append(": ");
                headerBuffer.append(limitedDistributionTargets);
                headerBuffer.append("\r\n");
            }
            
            // Written as the array length in bytes; for example, a 1024-byte array gives
            // Content-Length: 1024. Null content omits the line.
            if (content != null)
            {
                headerBuffer.append("Content-Length");
                headerBuffer.append(": ");
                headerBuffer.append(content.length);
                headerBuffer.append("\r\n");
            }
            
            if (site != null)
            {
                headerBuffer.append("Site");
                headerBuffer.append(": ");
                headerBuffer.append(site);
                headerBuffer.append("\r\n");
            }
            
            if (contentID != null)
            {
                headerBuffer.append("Content-ID");
                headerBuffer.append(": ");
                headerBuffer.append(contentID);
                headerBuffer.append("\r\n");
            }
         
            if (publishNumberString != null)
            {
                headerBuffer.append("Sequence-Number");
                headerBuffer.append(": ");
                headerBuffer.append(publishNumberString);
                headerBuffer.append("\r\n");
            }
            
            // A fixed Content-Encoding value is written whenever the compressed flag is set.
            if (compressed == true)
            {
                headerBuffer.append("Content-Encoding");
                headerBuffer.append(": ");
                headerBuffer.append("application/x-gzip");
                headerBuffer.append("\r\n");
            }
            
            // Written only when staging is off; stageable content gets no Stage-Content line.
            if (stageableContent == false)
            {
                headerBuffer.append("Stage-Content");
                headerBuffer.append(": ");
                headerBuffer.append("False");
                headerBuffer.append("\r\n");
            }
            
            if (modifiedTimeString != null)
            {
                headerBuffer.append("Modified-Time");
                headerBuffer.append(": ");
                headerBuffer.append(modifiedTimeString);
                headerBuffer.append("\r\n");
            }
                    
            // The value is appended after Basic exactly as stored; no encoding is applied here.
            if (authorization != null)
            {
                headerBuffer.append("Authorization");
                headerBuffer.append(": ");
                headerBuffer.append("Basic ");
                headerBuffer.append(authorization);
                headerBuffer.append("\r\n");
            }
            
            this.headerString = headerBuffer.toString();
        }
       
        
        return headerString;
    }
    
    /**
     * True for any non-null value, including an empty string.
     */
    public boolean hasLimitedTargets()
    {
        if (limitedDistributionTargets != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns the stored array itself, so a caller's changes to it alter this object's content.
     */
    public final byte[] getContent()
    {
        return content;
    }

    /**
     * Content must be set first; null content makes this throw NullPointerException, whereas
     * getHeaderString just omits the line.
     */
    public final int getContentLength()
    {
        return this.content.length;
    }
    
    /**
     * Calling this after the header is cached leaves the cached Content-Length at the old size.
     */
    public void setContent(byte[] content)
    {
        this.content = content;
    }
}
