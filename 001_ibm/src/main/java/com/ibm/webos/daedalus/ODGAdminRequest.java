/*
 * Parses and runs admin commands against a DaedalusODG: chain, dependent and dependency queries
 * and counts, orphan and full listings, object and edge add or delete, snapshot, and copy. parse
 * turns tokens into a command number plus the -from, -to, -force, -dorphans and -edgetype options.
 * verify checks which options each command needs and warns about unused ones. run executes the
 * command under the graph lock. Results go back as message codes, with lists joined into one
 * string.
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

public class ODGAdminRequest extends DaedalusRequest {
/**
 * Option tokens are matched through TokenUtil.abbrev with the length given at each call site.
 */
private static String fromToken     = "-from";
private static String toToken       = "-to";
private static String forceToken    = "-force";
private static String dorphansToken = "-dorphans";
private static String edgeToken     = "-edgetype";
private static String odgToken      = "-odg";


/**
 * Each constant is an index into odgList; 0 through 12 fill its 13 slots.
 */
private static final int CmdQueryChain        = 0; //  -qchain <obj>... -edgetype <edgetype>;
private static final int CmdQueryDependents   = 1; //  -qdependents <obj> -edgetype <edgetype>
private static final int CmdQueryDependencies = 2; //  -qdependencies <obj> -edgetype <edgetype>
private static final int CmdQueryOrphans      = 3; //  -qorphans
private static final int CmdQueryAll          = 4; //  -qall
private static final int CmdAddObject         = 5; //  -aobject <obj>
private static final int CmdDeleteObject      = 6; //  -dobject <obj>
private static final int CmdAddEdge           = 7; //  -aedge -from <obj> -to <obj> -edgetype "xyz"
private static final int CmdDeleteEdge        = 8; //  -dedge -from <obj> -to <obj> ...
private static final int CmdSnapshot          = 9; //  -dosnapshot
private static final int CmdCountDependents   = 10; //  -cdependents <obj> -edgetype <edgetype>
private static final int CmdCountDependencies = 11; //  -cdependencies <obj> -edgetype <edgetype>
private static final int CmdCopyodg           = 12; //  -copy


