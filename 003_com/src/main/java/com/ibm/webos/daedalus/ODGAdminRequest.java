/*
 * Parses, checks and runs administrative commands against an object dependency graph held by the
 * owning handler. parse is fed one token at a time and records the chosen command, its object
 * names, the edge type and the force and dorphans flags. verify then checks that the given
 * arguments fit that command. run takes the graph's lock and either answers a query directly or
 * wraps the change in a session that is committed or rolled back. Results and outcomes are
 * reported only through setWarning and setError message codes, with result lists joined into
 * message M1101.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGCycleException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.util.IndexArray;
import com.ibm.webos.util.StringUtil;
import com.ibm.webos.util.TokenUtil;

import java.io.IOException;

/** A DaedalusRequest subclass for object dependency graph administration 
 */
public class ODGAdminRequest extends DaedalusRequest 
{
    /**
     * These option names are matched in parse by TokenUtil.abbrev with the minimum length passed
     * beside them, so each of them can be shortened to its first three or four characters.
     */
    private static String fromToken = "-from"; // Synonymous with item1
    private static String toToken = "-to"; // Synonymous with item2
    private static String forceToken = "-force";
    /**
     * Besides its own flag, -dorphans also turns on force in parse; both flags go to deleteObject,
     * while deleteEdge receives only dorphans.
     */
    private static String dorphansToken = "-dorphans";
    private static String edgeToken = "-edgetype";
    private static String odgToken = "-odg";

    // odg command numbers
    private static final int CmdQueryChain = 0;
    private static final int CmdQueryDependents = 1;
    private static final int CmdQueryDependencies = 2;
    private static final int CmdQueryOrphans = 3;
    private static final int CmdQueryAll = 4;

    private static final int CmdAddObject = 5;
    private static final int CmdDeleteObject = 6;
    private static final int CmdAddEdge = 7;
    private static final int CmdDeleteEdge = 8;
    private static final int CmdSnapshot = 9;
    private static final int CmdCountDependents = 10;
    private static final int CmdCountDependencies = 11;
    private static final int CmdCopyodg = 12;

    /**
     * Holds one entry per command number 0 to 12, filled in by the static block below and shared
     * by every request through getCommandList.
     */
    private static IndexArray odgList = new IndexArray(13);

    protected IndexArray getCommandList() {
        return odgList;
    }

    // ODG Admin arguments
    private String edgetype = null;
    private DaedalusODG odg;
    private boolean force = false;
    private boolean dorphans = false;

    static {
        // Set abbreviation lengths
        setCommandInfo(CmdQueryChain, "-qchain", 3, odgList);
        // The length 11 for the dependents and dependencies pairs is one more than their common
        // prefix: -qdependen is ten characters, so the eleventh character, t or c, is what tells
        // -qdependents from -qdependencies, and the same holds for the -c pair.
        setCommandInfo(CmdQueryDependents, "-qdependents", 11, odgList);
        setCommandInfo(CmdQueryDependencies, "-qdependencies", 11, odgList);
        setCommandInfo(CmdQueryOrphans, "-qorphans", 3, odgList);
        setCommandInfo(CmdQueryAll, "-qall", 3, odgList);

        setCommandInfo(CmdAddObject, "-aobject", 3, odgList);
        setCommandInfo(CmdDeleteObject, "-dobject", 3, odgList);
        setCommandInfo(CmdAddEdge, "-aedge", 3, odgList);
        setCommandInfo(CmdDeleteEdge, "-dedge", 3, odgList);
        // -do is a prefix of both -dosnapshot and -dobject, so four characters are required here.
        setCommandInfo(CmdSnapshot, "-dosnapshot", 4, odgList);
        setCommandInfo(CmdCountDependents, "-cdependents", 11, odgList);
        setCommandInfo(CmdCountDependencies, "-cdependencies", 11, odgList);
        // The minimum length of 5 equals the length of -copy, so this command cannot be shortened.
        setCommandInfo(CmdCopyodg, "-copy", 5, odgList);
    }



    /**
     * The graph is taken from the handler once at construction; a null there is not rejected here
     * but makes run report M9129.
     */
    protected ODGAdminRequest (ODGAdminHandler h, String command, 
                               DaedalusResponse r) {
        super(h, command, r);
        odg = h.odg;
    }

