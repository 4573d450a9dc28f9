package com.ibm.webos.daedalus;

import com.ibm.webos.api.Ack;
import com.ibm.webos.util.ArraySet;
import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StringUtil;
import com.ibm.webos.util.TokenUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * All requests passed to Daedalus should extend this class. It defines several useful methods
 * used in generic processing.
 *
 */
public abstract class DaedalusRequest implements Runnable, DaedalusMsg, LogMsgType
{
  protected DaedalusHandler requestHandler;

  /* Marks that no command has been set yet */
  protected static final int CmdNone = Integer.MIN_VALUE;

  protected static final String MSGCONTENTTYPE = "application/x-trigger-msglist";

  protected boolean error = false;
  /**
   * After this, getItems returns null and getNextArg cannot be used because the tokenizer is gone.
   */
  public void clearRefs()
  {
    resp = null;
    commandTokenizer = null;
    nextArg = null;
    if (items != null)
    { items.clear(); }
    items = null;
  }

  protected DaedalusResponse resp; // May be set to null for synchronous

  private String originalCommand;

  private StringTokenizer commandTokenizer;
  private String nextArg = null;

  // command stuff
  private int requestID;            // ID for searches and replys, internal
  private String requestIDString;   // Cache a string version
  /**
   * Starts as CmdNone so setCommand accepts exactly one command per request.
   */
  private int command = CmdNone;

  /** Trigger ID '-id' */
  private String trigID;

  private String item1 = null;
  private String item2 = null;
  private ArrayList items = null;

  private DaedalusRequest(DaedalusHandler h, String command)
  {
    this.requestHandler  = h;
    this.originalCommand = command;
    commandTokenizer = new StringTokenizer(command);
  }

  /**
   * Create a new asynchronous request.
   *
   * @param th The handler requesting this object
   * @param command Operation to perform
   * @param r The HTTP response
   */
  public DaedalusRequest(DaedalusHandler th, String command, DaedalusResponse r)
  {
    // r must not be null; the message-list content type is set before any message is appended.
    this(th, command);
    resp = r;
    r.setContentType(MSGCONTENTTYPE);
      
    requestID = getDaedalus().getNextRequestID();
  }

  /**
   * Create a new synchronous request.
   *
   * @param th The handler requesting this object
   * @param command Operation to perform
   * @param ID The internal command request id
   */
  public DaedalusRequest(DaedalusHandler th, String command, int ID)
  {
    this(th, command);
    requestID = ID;
  }

  /**
   * Process the current request
   */
  public void processCommand()
  {
    // getID returns null until this runs. trigID defaults to the request ID until -id overrides
    // it.
    requestIDString = String.valueOf(requestID);

    // set default trigID value to the request ID
    trigID = String.valueOf(requestID);

    Daedalus.text(67108864L, getClass().getName(), getID(), "<{0}> Parsing command: {1}", requestHandler.getName(), originalCommand);

    // verify runs only when parsing found no error; the tokenizer is dropped afterwards either
    // way.
    parse();
    if (!isError())
    { verify(); }

    /* Release the tokenizer once parsing is done */
    commandTokenizer = null; 
  }

  /**
   * Parse the command
   */
  protected void parse()
  {
    // An unknown token marks an error, but parsing goes on so every bad token is reported.
    String tmp = getNextArg();
    while (tmp != null)
    {
      if (!parse(tmp))
      { setError("M9114", new Object[] { tmp }); }
      tmp = getNextArg();
    }
  }

  /**
   * Subclasses that override this should fall back to it so -id stays recognised.
   */
  public boolean parse(String tmp)
  {
    if (TokenUtil.abbrev(tmp, "-id", 3))
    {
      setTrigID();
      return true;
    }
    return false;
  }

  /**
   * Additional verification for subclasses to perform
   */
  public void verify()
  { /* Nothing by default */ }

  public final Daedalus getDaedalus()
  { return requestHandler.getDaedalus(); }

