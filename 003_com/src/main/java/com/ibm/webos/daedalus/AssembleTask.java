/*
 * Assembles a page in memory. executeAction creates a buffer and writer, then hands the page
 * block's source reader to its extension plugin, which calls back write, writeObject and getObject
 * to produce the output. postTaskProcessing flushes the writer, stores the buffered bytes as the
 * block's assembled Content, and has the publish handler release the successor blocks. Errors are
 * recorded on the page block as M9102.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.AssemblerAPIInterface;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.Content;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.ByteArrayPlusOutputStream;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class AssembleTask extends Task implements AssemblerAPIInterface
{
    PageBlock pageblock;
    ByteArrayPlusOutputStream buffer;
    BufferedWriter writer;
    protected void clearRefs()
    {
        // Drops the block, buffer and writer in addition to whatever the base task clears.
        super.clearRefs();
        pageblock = null;
        buffer = null;
        writer = null;
    }
    /**
     * Creates a new AssembleTask .
     * @param wo
     */
    AssembleTask(WaitObject wo, PageBlock apageblock)
    {
        super(wo);
        pageblock = apageblock;
    }
	public String getID()
	{
		return pageblock.getID();
	}
    /**
     * Execute the action related to the underlying task.
     */
    protected boolean executeAction()
    {
        // A fresh buffer and writer are created for each execution. OutputStreamWriter without a
        // charset encodes with the platform default, and BufferedWriter holds characters until it
        // is flushed.
        buffer = new ByteArrayPlusOutputStream();
        writer = new BufferedWriter(new OutputStreamWriter(buffer));
        return doAssemble();
    }
    private boolean doAssemble()
    {
        boolean success = false;
        Content source = pageblock.getSourceContent();
        // A missing source leaves success false and records the error text.
        if (source==null)
        {
            setError("Could not find source for this dependent object which odg analysis indicates must be assembled");
        }else{
            Reader reader = source.getReader();
            try
            {
                success = pageblock.getExtensionPluggable().assemble(reader,this);
            }catch(Throwable t){
                Daedalus.message(4L, getClass().getName(), getID(),
                    "AssTask01", pageblock.getPageName(), t.toString());
                // An IOException is only logged through message; any other throwable is also
                // passed to Daedalus.exception.
                if (!(t instanceof IOException)) Daedalus.exception(t);
                setError(t.toString());
            }
            // The source reference is released after assembly even when the plugin throws, because
            // the catch takes every Throwable.
            source.relRef();
        }
        return success;
    }

    /**
     * Perform any processing, at the end of the async execution of the action,
     * before the next task is scheduled.
     *
     */
    protected void postTaskProcessing()
    {
        try{
            // The flush must come first so that characters still held in the BufferedWriter reach
            // the buffer before its size is read. The Content then spans bytes 0 to size.
            writer.flush();
            Content content = new Content(pageblock.getID(), buffer.getTheBuffer(), 0, buffer.size());
            pageblock.setAssembledContent(content);
            pageblock.getPublishHandler().releaseSuccessors(pageblock, wcnt);
        }catch(Throwable t){
            Daedalus.exception(getID(), t);
            // A failure while storing or releasing is reported as "Internal Error" through
            // setFinalError.
            setFinalError("Internal Error");
        }
    }

    public void setFinalError(String s){
        pageblock.setError("M9102", new Object[] { pageblock.toString(), s });
    }
    /**
     * @see com.ibm.webos.api.AssemblerAPIInterface#getKey()
     */
    public String getKey()
    {
        return pageblock.getPageName();
    }
    /**
     * @see com.ibm.webos.api.AssemblerAPIInterface#getDefaultObjectName()
     */
    public String getDefaultObjectName()
    {
        return pageblock.daedr.getPublishHandler().getDefaultObject();
    }
	/**
	 * write characters to the assembled output
	 */
	public void write(char cbuf[], int off, int len) throws IOException
	{
		writer.write(cbuf, off, len);
	}

	/**
	 * copy the specified included object into the assembled output
	 */
	public void writeObject(String pageName) throws FileNotFoundException, IOException
	{
        Content incomingContent = pageblock.getIncludedContent(pageName);
        try{
            // Flushing before the raw byte copy keeps the order right. Without it, the included
            // object's bytes would land ahead of text still waiting in the writer.
            writer.flush();
            incomingContent.toOutputStream(buffer);
		} finally {
			// The included content's reference is released even if the copy throws.
			incomingContent.relRef();
		}
	}
    /**
     * get a reader for the specified included object
     */
    public Reader getObject(String name) throws FileNotFoundException
    {
        Content incomingContent = pageblock.getIncludedContent(name);
        Reader reader = incomingContent.getReader();
        incomingContent.relRef();
        return reader;
    }
}
