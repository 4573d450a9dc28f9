package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.Content;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGCycleException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.LogMsgType;
import com.ibm.webos.util.StringTokenData;
import com.ibm.webos.util.StringUtil;
import com.ibm.webos.util.TimeDiff;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Methods that handle requests for the PUBLISH command.
 */
public class PublishHandler extends ODGAsyncHandler implements LogMsgType
{
    private String defaultObjectName = null;
    private boolean dependencyMsg = false;
    private boolean sinkListMsg = false;
    private boolean sourceListMsg = false;
    protected String edgetype = null;

    private String timingFilename = null;   // timing log file
    PrintWriter timinglog = null;

    protected GlobalTaskHandler parser;                  // Global task handler for parsing.
    protected GlobalTaskHandler assembler;               // Global task handler for assembly.

    public PublishHandler()
    {
        super();
        externalName = "publish";
    }

    protected void setConfigTokens( Map config_tokens )
    {
        super.setConfigTokens( config_tokens );
        config_tokens.put( "default-included-object", new StringTokenData()
        {
            protected boolean setValue( String value )
            {
                defaultObjectName = value;
                return true;
            }
        });

        config_tokens.put( "ack-dependency-info", new BooleanTokenData()
        {
            protected boolean setValue( boolean value )
            {
                dependencyMsg = value;
                return true;
            }
        });

        config_tokens.put( "ack-sink-info", new BooleanTokenData()
        {
            protected boolean setValue( boolean value )
            {
                sinkListMsg = value;
                return true;
            }
        });

        config_tokens.put( "ack-triggered-objects-info", new BooleanTokenData()
        {
            protected boolean setValue( boolean value )
            {
                sourceListMsg = value;
                return true;
            }
        });

        config_tokens.put( "edgetype", new StringTokenData()
        {
            protected boolean setValue( String value )
            {
                edgetype = value;
                return true;
            }
        });
        config_tokens.put( "log-timing-filename", new StringTokenData()
        {
            protected boolean setValue( String value )
            {
                timingFilename = value;
                return true;
            }
        });
    }

    protected boolean doinit()
    {
        if( ! super.doinit() )
            return false;
        // Publishing refuses to start unless global-threads is positive. The logged error names
        // the setting and its value.
        if( getDaedalus().globalThreads <= 0 )
        {
            Daedalus.logConfigError( "PublishHand02", new Object[] { IniFile.getIniFileInfo( this ),
                            Integer.toString( getDaedalus().globalThreads ),
                            "global-threads" } );
            return false;
        }
        parser = new GlobalTaskHandler(getName() + ":" + "parser" );
        assembler = new GlobalTaskHandler(getName() + ":" + "assembler" );
        // The name is made absolute, so "index.html" becomes "/index.html".
        if( defaultObjectName != null && defaultObjectName.charAt( 0 ) != '/' )
            defaultObjectName = "/" + defaultObjectName;
        // Without a configured edge type, "composition" is used. Either way the name must be known
        // to the ODG, or init fails.
        if( edgetype == null )
            edgetype = "composition";
        if( !odg.validateEdgeName( edgetype ) )
        {
            Daedalus.logConfigError( "PublishHand03", IniFile.getIniFileInfo( this ), edgetype );
            return false;
        }
        if (timingFilename != null)
        {
            String fname = FileUtil.makeRelativeToHome(Daedalus.daedalus.home, timingFilename);
            try {
                // The file is opened in append mode. If it cannot be opened, only a warning is
                // logged: timinglog stays null and isTiming reports false.
                timinglog = new PrintWriter(new FileOutputStream(fname, true));
            } catch (IOException e) {
                Daedalus.message(2L, getClass().getName(), "Warning", "PublishHand04",
                                 IniFile.getIniFileInfo(this), e.toString());
            }
        }
        return true;
    }

    /**
     * Whether we're doing timing.
     */
    public boolean isTiming()
    {
        return timinglog != null;
    }