private static IndexArray odgList = new IndexArray(13);

 static {
   setCommandInfo(CmdQueryChain, "-qchain",3, odgList);
   setCommandInfo(CmdQueryDependents, "-qdependents",11, odgList);
   setCommandInfo(CmdQueryDependencies, "-qdependencies",11, odgList);
   setCommandInfo(CmdQueryOrphans, "-qorphans",3, odgList);
   setCommandInfo(CmdQueryAll, "-qall",3, odgList);
   setCommandInfo(CmdAddObject, "-aobject",3, odgList);
   setCommandInfo(CmdDeleteObject, "-dobject", 3, odgList);
   setCommandInfo(CmdAddEdge, "-aedge",3, odgList);
   setCommandInfo(CmdDeleteEdge, "-dedge",3, odgList);
   setCommandInfo(CmdSnapshot, "-dosnapshot", 4, odgList);
   setCommandInfo(CmdCountDependents, "-cdependents",11, odgList);
   setCommandInfo(CmdCountDependencies, "-cdependencies",11, odgList);
   setCommandInfo(CmdCopyodg,"-copy",5,odgList);
 }

  protected IndexArray getCommandList() {
    return odgList;
  }

  private String edgetype = null;
  private DaedalusODG odg;
  private boolean force = false;
  private boolean dorphans = false;

  protected ODGAdminRequest(ODGAdminHandler th, String cmd, DaedalusResponse r) {
    super(th, cmd, r);
    odg = th.odg;
  }

  public boolean parse(String cmd) {
    // The first matching check wins for a token. setCommand is unconditional here, so a later
    // command token replaces an earlier one.
    if (checkCommand(cmd, CmdAddObject)) { // -aobject [<obj>];
      setCommand(CmdAddObject);
      setOneArg();
      return true;
    }
    if (checkCommand(cmd, CmdDeleteObject)) { // -dobject [<obj>] ...;
      setCommand(CmdDeleteObject);
      setOneArg();
      return true;
    }
    if (checkCommand(cmd, CmdAddEdge)) { // -aedge
      setCommand(CmdAddEdge);
      return true;
    }
    if (checkCommand(cmd, CmdDeleteEdge)) {
      setCommand(CmdDeleteEdge);
      return true;
    }
    if (checkCommand(cmd, CmdQueryOrphans)) {
      setCommand(CmdQueryOrphans);
      return true;
    }
    if (checkCommand(cmd, CmdQueryDependencies)) { // -qdependencies obj
      setCommand(CmdQueryDependencies);
      setOneArg();
      return true;
    }
    if (checkCommand(cmd, CmdQueryDependents)) {
      setCommand(CmdQueryDependents);
      setOneArg();
      return true;
    }
    if (checkCommand(cmd, CmdQueryChain)) {
      setCommand(CmdQueryChain);
      setArgList();
      return true;
    }
    if (checkCommand(cmd, CmdQueryAll)) {
      setCommand(CmdQueryAll);
      return true;
    }
    if (checkCommand(cmd, CmdSnapshot)) {
      setCommand(CmdSnapshot);
      return true;
    }
    // -from fills item 1 and -to fills item 2, which verify and processCommand read through
    // getItem1 and getItem2.
    if (TokenUtil.abbrev(cmd, fromToken, 3)) {
      setOneArg(fromToken);
      return true;
    }
    if (TokenUtil.abbrev(cmd, toToken, 3)) {
      setSecondArg(toToken);
      return true;
    }
    if (TokenUtil.abbrev(cmd, forceToken, 3)) {
      setForce(true);
      return true;
    }
    // -dorphans also turns on force.
    if (TokenUtil.abbrev(cmd, dorphansToken, 4)) {
      setDorphans(true);
      setForce(true);
      return true;
    }
    if (checkCommand(cmd, CmdCountDependencies)) {
      setCommand(CmdCountDependencies);
      setOneArg();
      return true;
    }
    if (checkCommand(cmd, CmdCountDependents)) {
      setCommand(CmdCountDependents);
      setOneArg();
      return true;
    }
    // The token counts as consumed even when setEdgetype fails and records M9127.
    if (TokenUtil.abbrev(cmd, edgeToken, 3)) {
      setEdgetype();
      return true;
    }
    if (checkCommand(cmd, CmdCopyodg)) { // -copy
       setCommand(CmdCopyodg);
       return true;
    }
    return super.parse(cmd);
  }

  private String getOdgname() {
    return  odg == null ? null : odg.getName();
  }

  private boolean setEdgetype() {
    String et = getNextArg();
    // The token was last on the line with no value after it.
    if (et == null) {
      setError("M9127",new Object[] {edgeToken});
      return false;
    }
    edgetype = et;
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
   * Missing required options are errors. Options a command ignores only draw M2102 warnings.
   */
  public void verify() {
    super.verify();
    switch (getCommand()) {
    case CmdQueryChain:
    case CmdQueryDependents:
    case CmdQueryDependencies:
    case CmdCountDependencies:
    case CmdCountDependents:
      {
        // The chain, dependent and dependency queries and both counts need an edge type.
        if (getEdgetype() == null) setError("M9115",new Object[] {edgeToken});
      }
      break;
    case CmdAddObject:
    case CmdDeleteObject:
      {
        if (getEdgetype() != null) setWarning("M2102",new Object[] {edgeToken});
        if (getItem2() != null) setWarning("M2102",new Object[] {toToken});
      }
      break;
    case CmdAddEdge:
    case CmdDeleteEdge:
      {
        // Both edge endpoints and the edge type are required; each missing one adds its own M9115
        // error.
        if (getItem1() == null) setError("M9115",new Object[] {fromToken});
        if (getItem2() == null) setError("M9115",new Object[] {toToken});
        if (getEdgetype() == null) setError("M9115",new Object[] {edgeToken});
      }
      break;
    case CmdQueryOrphans:
    case CmdQueryAll:
    case CmdSnapshot:
    case CmdCopyodg:
      {
       if (getItem1() != null) setWarning("M2102",new Object[] {fromToken});
       if (getEdgetype() != null) setWarning("M2102",new Object[] {edgeToken});
       if (getItem2() != null) setWarning("M2102",new Object[] {toToken});
      }
      break;
    default:
      setMissingCommandMsg();
      return;
    }
  }

  public void run() {
    // getOdgname also returns null here, so M9129 carries a null name.
    if (odg == null) {
      setError("M9129",new Object[] { getOdgname()});
      return;
    }
    // A graph with apiUpdate false refuses every command, the read-only queries included.
    if (!odg.apiUpdate) {
      setError("M9128",new Object[] {getOdgname()});
      return;
    }
    // The outer finally releases the lock on every path, including the early returns for the four
    // non-transactional commands.
    odg.getLock(this);
    try {
      switch (getCommand()) { // commands that are non-transactional
      case CmdQueryOrphans:
        setList(odg.findIsolatedObjects());
        return;
      case CmdQueryAll:
        setList(odg.queryAll());
        return;
      case CmdSnapshot:
        odg.takeSnapshot((DaedalusRequest)this);
        return;
      case CmdCopyodg:
        odg.copy((DaedalusRequest)this);
        return;
      default:
        break;
      }
      odg.beginSession();
      boolean commit = false;
      try {
        // processCommand returns true whenever it does not throw, so the session commits even
        // after a refused delete or edge change; rollback happens only on an exception.
        commit = processCommand(odg);
      } finally {
        if (commit) {
          odg.commit();
        } else {
          odg.rollback();
        }
      }
    } catch (InvalidEdgeException e) {
      // Exceptions become request errors: an invalid edge reports the edge type, and a missing
      // object reports e.errorObject with the graph name.
      setError("M9117",new Object[] {getEdgetype()});
    } catch (NoSuchObjectException e) {
      setError("M9130",new Object[] {e.errorObject, getOdgname()});
    } catch (ODGFatalException e) {
      Daedalus.handleODGFatal(getID(), "ODGAdminHandler",e);
      setError("M9150",null);
    } catch (IOException e) {
      Daedalus.exception(getID(), e);
      setError("M9150",null);
    } finally {
      odg.relLock();
    }
  }

  private boolean processCommand(DaedalusODG odg)
      throws ODGFatalException, InvalidEdgeException, NoSuchObjectException {
    int cnt = 0;
    switch(getCommand()) {
    case CmdAddObject:
      odg.create(getItem1());
      setWarning("M1110",new Object[] {getItem1(), getOdgname()});
      break;
    case CmdDeleteObject:
      // A refused delete, for example because edges remain and force is off, reports M9108 with
      // the reason text.
      if(odg.deleteObject(getItem1(),getForce(),getDorphans())) {
        setWarning("M1109",new Object[] {getItem1(), getOdgname()});
      } else {
        setError("M9108",new Object[] {getItem1(),getOdgname(), "Object has existing edges and force=false"});
      }
      break;
    case CmdAddEdge:
      // addEdge takes the force flag, while deleteEdge takes the dorphans flag.
      if(odg.addEdge(getItem1(),getItem2(),getEdgetype(),getForce())) {
        setWarning("M1113",new Object[] {getItem1(),getItem2(), getOdgname()});
      } else {
        setError("M9112",new Object[] {getItem1(),getItem2(), getOdgname(), "Edge already exists"});
      }
      break;
    case CmdDeleteEdge:
      if(odg.deleteEdge(getItem1(),getItem2(),getEdgetype(),getDorphans())) {
        setWarning("M1111",new Object[] {getItem1(),getItem2(),getOdgname()});
      } else {
        setError("M9110",new Object[] {getItem1(),getItem2(),getOdgname(), "Edge did not exist"});
      }
      break;
    case CmdQueryChain:
      queryChain(odg);
      break;
    case CmdQueryDependents:
      setList(odg.getSuccessors(getItem1(),getEdgetype()));
      break;
    case CmdQueryDependencies:
      setList(odg.getPredecessors(getItem1(),getEdgetype()));
      break;
    case CmdCountDependents:
      cnt = odg.getSuccessorEdgeCount(getItem1(),getEdgetype());
      // The count is returned as the argument of message M1123 (M1122 for dependencies), sent
      // through setError.
      setError("M1123",new Object[] { Integer.toString(cnt)});
      break;
    case CmdCountDependencies:
      cnt = odg.getPredecessorEdgeCount(getItem1(),getEdgetype());
      setError("M1122",new Object[] { Integer.toString(cnt)});
      break;
    default:
      break;
    }
    return true;
  }

  private void queryChain(DaedalusODG odg)
      throws ODGFatalException, InvalidEdgeException, NoSuchObjectException {
    String[] slist = getItems();
    try {
      // All items given to -qchain are queried together. A cycle reports its objects through M9131
      // instead of a list.
      String[] blist = odg.queryDependentObjects(slist, getEdgetype());
      setList(blist);
    } catch (ODGCycleException e) {
      StringBuffer sb = StringUtil.concat(e.cycle_objects);
      setError("M9131",new Object[] { sb.toString()});
    }
  }

  private void setList(String[] list) {
    StringBuffer sb;
      // A null list is reported as an empty string in M1101.
      if (list != null) {
        sb = StringUtil.concat(list);
      } else {
        sb = new StringBuffer();
      }
      setWarning("M1101",new Object[] {sb.toString()});
  }
}
