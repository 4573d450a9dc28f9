/*
 * Logs messages through a bit-mask filter and a single FIFO dispatcher queue, so that formatting
 * and writing happen on the queue rather than on the caller's thread. A process call first tests
 * the type against the mask, then captures the time, thread name, class name and ID in a message
 * object and enqueues it; that object's run method formats the header through LogFormatter and
 * writes through LogWriter. init must run first: it builds the writer and formatter that the
 * config tokens modify, derives the mask, opens the writer and only then creates the queue.
 * wrapLog and destroy enqueue sync messages and block until the queue has run them, so they take
 * effect after every message enqueued before them.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.LogPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.dispatcher.FIFODispatcherQueue;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.LineTokenData;
import com.ibm.webos.util.LogFormatter;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.MsgUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

public class Logger extends GenericPluggable
    implements LogPluggable, LogMsgType
{
  /**
   * Initial log name handed to the LogWriter in init; a "log-name" token replaces it for that
   * writer.
   */
  public static String defaultLogname = "logger.log";

  protected String traceflags = null;

  /**
   * -1 has every bit set, so with no "log-flags" token every nonzero type passes isLoggable.
   */
  private long maskValue = -1;

  LogWriter writer;

  LogFormatter formatter;

  FIFODispatcherQueue queue;

  public void init(PluggableConfig config)
      throws PluggableException
  {
    super.init(config);

    // The writer and formatter must exist before setConfigTokens and verifyCompleteStanza, because
    // the token setters call straight into them.
    writer = new LogWriter(defaultLogname, config.getPluggableContext());
    formatter = new LogFormatter();

    HashMap map = new HashMap(10);
    setConfigTokens(map);

    if (!verifyCompleteStanza(map))
    {
      throw new PluggableException(config, "failed initialization");
    }

    if (traceflags != null)
    {
      // traceflags is only set by the "log-flags" setter, so this runs only when the stanza
      // supplied that token.
      maskValue = MsgUtil.maskLongValue(traceflags, this);
    }

    try
    {
      writer.init();
    }
    catch (IOException e)
    {
      text(4L, null, "IOEXCEPTION", e.toString(), null);
      throw new PluggableException(config, "failed initialization");
    }

    // The queue is created only after the writer opened, so a failed open throws before any
    // message can be enqueued.
    queue = new FIFODispatcherQueue("Logger", 1, config);
  }

  protected void setConfigTokens(Map map)
  {
    map.put("log-name", new StringTokenData() {
      protected boolean setValue(String value)
      {
        writer.setLogname(value);
        return true;
      }
    });
    map.put("log-size", new IntTokenData() {
      protected boolean setValue(int value)
      {
        writer.setLogsize(value);
        return true;
      }
    });
    map.put("wrap-log", new BooleanTokenData() {
      protected boolean setValue(boolean value)
      {
        writer.setLogwrap(value);
        return true;
      }
    });
    map.put("log-flags", new LineTokenData() {
      protected boolean setValue(String value)
      {
        traceflags = value;
        return true;
      }
    });
    map.put("log-threadID-len", new IntTokenData() {
      protected boolean setValue(int value)
      {
        formatter.setThreadLen(value);
        return true;
      }
    });
    map.put("log-triggerID-len", new IntTokenData() {
      protected boolean setValue(int value)
      {
        formatter.setIDLen(value);
        return true;
      }
    });
    map.put("log-include-threadID", new BooleanTokenData() {
      protected boolean setValue(boolean value)
      {
        formatter.setThreadids(value);
        return true;
      }
    });
    map.put("log-include-millisecs", new BooleanTokenData() {
      protected boolean setValue(boolean value)
      {
        formatter.setMillisecs(value);
        return true;
      }
    });
    map.put("log-raw-time", new BooleanTokenData() {
      protected boolean setValue(boolean value)
      {
        formatter.setLogRawTime(value);
        return true;
      }
    });
    map.put("suffix", new StringTokenData() {
      protected boolean setValue(String value)
      {
        writer.setSuffixFormat(value);
        return true;
      }
    });
  }

  public boolean wrapLog()
  {
    WrapMsg msg = new WrapMsg();
    queue.enqueue(msg);

    // The result is read only after the wait, because WrapMsg.run assigns it on the queue before
    // releasing the waiter.
    msg.waitForCompletion();

    return msg.result;
  }

  public void destroy()
  {
    // queue is null when init did not reach its last step, and then there is no writer work to
    // close through it.
    if (queue != null)
    {
      SyncMsg sync = new CloseMsg();
      queue.enqueue(sync);
      sync.waitForCompletion();
    }
  }

  public void processMessage(long type, Object source, String id, String messageKey,
      Object[] replacement, String bundle)
  {
    if (isLoggable(type))
    {
      queue.enqueue(new LogMsg(type, getClassName(source), id, messageKey, replacement, bundle));
    }
  }

  public void processMessage(long type, Object source, String id, String messageKey,
      Object replacement1, Object replacement2, String bundle)
  {
    if (isLoggable(type))
    {
      queue.enqueue(new LogMsg(type, getClassName(source), id, messageKey,
          new Object[] { replacement1, replacement2 }, bundle));
    }
  }

  public void processText(long type, Object source, String id, String text,
      Object[] replacement)
  {
    if (isLoggable(type))
    {
      queue.enqueue(new LogMsg(type, getClassName(source), id, text, replacement));
    }
  }

  public void processText(long type, Object source, String id, String text,
      Object replacement1, Object replacement2)
  {
    if (isLoggable(type))
    {
      queue.enqueue(new LogMsg(type, getClassName(source), id, text, new Object[] { replacement1,
          replacement2 }));
    }
  }

  public void processException(long type, Object source, String id, Throwable exception)
  {
    if (isLoggable(type))
    {
      queue.enqueue(new ExceptionMsg(type, getClassName(source), id, exception));
    }
  }

  /**
   * A String source is taken as the name itself; any other object gives its runtime class name. A
   * null result becomes "" in BaseMsg.
   */
  static public String getClassName(Object source)
  {
    if (source == null)
      return null;

    String name = null;

    if (source instanceof String)
    {
      name = (String) source;
    }
    else
    {
      Class clas = source.getClass();
      name = clas.getName();
    }

    return name;
  }

  // Loggable when the type shares at least one bit with the mask.
  public boolean isLoggable(long type)
  {

    // Rewrites type & mask: OR with ~mask sets every bit outside the mask, and XOR with ~mask
    // clears them again, leaving only the type's bits inside the mask. Example: mask 0b0110 and
    // type 0b0100 give 0b0100, so it logs; type 0b1000 gives 0. A type of 0 is never logged.
    long mask = getMaskValue();

    long not_mask = ~mask;
    long or_value = type | not_mask;
    long masked = or_value ^ not_mask;

    boolean truth = (masked != 0);

    return truth;
  }

  public long getMaskValue()
  {
    return maskValue;
  }

  public void setMaskValue(long v)
  {
    maskValue = v;
  }

  class SyncMsg implements Runnable
  {
    /**
     * The constructor increments this object and run decrements it, and waitForCompletion waits on
     * the same object, pairing the enqueuing thread with the queue.
     */
    private WaitObject waiter = new WaitObject();

    SyncMsg()
    {
      waiter.increment();
    }

    void waitForCompletion()
    {
      waiter.waitForCompletion();
    }

    public void run()
    {
      waiter.decrement();
    }
  }

  class WrapMsg extends SyncMsg
  {
    boolean result;

    WrapMsg()
    {
    }

    public void run()
    {
      // Assigned before super.run releases the waiting wrapLog caller.
      result = writer.wrapLog();
      super.run();
    }
  }

  class CloseMsg extends SyncMsg
  {
    CloseMsg()
    {
    }

    public void run()
    {
      // The writer is closed before the waiter is released, so destroy returns only after close
      // has run.
      writer.close();
      super.run();
    }
  }

  class BaseMsg
  {
    public long type;

    public long timeStamp;

    public String className;

    public String taskID;

    public String threadID;

    BaseMsg(long t, String source, String id)
    {
      type = t;

      // The time and thread name are taken here on the calling thread, not when the queue later
      // writes the entry.
      timeStamp = System.currentTimeMillis();

      className = source;
      if (className == null)
        className = "";

      taskID = id;
      if (taskID == null)
        taskID = "";

      threadID = Thread.currentThread().getName();
    }

    String formatBase()
    {
      String result;

      result = formatter.formatBase(threadID, timeStamp, taskID, className);

      // The test is on a single bit, so "> 0" is the same as a nonzero test here; when that bit is
      // set, the class name is appended in brackets after the formatted header.
      if ((type & 0x1000000L) > 0)
      {
        result += "[" + className + "]";
      }

      return result;
    }
  }

  class LogMsg extends BaseMsg
      implements Runnable
  {
    public String msgFile = null;

    public String msgText = null;
    public Object[] msgArgs = null;

    LogMsg(long t, String source, String id, String message, Object[] args)
    {
      super(t, source, id);
      msgText = message;
      msgArgs = args;
    }

    LogMsg(long t, String source, String id, String message, Object[] args, String bundle)
    {
      super(t, source, id);
      msgText = message;
      msgArgs = args;
      msgFile = bundle;
    }

    public void run()
    {
      String base = formatBase();

      String message = getText();

      writer.write(base, message);
    }

    String getText()
    {
      try
      {
        // With a bundle, msgText is a key that MsgUtil resolves. A missing key yields the key
        // followed by the exception text. Without a bundle, msgText itself is the MessageFormat
        // pattern.
        if (msgFile != null)
        {
          try
          {
            return MsgUtil.formatMsg(msgText, msgArgs, msgFile);
          }
          catch (MissingResourceException ex)
          {
            return msgText + " " + ex.toString();
          }
        }
        else
          return MessageFormat.format(msgText, msgArgs);

      }
      catch (Throwable e)
      {

        String lv_Args = "";

        if (msgArgs != null && msgArgs.length > 0)
        {
          for (int i = 0; i < msgArgs.length; i++)
          {
            lv_Args += msgArgs[i] + ",";
          }
        }
        else
        {
          lv_Args = ",";
        }

        String msg = "msg=" + msgText + ", args=" + lv_Args + " msgFile=" + msgFile;
        msg = "Error trying to format message: " + msg + ", exception=" + e.toString();
        return msg;
      }
    }

  }

  class ExceptionMsg extends BaseMsg
      implements Runnable
  {
    public Throwable throwable = null;

    ExceptionMsg(long t, String source, String id, Throwable ex)
    {
      super(t, source, id);
      throwable = ex;
    }

    public void run()
    {
      String base = formatBase();

      writer.write(base, throwable);
    }
  }
}
