package com.ibm.webos.odg;

import com.ibm.webos.filemgr.HashtableAction;
import com.ibm.webos.filemgr.StringHashKey;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

//This is the action to perform for all entries in the map.
//It prints the depth of each object.
class
DepthAction
implements HashtableAction
{
	HashMap objects;
	ODG odg;
	int edge_type;
	PrintWriter out;
	HashMap visited;

	DepthAction(HashMap objects, ODG odg, int edge_type, PrintWriter out)
	{
		this.objects = objects;
		this.odg = odg;
		this.edge_type = edge_type;
		this.out = out;
		visited = new HashMap();
	}

	void markVisited(DepthCounter obj)
	{
		visited.put(obj.key, obj);
	}

	/**
	 * Depth counters persist in objects across calls, so a node already reached from an earlier
	 * entry is printed without recomputing. Only the marks are cleared after each entry.
	 */
	public
	boolean execute(Object key, Object obj)
	{
		try {
			//Don't compute again if this has been visited.
			DepthCounter depthc = (DepthCounter) objects.get(key);
			if (depthc == null) {
				String s = key.toString();
				ODG odg = this.odg;
				//Ignore the ODG's information object.
				if (s.equals("@#$odginfo$#@")) {
					return true;
				}

				DependObject dobj = (DependObject) obj;
				// The graph link of a deserialized entry is transient and must be restored before
				// its edges are read.
				dobj.restoreVolatile(this.odg);
				depthc = new DepthCounter((StringHashKey) key, objects, this);
				depthc.getDepth(this.odg, dobj, edge_type);
			}

			out.println(depthc.toPrint());

			//Clear the mark on all objects that were marked.
			Iterator it = visited.values().iterator();
			while (it.hasNext()) {
				DepthCounter dc = (DepthCounter) it.next();
				dc.clearMark();
				it.remove();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		return true;
	}
}
