package com.ibm.webos.odg;

/*
	This action asks each object to write its snapshot.
*/
class SnapshotAction implements ODGAction {

	public boolean execute(DependObject depobj) throws ODGFatalException {
		// The object's result is passed on, so false from snapshot stops the walk.
		return depobj.snapshot();
	}
}
