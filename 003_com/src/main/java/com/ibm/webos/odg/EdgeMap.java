package com.ibm.webos.odg;

import com.ibm.webos.filemgr.HashtableEntry;
import com.ibm.webos.filemgr.HashtableOnDisk;
import com.ibm.webos.filemgr.StringHashKey;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
  This class implements a dependent object's edge as a hashtable stored
  on disk, in which every key is mapped to itself.
  <p>
  Additions and removals are kept in memory until the transaction
  commits, at which point they are written to the disk table.
*/
class EdgeMap extends Edge {

	static final float loadfactor= 0.75f;

	// This hashtable is used instead of an array when we have many objects 
	// in the edge.  It is a dynamic hashtable stored on disk.
	transient HashtableOnDisk disktree;

	// New objects to be added and/or committed are kept here, until the
	// transaction successfully commits or aborts.
	transient HashMap activeObjects;
	transient HashMap deletedObjects;

	// This flag is initialized to false.
	// When it is true, the disk table is opened read-only.
	transient boolean readonly= false;

	// The number of objects in the edge.
	transient private int numobjects;

	private transient ODG odg;

	// The name of the hashtable file used to implement the edge,
	// relative to the directory of the ODG file.
	String htodname;
	int hashsize;

	/**
	 * Replaces an EdgeArray with a disk table that holds its current keys.
	 */
	EdgeMap(DependObject depobj,EdgeArray oldedge,int edgenum,String foreigndepid) throws ODGFatalException {
		try {
		odg= depobj.graph;
		readonly= odg.readonly;
		// The graph's file name is used for identifying unique file names
		// for the hashtable files.
		String gidname= odg.diskname.replace('/',File.separatorChar);
		File gidfile= new File(gidname);
		String parentdir= gidfile.getParent();
		String gidprefix= gidfile.getName();
		// Example: ODG file "dir/g.odg", object id 12, edge 3, foreign id "x" gives
		// "g.odg.Edge.12.3.x" in dir.
		htodname= gidprefix+".Edge."+depobj.id+"."+edgenum+"."+foreigndepid;
		String fullhtodname=null;
		if (parentdir == null)
			fullhtodname= htodname;
		else fullhtodname=parentdir+File.separatorChar+htodname;
		File htodfile= new File(fullhtodname);
		// A leftover table with this name is moved aside to "<name>.error" before a new one is
		// created.
		if (htodfile.exists()) {
			// recovery code....
			File newhtodfile= new File(fullhtodname+".error");
			htodfile.renameTo(newhtodfile);
			odg.error("Error in DependObject.EdgeMap: file "+fullhtodname
				+" already exists! Old file renamed to "+newhtodfile);
		}
		// the initial size of the tree is based on the object's threshold
		int threshold= depobj.get_threshold();
		// Example: a threshold of 50 gives 100 initial buckets.
		hashsize= threshold*2;
		if (readonly)
			disktree= new HashtableOnDisk(fullhtodname,"r");
		else disktree= new HashtableOnDisk(fullhtodname,hashsize,loadfactor);
		int size= oldedge.size();
		numobjects= size;
		// The old entries go straight to the disk table, not through activeObjects, so rollback
		// never drops them.
		for (int i=0; i<size; i++) {
			disktree.put(oldedge.get(i),oldedge.get(i));
		}
		activeObjects= new HashMap(10);
		deletedObjects= new HashMap(10);
		depobj.usesmap= true;
		} catch(IOException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
		} catch(ClassNotFoundException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
		}
	}

	/**
	 * odg and disktree stay null here; restoreVolatile must run before the edge is used.
	 */
	EdgeMap() {
		activeObjects= new HashMap(10);
                deletedObjects= new HashMap(10);
	}

	/**
	 * The table is closed whether read-only or not.
	 */
	void close() throws IOException {
		disktree.close();
		disktree= null;
	}

	// This method records the fact that a new arc on the edge will exist.
	// This "addition" actually becomes part of the edge topology after
	// a successful commit operation occurs.
	void put(StringHashKey key) {
		// A key is kept in at most one of the two pending maps, so a later put cancels an earlier
		// remove.
		deletedObjects.remove(key);
		activeObjects.put(key,key);
		numobjects++;
	}

        // This method records the fact that an arc on the edge will be removed.
        // This "removal" actually becomes part of the edge topology after
        // a successful commit operation occurs.
        void remove(StringHashKey key) {
                activeObjects.remove(key);
                deletedObjects.put(key,key);
		// numobjects already counts pending changes, so size() includes uncommitted arcs.
		numobjects--;
        }

	// The number of objects already reflects the pending operations,
	// so no counter updates are done here.
	void commit() throws ODGFatalException {
		try {
			boolean debug= odg.debugCommit();
			if (debug) 
				odg.log("Starting to commit edges.");
			// The pending maps never share a key, so writing additions before deletions gives the
			// same result as the reverse.
			if (activeObjects.size()>0) {
				for (Iterator ait= activeObjects.values().iterator();
				ait.hasNext();) {
					Object o= ait.next();
					disktree.put(o,o);
					if (debug)
						odg.log("\t Writing edge "+o.toString());
				}
			}
			if (deletedObjects.size()>0) {
				for (Iterator dit= deletedObjects.values().iterator();
				dit.hasNext();) {
					Object o= dit.next();
					disktree.remove(o);
					if (debug)
						odg.log("\t Deleting edge "+o.toString());
				}
			}
			// The maps are cleared only after every disk write succeeded; on an IOException the
			// pending changes stay.
			activeObjects.clear();
			deletedObjects.clear();
			if (debug)
				odg.log("Commit edges done.");
		} catch(IOException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                } catch(ClassNotFoundException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                }
	}