    /**
     * Write an entry to the timing file.
     */
    public void writeTiming(String hdr, String id, TimeDiff diff)
    {
        if (timinglog == null) return;
        // The lock keeps the lines of concurrent requests from interleaving in the shared file.
        synchronized(timinglog) {
            timinglog.println(hdr + "Timing data");
            // The bound is inclusive, so cur = 2 writes three entries.
            for (int i = 0; i <= diff.cur; i++) {
                int x = diff.getX(i);
                int y = diff.getY(i);
                timinglog.println("(" + id + ") (" + diff.diff[x][y] + ") " + diff.desc[x][y]);
            }
            // PrintWriter does not throw on write errors. checkError is the only way to notice
            // them.
            if (timinglog.checkError())
                Daedalus.message(2L, getClass().getName(), id, "PublishHand01", null);
        }
    }

    /**
     * Create a request specific to this service.
     *<p> The implementation of this method for the PublishHandler returns a
     * PublishRequest object.
     * @param id       String identifying this request from this server.
     * @param response DaedalusResponse object to which to write all output,
     *                 and on which to set status.
     * @return DaedalusRequest specific object.
     */
    protected DaedalusRequest createDaedalusRequest(String id, DaedalusResponse response )
    {
        return new PublishRequest( this, id, response );
    }

    /**
     * Create a request specific to this service which does not have a specific,
     * pre-existing DaedalusResponse object.
     *<p> The implementation of this method for the PublishHandler returns a
     * PublishRequest object.
     * @param id       String identifying this request from this server.
     * @param timeout  timeout for the request.
     * @return AsyncRequest specific object.
     * @see AsyncRequest
     */
    protected AsyncRequest createAsyncRequest(String id, int timeout )
    {
        return new PublishRequest( this, id, timeout );
    }

    /**
    * Get default object name
    * @return default object name, or null if none.
    */
    protected String getDefaultObject()
    {
        return defaultObjectName;
    }

    /**
    * For debugging and diagnostic purposes, get indicator whether logging of
    * dependency information is enabled.
    * @return true if these entries should be written
    */
    protected boolean getDependencyIndicator()
    {
        return dependencyMsg;
    }

    /**
     * Read and parse the set of items from the source storage area.
     * The reading is distributed as tasks and waited for.
     * @param request PublishRequest in question.
     * @return true on success, false on failure
     */
    protected boolean readAndParse(PublishRequest request)
    {
        boolean returnValue = false;
        int timingIndex = request.startTime("Retrieve from source and parse");
        // The request moves through states 2 (read and parse), 3 (waiting for the lock), 4 (ODG
        // work) and 5 (writing to sinks).
        request.setState(2);
        String[] list = request.getItems();
        // An empty or missing item list is only logged, and the method reports failure.
        if( list == null || list.length == 0 )
        {
            Daedalus.message( 1L, getClass().getName(),
                                  request.getID(), "PublishHand05", null );
        }
        else
        {
            WaitObject w = new WaitObject();
            for (int i = 0; i < list.length; i++)
            {
                // Get the content for this object.
                PageBlock pb;
                try {
                    pb = new PageBlock(list[i], request);
                    if (pb.ext.isReadFromSource())
                        enqueue(source, new PublishReadTask(w, pb));
                } catch (InstantiationException e) {
                    // A block that cannot be built is a warning; the remaining items are still
                    // read.
                    request.setWarning("M2108", new Object[] {list[i]});
                }
            }
            returnValue = waitForCompletion( request, w );
        }
        request.endTime(timingIndex);
        Daedalus.text(4294967296L, getClass().getName(),
                              request.getID(), "Finished reading and parsing data", null);
        // On success getBuildList reports the triggered objects instead. A null list is ignored by
        // writeSourceListMsg.
        if (!returnValue)
            writeSourceListMsg( request, list );
        return returnValue;
    }

    /**
     * Handle the main work of a PUBLISH request
     * @param req AsyncRequest from request structure (see above)
     */
    protected void main(AsyncRequest req)
    {
        PublishRequest request = (PublishRequest) req;
        Daedalus.text(4294967296L, getClass().getName(),
                              request.getID(), "Starting processing of request", null);
        request.startTiming();
        int timingIndex = request.startTime("publish");
        // Sinks are written only if the lock work left no error, but the acknowledgement is sent
        // in every case.
        if( readAndParse( request ) )
        {
            // Lock the ODG if we can, and queue all updates in the area
            if( lockwork( request ) && ! request.isError() )
                writeToSinks( request );
        }
        // Send completion warning and error msg
        sendPublishAck( request );
        request.endTime(timingIndex);
        request.endTiming();
    }

