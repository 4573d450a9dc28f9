package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;

/**
 * A base class for read tasks for Pluggables
 * 
 * When a pluggable read fails, it attaches an error to the response.
 * This class maps that to an error that is specific to the task
 * requesting the read.
 * 
 * The task is expected to subclass this class for actual use.
 **/
public abstract class ReadTask extends Task implements ReadAPIInterface
{
/**
 * Standard constructor.
 **/
  protected ReadTask(WaitObject waiter)
  { super(waiter);
  }

  /**
   * Only a SourcePluggable is accepted, because executeAction casts plug to that type.
   */
  public boolean verifyPluggable()
  { return (plug instanceof SourcePluggable);
  }

/**
 * Execute step for reading a pluggable
 **/
  protected boolean executeAction()
  { return (((SourcePluggable)plug).read(getKey(), this));
  }

/**
 * Implementation of the ReadAPIInterface to pick up an error
 * during the read action of the pluggable.
 **/
  public void setFinalError(String msg)
  {
    // The pluggable's message is wrapped in M9011 together with the key and handler name, so the
    // error is specific to this task.
    setError("M9011",new Object[]{ getKey(), getHandlerName(), msg });
  }

/**
 * Method used by implementation of ReadAPIInterface directly
 * to set the content.  Not expected to be called by other classes
 **/
  public void setContent(byte [] c)
  {
    // Every content form is wrapped in a Content tagged with this task's ID before it is handed to
    // the subclass.
    setContent(new Content(getID(), c));
  }
/**
 * Method used by implementation of ReadAPIInterface directly
 * to set the content.  Not expected to be called by other classes
 **/
  public void setContent(byte [] c, int index, int len)
  {
    setContent(new Content(getID(), c, index, len));
  }
/**
 * Method used by implementation of ReadAPIInterface directly
 * to set the content.  Not expected to be called by other classes
 **/
  public void setContent(ByteArray c)
  {
    setContent(new Content(getID(), c));
  }
/**
 * Method used by implementation of ReadAPIInterface directly
 * to set the content.  Not expected to be called by other classes
 **/
  public void setContent(CharArray c)
  {
    setContent(new Content(getID(), c));
  }

/**
 * Method used by implementation of ReadAPIInterface directly
 * to set the content.  Not expected to be called by other classes
 **/
  public void setHeaders(CharArray c)
  {
    setHeaders(new Content(getID(), c));
  }

/**
 * Method implemented by task that was used to initiate the barrier
 * to set its content.
 **/
  protected abstract void setContent(Content c);

/**
 * Method implemented by task that was used to initiate the barrier
 * to set its headers.
 **/
  protected abstract void setHeaders(Content c);

/**
 * Method implemented by task that was used to initiate the barrier
 **/
  public abstract String getKey();

/**
 * Method implemented by task that was used to initiate the barrier
 **/
  public abstract void setError(String code, Object [] args);

  /**
   * A read task has no HTTP request behind it, so this always returns null.
   */
  public HttpDaemonRequest getHttpRequest()
  { return null;
  }

}