  public boolean isError()
  { return error; }

  /**
   * A token pushed back by peekNextArg is returned before the tokenizer is read again.
   */
  public String getNextArg()
  {
    if (nextArg != null)
    { 
      String tmp = nextArg; 
      nextArg = null;
      return tmp;
    }

    if (commandTokenizer.hasMoreTokens())
    { return commandTokenizer.nextToken(); }
    else
    { return null; }
  }

  /**
   * At the end of input this returns "-", so loops that stop on a leading '-' also stop there.
   * StringTokenizer never yields an empty token, so charAt(0) is safe.
   */
  public String peekNextArg()
  { 
    nextArg = getNextArg(); 
    if (nextArg == null) 
    { return "-"; } // Anything that starts with '-' 
    else
    { return nextArg; }
  }

  public int getRequestID()
  { return requestID; }

  public String getID()
  { return requestIDString; }

  public String getOrigCommand()
  { return originalCommand; }

  public boolean setCommand(int cmd)
  {
    if (command == CmdNone)
    {
      command = cmd;
      return true;
    }
    else
    { 
      // A second command is rejected with M9118 naming both, and the first one is kept.
      setError("M9118", new Object[] { printCommand(command), printCommand(cmd) } ); 
      return false;
    }
  }

  public int getCommand()
  { return command; }

  /**
   * A missing -id value only warns with M2115 and keeps the default. This always returns true, so
   * parse never reports -id as unknown.
   */
  public boolean setTrigID()
  {
    String tmp = getNextArg();
    if (tmp == null)
    { setWarning("M2115", new Object[] { "-id" } ); }
    else
    { trigID = tmp; }

    return true;
  }

  /** 
   * Get the trigger ID
   *
   * @return Trigger ID for request
   */
  public String getTrigID()
  { return trigID; }

  /**
   * Make a file path absolute if requested by the handler
   *
   * @param name Path to make absolute
   * @return Absolute path
   */ 
  public String makeAbsolute(String name)
  {
    if (requestHandler.makeAbsolute())
    {
      // name must be non-empty. For example, "a/b" becomes "/a/b"; the warning is sent only for
      // asynchronous requests.
      if (name.charAt(0) != '/')
      {
        if (resp != null)
        { setWarning("M2103", new Object[] { name } ); }
        return "/" + name;
      }
    }

    return name;
  }

  /**
   * Returns the value only when curval is null. A missing value sets error msgid. A repeated
   * argument only warns with M2116 and returns null, so the caller fails without an error.
   */
  private String getArg(String argname, String msgid, String curval)
  {
    String tmp = getNextArg();
    if (tmp == null)
    { setError(msgid, new Object[] { argname } ); }
    else
    {
      if (curval == null)
      { return makeAbsolute(tmp); }
      else 
      { setWarning("M2116", new Object[] { tmp, argname } ); }
    }
    return null;
  }

  protected boolean setOneArg()
  { return setOneArg(printCommand(command)); }

  protected boolean setOneArg(String argname)
  { 
    String arg1 = getArg(argname, "M9127", item1);
    if (arg1 != null)
    { 
      item1 = arg1;
      return true; 
    }

    return false;
  }

  protected boolean setSecondArg(String argname)
  { 
    String arg = getArg(argname, "M9127", item2);
    if (arg != null)
    { 
      item2 = arg; 
      return true;
    }

    return false;
  }

  protected boolean setTwoArgs()
  { return setTwoArgs(printCommand(command)); }

  protected boolean setTwoArgs(String argname)
  { 
    boolean rc = setOneArg(argname);
    if (rc)
    {
      // A missing second value reports M9126 rather than M9127.
      String arg = getArg(argname, "M9126", item2);
      if (arg != null)
      { item2 = arg; }
      else
      { rc = false; }
    }
    return rc;
  }

