package com.ibm.webos.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;

public class StdoutLog implements LogInterface {

  public static StdoutLog stdoutLog = new StdoutLog();

  private StdoutLog() {}

	/**
	 * Get the log formatter's basic information (e.g. timestamp, thread-id, etc.).
	 */
	private String getBase(Object source, String eventType)
	{
		return LogFormatter.defaultFormatter.formatBase(Thread.currentThread().getName(), System.currentTimeMillis(), eventType, source);
	}

  public void message(long eventType, Object source, String type, String msgKey, Object[] parms, String bundleName) {
		String logBase = getBase(source, type);
		try{
			String msg = MsgUtil.formatMsg(msgKey, parms, bundleName);
			System.out.println(logBase + msg);
		} catch (MissingResourceException e) {
			System.out.println(e.toString());
			System.out.println(logBase + msgKey );
		}
  }
  public void message(long eventType, Object source, String type, String msgKey, Object parm0, Object parm1, String bundleName) {
    message(eventType, source, type, msgKey, new Object[] {parm0, parm1}, bundleName);
  } 

	/**
	 * Traces a text format string with arguments.
	 * Nls msg catalog text is NOT looked up.
	 * @param source The source of the traced event (parent object)
	 * @param eventType The type of traced event
	 * @param text The text to be formatted.
	 * @param parms The arguments of the text to be formatted.
	 */
	public void text(long eventType, Object source, String type, String text, Object[] parms)
	{
		String logBase = getBase(source, type);
		String msg = MessageFormat.format(text, parms);
		System.out.println(logBase + msg);
	}

	public void text(long eventType, Object source, String type, String text, Object parm0, Object parm1)
	{
    text(eventType, source, type, text, new Object[] {parm0, parm1});
	}

	/**
	 * Formats and writes an exception to standard output.
	 * @param source The source of the traced event (normally "this")
	 * @param eventType The type of traced event
	 * @param throwable The throwable to be formatted and written.
	 */
	public void exception(long eventType, Object source, String type, Throwable throwable)
	{
		String logBase = getBase(source, type);
		System.out.print(logBase);
		throwable.printStackTrace(System.out);
	}
}