    protected void sendPublishAck( PublishRequest request )
    {
        Daedalus.text(4294967296L, getClass().getName(),
                              request.getID(), "Sending ack", null);
        int timingIndex = request.startTime("post processing");
        if ( ! request.isError() )
        {
            // A null build array gives an empty list in the acknowledgement.
            PageBlock[] buildArray = request.getBuildArray();
            StringBuffer sb = null;
            if(buildArray != null)
                sb = StringUtil.concat(buildArray, 0, buildArray.length, " ");
            else
                sb = new StringBuffer("");
            request.setWarning("M1101", new Object[] { sb.toString() } );
        }
        complete( request );
        request.endTime(timingIndex);
    }

    /**
     * Do work inside lock accessing ODG. This can do update, retrieve and lookup as necessary.
     * Creates waitrequest objects as needed and places them in the pool.
     * @param request PublishRequest for the current operation
     * @return true on success, false on failure
     */
    protected boolean doLockWork(PublishRequest request)
        throws ODGFatalException, NoSuchObjectException, InvalidEdgeException
    {
        int timingIndex = request.startTime( "odg update" );
        request.setState(4);
        String[] ref = updateODG( request );
        if( ! request.isError() )
        {
            getBuildList( request, ref );
            if( ! request.isError() )
            {
                request.endTime(timingIndex);
                timingIndex = request.startTime( "assembly of all objects" );
                if( assemble( request ) )
                {
                    request.endTime(timingIndex);
                    timingIndex = request.startTime( "odg repository update" );
                    // The wait object is created here, under the lock. writeToSinks queues its
                    // writes on it after the lock is released, then clears it.
                    request.waitWrite = new WaitObject();
                    updateODGRepository( request );
                    // See notes in lockwork about conditions for committing and rolling back ODG state.
                }
            }
        }
        request.endTime(timingIndex);
        // This always returns true. The outcome is carried by request.isError(), which lockwork
        // uses to choose commit or rollback.
        return true;
    }


    /**
     * Handle the work of a PUBLISH request inside the ODG lock
     * @param request PublishRequest to give results to and store state
     * @return return true on success, false on failure
     */
    protected boolean lockwork(PublishRequest request)
    {
        int timingIndex = request.startTime("waiting for odg lock");
        request.setState(3);
        // The lock is taken outside the try, so the finally below never releases a lock that was
        // not obtained.
        odg.getLock(request);
        request.endTime(timingIndex);
        timingIndex = request.startTime("holding odg lock");
        boolean commit = false;
        // Commit the sandbox if we are successful;
        // If odg errors occur, or if process errors occur
        // and are indicated, rollback the sandbox.
        try
        {
            odg.beginSession();
            try
            {
                // Commit happens only if this completes and the request carries no error. Any
                // other failure, including IllegalStateException from getBuildList, becomes M9151
                // and a rollback.
                doLockWork(request);
                if (!request.isError())
                    commit = true;
            }
            catch(ODGFatalException e)
            {
                // Fatal ODG errors skip the M9151 handling. The finally still rolls back before
                // the outer catch reports them.
                throw e;
            }
            catch (Throwable t)
            {
                request.setError("M9151", new Object[] {t.toString()});
                Daedalus.exception(request.getID(), t);
            }
            finally
            {
                if (commit)
                    odg.commit();
                else
                    odg.rollback();
            }
        }
        catch (ODGFatalException e)
        {
            Daedalus.handleODGFatal(request.getID(), "PublishHandler", e);
            request.setError( "M9150", null );
        }
        catch (IOException e)
        {
            Daedalus.exception(request.getID(), e);
            request.setError( "M9150", null );
        }
        finally
        {
            // The lock is released on every path, including fatal ODG errors and failures in
            // commit or rollback.
            odg.relLock();
        }
        request.endTime(timingIndex);
        return true;
    }

    /**
     * Assemble the content for the current set of transactions. The assembly
     * is distributed as tasks and waited for.
     * @param request PublishRequest in question.
     * @return true on success, false on failure
     */
    protected boolean assemble(PublishRequest request)
    {
        Daedalus.text(4294967296L, getClass().getName(),
                              request.getID(), "Starting assembly", null);
        PageBlock[] list = request.getPageArray();
        WaitObject w = new WaitObject();

        try
        {
        // If enqueueing fails part way, the error is recorded, and the tasks already queued are
        // still waited for.
        enqueueAssemble(list, w);
        } catch (Throwable t)
        {
            request.setError( "M9151", new Object[] { t.toString() } );
            Daedalus.exception( request.getID(), t );
        }
        return waitForCompletion( request, w );
    }

