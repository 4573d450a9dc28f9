package com.ibm.webos.daemon;

import com.ibm.webos.api.LogPluggable;

/**This class holds a log message so that it can
 * later be sent to a LogPluggable.
 *
 */
class LogMsg
{
	public long type;
	public Object className;
	public String taskID;
	public String msgFile = null;
	public String msgText = null;
	public Object[] msgArgs = null;
	public Throwable throwable = null;
    LogMsg (long type, Object className, String taskID)
	{
		this.type = type;
		this.className = className;
		this.taskID = taskID;
	}
    LogMsg (long type, Object className, String taskID, String msgText, Object[] msgArgs,
            String msgFile)
	{
		this(type, className, taskID);
		this.msgText = msgText;
		this.msgArgs = msgArgs;
		this.msgFile = msgFile;
	}
    LogMsg (long type, Object className, String taskID, Throwable throwable)
	{
		this(type, className, taskID);
		this.throwable = throwable;
	}
	/**
	 * Send the log message to the given log
	 *
	 * @param log The log to send to
	 */	
    void sendMsg (LogPluggable log)
	{
		if (throwable != null)
		{
			log.processException(type, className, taskID, throwable);
		}
		else
		{
			if (msgFile != null)
				log.processMessage(type, className, taskID, msgText, msgArgs, msgFile);
			else
				log.processText(type, className, taskID, msgText, msgArgs);
		}
	}
}
