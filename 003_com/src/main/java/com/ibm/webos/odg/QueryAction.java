package com.ibm.webos.odg;

/**
 * Action that gathers all the ids of objects visited and returns them for a query.
 */
class QueryAction implements ODGAction {
	String[] answer;
	int index;

	QueryAction(String[] result) {
		this.answer= result;
		this.index= 0;
	}	

	public boolean execute(DependObject depobj) {
		// answer must have room for every visited object.
		answer[index]= depobj.toString();
		index++;
		return true;
	}
}
