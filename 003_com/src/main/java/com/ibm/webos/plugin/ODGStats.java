package com.ibm.webos.plugin;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.odg.ODGCounter;

/**
 * ODGStats provides performance statistics for ODGPluggables in WebOS,
 * in the form of a single line.  
 */
public class ODGStats extends Stats {

/**
 * Constructor - sets the name (stanza primary tag)
 */
 public ODGStats(String tag) {
  super(tag);
  // The type tag "odg" sets these lines apart from those of other Stats producers.
  type = "odg";
 }

 /**
  * fetch object count
  */
 public long fetchObjectCount    = 0;

 /**
  * create object count
  */
 public long createObjectCount   = 0;

 /**
  * delete object count
  */
 public long deleteObjectCount   = 0;

 /**
  * add edge count
  */
 public long addEdgeCount        = 0;

 /**
  * delete edge count
  */
 public long deleteEdgeCount     = 0;

 /**
  * commit count
  */
 public long commitCount         = 0;

 /**
  * rollback count
  */
 public long rollbackCount       = 0;

 /**
  * exists count
  */
 public long existsCount         = 0;

 /**
  * lookup edge count
  */
 public long lookupEdgeCount     = 0;

 /**
  * find changed objects count
  */
 public long findChangedObjectsCount = 0;

 /**
  * query dependant objects count
  */
 public long queryDependentObjectsCount = 0;

 /**
  * query all count
  */
 public long queryAllCount          = 0;

 /**
  * get predecessor count
  */
 public long getPredecessorCount    = 0;

 /**
  * get successor count
  */
 public long getSuccessorCount      = 0;

 /**
  * find isolated object count
  */
 public long findIsolatedObjectCount = 0;

 /**
  * Get statistics from odg counter object and reset its counters. 
  * @param counterObject object that contains counters
  */
 public void getStatsFromOdg (ODGCounter counterObject) {
   // The copy and the reset happen under the counter object's lock. An increment synchronized on
   // the same object therefore cannot land between them and be lost. The values cover the time
   // since the previous reset.
   synchronized (counterObject) {
     fetchObjectCount = counterObject.fetchObjectCount;
     createObjectCount = counterObject.createObjectCount;
     deleteObjectCount = counterObject.deleteObjectCount;
     addEdgeCount  = counterObject.addEdgeCount;
     deleteEdgeCount = counterObject.deleteEdgeCount;
     commitCount = counterObject.commitCount;
     rollbackCount = counterObject.rollbackCount;
     existsCount = counterObject.existsCount;
     lookupEdgeCount = counterObject.lookupEdgeCount;
     findChangedObjectsCount = counterObject.findChangedObjectsCount;
     queryDependentObjectsCount = counterObject.queryDependentObjectsCount;
     queryAllCount = counterObject.queryAllCount;
     getPredecessorCount = counterObject.getPredecessorCount;
     getSuccessorCount = counterObject.getSuccessorCount;
     findIsolatedObjectCount = counterObject.findIsolatedObjectCount;
     // The reset must stay inside the synchronized block, after every field has been copied.
     counterObject.reset();
   }
 }

 /**
  * Generate a string representation of this object's state.
  */
 public String toString () {
  // Fields appear as key=value pairs in this fixed order, joined by delim. Renaming or reordering
  // a key changes the line that readers of these stats receive.
  return super.toString() + delim                                     
  /*     */ + "fetch-object=" + fetchObjectCount + delim              
  /*     */ + "create-object=" + createObjectCount + delim            
  /*     */ + "delete-object=" + deleteObjectCount + delim            
  /*     */ + "add-edge=" + addEdgeCount + delim                      
  /*     */ + "delete-edge=" + deleteEdgeCount + delim                
  /*     */ + "commit=" + commitCount + delim                      
  /*     */ + "rollback=" + rollbackCount + delim                    
  /*     */ + "exists=" + existsCount + delim                        
  /*     */ + "lookup-edge=" + lookupEdgeCount + delim                   
  /*     */ + "find-changed=" + findChangedObjectsCount + delim            
  /*     */ + "query-dependent=" + queryDependentObjectsCount + delim      
  /*     */ + "query-all=" + queryAllCount + delim                  
  /*     */ + "get-pred=" + getPredecessorCount + delim                 
  /*     */ + "get-succ=" + getSuccessorCount + delim                
  /*     */ + "find-isolated=" + findIsolatedObjectCount;            
 }

}
