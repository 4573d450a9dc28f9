/*
 * Holds public tallies of ODG operations, one long per kind of operation. Callers update the
 * fields directly. reset() zeroes the same fifteen fields the constructor does.
 */
package com.ibm.webos.odg;

/**
 * Object encapsulates the counters for different ODG operations
 */
public class ODGCounter {
	public long fetchObjectCount;
	public long createObjectCount;
	public long deleteObjectCount;
	public long addEdgeCount;
	public long deleteEdgeCount;
	public long commitCount;
	public long rollbackCount;
	public long existsCount;
	public long lookupEdgeCount;
	public long findChangedObjectsCount;
	public long queryDependentObjectsCount;
	public long queryAllCount;
	public long getPredecessorCount;
	public long getSuccessorCount;
	public long findIsolatedObjectCount;
	
	/**
	 * Any new counter must be zeroed both here and in reset(), or the two will disagree.
	 */
	public ODGCounter() {
		fetchObjectCount= 0;
		createObjectCount= 0;
		deleteObjectCount= 0;
		addEdgeCount= 0;
		deleteEdgeCount= 0;
		commitCount= 0;
		rollbackCount= 0;
		existsCount= 0;
		lookupEdgeCount= 0;
		findChangedObjectsCount= 0;
		queryDependentObjectsCount= 0;
		queryAllCount= 0;
		getPredecessorCount= 0;
		getSuccessorCount= 0;
		findIsolatedObjectCount= 0;
	}

	/**
	 * Readings taken after this call count from zero; nothing else about the object changes.
	 */
	public void reset() {
		fetchObjectCount= 0;
                createObjectCount= 0;
                deleteObjectCount= 0;
                addEdgeCount= 0;
                deleteEdgeCount= 0;
                commitCount= 0;
                rollbackCount= 0;
                existsCount= 0;
                lookupEdgeCount= 0;
                findChangedObjectsCount= 0;
                queryDependentObjectsCount= 0;
                queryAllCount= 0;
                getPredecessorCount= 0;
                getSuccessorCount= 0;
                findIsolatedObjectCount= 0;
	}
}
