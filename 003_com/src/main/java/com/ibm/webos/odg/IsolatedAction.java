package com.ibm.webos.odg;

import java.util.ArrayList;

/**
 * Action that inserts ids of all isolated objects in the graph into list
 */
class IsolatedAction implements ODGAction {
	ArrayList answer; 

	IsolatedAction(ArrayList result) {
		this.answer= result;
	}

	/**
	 * Always returns true so every object in the graph is visited.
	 */
	public boolean execute(DependObject obj) {
		if ((obj.numEdges())==0)
			answer.add(obj.toString());
		return true;
	}
}
