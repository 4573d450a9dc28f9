package com.ibm.webos.plugin;

import com.ibm.webos.api.HandleFailedTask;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A pluggable to used to log any failed tasks.<p>
 * It writes the task information to the file specified by the 'file' configuration keyword
 */
public class FailedTaskPluggable extends GenericPluggable implements HandleFailedTask
{
	/**
	 * Keeps reference to file that task are logged to<p>
	 */
	protected String file="taskfailed.log";

	/**
	 * Formats the timestamp written with each failed task<p>
	 */
	private SimpleDateFormat dateFormatter;

	/**
	 * Parses the configuration and opens the log file<p>
	 * @param p the pluggable configuration object.
	 * @throws PluggableException when the log file cannot be opened
	 */
	public void init(PluggableConfig p) throws PluggableException
	{
		super.init(p);
		HashMap configTokens=new HashMap(1);

		configTokens.put("file",new StringTokenData()
			{
				protected boolean setValue(String a)
					{file=a;return true;}
			}
		);

		// When the 'file' keyword is absent, the default "taskfailed.log" is kept.
		verifyCompleteStanza(configTokens);
		file=FileUtil.makeRelativeToHome(getPluggableContext().getServerHome(),file);		
		//Open the file
		try
			{
			// Append mode keeps the earlier entries when the server restarts.
			log=new PrintWriter(new FileOutputStream(file,true));
			}
		catch (IOException ie)
			{
			throw new PluggableException(p,"failed initialization: " + ie.toString());
			}
			// "kk" gives hours 1-24.
			dateFormatter = new SimpleDateFormat();
        		dateFormatter.applyPattern("MM/dd kk:mm:ss.SSS");
	}


	//-------------------------------------------------------------
	// interface methods
	//-------------------------------------------------------------

	/**
	 * Writer used in logging<p>
	 */
	PrintWriter log;

	/**
	 * Handles logging a failed task<p>
	 * @param name the pluggable the task originated from
	 * @param task the failed task
	 */
	public synchronized void handleFailedTask(String name, Task task)
	{
		String date=dateFormatter.format(new Date());
		log.println(date+" Task Failed: pluggable=" + name +
				", task=" + task.getClass().getName());
		// Flushing after each entry puts every record in the file as soon as it is logged.
		log.flush();
	}


}
