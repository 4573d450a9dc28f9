/*
 * Parses tokens into one of three commands plus "-from" and "-to" values, then verify checks that
 * the chosen command has what it needs. The static block registers all three commands in a shared
 * IndexArray that getCommandList returns.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.TokenUtil;

public class UpdateSinkRequest extends AsyncRequest {

    private static String fromToken = "-from";
    private static String toToken = "-to";

    // Commands --------------------------------

    static final int CmdUpdateSinkList = 0;
    /**
     * The commands are numbered 0, 1 and 2 and serve as indexes into usinkList.
     */
    static final int CmdUpdateSink = CmdUpdateSinkList+1;
    static final int CmdDeleteFromSink = CmdUpdateSink+1;
 
    /**
     * Sized for exactly the three commands registered below.
     */
    private static IndexArray usinkList = new IndexArray(3);
    static {
        DaedalusRequest.setCommandInfo(CmdUpdateSinkList, "-objects", 3, usinkList);
        DaedalusRequest.setCommandInfo(CmdUpdateSink, "-update", 3, usinkList);
        DaedalusRequest.setCommandInfo(CmdDeleteFromSink, "-delete", 3, usinkList);
    };

    protected IndexArray getCommandList() { return usinkList; }

    //--------------------------------------------------
    //  Common usage:
    //--------------------------------------------------

    protected UpdateSinkRequest(UpdateSinkHandler sh, String requester, DaedalusResponse response) {
	super(sh, requester, response);
    }

    protected UpdateSinkRequest(UpdateSinkHandler sh, String requester, int reqnum) {
	super(sh, requester, reqnum);
    }

    //--------------------------------------------------
    //  command parsing
    //--------------------------------------------------

    public boolean parse(String token) {
        // -objects and -delete take an argument list, while -update takes no list and gets its key
        // from -from.
        if (checkCommand(token, CmdUpdateSinkList)) {
            setCommand(CmdUpdateSinkList);
            setArgList();
            return true;
        }
        if (checkCommand(token, CmdUpdateSink)) {
            setCommand(CmdUpdateSink);
            return true;
        }
        if (checkCommand(token, CmdDeleteFromSink)) {
            setCommand(CmdDeleteFromSink);
            setArgList();
            return true;
        }
        // -from fills item 1, which verify requires for -update. -to fills the second item, which
        // the handler uses as the new key.
        if (TokenUtil.abbrev(token, fromToken, 3)) {
            setOneArg(fromToken);
            return true;
        }
        if (TokenUtil.abbrev(token, toToken, 3)) {
            setSecondArg(toToken);
            return true;
        }

        // Any token not recognised here goes to the general request parser.
        return super.parse(token);
    }

    public void verify() {
	super.verify();
        switch (getCommand()) {
            case CmdUpdateSinkList:
            case CmdDeleteFromSink:
                break;
            // -update without -from reports M9115 naming "-from"; the list commands need no extra
            // check here.
            case CmdUpdateSink:
                if (getItem1() == null)
                    setError("M9115", new Object[] {fromToken});
                break;
            default: 
                setMissingCommandMsg();
            break;
        }
    }

}
