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
   edge implemented as a map
 */
class EdgeMap extends Edge {
 
  /** Load Factor */
  final static float loadfactor = (float).75;

  /** Disk HashTable */
  transient HashtableOnDisk disktree;

  /** The hashmap of active objects  */
  transient HashMap activeObjects;

  /** The hashmap of deleted objects  */
  transient HashMap deletedObjects;

  /** name of hashtable on disk */
  String htodname;

  /** hash table size */
  int hashsize;

  /** contains pointer to ODG object */
  private transient ODG odg;

  /** Says whether this is read-only */
  transient boolean readonly = false;

  /** number of objects */
  private transient int numobjects;

  /**
     constructor - create new edge
     @param obj new object
     @param ea array of old edges - and type of
     @param edge_type edge type
     @param type old edge type
  */
  EdgeMap(DependObject obj, EdgeArray ea, int edge_type, String type) throws ODGFatalException { 
    // Builds the table file name from the graph file name, object id, edge number and old edge
    // type; e.g. diskname "data/g.odg", id 5, edge_type 2, type "A" gives "g.odg.Edge.5.2.A" in
    // directory "data".
    try {
      odg = obj.graph;
      readonly = odg.readonly;
      
      // Slashes become the platform separator so getParent splits off the directory correctly.
      String filename = odg.diskname.replace('/', File.separatorChar);
      File odgname = new File(filename);
      String dir = odgname.getParent();
      htodname = new StringBuffer(odgname.getName()).append(".Edge.").append(obj.id).append(".").append(edge_type).append(".").append(type).toString();
      // With no parent directory the bare name is used, which resolves against the working
      // directory.
      String fullhtod = null;
      if (dir == null)
        fullhtod = htodname;
      else {
        fullhtod = new StringBuffer(dir).append(File.separatorChar).append(htodname).toString();
      }
      File checkEdge = new File(fullhtod);
      // should always be a new file
      if (checkEdge.exists()) {
        // An existing file is renamed with an ".error" suffix and reported, then the table is
        // opened at the same path.
        File savefile = new File(new StringBuffer(fullhtod).append(".error").toString());
        checkEdge.renameTo(savefile);
        odg.error(new StringBuffer("Error in DependObject.EdgeMap: file ").append(fullhtod).append(" already exists! Old file renamed to ").append(savefile).toString());
      }
      // Initial table size is twice the object's threshold; e.g. threshold 50 gives 100.
      hashsize = obj.get_threshold() * 2;
      if (readonly)
        disktree = new HashtableOnDisk(fullhtod, "r");
      else
        disktree = new HashtableOnDisk(fullhtod, hashsize, loadfactor);
      // put old edges in new tree
      numobjects = ea.size();
      // Old array edges go straight to disk, each key stored as its own value, and the count
      // starts at the array size.
      for (int i = 0; i < numobjects; i++) {
        disktree.put(ea.get(i), ea.get(i));
      }
      activeObjects = new HashMap(10);
      deletedObjects = new HashMap(10);
      // Marks the owning object as storing its edges in a map.
      obj.usesmap = true;
    } catch (IOException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    } catch(ClassNotFoundException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    }
  }

  /**
     simple constructor
  */
  EdgeMap() {
    activeObjects = new HashMap(10);
    deletedObjects = new HashMap(10);
  }
  
  /**
     Close edge map - closes the disk hashtable
     @exception IOException 
  */
  void close() throws IOException { 
    // The table is closed whether read-only or not; the field is nulled either way, so any later
    // disk access throws.
    disktree.close();
    disktree = null;
  }
  
  /**
     EdgeMap has a different way of doing puts.
     @param to Object to put in 
  */
  void put(StringHashKey to) {
    // Changes stay in memory until commit; adding cancels a pending delete of the same key. The
    // count rises on every call, even for a key already present.
    deletedObjects.remove(to);
    activeObjects.put(to, to);
    numobjects++;
  }

  /**
     remove an object
     @param to key to remove 
  */
  void remove(StringHashKey to) {
    // Removing cancels a pending add and queues a disk delete; the count drops on every call.
    activeObjects.remove(to);
    deletedObjects.put(to, to);
    numobjects--;
  }

  /**
     @exception ODGFatalException for any IO problems
  */
  void commit() throws ODGFatalException {
    try {
      boolean debug = odg.debugCommit();
      if (debug)
        odg.log("Starting to commit edges.");
      // Adds are written before deletes; put and remove each take the key out of the other map, so
      // no key is in both.
      if (activeObjects.size() > 0) {
        Iterator iter = activeObjects.values().iterator();
        while (iter.hasNext()) {
          Object obj = iter.next();
          disktree.put(obj, obj);
          if (debug)
            odg.log(new StringBuffer("\t Writing edge ").append(obj.toString()).toString());
        }
      }
      if (deletedObjects.size() > 0) {
        Iterator iter = deletedObjects.values().iterator();
        while (iter.hasNext()) {
          Object obj = iter.next();
          disktree.remove(obj);
          if (debug)
            odg.log(new StringBuffer("\t Deleting edge ").append(obj.toString()).toString());
        }
      }
      // Pending maps are cleared only after every disk write succeeds; on IOException they stay
      // queued.
      activeObjects.clear();
      deletedObjects.clear();
      if (debug)
        odg.log("Commit edges done.");
    } catch (IOException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    } catch (ClassNotFoundException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    }
  }
  
