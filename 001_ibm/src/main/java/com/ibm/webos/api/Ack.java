package com.ibm.webos.api;

import com.ibm.webos.util.MsgUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.MissingResourceException;

/**
 * Provides a way to hold information about an acknowledgement where
 * the message formatting it defered until needed.  The message consists
 * of
 *
 * messageID externalid intenalid handlerID ! msg
 */
public final class Ack implements Serializable
{
	private String msgid;
	private String internalid;
	private String externalid;
	private String handlerid;
	private String msgkey;
	private Object[] msgargs;

	private String propertiesFileName;

	/** cache of the formatted messages */
	private String msg = null;
	/**
	 * formatedMsg caches the whole prefixed line, while msg caches only the body.
	 */
	private String formatedMsg = null;

	/**
	 * Creates an acknowledgement; the message id is the key without its
	 * first character.
	 */
	public Ack(String msgKey, Object[] msgArgs,
		String messageExternalID, String messageInternalID,
		String messageEngineName, String messagepropFileName)
	{
		// msgKey must be non-empty: the key "E1234" gives the id "1234", but an empty key throws
		// StringIndexOutOfBoundsException.
		msgid = msgKey.substring(1);
		msgkey = msgKey;
		externalid = messageExternalID;
		internalid = messageInternalID;
		handlerid = messageEngineName;
		msgargs = msgArgs;
		propertiesFileName = messagepropFileName;
	}

	/**
	 * get the formated message with the prefix
	 * <p>
	 * messageID externalid intenalid handlerID ! msg
	 */
	public String getFormatedMessage()
	{
		if (formatedMsg == null)
		{
			try
			{
			formatedMsg = msgid +
				" " + externalid +
				" " + internalid +
				" " + handlerid +
				" ! " + formatMsg();
			}
			catch(MissingResourceException mre)
			{
				// If the resource lookup fails, "0000" replaces the message id and the body
				// describes the failure. This fallback is cached, so later calls do not retry the
				// lookup.
				formatedMsg = "0000 " +
					externalid +
					" " + internalid +
					" " + handlerid +
					" ! " + MsgUtil.formatMsgError(msgkey, msgargs, mre);
			}
		}
		return formatedMsg;
	}

	public String getMessageID() { return msgid; }
	public String getMessageKey()   { return msgkey; }
	public Object[] getMessageArgs() { return msgargs; }

	public String getExternalID()
	{
		return externalid;
	}

	public String getInternalID()
	{
		return internalid;
	}

	public String getHandlerID()
	{
		return handlerid;
	}

	/**
	 * utility function to get the msgid and prefix
	 * <p>
	 * msgid exernalid internal id handlerid !
	 * @return propert prefix string for msg and acknowlegement
	 */
	public String getMessagePrefix()
	{
		// Uses the same layout as getFormatedMessage, ending in " ! " so that a body can be
		// appended.
		String prefix = msgid +
			" " + externalid +
			" " + internalid +
			" " + handlerid +
			" ! " ;
		return prefix;
	}

	/**
	 * get the body of the message without the prefix
	 * <p>
	 * this may throw an exception on format or if the props file
	 * could not be accessed
	 *
	 * @return message body
	 */
	public String getMessage()  throws MissingResourceException
	{
		return formatMsg();
	}


	private String formatMsg()  throws MissingResourceException
	{
		// Only a successful result is cached; a failed lookup throws, leaves msg null, and is
		// attempted again on the next call.
		if (msg == null)
		{
			msg = MsgUtil.formatMsg(msgkey, msgargs, propertiesFileName);
		}
		return msg;
	}


	/**
	 * When serialized the message is formated so the formatting work is done
	 * where the error occured.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		// Fills msg before the fields are written, so the reader gets the text without needing the
		// properties file. A MissingResourceException here escapes the serialization.
		formatMsg();
		out.defaultWriteObject();
	}

}
