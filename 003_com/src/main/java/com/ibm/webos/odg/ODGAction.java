package com.ibm.webos.odg;

/**
 * Interface used to easily iterate thru the ODG and execute the same action on
 * each DependObject.
 **/
interface ODGAction {

	/** Executes an action on a DependObject.
	 *
	 * @param depend_object DependObject to be operated on.
	 * This cannot be null.
	 * @return true if this action should continue to be executed on other
	 * DependObject objects in this ODG; false if the action should
	 * be cancelled when it is returned on this object.
	 **/
	public boolean execute(DependObject depend_object) throws ODGFatalException;

}