  /**
   * Collects values up to the next '-' token or the end of input and needs at least one. Items
   * persist, so repeated calls append to the same list.
   */
  protected boolean setArgList()
  {
    boolean rc = false;

    if (items == null)
    { items = new ArrayList(); }
    while ((peekNextArg().charAt(0) != '-'))
    { 
      String tmp = getNextArg();
      if (tmp == null)
      { break; }
      else
      { 
        items.add(makeAbsolute(tmp));
        rc = true; 
      }
    }
    if (!rc)
    { setError("M9127", new Object[] { "-objects" } ); }
    return rc;
  }

  public String getItem1()
  { return item1; }

  public String getItem2()
  { return item2; }

  protected String[] getItems()
  { 
    if (items == null) 
    { return null; }

    String[] a = new String[items.size()];
    items.toArray(a);
    return a;
  }

  protected ArraySet getItemsArraySet()
  {
    if (items == null) 
    { return null; }

    return new ArraySet(items);
  }

  /* Used for synchronous requests */
  public void setSyncResponse()
  { resp = null; }

  /* Used for synchronous requests */
  public void setResponseStatus(int status)
  {
    if (resp != null)
    { resp.setStatus(status); }
  }

  /**
   * Error out the request
   *
   * @param s Message id
   * @param o Message arguments
   */
  public void setError(String s, Object[] o)
  {
    // Marks the request failed and sets 400 for asynchronous requests, then emits the same message
    // as a warning.
    error = true;
  
    if (resp != null)
    { resp.setStatus(400); }
    setWarning(s,o);
  }

  /**
   * Set message in the response, or pass it on as an asynchronous warning
   *
   * @param s Message id
   * @param o Message arguments
   */
  public void setWarning(String s,Object[] o)
  {
    Ack a = new Ack(s, o, trigID, getID(), requestHandler.getName(), "com_ibm_webos_daedalus_DaedalusMsg");

    // With a null response the message goes to setAsyncWarning, which throws unless a subclass
    // overrides it.
    if (resp != null)
    { resp.append(a.getFormatedMessage()); }
    else
    { setAsyncWarning(a); }

    Daedalus.text(17179869184L, getClass().getName(), getID(), a.getFormatedMessage(), null);
  }

  public void setAsyncWarning(Ack a)
  { throw new IllegalStateException("Asyncronous warnings not supported in class "+getClass().getName()); }

  /**
   * Get status of operation. 
   *
   * @return In progress, done, or error
   */
  public int getStatus()
  { throw new IllegalStateException("getStatus() not supported in class "+getClass().getName()); }

  protected static void setCommandInfo(int cmd, String cmdString, int cmdLen, IndexArray list)
  {
    list.set(cmd, new CommandInfo(cmdString, cmdLen));
  }

  protected String printCommand(int cmd)
  { 
    CommandInfo info = getCommandInfo(cmd);
    if (info == null)
    { return "Invalid"; }
    else
    { return info.cmdString; }
  }

  /**
   * Unlike printCommand, an unregistered cmd throws here instead of yielding "Invalid".
   */
  protected boolean checkCommand(String arg, int cmd)
  {
    CommandInfo info = getCommandInfo(cmd);

    if (info == null)
    { throw new IllegalStateException("Failed to find option "+cmd+" in commandList"); }

    return TokenUtil.abbrev(arg, info.cmdString, info.cmdLen);
  }

  /**
   * An out-of-range cmd yields null. Subclasses that use commands must override getCommandList,
   * which returns null here.
   */
  private CommandInfo getCommandInfo(int cmd)
  {
    CommandInfo info = null;
    try 
    { info = (CommandInfo) getCommandList().get(cmd); }
    catch (IndexOutOfBoundsException e) { }
    return info;
  }

  protected IndexArray getCommandList()
  { return null; }

  protected void setMissingCommandMsg()
  {
    Object[] tmp = getCommandList().getArrayCopy();
    // Error M9116 lists every registered command entry, separated by ", ".
    setError("M9116", new Object[] { StringUtil.concat(tmp, 0, tmp.length, ", ") } );
  }
}
