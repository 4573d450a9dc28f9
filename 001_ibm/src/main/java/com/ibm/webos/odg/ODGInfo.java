package com.ibm.webos.odg;

import com.ibm.webos.filemgr.HashtableInitInterface;

import java.io.Serializable;

/**
   Internal class to handle ODG information in hashtable
*/

class ODGInfo implements Serializable, HashtableInitInterface {
  
  /**
   Constructor
  */
  ODGInfo(ODG o) {
    odg = o;
    edge_types = null;
    current_depend_object = 0L;
  }
  
  ODGInfo(ODG o, EdgeType e) {
    odg = o;
    edge_types = e;
    current_depend_object = 0L;
  }

  /** restore the current depend object id and the edge types into the graph */
  void restore(ODG odg, ODGInfo initial) {
    if (odg.debugGeneral()) {
      odg.log(new StringBuffer("Restoring odginfo\n initial.current_depend_object = ").append(initial.current_depend_object).append(" current_depend_object = ").append(current_depend_object).toString());
      odg.log(new StringBuffer("Edges:").append(edge_types.toString()).toString());
    }
    // The scanned maximum is taken only if initialize ran for at least one entry; otherwise the
    // stored value stays.
    if (initial.initialized)
      current_depend_object = initial.current_depend_object;
    odg.edge_types = edge_types;
  }

  /**
     Called for each hashtable entry during initialization. Just check for
     largest depend_object id; every entry other than the odginfo entry
     is treated as a depend object.
     @param k Key
     @param value depend object
  */
  public void initialize(Object k, Object value) {
    if (odg.debugGeneral())
      System.out.println(new StringBuffer("Initializing from -").append(k.toString()).toString());
    // The entry under the fixed info key is skipped; every other value must be a DependObject or
    // the cast throws.
    if (!k.equals("@#$odginfo$#@")) {
      DependObject v = (DependObject)value;
      // Ends as the largest id among all entries, or 0 if none is above it.
      if (v.id > current_depend_object)
        current_depend_object = v.id;
    }
    initialized = true;
  }

  /** transient so not saved */
  transient boolean initialized = false;

  /** owning graph */
  transient ODG odg;

  /** magic number */
  short magic = 7175;

  /** current largest depend object */
  long current_depend_object;

  /** edge type definitions */
  EdgeType edge_types;


}
