package com.ibm.webos.odg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  A container for the BuildObjects made from DependObject trees. Objects
 *  are held as unassigned until they are placed in the cycle map or in the
 *  non-cycle (build) map, and both maps can be returned as object arrays
 *  for processing.
 */

class TraversalList {
	ODG odg;
    Object[] build_objects;
    Object[] cycle_objects;
    Map ncl;
    HashMap cl;
	HashMap unassigned;
	int depth = 0;

	TraversalList(ODG odg) {
		this.odg = odg;
    }
    
    public void init()
    	throws ODGFatalException {
       	// init must run before any other method; until then the maps are null and lookups throw
       	// NullPointerException.
       	ncl = new HashMap(30);
       	cl = new HashMap(30);  
       	unassigned = new HashMap(10);
    }

    public void saveSuccessor(BuildObject me, BuildObject successor) {}
       
    public boolean cycleFound() {
		return (cl.size() > 0);
    }

	/**
	 * Objects that are still unassigned do not count as found.
	 */
	public boolean objectsFound() {
		return (cl.size() > 0 || ncl.size() > 0);
	}
   
	public Map getNoncycleMap() {
		return ncl;
	}
   
    public Map getCycleMap() {
		return cl;
	}
    
    public void clear() {
    }
   
    Object[] makeObjectArray(int array_size) {
		return new Object[array_size];
	}
    
    Object objectForObjectArray(Object object) {
		return object;
	}
    
    void increaseDepth() {
		depth++;
	}
    
    void decreaseDepth() {
		depth--;
	}
    
    void initDepth() {
		depth = 0;
	}
    
    int getDepth() {
		return depth;
	}
    
    void update(BuildObject bo) {}
    
    // Returns the build object for a depend object if it is already held.
    // If not the object is created and saved as unassigned (neither in the
    // output cycle list nor in the output build list.)
	public BuildObject get(DependObject depend_object) {
		
		BuildObject build_object = find(depend_object);
		
		if (build_object == null) {
			build_object = odg.newBuildObject(depend_object, 0);
			unassigned.put(build_object.getKey(), build_object);
		}
		return build_object;
	}
	
	public BuildObject find(DependObject depend_object) {
		BuildObject build_object = null;
	    // Searched in the order non-cycle, cycle, then unassigned; the first match is returned, or
	    // null when no map holds it.
	    build_object = (BuildObject) ncl.get(depend_object.getTrueKey());
	    if (build_object == null) {
   	    	build_object = (BuildObject) cl.get(depend_object.getTrueKey());
	    }
	    if (build_object == null) {
	    	build_object = (BuildObject) unassigned.get(depend_object.getTrueKey());
	    }
	    return build_object;
	}

    public void addCycle(BuildObject build_object) {
            // The object leaves unassigned here; a key that was never there is simply ignored by
            // remove.
            unassigned.remove(build_object.getKey());
		 	cl.put(build_object.getKey(), build_object);
    }
   
    public void addNonCycle(BuildObject build_object, int topo_num) {
			build_object.setTopoNum(topo_num);
            unassigned.remove(build_object.getKey());
			ncl.put(build_object.getKey(), build_object);
    }
   
    public Object[] getCycleObjects() {
        // A new array is built on each call, sized to the map at that moment; element order
        // follows HashMap iteration, not topological number.
        cycle_objects= makeObjectArray(cl.size());
        Iterator index = cl.values().iterator();
        int i = 0;
        while (index.hasNext()) {
            cycle_objects[i++] = objectForObjectArray(index.next());
        }
        return cycle_objects;
    }   
    
    public Object[] getNoncycleObjects() {
        build_objects = makeObjectArray(ncl.size());
        Iterator index = ncl.values().iterator();
        int i = 0;
        while (index.hasNext()) {
            build_objects[i++] = objectForObjectArray(index.next());
        }
        return build_objects;
    }
    
}