    /**
     * Returns true when the token was consumed as a command or option; anything unrecognized goes
     * to DaedalusRequest.parse. The first matching branch wins. Object commands call setOneArg so
     * that the next token becomes item1, while -qchain calls setArgList, whose items queryChain
     * later reads back through getItems.
     */
    public boolean parse(String token) {
        if (checkCommand(token, CmdAddObject)) {
            setCommand(CmdAddObject);
            setOneArg();
            return true;
        } else if (checkCommand(token, CmdDeleteObject)) {
            setCommand(CmdDeleteObject);
            setOneArg();
            return true;
        } else if (checkCommand(token, CmdAddEdge)) {
            // Edge commands take no positional argument; their two endpoints come from -from and
            // -to.
            setCommand(CmdAddEdge);
            return true;
        } else if (checkCommand(token, CmdDeleteEdge)) {
            setCommand(CmdDeleteEdge);
            return true;
        } else if (checkCommand(token, CmdQueryOrphans)) {
            setCommand(CmdQueryOrphans);
            return true;
        } else if (checkCommand(token, CmdQueryDependencies)) {
            setCommand(CmdQueryDependencies);
            setOneArg();
            return true;
        } else if (checkCommand(token, CmdQueryDependents)) {
            setCommand(CmdQueryDependents);
            setOneArg();
            return true;
        } else if (checkCommand(token, CmdQueryChain)) {
            setCommand(CmdQueryChain);
            setArgList();
            return true;
        } else if (checkCommand(token, CmdQueryAll)) {
            setCommand(CmdQueryAll);
            return true;
        } else if (checkCommand(token, CmdSnapshot)) {
            setCommand(CmdSnapshot);
            return true;
        } else if (TokenUtil.abbrev(token, fromToken, 3)) {
            // -from and -to fill item1 and item2, the same slots that the object commands fill
            // positionally.
            setOneArg(fromToken);
            return true;
        } else if (TokenUtil.abbrev(token, toToken, 3)) {
            setSecondArg(toToken);
            return true;
        } else if (TokenUtil.abbrev(token, forceToken, 3)) {
            setForce(true);
            return true;
        } else if (TokenUtil.abbrev(token, dorphansToken, 4)) {
            setDorphans(true);
            setForce(true);
            return true;
        }
        else if (checkCommand(token,CmdCountDependencies)) {
            setCommand(CmdCountDependencies);
            setOneArg();
            return true;
        }
        else if (checkCommand(token,CmdCountDependents)) {
            setCommand(CmdCountDependents);
            setOneArg();
            return true;
        }
        else if (TokenUtil.abbrev(token, edgeToken, 3)) {
            // setEdgetype consumes the next token as the edge type; its false result on a missing
            // value is ignored here because the error is already recorded and the token itself was
            // still recognized.
            setEdgetype();
            return true;
        } else if (checkCommand(token, CmdCopyodg)) {
            setCommand(CmdCopyodg);
            return true;
        } else {
            // Allow superclass to parse it
            return super.parse(token);
        }
    }

    /**
     * Used only for message arguments; it gives null when no graph is attached, which is the case
     * that reaches M9129.
     */
    private String getOdgname() {
        return (odg != null ? odg.getName() : null);
    }

    private boolean setEdgetype() {
        String nextToken = getNextArg();
        if (nextToken == null) {
            setError("M9127", new Object[] {edgeToken} );
            return false;
        }

        edgetype = nextToken;
        return true;
    }

    private String getEdgetype() {
        return edgetype;
    }

    private boolean setForce(boolean f) {
        force = f;
        return true;
    }

    private boolean getForce() {
        return force;
    }

    private boolean setDorphans(boolean f) {
        dorphans = f;
        return true;
    }	  

    private boolean getDorphans() {
        return dorphans;
    }	  

    /**
     * Runs after parsing, with each problem recorded as an error or warning rather than thrown; an
     * unset or unknown command reports the missing-command message.
     */
    public void verify() {
        super.verify();

        switch (getCommand()) {
            
        // Edge add and delete fall through into the query group, so they need -from, -to and
        // -edgetype, while the queries and counts below need only -edgetype.
        case CmdAddEdge:
        case CmdDeleteEdge:
            // Need object1, object2
            if (getItem1() == null) {
                setError("M9115", new Object[] {fromToken} );
            }
            if (getItem2() == null) {
                setError("M9115", new Object[] {toToken} );
            }
        case CmdQueryChain:
        case CmdQueryDependents:
        case CmdQueryDependencies:
        case CmdCountDependencies:
        case CmdCountDependents:
            if (getEdgetype() == null) {
                setError("M9115", new Object[] {edgeToken} );
            }
            break;
                
        // These four fall through into the object group: they warn M2102 about a stray -from, and
        // both groups warn about a stray -edgetype or -to.
        case CmdQueryOrphans:
        case CmdQueryAll:
        case CmdSnapshot:
        case CmdCopyodg:
            if (getItem1() != null) {
                setWarning("M2102", new Object[] {fromToken} );
            }
        case CmdAddObject:
        case CmdDeleteObject:
            if (getEdgetype() != null) {
                setWarning("M2102", new Object[] {edgeToken} );
            }
            if (getItem2() != null) {
                setWarning("M2102", new Object[] {toToken} );
            }
            break;

        default:
            setMissingCommandMsg();
            break;
        }
    }

