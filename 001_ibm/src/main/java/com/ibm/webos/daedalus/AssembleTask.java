/*
 * Builds the assembled content of one page block as a dispatcher task. executeAction opens a fresh
 * byte buffer with an encoded writer. It then gives the page block's source reader to the
 * AssemblerPluggable stored under its "assembler" process property. The assembler writes back
 * through write, writeObject and getObject. postTaskProcessing turns the buffer into a Content,
 * stores it on the page block and releases the block's successors.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.AssemblerAPIInterface;
import com.ibm.webos.api.AssemblerPluggable;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.ByteArrayPlusOutputStream;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

/** Assembles the content of a page block from its source content using the
 *  configured AssemblerPluggable.
 */

public class AssembleTask extends Task implements AssemblerAPIInterface
{
  PageBlock pageblock;
  ByteArrayPlusOutputStream buffer;
  BufferedWriter writer;

  protected void clearRefs()
    {
      // Drops the page block, buffer and writer after the superclass clears its own references.
      super.clearRefs();
      pageblock = null;
      buffer = null;
      writer = null;
    }

  /**
   * Constructor
   */
  AssembleTask(WaitObject w, PageBlock pb)
    {
      super(w);
      this.pageblock = pb;
    }

  public String getID()
    {
      return(pageblock.getID());
    }

  /**
   * The action required to perform this assemble request.
   */

  protected boolean executeAction()
    {
      // Each run creates a new buffer and writer, so output from any earlier call of this method
      // is discarded.
      buffer = new ByteArrayPlusOutputStream();
      writer = new BufferedWriter(Daemon.getEncodedOutputStreamWriter(buffer));
      return(doAssemble());
    }

  private boolean doAssemble()
    {
      boolean rc = false;
      Content c = pageblock.getSourceContent();
      if (c == null)
        {
          setError("Could not find source for this dependent object which odg analysis indicates must be assembled");
        }
      else
        {
          Object o = pageblock.getProcessProperty("assembler");
          // A missing property and an object of the wrong type are reported the same way.
          if (o == null || (!(o instanceof AssemblerPluggable)))
            {
              setError("assembly requested for '" + getKey() + "' but no AssemblerPluggable found");
              rc = false;
            }
          else
            {
              // Create a reader for the source content.
              AssemblerPluggable assembler = (AssemblerPluggable)o;
              java.io.Reader source = c.getReader();
              try
                {
                  // Any Throwable leaves rc false. A full exception dump is logged only for errors
                  // that are not IOExceptions.
                  rc = assembler.parse(source, this);
                }
              catch (Throwable t)
                {
                  Daedalus.message(4L,getClass().getName(),getID(),"AssTask01",pageblock.getPageName(), t.toString());
                  if (!(t instanceof IOException)) Daedalus.exception(t);
                  setError(t.toString());
                }
            }
          // The source reference is released whether parsing succeeded or threw, since the catch
          // does not rethrow.
          c.relRef();
        }
      return rc;
    }

  /** Stores the assembled content in the page block and releases its successors.
   */
  protected void postTaskProcessing()
    {
      try
        {
          // Characters from write() may still sit in the BufferedWriter. Without this flush the
          // tail of the text would be missing from the buffer.
          writer.flush();
          // Wraps the buffer's backing array, from index 0 up to its current size.
          Content c = new Content(pageblock.getID(), buffer.getTheBuffer() , 0, buffer.size());
          pageblock.setAssembledContent(c);
          pageblock.getPublishHandler().releaseSuccessors(pageblock, wcnt);
        }
      catch (Throwable t)
        {
          Daedalus.exception(getID(),t);
          setFinalError("Internal Error");
        }
    }

  /** final error due to multiple failures.  */
  public void setFinalError(String msg)
    {
      pageblock.setError("M9102", new Object[] {pageblock.toString() ,msg} );
    }

  public String getKey()
    {
      return(pageblock.getPageName());
    }

  /**
   * Return the default object to be used by the assembly operation,
   * as given by the publish handler.
   */
  public String getDefaultObjectName()
    {
      PublishHandler hdlr = pageblock.daedr.getPublishHandler();
      return(hdlr.getDefaultObject());
    }


  public void write(char[] data, int index, int len) throws IOException
    {
      writer.write(data,index,len);
    }

  public void writeObject(String pageName) throws java.io.FileNotFoundException, IOException
    {
      Content c = pageblock.getIncludedContent(pageName);
      try
        {
          // Flushing pending text before copying raw bytes keeps the text and included objects in
          // the order the assembler produced them.
          writer.flush();
          c.toOutputStream(buffer);
        }
      finally
        {
          c.relRef();
        }
    }

  public java.io.Reader getObject(String pageName) throws java.io.FileNotFoundException
    {
      Content c = pageblock.getIncludedContent(pageName);
      java.io.Reader answer =  c.getReader();
      c.relRef();
      return(answer);
    }
}
