/*
 * Asks a SinkPluggable to erase one named object and reports any final failure on the
 * UpdateSinkRequest that created the task.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;

/**
 * Task that call erase on a plug-in
 */
public class UpdateSinkEraseTask extends Task
{
	UpdateSinkRequest daedr;
	String name;
	/**
	 * The request supplies the ID used for logging and receives errors; name is the object passed
	 * to erase().
	 */
	UpdateSinkEraseTask(String name, WaitObject wo, UpdateSinkRequest dreq)
	{
		super(wo);
		this.name = name;
		daedr = dreq;
	}

	/**
	 * @see Task#verifyPluggable
	 */
	public boolean verifyPluggable()
	{
		if (plug instanceof SinkPluggable)
			return true;
		return false;
	}

	/**
	 * @see Task#executeAction
	 */
	protected boolean executeAction()
	{
		SinkPluggable sink = (SinkPluggable)plug;
		return sink.erase(name, this);
	}

	/**
	 * @see Task#getID
	 */
	public String getID()
	{ return daedr.getID(); }

	/**
	 * @see Task#setFinalError
	 */
	public void setFinalError(String message)
	{
		// Reported on the request rather than the task, so the failure appears in its response.
		daedr.setError("M9014", 
			       new Object[] { 
				        name,
					getHandlerName(),
					message });
	}
}