	// If something aborts, the pending changes are abandoned.
	void rollback() {
		if (odg.debugCommit())
			odg.log("Rolling back edges");
		activeObjects.clear();
		deletedObjects.clear();
		numobjects= disktree.size();
	}

	boolean isMap() {
		return true;
	}

	boolean isArray() {
		return false;
	}

	int size() {
		return numobjects;
	}

	/**
	 * Rebuilds the transient state after deserialization, reopening the existing table next to the
	 * ODG file.
	 */
	void restoreVolatile(ODG odgparam) throws ODGFatalException {
		odg= odgparam;
		readonly= odg.readonly;
		// The hashtable file lives in the same directory as the ODG file.
		String gidname= odg.diskname.replace('/',File.separatorChar);
		File gidfile= new File(gidname);
		String parentdir= gidfile.getParent();
		String fullhtodname= null;
		if (parentdir == null)
			fullhtodname= htodname;
		else fullhtodname= parentdir+File.separatorChar+htodname;
		try {
			if (readonly)
				disktree= new HashtableOnDisk(fullhtodname,"r");
			else disktree= new HashtableOnDisk(fullhtodname);
			activeObjects= new HashMap(10);
			deletedObjects= new HashMap(10);
			// Pending maps were flushed by writeObject, so the disk count is the full size.
			numobjects= disktree.size();
		} catch(IOException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
		} catch(ClassNotFoundException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
		}
		if (odg.debugCommit())
			odg.log("restoreVolatile called on EdgeMap");
	}

	boolean containsKey(StringHashKey key) throws ODGFatalException {
		try {
			// A pending removal hides a disk entry, so deletedObjects is checked first.
			if (deletedObjects.containsKey(key)) return false;
			else if (activeObjects.containsKey(key)) return true;
			else return disktree.containsKey(key) ? true : false;
		} catch(IOException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                } catch(ClassNotFoundException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                }
	}

	private void writeObject(ObjectOutputStream out) throws ODGFatalException {
		// Example: 300 entries on disk at load 0.75 gives a hashsize of 400.
		hashsize= (int) (disktree.size()/loadfactor);
		try {
			// Pending changes are flushed first, because only htodname and hashsize are written
			// and the maps are transient.
			commit();
			out.defaultWriteObject();
		} catch(IOException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                }
	}
	/**
	 * Only htodname and hashsize come back; restoreVolatile reopens the table.
	 */
	private void readObject(ObjectInputStream in) throws ODGFatalException {
		try {
			in.defaultReadObject();
		} catch(IOException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                } catch(ClassNotFoundException e) {
			throw new ODGFatalException("Cannot create EdgeMap: "+e.toString());
                }
	}

	protected void finalize() {
	}

	Iterator iterator() {
		return new EdgeIterator();
	}

	/*
		This iterator is for stepping thru the key objects in an edge
	*/
	private class EdgeIterator implements Iterator {
		Iterator iterator= null;
		HashtableEntry peek= null;
		boolean usingCommitIterator= false;

		EdgeIterator() {
			// The active objects set should be looked at first, because
			// these are objects that have not yet committed to disk.
			if (activeObjects.size()>0) {
				iterator= activeObjects.values().iterator();
				usingCommitIterator= true;
			}
			else iterator= disktree.entryIterator();
		}

		// Disk entries that are pending addition or deletion are skipped.
		public boolean hasNext() {
			// The switch to the disk iterator happens in next(), after the last pending addition
			// is returned.
			if (usingCommitIterator)
				return iterator.hasNext();
			// peek holds an entry found by hasNext until next() takes it, so repeated hasNext
			// calls skip nothing.
			if (peek == null) {
			 while (iterator.hasNext()) {
			   peek= (HashtableEntry) iterator.next();
			   StringHashKey key= (StringHashKey) peek.getKey();
			   // A key that is also pending addition was already returned from activeObjects.
			   if (activeObjects.get(key) != null) {
				   peek= null;
				   continue;
			   }
			   // Keys pending removal are hidden.
			   if (deletedObjects.get(key) != null) {
				   peek= null;
				   continue;
			   }
			   return true;
			 }
			 return false;
			} else return true;
		}

		public Object next() {
			Object o= null;
			if (usingCommitIterator) {
			   Object current= iterator.next();
			   if (!iterator.hasNext()) {
				iterator= disktree.entryIterator();
				usingCommitIterator= false;
			   }
			   return current;
			}
			if (peek == null)
			  if (!hasNext())
				throw new NoSuchElementException("EdgeIterator: no more objects");
			o= peek.getValue();
			peek= null;
			return o;
                }

		public void remove() {
                        throw new IllegalStateException("Remove not supported for EdgeMap iterator");
		}
	}
}
