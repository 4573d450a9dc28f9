package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.util.HashMap;

//Computes the depth of an object along edges of one type.
//A node with no successor edges has depth zero.
class
DepthCounter
{
	String key;
	int depth;
	int state;
	HashMap objects;
	DepthAction action;

	static final int NOMARK = 0;
	static final int UNASSIGNED = 1;
	static final int ASSIGNED = 2;
	static final int CYCLE = 3;

	// constructor
	DepthCounter(StringHashKey key, HashMap objects, DepthAction act)
	{
		this.key = key.toString();
		this.objects = objects;
		action = act;
		depth = 0;
		state = NOMARK;

		// Registers itself before any recursion. A path that comes back to this key then finds the
		// existing counter instead of recursing forever.
		objects.put(key, this);
	}

	boolean visited()
	{
		if (state != NOMARK) {
			// --- 1 or above implies marked. ---
			return true;
		}
		return false;
	}

	boolean unassigned()
	{
		if (state == UNASSIGNED) {
			return true;
		}
		return false;
	}

	boolean assigned()
	{
		if (state == ASSIGNED) {
			return true;
		}
		return false;
	}

	boolean cycle()
	{
		if (state == CYCLE) {
			return true;
		}
		return false;
	}

	int getMark()
	{
		return state;
	}

	void clearMark()
	{
		state = NOMARK;
	}

	void markCycle()
	{
		state = CYCLE;
		// Every mark is recorded in the action so it can be cleared after each top-level object.
		action.markVisited(this);
	}

	void markAssigned()
	{
		state = ASSIGNED;
		action.markVisited(this);
	}

	void markUnassigned()
	{
		state = UNASSIGNED;
		action.markVisited(this);
	}

	String toPrint()
	{
		return key + " " + depth;
	}


	//------------------------------------------------------------

	void getDepth(ODG odg, DependObject dobj, int edge_type)
	{
		try {
			DependObject[] succs =
				dobj.getSuccessorObjects(edge_type);
			int length = 0;
			if (succs == null) {
				// No successors; depth is zero.
				depth = 0;
				length = 0;
			}
			else {
				// Any node with successors starts at 1 and then adds the largest successor depth.
				// For A->B->C: C is 0, B is 1, A is 2.
				depth++;
				length = succs.length;
			}

			markUnassigned();

			int maxdepth = 0;
			for (int i=0; i<length; i++) {
				DependObject succ = succs[i];
				StringHashKey succkey = succ.getTrueKey();

				// Visited?
				DepthCounter dc = (DepthCounter) objects.get(succkey);
				if (dc == null) {
					// Nope.
					dc = new DepthCounter(succkey, objects, action);
					dc.getDepth(odg, succ, edge_type);
				}
				else {
					// Yes -- and unassigned? Then we have a cycle.
					if (dc.unassigned()) {
						// A successor that is still unassigned is on the current recursion path,
						// so its depth is not final.
						dc.markCycle();
						System.out.println("Cycle detected: object " + key +
							"embedding object " + succkey.toString());
					}
				}

				// New max distance?
				if (dc.depth > maxdepth) {
					maxdepth = dc.depth;
				}
			}
			// Assigned? Left marked as a cycle when a successor path led back here.
			if (unassigned()) {
				markAssigned();
			}
			depth = depth + maxdepth;
		}

		catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

}
