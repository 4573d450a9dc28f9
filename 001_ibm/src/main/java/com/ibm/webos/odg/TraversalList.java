package com.ibm.webos.odg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
   These are used in traversals.
*/

class TraversalList {

  /** Map of nodes that dont cycle */
  Map ncl;

  /** Map of objects in cycle  */
  HashMap cl;

  /** hashmap of objects not yet assigned */
  HashMap unassigned;

  /** build objects */
  Object[] build_objects;

  /** cycle objects */
  Object[] cycle_objects;

  /** ODG */
  ODG odg;

  /** traversal level */
  int depth=0;
  
  TraversalList(ODG odg) {
    this.odg = odg;
  }

  /**
   * Must run before any other method; the maps are null until then.
   */
  public void init() throws ODGFatalException {
    // map for non-cycle objects
    ncl = new HashMap(30);
    
    // maps for cycle and not yet assigned objects
    cl = new HashMap(30);
    unassigned = new HashMap(10);
  }

  public void saveSuccessor(BuildObject obj, BuildObject successor) {
 
  }

  public boolean cycleFound() {
    // Any entry in cl means a cycle was found.
    if (cl.size() > 0)
      return true;
    else
      return false;
  }
  
  public boolean objectsFound() {
    if (cl.size() > 0 || ncl.size() > 0)
      return true;
    else
      return false;
  }
  
  public Map getNoncycleMap() {
    return ncl;
  }
  
  public Map getCycleMap() {
    return cl;
  }

  public void clear() {

  }

  Object[] makeObjectArray(int size) {
    return new Object[size];
  }

  Object objectForObjectArray(Object obj) {
    return obj;
  }

  void increaseDepth() { depth++; }
  void decreaseDepth() { depth--; }
  void initDepth() { depth = 0; }
  int getDepth() { return depth; }
  void update(BuildObject obj) {}

  /** returns a buildobject from a depend object */
  public BuildObject get(DependObject dobj) {
    // Each depend object gets at most one BuildObject per traversal: one found in any of the three
    // maps is reused, otherwise a new one with 0 is created and parked in unassigned.
    BuildObject answer = find(dobj);
    if (answer == null) {
      answer = odg.newBuildObject(dobj, 0);
      unassigned.put(answer.getKey(), answer);
    }  
    return answer;
  }

  public BuildObject find(DependObject obj)  {
    BuildObject answer = null;
    // Lookup uses getTrueKey while the maps are filled with getKey, so both keys must be equal for
    // entries to be found.
    answer = (BuildObject)ncl.get(obj.getTrueKey());
    if (answer == null) {
      answer = (BuildObject)cl.get(obj.getTrueKey());
    }    
    
    if (answer == null) {
      answer = (BuildObject)unassigned.get(obj.getTrueKey());
    }
    return answer;
    }
    
   /**
    * Moving an object into the cycle map takes it out of unassigned.
    */
   public void addCycle(BuildObject obj) {
    // remove from unassigned list   
    unassigned.remove(obj.getKey());
    cl.put(obj.getKey(), obj);
  }
    
  /** add a BuildObject to the non-cycle list */
  public void addNonCycle(BuildObject obj, int topo_num) {
    // The topological number is set before the object is stored, so it is never in ncl without
    // one.
    obj.setTopoNum(topo_num);
    // remove from unassigned list   
    unassigned.remove(obj.getKey());
    ncl.put(obj.getKey(), obj);
  }

  /** get cycle objects */
  public Object[] getCycleObjects() {
    int cl_size = cl.size();
    // A new array is built on every call, in HashMap order rather than topological order;
    // makeObjectArray and objectForObjectArray let a subclass change the element type.
    cycle_objects = makeObjectArray(cl_size);
    Iterator iter = cl.values().iterator();
 
    int i = 0;
    while (iter.hasNext()) {
      cycle_objects[i++] = objectForObjectArray(iter.next());
    }
    return cycle_objects;
  }

  /** list of build objects */
  public Object[] getNoncycleObjects() {
    
    int ncl_size = ncl.size();
    build_objects = makeObjectArray(ncl_size);
    Iterator iter = ncl.values().iterator();
    int i = 0;
    while (iter.hasNext()) {
      build_objects[i++] = objectForObjectArray(iter.next());
    }
    return build_objects;
  }

}
