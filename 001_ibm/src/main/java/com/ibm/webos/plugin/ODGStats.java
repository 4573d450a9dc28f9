package com.ibm.webos.plugin;

import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.odg.ODGCounter;

/**
 *  ODGStats contains statistics used for the ODG Manager
 */
public class ODGStats extends Stats {
   /**
    * Constructor: Initializes Stats object
    *
    */
   public ODGStats(String name) {
      // The type is set after super(name), so it replaces whatever the Stats constructor assigned.
      super(name);
      type="odg";
   }

   /** ODG Counter: Fetch Object */
   public long fetchObjectCount = 0;

   /** ODG Counter: Create Object */
   public long createObjectCount = 0;

   /** ODG Counter: Delete Object */
   public long deleteObjectCount = 0;

   /** ODG Counter: Add Edge */
   public long addEdgeCount = 0;

   /** ODG Counter: Delete Edge */
   public long deleteEdgeCount = 0;

   /** ODG Counter: Commit */
   public long commitCount = 0;

   /** ODG Counter: Rollback */
   public long rollbackCount = 0;

   /** ODG Counter: Exists */
   public long existsCount = 0;

   /** ODG Counter: Lookup Edge */
   public long lookupEdgeCount = 0;

   /** ODG Counter: Find Changed Objects */
   public long findChangedObjectsCount = 0;

   /** ODG Counter: Query Dependent Objects */
   public long queryDependentObjectsCount = 0;

   /** ODG Counter: Query All */
   public long queryAllCount = 0;

   /** ODG Counter: Get Predecessor */
   public long getPredecessorCount = 0;

   /** ODG Counter: Get Successor */
   public long getSuccessorCount = 0;

   /** ODG Counter: Find Isolated Object */
   public long findIsolatedObjectCount = 0;

   /**
    * Copies ODGCounter statistics into the STats object.
    * Resets ODGCounter to 0
    *
    * @param oc   ODGCounter object to get statistics from
    */
   public void getStatsFromOdg(ODGCounter oc) {
      // Copy and reset both happen under oc's lock. Any update that also locks oc lands either
      // before the copy or after the reset, so it is never lost between them.
      synchronized (oc) {
         // Because oc is reset after copying, these fields hold counts since the previous call,
         // not running totals. For example, 5 fetches then a call, then 3 more fetches and another
         // call, reports 3.
         fetchObjectCount = oc.fetchObjectCount;
         createObjectCount = oc.createObjectCount;
         deleteObjectCount = oc.deleteObjectCount;
         addEdgeCount = oc.addEdgeCount;
         deleteEdgeCount = oc.deleteEdgeCount;
         commitCount = oc.commitCount;
         rollbackCount = oc.rollbackCount;
         existsCount = oc.existsCount;
         lookupEdgeCount = oc.lookupEdgeCount;
         findChangedObjectsCount = oc.findChangedObjectsCount;
         queryDependentObjectsCount = oc.queryDependentObjectsCount;
         queryAllCount = oc.queryAllCount;
         getPredecessorCount = oc.getPredecessorCount;
         getSuccessorCount = oc.getSuccessorCount;
         findIsolatedObjectCount = oc.findIsolatedObjectCount;

         // The reset must stay after the copy. Reversing the order would report zeros and drop the
         // real counts.
         oc.reset(); // zero out the counts
      }
   }

   /**
    * Returns <code>String</code> representing stats data.
    *
    * @return  String representing stats data
    */
   public String toString() {
      // The keys are short forms such as get-pred and find-changed, not the field names. Renaming
      // one changes the emitted format.
      return super.toString() 
         + delim + "fetch-object=" + fetchObjectCount
         + delim + "create-object=" + createObjectCount
         + delim + "delete-object=" + deleteObjectCount
         + delim + "add-edge=" + addEdgeCount
         + delim + "delete-edge=" + deleteEdgeCount
         + delim + "commit=" + commitCount
         + delim + "rollback=" + rollbackCount
         + delim + "exists=" + existsCount
         + delim + "lookup-edge=" + lookupEdgeCount
         + delim + "find-changed=" + findChangedObjectsCount
         + delim + "query-dependent=" + queryDependentObjectsCount
         + delim + "query-all=" + queryAllCount
         + delim + "get-pred=" + getPredecessorCount
         + delim + "get-succ=" + getSuccessorCount
         + delim + "find-isolated=" + findIsolatedObjectCount;
   }
}
// End of Class