    /**
     * Every branch needs the graph lock, which is taken only after the two checks for a missing
     * graph and for a non-api instance, and is released in the finally block however the switch
     * ends.
     */
    public void run() {
        boolean commit = false;

        if (odg != null) {
            if (odg.apiUpdate) { // If non-api instance - don't allow updates
                odg.getLock(this);

                try {
                    switch (getCommand()) {
                    // Orphan and full-graph queries, snapshot and copy run directly under the lock
                    // without opening a session.
                    case CmdQueryOrphans:
                        setList(odg.findIsolatedObjects());
                        break;

                    case CmdQueryAll:
                        setList(odg.queryAll());
                        break;

                    case CmdSnapshot:
                        odg.takeSnapshot(this);
                        break;

                    case CmdCopyodg:
                        odg.copy(this);
                        break;

                    default:
                        // processCommand returns true unless it throws, so an exception leaves
                        // commit false and rolls the session back, while a command that only
                        // records an error, such as a refused delete, is still committed.
                        odg.beginSession();
                        try {
                            commit = processCommand(odg);
                        } finally {
                            if (commit) {
                                odg.commit();
                            } else {
                                odg.rollback();
                            }
                        }			
                    }
                } catch (InvalidEdgeException  e) {
                    setError("M9117", new Object[] { getEdgetype() } );
                } catch (NoSuchObjectException e) {
                    // e.errorObject names the object that was not found, and it goes into the
                    // message together with the graph name.
                    setError("M9130", new Object[] { e.errorObject, getOdgname() } );
                } catch (ODGFatalException e) {
                    // Report the failed request to the user
                    Daedalus.handleODGFatal(getID(), "ODGAdminHandler", e);
                    setError("M9150",null);
                } catch (IOException e) {
                    // Report the failed request to the user
                    Daedalus.exception(getID(), e);
                    setError("M9150",null);
                } finally {
                    odg.relLock();
                }
            } else {
                // Error - non-api instance
                setError("M9128", new Object[] { getOdgname() } );
            }
        } else {
            setError("M9129", new Object[] { getOdgname() } );
        }
    }

    private boolean processCommand(DaedalusODG odg) 
        throws ODGFatalException, InvalidEdgeException, NoSuchObjectException {

        boolean commit = true;

        switch (getCommand()) {
        case CmdQueryChain:
            queryChain(odg);
            break;

        case CmdQueryDependents:
            setList(odg.getSuccessors(getItem1(), getEdgetype()));
            break;

        case CmdQueryDependencies:
            setList(odg.getPredecessors(getItem1(), getEdgetype()));
            break;

        // Success is reported as warning M1110; a failure surfaces only as an exception caught in
        // run.
        case CmdAddObject:
            odg.create(getItem1());
            setWarning("M1110", new Object[] {getItem1(), getOdgname()} );
            break;

        case CmdDeleteObject:
            // According to the message below, false means the object still has edges and force is
            // off.
            if (odg.deleteObject(getItem1(), getForce(), getDorphans())) {
                setWarning("M1109", new Object[] {getItem1(), getOdgname()} );
            } else {
                setError("M9108", new Object[] {getItem1(), getOdgname(), 
               			        "Object has existing edges and force=false" } );
            }
            break;

        case CmdAddEdge:
            // A false result means the edge already exists, and it is reported as error M9112.
            if (odg.addEdge(getItem1(), getItem2(), getEdgetype(),getForce())) {
                setWarning("M1113", new Object[] {getItem1(), getItem2(), getOdgname()} );
            } else {
                setError("M9112", new Object[] {getItem1(), getItem2(), getOdgname(), 
               					"Edge already exists"} );
            }
            break;

        case CmdDeleteEdge:
            if (odg.deleteEdge(getItem1(), getItem2(), getEdgetype(),getDorphans())) {
                setWarning("M1111", new Object[] {getItem1(), getItem2(), getOdgname()} );
            } else {
                setError("M9110", new Object[] {getItem1(), getItem2(), getOdgname(), 
           						"Edge did not exist"} );
            }
            break;			          

        case CmdCountDependencies:
            // Counts come back as warnings carrying the number as text; for example 3 predecessor
            // edges gives M1122 with the string 3.
            int countPred = odg.getPredecessorEdgeCount(getItem1(),getEdgetype());
            setWarning("M1122", new Object[]{Integer.toString(countPred)} );
            break;

        case CmdCountDependents:
            int countSucc = odg.getSuccessorEdgeCount(getItem1(),getEdgetype());
            setWarning("M1123", new Object[]{Integer.toString(countSucc)} );
            break;			          
        }
        return commit;
    }

    /**
     * Passes every item collected after -qchain, together with the edge type, to
     * queryDependentObjects. A cycle is reported as M9131 listing the objects in it instead of a
     * result list, and other graph exceptions propagate to run.
     */
    private void queryChain(DaedalusODG odg) 
        throws ODGFatalException, InvalidEdgeException, NoSuchObjectException {

        String[] args = getItems();

        try {
            String[] list = odg.queryDependentObjects(args, getEdgetype());
            setList(list);
        } catch (ODGCycleException e) {
            StringBuffer sb = StringUtil.concat(e.cycle_objects);
            setError("M9131", new Object[] {sb.toString() } );
        }
    }

    /**
     * Joins the list with StringUtil.concat into a single M1101 warning; a null list yields M1101
     * with an empty string, so a query still produces a result message when nothing was found.
     */
    private void setList(String[] list) {
        StringBuffer sb;
		
        if (list != null) {
            sb = StringUtil.concat(list);
        } else {
            sb = new StringBuffer();
        }

        setWarning("M1101", new Object[] { sb.toString() } );
    }

}
