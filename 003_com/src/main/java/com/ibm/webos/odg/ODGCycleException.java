/*
 * Reports a cycle in the dependence graph, carrying the string forms of the objects outside and
 * inside the cycle.
 */
package com.ibm.webos.odg;

public class ODGCycleException extends Exception {
        public String[] non_cycle_objects;
        public String[] cycle_objects;

	/**
	 * Both arrays and every element must be non-null, since each element is converted with
	 * toString().
	 */
	public ODGCycleException(Object[] freeobjects, Object[] cycleobjects) {
		super("Cycle occurred in Object Dependence Graph");
		non_cycle_objects= new String[freeobjects.length];
		cycle_objects= new String[cycleobjects.length];
		for (int i=0;i<freeobjects.length;i++)
			non_cycle_objects[i]= freeobjects[i].toString();
                for (int i=0;i<cycleobjects.length;i++)
                        cycle_objects[i]=cycleobjects[i].toString();
	}
}
