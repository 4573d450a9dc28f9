package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.daemon.Content;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;

/**
 * Task that call read on a plug-in
 */

public abstract class ReadTask extends Task
	implements ReadAPIInterface
{
	protected ReadTask(WaitObject wo)
	{
		super(wo);
	}

	/**
	 * @see Task#verifyPluggable
	 */
	public boolean verifyPluggable()
	{
		// Only source plug-ins are accepted, and executeAction's cast relies on this.
		if (plug instanceof SourcePluggable)
			return true;
		return false;
	}

	/**
	 * @see Task#executeAction
	 */
	protected boolean executeAction()
	{
		SourcePluggable src = (SourcePluggable)plug;
		return src.read(getKey(), this);
	}


	/**
	 * @see Task#setFinalError
	 */
	public void setFinalError(String message)
	{
		// The error carries the key, the handler name and the plug-in's message.
		setError("M9011", 
			 new Object[] { getKey(),
					getHandlerName(),
					message });
	}

	/*
	 * Simplified mechanisms MAY lead to lots of internal copies....
	 */
	public void setContent(byte[] data)
	{
		// The raw-data overloads wrap the data in a Content tagged with this task's ID and pass it
		// to the subclass.
		setContent(new Content(getID(), data));
	}

	public void setContent(byte[] data, int offset, int length)
	{
		setContent(new Content(getID(), data, offset, length));
	}


	/**
	 * @see ReadAPIInterface#setContent
	 */
	public void setContent(ByteArray data)
	{
		setContent(new Content(getID(), data));
	}

	/**
	 * @see ReadAPIInterface#setContent
	 */
	public void setContent(CharArray data)
	{
		setContent(new Content(getID(), data));
	}

	public void setHeaders(CharArray data)
	{
		setHeaders(new Content(getID(), data));
	}

	protected abstract void setContent(Content data);

	protected abstract void setHeaders(Content data);
	// Abstracts passed down to subclasses such as PublishReadTask for implementation

	/**
	 * @see Task#getKey
	 */
	public abstract String getKey();

	/**
	 * @see Task#setError
	 */
	public abstract void setError(String messageNumber,
				      Object[] messageData);

	/**
	 * No HTTP request is available to the plug-in from this task
	 */
	public HttpDaemonRequest getHttpRequest()
	{	
		// Plug-ins must handle a null request here.
		return null;
	}

	public abstract void setNewName(String newname);
}
