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
 * Superclass for daedalus messages.  This class provides basic parsing
 * of message lines for incoming daedalus commands.
 */
public abstract class DaedalusRequest
    implements Runnable, DaedalusMsg, LogMsgType
{
    /**
     * Value reserved to indicate no command.
     */
    final protected static int CmdNone = Integer.MIN_VALUE;

    /**
     * Set on every response that is passed to the HTTP constructor.
     */
    final protected static String MSGCONTENTTYPE =
	"application/x-trigger-msglist";

    /**
     * Handler we used to process this request.
     */
    protected DaedalusHandler requestHandler;

    protected DaedalusResponse resp;
    protected boolean error = false;

    /* Original command.
     */
    private String originalCommand;

    /**
     * Becomes null once processCommand finishes.
     */
    private StringTokenizer commandTokenizer;
    /**
     * Holds one token pushed back by peekNextArg. getNextArg returns it before reading from the
     * tokenizer.
     */
    private String nextArg = null;

    /**
     * This requests ID.
     */
    private int requestID;

    /**
     * String containing this request's ID.
     */
    private String requestIDString;

    /**
     * Values to supply to identify which command this request represents.
     */
    private int command = CmdNone;

    /** The trigger ID for this request
     */
    private String trigID;

    /**
     * First item after command specified on command line.
     */
    private String item1 = null;

    /**
     * Second item after command specified on command line.
     */
    private String item2 = null;

    /**
     * Optional list of (more than 2) items after command specified on command
     * line.
     */
    private ArrayList items = null;

    /**
     * Keeps requestHandler, the IDs and item1/item2, so those accessors still work after cleanup.
     */
    public void clearRefs() {
        resp = null;
        commandTokenizer=null;
        nextArg=null;
        if ( items != null )
            items.clear();
        items=null;
    }

    /**
     * Common constructor for all requests.
     *
     * @param requestHandler Misc. handler for the request.
     * @param originalCommand Command that triggered this request.
     */
    private DaedalusRequest(
        DaedalusHandler requestHandler,
        String originalCommand)
    {
        this.requestHandler = requestHandler;
        this.originalCommand = originalCommand;
        // Splits on whitespace, so tokens are never empty. A null command throws
        // NullPointerException here.
        commandTokenizer = new StringTokenizer(originalCommand);
    }

    /**
     * Constructor that can be used by HTTP requests to instantiate a request.
     *
     * @param requestHandler Misc. handler for the request.
     * @param originalCommand Command that triggered this request.
     * @param resp Response to use to return the response.
     */
    public DaedalusRequest(
        DaedalusHandler requestHandler,
        String originalCommand,
	DaedalusResponse resp)
    {
        this(requestHandler, originalCommand);
        this.resp = resp;
        // resp must be non-null for this constructor.
        resp.setContentType(MSGCONTENTTYPE);
        // HTTP requests draw their ID from the daemon's counter; non-HTTP requests are given
        // theirs by the caller.
        this.requestID = getDaedalus().getNextRequestID();
    }

    /**
     * Constructor that can be used by non-HTTP requests to instantiate a
     * request.
     *
     * @param requestHandler Misc. handler for the request.
     * @param originalCommand Command that triggered this request.
     * @param reqID Id to use for this request.
     */
    public DaedalusRequest(
        DaedalusHandler requestHandler,
        String originalCommand,
	int reqID)
    {
        this(requestHandler, originalCommand);
        this.requestID = reqID;
    }

    /**
     * Process a command.
     */
    public void processCommand() {
	// The ID strings are set here rather than in the constructors, so getID and any Ack built
	// before processCommand carry null. trigID starts as the request ID and can be replaced by -id
	// during parsing.
	requestIDString = String.valueOf(requestID);
	trigID = String.valueOf(requestID);
	Daedalus.text(67108864L, getClass().getName(), 
		   getID(), "<{0}> Parsing command: {1}",
		   requestHandler.getName(), originalCommand);
        parse();

        // Stop processing on error.
        if(!isError()) {
            // verify runs only if parsing raised no error. Parsing itself does not stop at a bad
            // token, so each unrecognised token gets its own M9114.
            verify();
        }

        // Kill the command tokenizer once we've parsed the command.
        commandTokenizer = null;
    }

    /**
     * Handle the parsing of this command.  The default implementation just
     * calls parse(String) for each token and sets an error for each token
     * that is not recognized.  Subclasses may override this method.
     */
    protected void parse() {
        for(String token = getNextArg(); token != null; token = getNextArg()) {
            if (!parse(token)) {
                setError("M9114", new Object[] { token });
            }
        }
    }

    /**
     * Handle parsing of this command.  This method provides a simple dispatch
     * point to call the parsing method for each important argument.  Most
     * subclasses will not need to override this method.
     *
     * @param token Token from the command stream to handle.
     *
     * @return true If the token was accepted, false if it wasn't recognized
     */
    public boolean parse(String token) {
        boolean handled = true;

        // -id consumes the following token as the trigger ID.
        if (TokenUtil.abbrev(token, "-id", 3)) {
            setTrigID();   
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Default implementation for verify does nothing.  If you want to
     * verify any combination of options go ahead and configure it there.
     */
    public void verify() { }

    /**
     * Get this request's associated daemon object.
     */
    public final Daedalus getDaedalus() {
        return requestHandler.getDaedalus();
    }

    /**
     * Determine if any error has occured.
     */
    public boolean isError() {
        return error;
    }

    /**
     * Get the next argument from the command.
     *
     * @return next token from the command or <b>null</b> if no more tokens remain.
     */
    public String getNextArg() {
        // Handle case of parse actually looking at token before deciding it 
        // belongs to this function.
        if(nextArg != null) {
            // A pushed-back token is returned exactly once.
            String res = nextArg;
            nextArg = null;
            return res;
        } else if(commandTokenizer.hasMoreTokens()) {
            return commandTokenizer.nextToken();
        } else {
            return null;
        }
    }

    /**
     * Examine the next argument but don't remove it from the argument stream.
     * This will not return null but instead returns "-" if no more tokens are
     * present.
     */
    public String peekNextArg() {
        // At end of input nextArg stays null, so nothing is pushed back. The "-" returned then
        // looks like an option to callers that test for a leading '-', which ends their loops.
        nextArg = getNextArg();
        if (nextArg == null) {
            return "-";
        }
        return nextArg;
    }

    /**
     * Get this requests ID.
     */
    public int getRequestID() {
	return requestID;
    }

    /**
     * Get this request's ID.
     */
    public String getID() {
        return requestIDString;
    }

    /**
     * Get the original command string that triggered this request.
     */
    public String getOrigCommand() {
        return originalCommand;
    }

    /**
     * Set the command value.  This value may only be set once in order to
     * protect it from getting overwritten.  This command returns false (and
     * sets an error) if the command has already been set.
     *
     * @param bits Command value to set.
     *
     * @return <b>true</b> if command set.
     */
    public boolean setCommand(int bits) {
        boolean success = true;

        // CmdNone is Integer.MIN_VALUE, so subclasses must not use that value as a command. A
        // second call keeps the first command and records error M9118.
        if(command == CmdNone) {
            command = bits;
        } else {
            setError("M9118", new Object[] {
                printCommand(command),
                printCommand(bits) });
            success = false;
        }

        return success;
    }

    /**
     * Access current command value.
     */
    public int getCommand() {
        return command;
    }

    /**
     * Get the trigger ID from the command.
     *
     * @return <em>true</em> always.
     */
    public boolean setTrigID() {
        String token = getNextArg();

        // A missing value after -id is only a warning; the method still returns true, so parse
        // treats -id as recognised.
        if (token == null) {
            setWarning("M2115", new Object[] { "-id" });
        } else {
            trigID = token;
        }
        return true;
    }

    /**
     * Access this request's trigger ID.
     *
     * @return Trigger ID.
     */
    public String getTrigID() {
        return trigID;
    }

    /**
     * Make a certain argument absolute if we're comfortable with it.
     */
    protected String makeAbsolute(String name) {
        // Make name absolute.
        if (requestHandler.makeAbsolute()) {
            // charAt(0) throws on an empty name. Tokens from the tokenizer are never empty. For
            // example, "a/b" becomes "/a/b".
            if (name.charAt(0) != '/') {
                // Only HTTP requests are warned about the change. Other requests are prefixed
                // silently, because their warning path may throw.
                if (resp != null) {
                    setWarning("M2103", new Object[] { name });
		}
                name = "/" + name;
            }
        }
        return name;
    }

    /**
     * Get an argument from the command stream.
     *
     * @param argName Which argument are we looking for (or were looking for the
     * previous time this function was called)?
     * @param errKey Key for error message to set if the argument is missing.
     * @param currArg Current value of argument.  If it turns out that this
     * value is already set, then we have too many arguments, and the execution 
     * again fails.
     *
     * @return this argument or <em>null</em> if failure occurred.
     */
    private String getArg(String argName, String errKey, String currArg) {
        // A missing token is an error. A token arriving when currArg is already set is consumed,
        // reported with warning M2116 and dropped. Both cases return null, which callers treat as
        // failure.
        String name = getNextArg();
        if (name == null) {
            setError(errKey, new Object[] { argName });
        } else {
            if (currArg == null) {
                return makeAbsolute(name);
            } else {
                setWarning("M2116", new Object[] { name, argName });
            }
        }
        return null;
    }

    /**
     * Parse one expected stream argument from this command.
     * Subclasses typically call this method after a generic argument is added
     * to the command.  For example, a subclass might construct a command tree
     * containing -resource as a command.  If "-resource" is added to the tree,
     * then this method can be called to set the value of the element after the
     * word -resource.
     * <p>
     * Error messages generated by this method will refer to the command as
     * "-resource", so the command tree must be constructed before processing
     * any command arguments.
     *
     * @return <b>true</b> if setting was successful.
     */
    protected boolean setOneArg() {
        return setOneArg(printCommand(this.command));
    }

    protected boolean setOneArg(String argName) {
        // A missing first argument reports M9127; setTwoArgs reports a missing second argument as
        // M9126.
        String token = getArg(argName, "M9127", item1);
        boolean result = false;

        if (token != null) {
            item1 = token;
            result = true;
        }
        return result;
    }

    /**
     * Parse out the second argument from a command.  This method is simply a 
     * call to getArg followed by the storage of the returned value.
     * This method returns true if successful or false if not.
     *
     * @return boolean <em>true</em> if values successfully parsed.
     */
    protected boolean setSecondArg(String argName) {
        String token = getArg(argName, "M9127", item2);
        boolean result = false;

        if (token != null) {
            item2 = token;
            result = true;
        }
        return result;
    }

    /**
     * Parse out the two arguments from a command.  This method is simply a 
     * call to getArg followed by the storage of the returned value.
     * This method returns true if successful or false if not.
     *
     * @return boolean <em>true</em> if values successfully parsed.
     */
    protected boolean setTwoArgs() {
        return setTwoArgs(printCommand(this.command));
    }

    /**
     * Parse out the two arguments from a command.  This method is simply a 
     * call to getArg followed by the storage of the returned values.
     *
     * @param command Name of the command for which we are to get two
     * arguments.  This is used for error and warning messages only.
     *
     * @return boolean <em>true</em> if values successfully parsed.
     */
    protected boolean setTwoArgs(String command) {
        // The second argument is read only if the first succeeded, so a failed first argument
        // leaves its token unread.
        boolean result = setOneArg(command);

        if (result) {
            String token = getArg(command, "M9126", item2);
            if (token != null) {
                item2 = token;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parse out (potentially) a bunch of arguments after some expected command.
     * Unlike the other methods, this method is greedy in that it will crunch 
     * through the argument list until the end of the command unless it runs
     * into an argument that appears to be a command.  The arguments are then 
     * stored into the request's internal argument list.
     *
     * @returns <i>true</i> If this argument info was set successfully.
     */
    protected boolean setArgList() {
        if (items==null) {
            items = new ArrayList();
	}

        boolean result = false;
        // Stops at the first token that starts with '-', leaving it pushed back for the caller, or
        // at end of input. For example, "a b -x" adds "a" and "b" (made absolute if configured),
        // and -x is read next. Repeated calls append to the same list.
        while(peekNextArg().charAt(0) != '-') {
            String name = getNextArg();
            if (name == null) {
                break;
	    }
            result = true;
            items.add(makeAbsolute(name));
        }

        if (!result) {
            // The error always names "-objects", whatever command called this method.
            setError("M9127", new Object[] { "-objects" });
        }
        return result;
    }

    /**
     * Return the first (mandatory) item we accumulalted from the command stream.
     */
    public String getItem1() {
        return item1;
    }

    /**
     * Return the second (mandatory) item we accumulalted from the command
     * stream.  Note that this argument should only exist on those requests 
     * where setTwoArgs was called.
     */
    public String getItem2() {
        return item2;
    }

    /**
     * Return a list of (optional) items we accumulalted from the command stream.
     * Note that this argument should only exist on those requests where
     * setArgList was called and may be null if no elements are included.
     */
    protected String[] getItems() {
        if (items == null) {
            return null;
        } else {
            // Returns a new array, so callers can modify it without affecting items.
            String[] la = new String[items.size()];
            items.toArray(la);
            return la;
        }
    }

    /**
     * Return a list of (optional) items we accumulated from the command stream
     * (if we called setArgList).
     *
     * @return Null if setArgList wasn't called, otherwise a set of the items.
     */
    protected ArraySet getItemsArraySet() {
        if (items != null) {
            return new ArraySet(items);
        }
        return null;
    }

    /**
     * Set response to null.  This method should only be called when some method
     * wishes to clean up a request and supply a <em>null</em> response in order
     * to signify to the calling function that this is a synchronous command that
     * has already been processed.  Once this is called, all future uses of resp
     * will do nothing at all.
     */
    public void setSyncResponse() {
        // After this, warnings and errors go to setAsyncWarning, which throws in this class unless
        // a subclass overrides it.
        resp = null;
    }

    /**
     * Set response status value.
     */
    public void setResponseStatus(int status) {
	if (resp != null) {
	    resp.setStatus(status);
	}
    }

    /**
     * Set error message key for this command.
     */
    public void setError(String key, Object[] args) {
        // The error flag is never cleared. Status 400 is set only when an HTTP response is
        // attached.
        error = true;

	if (resp != null) {
	    resp.setStatus(400);
	}

        // Send error using warning.
        setWarning(key, args);
    }

    /**
     * Set warning message for this command.
     */
    public void setWarning(String key, Object[] args)
    {
	// Uses trigID and getID, both null until processCommand runs.
	Ack w = new Ack(key, args, trigID, getID(),
			 requestHandler.getName(), "com_ibm_webos_daedalus_DaedalusMsg");

        if(resp != null) {
            resp.append(w.getFormatedMessage());
        } else {
            // Without a response this reaches setAsyncWarning, which throws IllegalStateException
            // here. Non-HTTP subclasses must override it, or any warning or error aborts the
            // request.
            setAsyncWarning(w);
        }

	Daedalus.text(17179869184L, getClass().getName(), 
		   getID(), w.getFormatedMessage(), null);
    }

    /**
     * Send off a warning notice to let the requestor know that an 
     * asynchronous command has gone astray.
     */
    public void setAsyncWarning(Ack ack) {
        throw new IllegalStateException(
            "Asyncronous warnings not supported in class "+
            getClass().getName());
    }

    /**
     * Get status of a request, for requests that are sending trags as
     * messages
     */
    public int getStatus() {
        throw new IllegalStateException(
                "getStatus() not supported in class "+
                getClass().getName());
    }

    /**
     * Fill in the element supplied with the given command string and its
     * minimum abbreviation length.
     *
     * @param cmd Command value to fill.
     * @param cmdString Command string the user should need in order to get
     * access to this command.
     * @param cmdLen Minimum length of abbreviations allowed for this command
     * string.
     * @param cmdList List where the command string will get stored.
     */
    protected static void setCommandInfo(
        int cmd,
        String cmdString,
        int cmdLen,
        IndexArray cmdList)
    {
        // cmd is used as the index into cmdList, so command values must be valid indexes for it.
        cmdList.set(cmd, new CommandInfo(cmdString, cmdLen));
    }

    /**
     * Get the string name for a specific command.
     */
    protected String printCommand(int cmd) {
        CommandInfo ci = getCommandInfo(cmd);
        // Commands with no entry, or whose lookup throws IndexOutOfBoundsException, print as
        // "Invalid" rather than failing.
        return ci == null ? "Invalid" : ci.cmdString;
    }

    /**
     * Check to see if a given token refers to the given command.
     */
    protected boolean checkCommand(String token, int cmd)
    {
        CommandInfo ci = getCommandInfo(cmd);
        if (ci == null) {
            // Unlike printCommand, a missing entry here means the subclass's command table is
            // incomplete, so it throws.
            throw new IllegalStateException(
                "Failed to find option " + cmd + " in commandList");
        }
        return TokenUtil.abbrev(token, ci.cmdString, ci.cmdLen);
    }

    private CommandInfo getCommandInfo(int cmd)
    {
        CommandInfo ci = null;
        try
        {
            // The base getCommandList returns null, so this throws NullPointerException, which is
            // not caught. Subclasses that use the command helpers must override getCommandList.
            ci = (CommandInfo)getCommandList().get(cmd);
        }
        // Ignore exceptions.  This just leaves our command info blank.
        catch (IndexOutOfBoundsException e) { }
        return ci;
    }

    /**
     * Must be subclassed to provide the command list that the subclass uses.
     */
    protected IndexArray getCommandList() {
        return null;
    }

    /**
     * Set the standard missing command message to match the current command
     * info list.
     */
    protected void setMissingCommandMsg() {
        // Lists every entry of the command list in the error message, joined with ", ".
        Object[] cl = getCommandList().getArrayCopy();
        setError("M9116", new Object[] { StringUtil.concat(cl, 0, cl.length, ", ") });
    }

    public abstract void run();
}