  /**
     Do a rollback 
  */
  void rollback() { 
    if (odg.debugCommit())
      odg.log("Rolling back edges");
    // Only pending changes are dropped; numobjects keeps what put and remove made it until
    // restoreVolatile reads it from disk.
    activeObjects.clear();
    deletedObjects.clear();
  }

  /** @return true */
  boolean isMap() { return true; }

  /** @return false */
  boolean isArray() { return false; }

  /** Return edge size 
      @return the edge size
  */
  int size() {
    return numobjects;
  }

  /**
    Restore transient fields and reopen the disk hashtable
    @param g graph to restore to 
  */
  void restoreVolatile(ODG g) throws ODGFatalException { 
    // Path is rebuilt from the serialized htodname and the directory of the given graph's file.
    odg = g;
    
    readonly = odg.readonly;
    String odgfile = g.diskname.replace('/', File.separatorChar);
    File odgname = new File(odgfile);
    
    String dir = odgname.getParent();
    String fullhtod = odgname.getName();
    fullhtod = null;
    if (dir == null)
      fullhtod = htodname;
    else
      fullhtod = new StringBuffer(dir).append(File.separatorChar).append(htodname).toString();
    try {
      // A writable reopen uses the existing table, with no size or load arguments.
      if (readonly)
        disktree = new HashtableOnDisk(fullhtod, "r");
      else
        disktree = new HashtableOnDisk(fullhtod);
      activeObjects = new HashMap(10);
      deletedObjects = new HashMap(10);
      // Pending maps are empty, so the disk table holds the whole edge set.
      numobjects = disktree.size();
    } catch (IOException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    } catch (ClassNotFoundException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    }
    if (odg.debugCommit())
      odg.log("restoreVolatile called on EdgeMap");
  }

  /**
     @param k Key of object to return
     @return true if key is in this edge
     @exception ODGFatalException Any fatal exception
  */
  boolean containsKey(StringHashKey k) throws ODGFatalException {
    try {
      // A pending delete hides the key even if it is on disk; pending adds are checked before
      // disk.
      if (deletedObjects.containsKey(k))
        return false;
      else 
        return activeObjects.containsKey(k) || disktree.containsKey(k);
    } catch (IOException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    } catch (ClassNotFoundException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    }
  }

  private void writeObject(ObjectOutputStream out) throws ODGFatalException {
    // Records entries over load factor, e.g. 300 / 0.75 = 400; taken before commit, so pending
    // changes are not counted.
    hashsize = (int)((float)disktree.size() / loadfactor);
    try {
      // Pending changes are flushed first so the disk table matches what is serialized.
      commit();
      out.defaultWriteObject();
    } catch (IOException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    }
  }

  private void readObject(ObjectInputStream in) throws ODGFatalException { 
    try {
      // Transient fields are not restored here; restoreVolatile must run before the edge is used.
      in.defaultReadObject();
    } catch (IOException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    } catch (ClassNotFoundException e) {
      throw new ODGFatalException("Cannot create EdgeMap: " + e.toString());
    }
  }

  protected void finalize() {
  }
  
  Iterator iterator() {
    return new EdgeIterator();
  }

  /**
     Iterator over edges
  */
  private class EdgeIterator implements Iterator {

    /** regular iterator */
    Iterator iterator = null;

    /** has to peek ahead to enter next */
    HashtableEntry peek = null;

    /** used when in commit */
    boolean usingCommitIterator = false;
    
    /**
     * With pending adds, those are returned first, then disk entries not shadowed by a pending add
     * or delete; otherwise only the filtered disk entries.
     */
    EdgeIterator() {
      if (activeObjects.size() > 0) {
        iterator = activeObjects.values().iterator();
        usingCommitIterator = true;
      } else {
        iterator = disktree.entryIterator();
      }
    }

    public boolean hasNext() {
      boolean answer = false;
      if (usingCommitIterator) {
        answer = iterator.hasNext();
      } else {
        // Skips disk entries already returned as pending adds or pending deletes; the match is
        // kept in peek so repeated hasNext calls do not advance.
        if (peek == null) {
          do {
            if (iterator.hasNext()) {
              peek = (HashtableEntry)iterator.next();
              StringHashKey key = (StringHashKey)peek.getKey();
              if (activeObjects.get(key) != null)
                peek = null;
              else if (deletedObjects.get(key) != null)
                peek = null;
              else
                answer = true;
            } else
              break;
          } while (answer == false);
        } else
          answer = true;
      }
      return answer;
    }

    public Object next() {
      Object answer = null;
      if (usingCommitIterator) {
        answer = iterator.next();
        // After the last pending add, switches to the disk iterator so disk entries follow.
        if (!iterator.hasNext()) {
          // reset iterator to be on disk
          iterator = disktree.entryIterator();
          usingCommitIterator = false;
        }  
      } else {
        if ((peek == null) && (!hasNext()))
          throw new NoSuchElementException("EdgeIterator: no more objects");
        answer = peek.getValue();
        peek = null;
      }  
      return answer;
    }

    public void remove() {
      throw new IllegalStateException("Remove not supported for EdgeMap iterator");
    }
  }


}
