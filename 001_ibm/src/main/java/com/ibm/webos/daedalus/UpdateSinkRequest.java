/*
 * Parses a sink-update request: three commands (-objects, -update, -delete) plus the -from and -to
 * options, whose values are stored as the first and second arguments. `parse` tries the command
 * tokens first, then the options, then the superclass. `verify` accepts the list and delete
 * commands as they are, requires a -from value for -update, and reports a missing command
 * otherwise.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.TokenUtil;

/**
 * A request that is set up to handle updates
 * in the sinks
 **/
public class UpdateSinkRequest extends AsyncRequest
{
// command strings and constants
    private static String fromToken = "-from";
    private static String toToken = "-to";
    final static int CmdUpdateSinkList  = 0;
    final static int CmdUpdateSink  = 1;
    final static int CmdDeleteFromSink = 2;

    /**
     * Sized for the three commands registered below, each allowing up to 3 arguments.
     */
    private static IndexArray usinkList = new IndexArray(3);
    static
    {   setCommandInfo(CmdUpdateSinkList, "-objects", 3, usinkList);
        setCommandInfo(CmdUpdateSink, "-update", 3, usinkList);
        setCommandInfo(CmdDeleteFromSink, "-delete", 3, usinkList);
    }
    protected IndexArray getCommandList() { return usinkList; }

// -----------------------------------------------------------------
// Constructors
// -----------------------------------------------------------------

    protected UpdateSinkRequest(UpdateSinkHandler th, String command,
                                DaedalusResponse r)
    {
        super(th, command, r);
    }
    protected UpdateSinkRequest(UpdateSinkHandler th, String command, int ID)
    {
        super(th, command, ID);
    }


// -----------------------------------------------------------------
// INTERFACE METHODS:  parse and verify
// These handle the scanning of a string against the list of choices
// -----------------------------------------------------------------

    public boolean parse(String cmd)
    {
      if (checkCommand(cmd, CmdUpdateSinkList))
      {
        // -objects and -delete collect the following tokens as an argument list; -update does not,
        // so it depends on -from and -to.
        setCommand(CmdUpdateSinkList);
        setArgList();
        return true;
      }
      if (checkCommand(cmd, CmdUpdateSink))
      {
        setCommand(CmdUpdateSink);
        return true;
      }
      if (checkCommand(cmd, CmdDeleteFromSink))
      {
        setCommand(CmdDeleteFromSink);
        setArgList();
        return true;
      }
      // Options are checked after the commands, so a command token is never taken as an option.
      if (TokenUtil.abbrev(cmd, fromToken, 3) )
      {
        setOneArg(fromToken);
        return true;
      }
      if (TokenUtil.abbrev(cmd, toToken, 3))
      {
        setSecondArg(toToken);
        return true;
      }
      return super.parse(cmd);
    }

    public void verify()
    {
        super.verify();
        switch (getCommand())
        {
          case CmdUpdateSinkList:
          case CmdDeleteFromSink:
             break;
          case CmdUpdateSink:
            // An -update request without -from gets M9115 naming the token; -to is not checked
            // here.
            if(getItem1() == null)
            { setError("M9115", new Object[]{ fromToken });
            }
            break;
          // Covers a request where no command was parsed.
          default:
             setMissingCommandMsg();
             break;
        }
    }
}