    // Enqueue the first step of the build: all blocks without predecessors.
    protected void enqueueAssemble(PageBlock[] nodes, WaitObject w)
    {
        // Only blocks with a zero predecessor count start the build. The others are reached
        // through releaseSuccessors.
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].getPredecessor() == 0)
                enqueueAssemble(nodes[i], w);
    }

    // Enqueue the assembly of a block, or release its successors if it is not assembled.
    protected void enqueueAssemble(PageBlock pb, WaitObject w)
    {
        // Blocks that are not assembled are passed through at once, so their successors are not
        // held back.
        if (pb.ext.isReadFromSource() && pb.ext.isAssembled())
            assembler.enqueue(new AssembleTask(w, pb));
        else
            releaseSuccessors(pb, w);
    }

    // Decrement the predecessor count of each successor and
    // enqueue those that have no predecessors left.
    protected void releaseSuccessors(PageBlock pb, WaitObject w)
    {
        Collection succ = pb.getSuccessors();
        if (succ == null || succ.size() == 0)
            return;
        for (Iterator iter = succ.iterator(); iter.hasNext();)
        {
            PageBlock n = (PageBlock)iter.next();
            // A successor is queued only when its count reaches zero. A block with two
            // predecessors goes from 2 to 1 to 0 and is queued once, after both.
            if (n.decrementPredecessor() == 0)
                enqueueAssemble(n, w);
        }
    }

    protected void enqueueParse(PageBlock pb, WaitObject w)
    {
        // Blocks that need neither kind of parse get no task.
        if (pb.ext.isWrapperParsed() || pb.ext.isDependencyParsed())
        {
            parser.enqueue(new ParseTask(w, pb));
        }
    }

    /**
    * Update data in a transaction sandbox
    * @param request        PublishRequest for this transaction
    * @return               names of the objects, or null if a block's update failed
    * The method itself does not lock the ODG, but is called underneath the
    * ODG lock from doLockWork().
    */
    protected String[] updateODG(PublishRequest request)
        throws ODGFatalException, NoSuchObjectException, InvalidEdgeException
    {
        PageBlock[] blocks = request.getPageArray();
        String[] refs = new String[blocks.length];

        // Every name is created before any block is updated, so the order of the blocks does not
        // decide which objects exist during an update.
        for (int i = 0; i < blocks.length; i++)
        {
            refs[i] = blocks[i].toString();
            odg.create(refs[i]);
        }

        for (int i = 0; i < blocks.length; i++)
        {
            // Stops at the first block whose update fails.
            if (!blocks[i].updateODG(odg))
                return null;
        }

        return refs;
    }

    /**
     * Get a build list for the current set of transactions.
     * @param request PublishRequest in question.
     * @param refs    Names identifying the objects to be rebuilt.
     * @return true on success, false on failure
     */
    protected boolean getBuildList(PublishRequest request, String[] refs)
        throws ODGFatalException, NoSuchObjectException
    {
        boolean returnCode = false;

        // The page list must be set before findChangedObjects. getPagesLeft is checked afterwards.
        odg.setPagelist(request.getPageMap());

        // get the objects which changed
        Map rebuildmap = null;
        int pagesLeft;
        try
        {
            rebuildmap = odg.findChangedObjects(refs, edgetype);
        }
        catch (ODGCycleException e)
        {
            // The names of the objects in the cycle are joined with spaces for the error message.
            StringBuffer sb = new StringBuffer();
            // Build list of objects involved in the cycle
            if (e.cycle_objects != null)
                for (int i = 0; i < e.cycle_objects.length; i++)
                    sb.append(e.cycle_objects[i].toString() + " ");

            request.setError( "M9131", new Object[] { sb.toString() } );
            return returnCode;
        }
        catch (InvalidEdgeException e)
        {
            // edgetype was validated in doinit, so this is treated as a program error.
            throw new IllegalStateException("Unexpected exception: " + e.toString());
        }
        finally
        {
            // Clean the odg at this point.
            pagesLeft = odg.getPagesLeft();
        }
        if (pagesLeft != 0)
        {
            // Thrown inside doLockWork, so lockwork records M9151 and rolls back.
            throw new IllegalStateException("Unexpectedly have " + pagesLeft + " pages left after findChangedObjects");
        }

        // Report the triggered objects, if enabled.
        writeSourceListMsg( request, refs );

        request.setBuildMap(rebuildmap);

        returnCode = true;
        return returnCode;
    }

    // Report the given object names as a warning, if enabled.
    private void writeSourceListMsg(PublishRequest request, String[] refs )
    {
        if( sourceListMsg && refs != null )
        {
            StringBuffer sb = new StringBuffer();
            for( int i = 0; i < refs.length; i++ )
                sb.append( refs[i] + " " );
            request.setWarning( "M1161", new Object[] { sb.toString() } );
        }
    }

    /**
    * Queue updates of the source and assembled content of the built
    * objects in the ODG repository.
    */
    protected void updateODGRepository(PublishRequest request)
    {
        PageBlock[] list = request.getBuildArray();
        Content c, a;
        Daedalus.text(4294967296L, getClass().getName(),
                              request.getID(), "Queueing ODG repository update requests", null);
        for( int i = 0; i < list.length; i++ )
        {
            PageBlock pb = list[i];
            c = (Content) pb.getContent();
            a = pb.getAssembledContent();
            // Top-level blocks store only their source, and only when assembled. Other blocks
            // store source and assembled content when present.
            if( pb.isToplevel() )
            {
                if (pb.ext.isAssembled() && c != null)
                {
                    odg.writeSource( pb.getPageName(), c );
                }
            }
            else
            {
                if( c != null )
                    odg.writeSource( pb.getPageName(), c );
                if( a != null )
                    odg.writeAssembled( pb.getPageName(), a );
            }
        }
    }

    /**
     * Write the objects on the list to their sinks and wait for the writes.
     * @param request PublishRequest in question.
     * @return true on success, false on failure
     */
    protected boolean writeToSinks(PublishRequest request)
    {
        PageBlock[] list = request.getBuildArray();
        request.setState(5);
        Daedalus.text(4294967296L, getClass().getName(),
                              request.getID(), "Writing to sinks", null);
        int timingIndex = request.startTime( "Write to sinks" );
        boolean returnValue = false;
        StringBuffer sb = new StringBuffer();
        // With no sinks nothing is queued, yet the wait and the reset of waitWrite still happen.
        if (sinks != null)
            for (int i = 0; i < list.length; i++)
                sb.append(writeToSinks(request.waitWrite, list[i]));
        if( sinkListMsg )
            request.setWarning( "M1162", new Object[] { sb } );
        returnValue = waitForCompletion(request, request.waitWrite );
        request.endTime(timingIndex);
        // Cleared so the finished request holds no wait object.
        request.waitWrite = null;
        return returnValue;
    }

    // Write one block to sinks.
    // sinkListMsg generates the list of objects we've queued
    // up to be written.
    protected String writeToSinks( WaitObject w, PageBlock block )
    {
        String s = "";
        // A block may go to the sinks twice, once as source and once as assembled content under
        // the name from getAssembledName.
        if (block.ext.isSourceToSink() && block.getContent() != null)
        {
            writeSourceToSinks(w, block);
            if( sinkListMsg )
                s += block.toString() + " ";
        }
        if (block.ext.isAssembledToSink() && block.getAssembledContent() != null)
        {
            writeAssembledToSinks(w, block);
            if( sinkListMsg )
                s += getAssembledName( block.getPageName() ) + " ";
        }
        return s;
    }

    private void writeSourceToSinks( WaitObject w, PageBlock block )
    {
        handlePreSink(w, block.getPageName(), block.getContent(), block );
    }

    private void writeAssembledToSinks( WaitObject w, PageBlock block )
    {
        // The assembled object's name is derived with getAssembledName().
        handlePreSink(w, getAssembledName(block.getPageName()),
                    block.getAssembledContent(), block);
    }

    private void handlePreSink(WaitObject w, String name,
                        DataInterface content, PageBlock block )
    {
        handlePreSink(w, name, content, block.getHeaders(), block.daedr );
    }
}
