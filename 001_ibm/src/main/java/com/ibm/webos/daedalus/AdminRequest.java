/*
 * Turns one admin command string into one of thirteen command codes plus its arguments, then
 * carries it out through the Daedalus object. parse matches the command name and reads any
 * arguments, recording the code with setCommand and filling termNow or newStatus. verify and run
 * both read that recorded code: verify accepts any of the thirteen codes, and run calls the
 * matching Daedalus operation with this request. Anything parse does not recognise is passed to
 * the superclass parser.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.TokenUtil;

public class AdminRequest extends DaedalusRequest
{
    /*
     * NEW STATUS VALUES
     */
    private int newStatus;
  /**
   * Set only when "-terminate" is followed by exactly "now". Any other non-option argument records
   * error M9114 instead, but parse still reports the command as legal.
   */
  boolean termNow = false;

  /** enum request command */
  private static final int CmdTerminate     = 0;
  private static final int CmdQueryQueues   = 1;
  private static final int CmdQueryAll      = 2;
  private static final int CmdRollLog       = 3;
  private static final int CmdStartLog      = 4;
  private static final int CmdStopLog       = 5;
  private static final int CmdPurgeRequest  = 6;
  private static final int CmdQueryRequest  = 7;
  private static final int CmdChangeSink    = 8;
  private static final int CmdChangeAck     = 9;
  private static final int CmdChangeSinkPriority = 10;
  private static final int CmdVersion       = 11;
    private static final int CmdChangeStatus = 12;
  /**
   * Holds one slot per command code, 0 through 12. Adding a command needs a new constant, a larger
   * size here, a setCommandInfo entry, a parse branch, a verify case and a run case.
   */
  private static IndexArray adminList = new IndexArray(13);

  static
    {
      setCommandInfo(CmdTerminate   ,"-terminate" ,3,adminList);
      setCommandInfo(CmdQueryQueues ,"-queues"    ,3,adminList);
      setCommandInfo(CmdQueryAll    ,"-qall"      ,3,adminList);
      setCommandInfo(CmdRollLog     ,"-rolllog"   ,3,adminList);
      setCommandInfo(CmdStartLog    ,"-startlog"  ,4,adminList);
      setCommandInfo(CmdStopLog     ,"-stoplog"   ,4,adminList);
      setCommandInfo(CmdPurgeRequest,"-purge"     ,4,adminList);
      setCommandInfo(CmdQueryRequest,"-qtrigger"  ,3,adminList);
      setCommandInfo(CmdChangeSink  ,"-chsink"    ,5,adminList);
      setCommandInfo(CmdChangeAck   ,"-chack"     ,5,adminList);
      setCommandInfo(CmdChangeSinkPriority,"-chspriority" ,5,adminList);
      setCommandInfo(CmdVersion     ,"-version"   ,2,adminList);
        setCommandInfo(CmdChangeStatus,"-chstatus"  ,5,adminList);                       
    }

  /**
   * get the list of valid commands for this request type.
   */
  protected IndexArray getCommandList()
    {
      return(adminList);
    }

  /**
   * Constructs a new admin request, which is built
   * from the input command.
   */
  protected AdminRequest(AdminHandler th,
                         String command,
                         DaedalusResponse r)
    {
      super(th,command,r);
    }

  /**
   * Parse an Admin request string.
   *
   * @return true if this was a legal admin request.
   */
  public boolean parse(final String cmd)
    {
      if (checkCommand(cmd,CmdTerminate))
        {
          setCommand(CmdTerminate);
          // An argument after "-terminate" is read only when the next token does not start with
          // '-'. A following option is therefore left unconsumed.
          if (peekNextArg().charAt(0) != '-')
            {
              final String termarg = getNextArg();
              if (termarg.equals("now"))
                termNow = true;
              else
                {
                  // invalid terminate argument
                  setError("M9114", new Object[] { termarg});
                }
            }
          return(true);
        }
      if (checkCommand(cmd,CmdRollLog))
        {
          setCommand(CmdRollLog);
          return(true);
        }
      if (checkCommand(cmd,CmdStartLog))
        {
          setCommand(CmdStartLog);
          return(true);
        }
      if (checkCommand(cmd,CmdStopLog))
        {
          setCommand(CmdStopLog);
          return(true);
        }
      if (checkCommand(cmd,CmdQueryQueues))
        {
          setCommand(CmdQueryQueues);
          return(true);
        }
      if (checkCommand(cmd,CmdPurgeRequest))
        {
          setCommand(CmdPurgeRequest);
          // Purge and query-trigger each take exactly one argument, the request they act on.
          setOneArg();
          return(true);
        }
      if (checkCommand(cmd,CmdQueryAll))
        {
          setCommand(CmdQueryAll);
          return(true);
        }
      if(checkCommand(cmd,CmdQueryRequest))
        {
          setCommand(CmdQueryRequest);
          setOneArg();
          return(true);
        }
      // The change-sink, change-ack and change-status commands share one argument layout: a
      // target, then a status word.
      if(checkCommand(cmd,CmdChangeSink))
        {
          setCommand(CmdChangeSink);
          setArgStatus();
          return(true);
        }
      if(checkCommand(cmd,CmdChangeAck))
        {
          setCommand(CmdChangeAck);
          setArgStatus();
          return(true);
        }
        if(checkCommand(cmd,CmdChangeStatus))
          {
            setCommand(CmdChangeStatus);
            setArgStatus();
            return(true);
          }
      if(checkCommand(cmd,CmdChangeSinkPriority))
        {
          setCommand(CmdChangeSinkPriority);
          // Change-sink-priority takes two arguments and no status word.
          setTwoArgs();
          return(true);
        }
      if (checkCommand(cmd,CmdVersion))
        {
          setCommand(CmdVersion);
          return(true);
        }
      // Commands not matched above fall through to the generic DaedalusRequest parsing.
      return super.parse(cmd);
    }

  protected boolean setArgStatus()
  {
    // The status word is read only if the first argument was read. For example, "-chsink x d"
    // consumes "x" and then "d".
    boolean rc = setOneArg();
    if (rc) rc = setStatus();
    return(rc);
  }

  /**
   * returns true if the status argument was interpreted properly.
   */
  private boolean setStatus()
  {

    // The words are tried in the order enabled, disabled, suspended, and the first that
    // TokenUtil.abbrev accepts wins. They map to newStatus 0, 1 and 2; a missing word gives M9126
    // and an unknown word gives M9114.
    boolean rc=false;
    String et = getNextArg();
    if (et == null)
      {
        int mt = getCommand();
        setError("M9126", new Object[] { printCommand(mt) });
      }
    else if(TokenUtil.abbrev(et, "enabled", 1))
      {
        // enabling the queue
        newStatus = 0;
        rc = true;
      }
    else if(TokenUtil.abbrev(et, "disabled", 1))
      {
        // disabling the queue
        newStatus = 1;
        rc = true;
      }
    else if(TokenUtil.abbrev(et, "suspended", 1))
      {
        // suspending the queue
        newStatus = 2;
        rc = true;
      }
    else
      {
        // invalid status type
        setError("M9114", new Object[] { et});
      }
    return(rc);
  }

    /*
     * Returns the new status
     */
    public int getStatus()
    {
      // Returns 0, the same value as enabled, when no status word was ever parsed, because 0 is
      // the field's default.
      return(newStatus);
    }

  /**
   * verify the request
   */
  public void verify()
  {
    super.verify();
    // Any of the thirteen known codes passes. Any other value produces the missing-command
    // message.
    switch(getCommand())
      {
      case CmdTerminate:
      case CmdRollLog:
      case CmdStartLog:
      case CmdStopLog:
      case CmdQueryQueues:
      case CmdQueryAll:
      case CmdQueryRequest:
      case CmdChangeAck:
      case CmdChangeSink:
      case CmdChangeSinkPriority:
      case CmdChangeStatus:
      case CmdPurgeRequest:
      case CmdVersion:
        break;
      default:
        setMissingCommandMsg();
      }
  }

  /**
   * Perform the requested DaedalusRequest operation.
   */
  public void run()
  {
    // A code with no case here does nothing. The version command is answered on the spot instead
    // of being delegated.
    switch(getCommand())
      {
      case CmdTerminate: getDaedalus().doTerminate(this); break;
      case CmdQueryQueues: getDaedalus().queryQueues(this); break;
      case CmdQueryAll: getDaedalus().queryAll(this); break;
      case CmdQueryRequest: getDaedalus().queryRequest(this); break;
      case CmdChangeSink: getDaedalus().changeSink(this); break;
      case CmdChangeAck: getDaedalus().changeAck(this); break;
      case CmdChangeSinkPriority: getDaedalus().changeSinkPriority(this); break;
      case CmdPurgeRequest: getDaedalus().purgeRequest(this); break;
      case CmdRollLog: getDaedalus().wrapLog(this); break;
      case CmdStartLog: getDaedalus().startLog(this); break;
      case CmdStopLog: getDaedalus().stopLog(this); break;
      case CmdVersion:
        {
          // Reports a fixed version string together with the daemon's start time, as warning
          // M1152.
          setWarning("M1152",new Object[] { "Daedalus 020515",getDaedalus().starttime });
          break;
        }
        case CmdChangeStatus: getDaedalus().changeStatus(this); break;
      }
  }

}
