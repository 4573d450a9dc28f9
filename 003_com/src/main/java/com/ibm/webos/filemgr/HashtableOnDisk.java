package com.ibm.webos.filemgr;

import com.ibm.webos.util.ByteArrayPlusOutputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This is a hashtable implementation.  It differs
 * from other existing hashtable implementations in that
 * its entries are allocated on disk, and the hashtable
 * operations are performed on disk as well.  The FileManager
 * package is used to create the hash header, the hash
 * table and for allocating the entries.
 */
public class HashtableOnDisk {
	HashHeader header = null;
	int tableSize = 1009;
	int cache_size = 0;
	long cache_max = 0;
	int threshold;
	AbstractFileManager filemgr = null;
	HashMap cache = null;
	long currentTable = 0;
	String filename = null;
	ExpirationList expirationList = null;

	boolean debug = false;
	public void setDebug(boolean d) {
		debug = d;
	}

	ByteArrayPlusOutputStream byteout = null;
	byte[] inbuf = null;
	HashtableInitInterface item_initialize = null;
	boolean readonly = false;

	// Set only by the conversion constructor; the file is then opened
	// read-only with the OldFileManager.
	boolean useOldFileManager = false;

	/**
	 * This is the size of a long: one bucket slot or one record next field.
	 */
	static final int indexSize = 8;
	/**
	 * This is the size of the int length that starts each record.
	 */
	static final int spaceSize = 4;
	static final int floatSize = 4;
	static final int magic = 71753045;

	static final int KEYS = 0; // iterator type: keys only
	static final int VALUES = 1; // iterator type: values only
	static final int ENTRIES = 2; // iterator type: whole entries

	// constructor private to this package... only for HT conversion
	HashtableOnDisk(String name, boolean useold) throws FileManagerException,
			ClassNotFoundException, IOException, HashtableOnDiskException {
		// This must be set before init, because init reads it to choose OldFileManager. Opening in
		// rw mode with it set throws an exception.
		useOldFileManager = true;
		// open the filemanager in R mode, since we don't generally want to
		// modify this file header and such.
		init(name, 1009, 0.75f, null, "r");
	}

	// this will use the new manager by default
	public HashtableOnDisk(String fn) throws FileManagerException,
			ClassNotFoundException, IOException, HashtableOnDiskException {
		init(fn, 1009, 0.75f, null, "rw");
	}

	// this will use the new manager by default
	public HashtableOnDisk(String fn, String mode) throws FileManagerException,
			ClassNotFoundException, IOException, HashtableOnDiskException {
		init(fn, 1009, 0.075f, null, mode);
	}

	public HashtableOnDisk(String fn, int initial_disk, float load)
			throws FileManagerException, ClassNotFoundException, IOException,
			HashtableOnDiskException {
		init(fn, initial_disk, load, null, "rw");
	}

	public HashtableOnDisk(String fn, int initial_disk, float load,
			HashtableInitInterface initfn) throws FileManagerException,
			ClassNotFoundException, IOException, HashtableOnDiskException {
		init(fn, initial_disk, load, initfn, "rw");
	}

	void init(String fn, int initial_disk, float load,
			HashtableInitInterface initfn, String mode)
			throws FileManagerException, ClassNotFoundException, IOException,
			HashtableOnDiskException {
		filename = fn;
		tableSize = initial_disk;
		item_initialize = initfn;
		boolean needCount = false;

		if (mode.equals("r"))
			readonly = true;
		else if (mode.equals("rw"))
			readonly = false;
		else
			throw new HashtableOnDiskException("Invalid mode: " + mode);

		boolean newfile = false;
		// Existence is checked before the file manager opens the file, so newfile reflects the
		// file as it was before this call.
		File stat = new File(filename);
		if (!stat.exists())
			newfile = true;

		// open the file manager
		// if the hashtable is readonly, set the file manager to readonly
		if (readonly) {
			if (useOldFileManager) {
				filemgr = new OldFileManager(filename, false, "r");
			} else {
				filemgr = new FileManager(filename, false, "r");
			}
		} else {
			if (useOldFileManager)
				throw new HashtableOnDiskException(
						"Internal error: attempt to open OldFileManager for conversion in RW mode");
			filemgr = new FileManager(filename, false, "rw");
		}

		if (newfile) {
			// We are creating a new HashtableOnDisk
			header = new HashHeader(filemgr, magic, load, tableSize);
			header.write();
		} else {
			// HashtableOnDisk already existed on disk, we're opening it.
			header = new HashHeader(filemgr, filemgr.start());
			header.read();
			// Any file whose header does not carry magic is rejected before it is used.
			if (header.magic != magic)
				throw new HashtableOnDiskException(
						"Not a valid hash table file.");
			needCount = true;
		}

		// initialize locals
		currentTable = header.currentTable();
		tableSize = header.tableSize();
		// For an existing file, the table size and load factor come from the header, not from the
		// constructor arguments.
		threshold = (int) (header.loadFactor * tableSize);

		// Recovery runs before the count check, and it zeroes the count, which makes the recount
		// below happen.
		if (header.rehashInProgress != 0)
			recover();

		// if needed, validate internal object count
		if (header.num_objects == 0 && needCount)
			countObjects();
	}

	// Convert HashtableOnDisk objects to Hashtable objects
	static HashtableOnDisk getConversionHtod(String filename)
			throws FileManagerException, ClassNotFoundException, IOException,
			HashtableOnDiskException {
		return new HashtableOnDisk(filename, true); // must use "true" so it
		// opens with OldFileManager
	}

	public void close() throws IOException {
		header.write();
		// Storage information is saved only when the file was opened for writing.
		if (!readonly)
			filemgr.cache_free_storage_info();
		filemgr.close();
		if (cache != null)
			cache.clear();
	}

	public int size() {
		return header.num_objects;
	}

	public int tableSize() {
		return header.tableSize();
	}

	public String getFilename() {
		return filename;
	}

	public float load() {
		return header.loadFactor;
	}

	public boolean containsKey(Object key) throws FileManagerException,
			ClassNotFoundException, IOException, HashtableOnDiskException {
		// Only the key is deserialized, which is enough to test for presence.
		HashtableEntry e = findEntry(key, false);
		if (e != null) {
			return true;
		}
		return false;
	}

	public Object get(Object key) throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		if (cache != null) {
			// lets go check the cache first!
			HashtableEntry cacheentry = (HashtableEntry) cache.get(key);
			if (cacheentry != null) {
				// A cache hit is moved to the head of the list and answered without reading the
				// disk.
				expirationList.deleteElement(cacheentry);
				expirationList.insertFirst(cacheentry);
				return cacheentry.value;
			}
		}
		HashtableEntry e = findEntry(key, true);
		if (e == null) {
			return null;
		}
		return e.value;
	}

	public boolean put(Object key, Object value) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		// A null key is refused, and nothing is written.
		if (key == null) {
			return false;
		}
		mapPut(key, value, false);
		return true;
	}

	/**
	 * The threshold is checked before the key is looked up. This means a put that only replaces an
	 * existing key can also trigger a rehash. Example: with 756 objects and a threshold of 756,
	 * the next put doubles the table.
	 */
	Object mapPut(Object key, Object value, boolean retObj) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		int index = 0;
		HashtableEntry last = null;
		if (key == null)
			return null;

		// Rehash the table if the threshold is exceeded
		if (header.num_objects + 1 > threshold) {
			rehash();
		}

		// Create a new entry. We need to compute the index first.
		index = calcHashIndex(key);
		long location = calcOffset(index);
		filemgr.seek(location);
		location = filemgr.readLong();
		// first find if this key exists, and if so update value in the entry.
		HashtableEntry e = readEntry(location, index, null, retObj);
		// When retObj is false, readEntry skips the values, so the returned old value is null.
		while (e != null) {
			if (e.key.equals(key)) {
				Object old_value = e.getValue();
				long old_location = e.location;
				// With location set to 0, writeEntry allocates a new record and links the
				// predecessor or bucket to it; e.next keeps the rest of the chain. The old record
				// is freed only after that link is written.
				e.location = 0; // set location to zero so the entry will be
				// written to disk
				e.value = value;

				// writeEntry private method will use key, value, and next to
				// write the entry
				writeEntry(e);

				// we deallocate the old one
				filemgr.deallocate(old_location);

				// replacing an existing key does not change the object count

				return old_value;
			} else {
				location = e.next;
				last = e;
				e = readEntry(location, index, last, retObj);
			}
		}

		// End of chain, we will append this entry
		HashtableEntry newEntry = new HashtableEntry(key, value, index, last);
		// The new entry is appended at the tail, after last. When the bucket was empty, last is
		// null and the bucket slot itself is set.
		writeEntry(newEntry);
		// The count goes up only when a new key is written, never when an existing key is
		// replaced.
		header.incrementObjectCount();
		return null;
	}

	public boolean remove(Object key) throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		if (key == null) {
			return false;
		}
		HashtableEntry e = findEntry(key, false);
		if (e == null) {
			return false;
		}
		// lookup in cache...
		if (cache != null) {
			// The cache copy is dropped so that later calls to get do not return the removed
			// value.
			HashtableEntry cache_entry = (HashtableEntry) cache.get(key);
			if (cache_entry != null) {
				cache.remove(key);
				expirationList.deleteElement(cache_entry);
			}
		}

		return remove(e);
	}

	public Object mapRemove(Object key) throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		if (key == null) {
			return null;
		}

		HashtableEntry e = findEntry(key, true);
		if (e == null) {
			return null;
		}
		// deleted from cache
		if (cache != null) {
			HashtableEntry cache_entry = (HashtableEntry) cache.get(key);
			if (cache_entry != null) {
				cache.remove(key);
				expirationList.deleteElement(cache_entry);
			}
		}

		Object answer = e.getValue();
		if (!remove(e))
			answer = null;
		return answer;
	}

	public void clear() throws IOException, EOFException, FileManagerException {
		for (int i = 0; i < tableSize; i++) {
			// get the masked index into the hashtable
			filemgr.seek(calcOffset(i));
			long location = filemgr.readLong();

			// walk the append chain deallocating.
			while (location != 0) {
				// The next field is read before the record is deallocated, because freed space
				// must not be read.
				filemgr.seek(location + 4);
				long next = filemgr.readLong();
				filemgr.deallocate(location);
				location = next;
			}
			// zero out location in hashtable
			writeHashIndex(i, 0);
		}
		// reset our count
		header.num_objects = 0;
		header.markDirty();
		return;
	}

	public void iterateObjects(HashtableAction action) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		walkHash(action, true);
	}

	public void iterateKeys(HashtableAction action) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		walkHash(action, false);
	}

	/**
	 * The cache is kept in least-recently-used order, with the most recent entry at the head of
	 * expirationList. When adding a key would go past cache_max, the tail entry is evicted first.
	 */
	void updateCache(Object key, HashtableEntry value, boolean replace)
			throws HashtableOnDiskException {
		if (cache == null)
			return;
		// is there already an object with this name??
		HashtableEntry cache_value = (HashtableEntry) cache.get(key);
		// if not lets put it in the cache..
		if (cache_value == null) {
			// if the cache is full, purge last element of the list
			if (cache.size() + 1 > cache_max) {
				HashtableEntry old_value = expirationList.deleteLast();
				cache.remove(old_value.key);
			}
			cache.put(key, value);
			expirationList.insertFirst(value);
		} else {
			// When replace is false, the entry already in the map is kept, and only its place in
			// the list changes.
			if (replace) {
				cache.remove(key);
				cache.put(key, value);
			}
			// since cache_value is already in cache move it to head of list
			expirationList.deleteElement(cache_value);
			expirationList.insertFirst(value);
		}
	}

	/*-------------------------------------------------------------------------
	 * Internal methods
	 *-----------------------------------------------------------------------*/

	// delete entry 'e' from the table and from the disk
	private boolean remove(HashtableEntry e) throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		// Update the predecessor (or table entry)

		if (e == null)
			throw new HashtableOnDiskException("remove: null entry.");

		// 1...get the current hash index location.
		if (e.previous == null) {
			// no previous value, so physical location is in hash
			// table
			if (e.next == 0) {
				// the hash index is now pointing nowhere
				writeHashIndex(e.hash, 0);
			} else {
				// the hash index is pointing to the next
				writeHashIndex(e.hash, e.next);
			}
		} else {
			// update the previous entry next field
			e.previous.next = e.next;
			// The predecessor's next is rewritten on disk before the entry is freed, so the chain
			// never points at released space.
			updateNext(e.previous);

		}

		// decrement the object count
		header.decrementObjectCount();
		// finally deallocate the entry space on disk
		filemgr.deallocate(e.location);
		e.location = 0;
		return true;
	}

	private void writeHashIndex(int index, long value) throws IOException {
		long diskloc = calcOffset(index);
		filemgr.seek(diskloc);
		filemgr.writeLong(value);
	}

	private long calcOffset(int hashindex) {
		// Each bucket slot is an 8-byte address. Example: index 3 is at currentTable + 24.
		return currentTable + (hashindex * indexSize);
	}

	// used to update the next field without writing everything else in the
	// entry to disk
	private void updateNext(HashtableEntry e) throws IOException, EOFException {
		// This writes only the 8-byte next field and skips the 4-byte length. The cached copy is
		// updated as well, because walkHash and the iterator follow next from cached entries.
		filemgr.seek(e.location + spaceSize); // seek to the 'next' field of entry,
		// skipping length
		filemgr.writeLong(e.next);

		// write changes to e to cache also...
		if (cache != null) {
			HashtableEntry cachedE = (HashtableEntry) cache.get(e.key);
			if (cachedE != null)
				cachedE.next = e.next;
		}
	}

	// Use the Java Hashtable hash function
	private int calcHashIndex(Object obj) {
		// Masking the sign bit makes the index non-negative for any hashCode. Example: -1 becomes
		// 2147483647, and 2147483647 % 1009 = 695.
		return (obj.hashCode() & 0x7FFFFFFF) % tableSize;
	}

	// update or write an entry in place
	private void updateEntry(HashtableEntry entry) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException {
		if (byteout == null)
			byteout = new ByteArrayPlusOutputStream(500);
		else
			byteout.reset();
		// write the key and value to the ByteOutputStream
		ObjectOutputStream out = new ObjectOutputStream(byteout);
		out.writeObject(entry.key);
		out.writeObject(entry.value);
		out.close();
		byte[] data = byteout.getTheBuffer();
		int count = byteout.size();

		// allocate file manager space if not allocated already
		if (entry.location == 0) {
			// A record is a 4-byte length, an 8-byte next address, and then the serialized key and
			// value. Example: 200 bytes of data needs an allocation of 212.
			entry.location = filemgr.allocate(count + spaceSize + indexSize);
		}

		filemgr.seek(entry.location);

		filemgr.writeInt(count);
		filemgr.writeLong(entry.next);
		filemgr.write(data, 0, count);

		// don't let the byte array get too big
		if (count > 100000) {
			// The shared buffer is dropped after a record over 100000 bytes, so a single large
			// value does not keep that memory alive.
			byteout = null;
		}

	}

	// write the entire entry to the disk
	private void writeEntry(HashtableEntry entry) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException {
		// Write the entry in place, which results in allocation if new
		updateEntry(entry);

		// add new entry to chain or set in table
		if (entry.previous == null) {
			// add the new entry to the hash table
			writeHashIndex(entry.hash, entry.location);
		} else {
			// link the previous entry, which already exists on disk,
			// to this entry
			HashtableEntry lastentry = entry.previous;
			lastentry.next = entry.location;
			updateNext(lastentry);
		}
	}

	// free up the disk space used by an entry.
	private void deallocate(HashtableEntry entry) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		if (entry.location == 0)
			throw new HashtableOnDiskException(
					"deallocate:  space not allocated.");
		filemgr.deallocate(entry.location);
		// set location to zero...
		entry.location = 0;
	}
	
	// given an index, return the list of objects in that
	// bucket. Should only be used by interactive tools.
	Object[] getBucket(int bi) throws IOException, EOFException,
			FileManagerException, HashtableOnDiskException {
		if (bi >= tableSize) {
			throw new HashtableOnDiskException("getBucket: index " + bi
					+ " is too large");
		}

		long location, next = 0;
		int len = 0;
		Vector objects = new Vector(10);

		location = calcOffset(bi);
		filemgr.seek(location);
		next = filemgr.readLong();

		while (next != 0) {
			filemgr.seek(next);
			len = filemgr.readInt();
			next = filemgr.readLong();
			byte[] buf = new byte[len];
			// Each element is the raw serialized key and value of one record, without the length
			// and next fields. When the bucket is empty, the method returns null.
			filemgr.read(buf); // fills up the whole buffer
			objects.add(buf);
		}

		if (objects.size() > 0)
			return objects.toArray();
		return null;
	}

	// Interactive tools will want to update a bucket.
	// Allocate a new chain for the given objects and point
	// the bucket at it.
	void putBucket(int bi, Object[] objects) throws IOException, EOFException,
			FileManagerException, HashtableOnDiskException {

		if (bi >= tableSize) {
			throw new HashtableOnDiskException("putBucket: index " + bi
					+ " is too large");
		}
		if (objects == null || objects.length == 0)
			return;

		long location = calcOffset(bi);
		long next = 0, addr = 0;
		byte[] nextobj, curobj = null;

		// allocate new chain...
		nextobj = (byte[]) objects[0];
		// Each record is allocated before the previous one is written, so that previous record's
		// next can hold its address. The last record gets 0 as its next.
		next = filemgr.allocate(nextobj.length + spaceSize + indexSize);
		// set start of bucket in hashtable to this new space
		filemgr.seek(location);
		filemgr.writeLong(next);

		int numobjects = objects.length;
		for (int i = 0; i < numobjects; i++) {
			curobj = nextobj;
			addr = next;
			if (i + 1 < numobjects) {
				nextobj = (byte[]) objects[i + 1];
				// Allocate continuation address
				next = filemgr.allocate(nextobj.length + spaceSize + indexSize);
			} else {
				// final entry, set next to zero
				next = 0;
			}
			// write this one: length, next pointer, data
			filemgr.seek(addr);
			// Each record uses the same layout as updateEntry: length, then next, then data.
			filemgr.writeInt(curobj.length);
			filemgr.writeLong(next);
			filemgr.write(curobj);
		}
	}

	private HashtableEntry readEntry(long location, int index,
			HashtableEntry previous, boolean both) throws IOException,
			EOFException, FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		if (location == 0)
			return null;

		filemgr.seek(location);
		int len = filemgr.readInt();
		long next = filemgr.readLong();

		// allocate input buffer, reuse it if space is available
		if (inbuf == null || inbuf.length < len)
			inbuf = new byte[len];
		// inbuf is reused and only ever grows. For that reason, the stream below is bounded by len
		// and not by inbuf.length.
		filemgr.read(inbuf); // this should read the entire buffer
		ByteArrayInputStream bytein = new ByteArrayInputStream(inbuf, 0, len);
		ObjectInputStream in = new ObjectInputStream(bytein);
		Object value = null;
		Object key = in.readObject();
		// When both is false, only the key is deserialized and the value stays null.
		if (both)
			value = in.readObject();
		in.close();
		bytein.close();

		// do not hold onto an input buffer this big
		if (len > 100000)
			inbuf = null;

		HashtableEntry e = new HashtableEntry(location, key, value, next,
				previous, index);
		return e;
	}

	// finds and returns entry based on key passed
	private HashtableEntry findEntry(Object key, boolean both)
			throws IOException, EOFException, FileManagerException,
			ClassNotFoundException, HashtableOnDiskException {
		// initialize stuff
		if (key == null)
			return null;
		int index = calcHashIndex(key);
		long location = calcOffset(index);

		// get to the beginning of the hash entry
		filemgr.seek(location);
		location = filemgr.readLong();
		if (location == 0)
			return null; // the bucket is empty
		// get the first entry
		HashtableEntry answer = readEntry(location, index, null, both);

		// Each entry read here records the previous one, so remove can unlink it from its
		// predecessor.
		while (!answer.key.equals(key)) {
			location = answer.next;
			if (location == 0)
				return null; // entry does not exist
			answer = readEntry(location, index, answer, both);
		}
		return answer;
	}

	public java.util.Iterator iterator() {
		return new HTODIterator(VALUES);
	}

	public java.util.Iterator keyIterator() {
		return new HTODIterator(KEYS);
	}

	public java.util.Iterator entryIterator() {
		return new HTODIterator(ENTRIES);
	}

	/**
	 * The iterator walks the buckets in order and follows each chain. It stops after max objects,
	 * where max is the count at the time it was created.
	 */
	private class HTODIterator implements Iterator {
		// bucket index when we're iterating through the hash table looking for
		// the
		// next object, this is the next bucket to look at.
		int next = 0;
		// type is KEYS, VALUES or ENTRIES
		int type = VALUES;
		int objects_returned = 0;
		int max = header.num_objects;
		// entry for getting the next object in a chain
		HashtableEntry prevEntry = null;

		HTODIterator(int t) {
			type = t;
		}

		public boolean hasNext() {
			return (objects_returned < max) ? true : false;
		}

		public Object next() throws HashtableOnDiskException {
			Object answer = null;
			try {
				prevEntry = getNextEntry(prevEntry);
			} catch (Exception e) {
				throw new HashtableOnDiskException("Problem in iterator.", e);

			}

			// A cached copy replaces the entry read from disk. Its next field is kept in step by
			// updateNext.
			if (cache != null) {
				// get the cached object...
				HashtableEntry cachedE = (HashtableEntry) cache
						.get(prevEntry.key);
				if (cachedE != null)
					prevEntry = cachedE;
			}

			if (prevEntry == null)
				throw new NoSuchElementException(
						"HashtableOnDisk iterator has no more objects.");
			objects_returned++;

			switch (type) {
			case KEYS:
				answer = prevEntry.key;
				break;
			case VALUES:
				answer = prevEntry.value;
				break;
			case ENTRIES:
				answer = prevEntry;
				break;
			default:
				throw new HashtableOnDiskException(
						"Internal problem in iterator: unknown type");
			}

			return answer;
		}

		public void remove() {
			throw new IllegalStateException(
					"Remove not supported for HashtableONDisk iterator");
		}

		HashtableEntry getNextEntry(HashtableEntry e) throws IOException,
				FileManagerException, EOFException, HashtableOnDiskException,
				ClassNotFoundException {
			HashtableEntry answer = null;
			if (e != null && e.next != 0) {
				answer = readEntry(e.next, 0, e, true);
			} else {
				// When the chain ends, scanning resumes at bucket next, which is advanced once for
				// each bucket examined.
				answer = getNextEntry();
			}
			return answer;
		}

		HashtableEntry getNextEntry() throws IOException, FileManagerException,
				EOFException, HashtableOnDiskException,
				ClassNotFoundException {
			HashtableEntry e = null;

			for (int i = next; i < tableSize; i++) {
				next++;
				filemgr.seek(calcOffset(i));
				long location = filemgr.readLong();
				e = readEntry(location, 0, null, true);
				if (e != null)
					break;
			}

			return e;
		}
	}

	// call back to execute on with walkHash
	private void walkHash(HashtableAction action, boolean both)
			throws IOException, EOFException, FileManagerException,
			ClassNotFoundException, HashtableOnDiskException {
		// traverse hash tables bucket by bucket
		for (int i = 0; i < tableSize; i++) {
			// get the masked index into the hashtable
			filemgr.seek(calcOffset(i));
			long location = filemgr.readLong();
			// read the entry from disk
			HashtableEntry e = readEntry(location, 0, null, both);

			// walk the append chain
			while (e != null) {
				// A cached entry stands in for the disk copy, and the walk then follows that
				// entry's next field.
				if (cache != null) {
					HashtableEntry cachedE = (HashtableEntry) cache.get(e.key);
					if (cachedE != null)
						e = cachedE;
				}
				Object obj = null;
				if (both)
					obj = e.value;
				// Any exception from the action is rethrown as a HashtableOnDiskException, and the
				// walk stops there.
				try {
					action.execute(e.key, obj);
				} catch (Exception xcp) {
					throw new HashtableOnDiskException("HashtableAction: "
							+ xcp.toString());
				}

				// get the next in the chain
				e = readEntry(e.next, 0, e, both);
			}
		}
	}

	/*-------------------------------------------------------------------------
	 * Maintenance Tools:
	 *-----------------------------------------------------------------------*/

	class ListAction implements HashtableAction {

		PrintWriter out = null;

		ListAction(PrintWriter o) {
			out = o;
		}

		public boolean execute(Object k, Object o) throws IOException {
			out.println(k.toString());
			return true;
		}
	}

	public void listfiles(PrintWriter o) throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		ListAction act = new ListAction(o);
		walkHash(act, false);
	}

	public void analyzeHash(boolean full) throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		// for headers
		long true_location = 0;
		int header_size = 0;
		int physical_size = 0;

		// everyone else
		int totalsize = 0;

		// get the header size value
		true_location = filemgr.start() - spaceSize;
		// The int just before an allocated address is read as the size of that block.
		filemgr.seek(true_location);
		header_size = filemgr.readInt();

		// dump the state of the Filemgr
		System.out.println("--------------------------------------------------");
		System.out.println("FileManager information:");
		System.out.println("--------------------------------------------------");
		filemgr.dump_memory();
		filemgr.dump_disk_memory(filename);
		filemgr.show_stats();
		System.out.println("\n\n");

		// dump the hash header
		System.out.println("--------------------------------------------------");
		System.out.println("Header information:\n");
		System.out.println("--------------------------------------------------");
		System.out.println("Header location = " + true_location);
		System.out.println("Header size = " + header_size);
		System.out.println("Magic string = " + header.magic);
		System.out.println("currentTablePtr = " + header.currentTablePtr);
		System.out.println("num_objects = " + header.num_objects);
		System.out.println("loadFactor = " + header.loadFactor);
		System.out.println("rehashInProgress = " + header.rehashInProgress);
		System.out.println("currentTablePtr = " + header.currentTablePtr);
		if (header.tableLocation[0] == 0) {
			System.out.println("Hashtable[0] is empty\n");
		} else {
			System.out.println("Hashtable[0].tableSize = "
					+ header.tableSize[0]);

			true_location = header.tableLocation[0] - spaceSize;
			filemgr.seek(true_location);
			physical_size = filemgr.readInt();
			System.out.println("Hashtable[0] physical location, size = "
					+ true_location + " " + physical_size);
		}

		if (header.tableLocation[1] == 0) {
			System.out.println("Hashtable[1] is empty\n");
		} else {
			System.out.println("Hashtable[1].tableSize = "
					+ header.tableSize[1]);

			true_location = header.tableLocation[1] - spaceSize;
			filemgr.seek(true_location);
			physical_size = filemgr.readInt();
			System.out.println("Hashtable[1] physical location, size = "
					+ true_location + " " + physical_size);
		}

		// okay... now we dump key and mapping stats.
		System.out.println("--------------------------------------------------");
		for (int i = 0; i < tableSize; i++) {
			// get the masked index into the hashtable
			filemgr.seek(calcOffset(i));
			long location = filemgr.readLong();
			// read the entry from disk
			true_location = location - spaceSize;
			HashtableEntry e = readEntry(location, 0, null, true);
			int bucketSize = 0;
			Vector one_bucket = new Vector(10, 10);

			// walk the append chain
			System.out.println("Bucket " + i + " starts:");
			while (e != null) {

				// get buffered, I mean actual size
				filemgr.seek(true_location);
				// bufferedsize is the allocator's block size, while objectsize is the record's own
				// length field.
				int bufferedsize = filemgr.readInt();

				// get actual object size, which include header size
				filemgr.seek(e.location);
				int objectsize = filemgr.readInt();

				// add it to the tally!
				totalsize++;

				bucketSize++;
				System.out.println(".\t Entry = [loc(" + true_location
						+ ") bufsize(" + bufferedsize + ") objsize("
						+ objectsize + ") ] " + e.key.toString());
				if (full) {
					// need to be able to handle all datatypes!
					System.out.println(" \t Data is class "
							+ e.value.getClass().getName());
					if (e.value.getClass().getName().equals("[B")) {
						System.out.println(" \t Data = "
								+ new String((byte[]) e.value));
					} else {
						System.out.println(" \t Data = " + e.value.toString());
					}
				}
				System.out.println(" \t ----------------------------------------------");

				// get the next in the chain
				true_location = e.next - spaceSize;
				e = readEntry(e.next, 0, e, true);
			}
			System.out.println("Bucket " + i + " ends, size= " + bucketSize
					+ "\n");
		}
		System.out
				.println("Total objects in the hashtable = " + totalsize);
		return;
	}

	// address, size, index
	class AnalyzeStruct {
		// the object or key
		Object object;

		// buffered size, actual size
		int buffersize, objectsize;

		long location;

		AnalyzeStruct(Object o, long loc, int bs, int os) {
			object = o;
			buffersize = bs;
			objectsize = os;
			location = loc;
		}

	}

	private void countObjects() throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {
		System.out
				.print("Hashtable " + filename+ " was not closed properly.  Validating ");
		header.num_objects = 0;

		// Create our action
		HashtableAction act = new HashtableAction() {
			public boolean execute(Object k, Object o) throws IOException {
				// A dot is printed for every 100 entries counted.
				if (header.num_objects % 100 == 0)
					System.out.print(".");
				header.incrementObjectCount();

				if (item_initialize != null) {
					item_initialize.initialize(k, o);
				}
				return true;
			}
		};

		// call walkHash on the action; values are only needed for initialization
		if (item_initialize == null)
			walkHash(act, false);
		else
			walkHash(act, true);

		// The recounted total is written to disk right away.
		header.write();
		System.out.println("done.\n");
	}

	// allocate a new table, rehash old entries into
	// the new table and switch to the new table.
	private void rehash() throws IOException, EOFException,
			FileManagerException, ClassNotFoundException,
			HashtableOnDiskException {

		// Create new table slots
		int new_table_size = tableSize * 2;
		// The new slots are allocated cleared, so every new bucket starts as 0, which means empty.
		// The prepend logic in rehashAllEntries depends on this.
		long new_table = filemgr.allocateAndClear(new_table_size * indexSize);
		
		// Mark rehash as in progress. If system fails in the middle, we will
		// check on initialization for partially completed rehash.
		header.setRehashFlag(1);
		// The flag is set to 1 before the new table is recorded. That way any crash after this
		// point is seen at open, because init calls recover when rehashInProgress is not 0.
		header.initNewTable(new_table_size, new_table);
		
		// now call the method that goes through the table and update the
		// entries with new hash values.
		rehashAllEntries(new_table, new_table_size);
	}
	
	/**
	 * Moves every entry of the current table into the new one, bucket by bucket, and then switches
	 * tables. Each entry is put at the head of its new bucket, so the order of a chain is reversed
	 * in the new table. The rehash flag is updated around each move so that recover can repair a
	 * crash that happens in the middle of one move.
	 */
	void rehashAllEntries(long new_table, int new_table_size) throws IOException,
	ClassNotFoundException, FileManagerException, HashtableOnDiskException {
// If we crash, the rehash flag will indicate partially completed rehash. But we
// have to validate the consistency of the table.

if (debug)
System.out.print("Rehashing");
// The loop reads the head of each old bucket again on every pass, because each moved entry is
// unlinked from that head. Because of this, a resumed rehash simply continues with the entries
// that are still left in the current table.
for (int i = 0; i < tableSize; i++) {
// get the masked index into the hashtable
long location = calcOffset(i);
filemgr.seek(location);

// read the entry from disk
location = filemgr.readLong();
HashtableEntry e = readEntry(location, 0, null, false);
long new_next = 0;

// walk the append chain, prepending each entry to the new list
while (e != null) {
// This hashes the same way as calcHashIndex, but against the new size. Example: with a hashCode of
// 2020, the old index is 2020 % 1009 = 2 and the new index is 2020 % 2018 = 2.
int newindex = (e.key.hashCode() & 0x7FFFFFFF) % new_table_size;
long diskloc = new_table + (newindex * indexSize);

// if the location on disk is non-zero, it points to an object
// which needs to go into a chain.
filemgr.seek(diskloc);
// new_next is the entry this one will be placed in front of. When it is non-zero it is saved in
// the rehash flag first, so that recovery can put it back as the bucket head. A flag of 1 means
// that no head was displaced.
new_next = filemgr.readLong();
if (new_next != 0)
header.setRehashFlag(new_next);
// put this entry into the beginning of the chain
filemgr.seek(diskloc);
// From this write until line 1056 the entry is reachable from both tables.
filemgr.writeLong(e.location);

// the next step is dangerous - we change the next field
// of the existing entry. If we crash here, the hash table
// is corrupt.

// The rehash flag indicates that the hashtable is inconsistent,
// and it tells us how to fix the table. The rehash flag is set
// to contain the address of the object which this object was
// inserted before in the new table, or "1" if the new table
// was empty.

// Set table entry to e's next in the list
filemgr.seek(calcOffset(i));
// The old bucket now starts at the entry that followed the moved one. This has to be done before
// e.next is overwritten, so the rest of the old chain is kept.
filemgr.writeLong(e.next);

// Update the entry on disk to point to the original head
// of the list.
long tempnext = e.next;
// tempnext keeps the old successor, because e.next is about to be replaced by the link into the
// new chain.
e.next = new_next;
// After this write the move is complete, and the flag is set back to 1.
updateNext(e);

// The entry has been moved; reset the rehash flag.
header.setRehashFlag(1);

// get the next in the chain
e = readEntry(tempnext, 0, null, false);
if (debug)
System.out.print(".");
}
}

// replace the current table with the new one and write the header
header.swapTables();

// The locals are refreshed only after swapTables, so calcOffset keeps using the old table for the
// whole walk.
currentTable = new_table;
tableSize = new_table_size;
// Example: with a load factor of 0.75, going from 1009 to 2018 buckets raises the threshold from
// 756 to 1513.
threshold = (int) (header.loadFactor * tableSize);
if (debug)
System.out.println("done");
return;
}

	// The hashtable was not properly closed. We must fix it before it is
	// used again, or else bad things might happen.
	void recover() throws HashtableOnDiskException, FileManagerException,
			ClassNotFoundException, IOException, EOFException {
		if (debug)
			System.out.println("Hashtable recover starts");

		boolean done = false;
		// The count is zeroed so that init recounts the entries afterwards, since init calls
		// countObjects when the count is 0 on an existing file.
		header.num_objects = 0;

		// When one table slot is empty, the crash happened before the new table was recorded. No
		// entry had been moved, so the flag is cleared and nothing else is repaired.
		if (header.tableLocation[0] == 0) {
			if (header.currentTablePtr != 1) {
				throw new HashtableOnDiskException(
						"Cannot recover hashtable, current table pointer is invalid.");
			}
			if (header.tableLocation[1] == 0) {
				throw new HashtableOnDiskException(
						"Cannot recover hashtable, no valid table pointers.");
			}
			// we have a partial rehash, partial table creation.
			filemgr.deallocate(header.tableLocation[0]);
			header.tableLocation[0] = 0;
			header.tableSize[0] = 0;
			done = true;
		} else if (header.tableLocation[1] == 0) {
			if (header.currentTablePtr != 0) {
				throw new HashtableOnDiskException(
						"Cannot recover hashtable, current table pointer is invalid.");
			}
			if (header.tableLocation[0] == 0) {
				throw new HashtableOnDiskException(
						"Cannot recover hashtable, no valid table pointers.");
			}
			// we have a partial rehash, partial table creation.
			filemgr.deallocate(header.tableLocation[1]);
			header.tableLocation[1] = 0;
			header.tableSize[1] = 0;
			done = true;
		}

		if (done) {
			if (debug)
				System.out
						.println("Recovery ended - previous rehash did not enter critical section.");
			header.num_objects = 0;
			header.rehashInProgress = 0;
			header.write();
			return;
		}

		// If both tables are valid, we must resume the rehash. The incomplete
		// rehash is indicated by the value of the rehashInProgress address.

		// get the alternate table being rehashed into
		long newtable = header.alternateTable();
		int newsize = header.alternateSize();

		if (debug)
			System.out.println("Clearing inconsistencies");
		// call clearInconsistencies to repair the partially moved entry
		clearInconsistencies(newtable, newsize);

		if (debug)
			System.out.println("Resuming rehash.");
		rehashAllEntries(newtable, newsize);

	}

	void clearInconsistencies(long newtable, int newsize) throws IOException,
			EOFException, ClassNotFoundException, FileManagerException,
			HashtableOnDiskException {
		// Walk the new table; entries still found in the current table are
		// remnants of the interrupted rehash and get unlinked from the new one.

		header.currentTable();
		header.tableSize();

		// A new bucket whose head equals the flag value has not yet received the entry that was
		// being moved. In that case only the flag is reset.
		for (int i = 0; i < newsize; i++) {

			// get the value in the new table
			long diskloc = newtable + (i * indexSize);
			filemgr.seek(diskloc);
			long location = filemgr.readLong();

			if (header.rehashInProgress == location) {
				// this was an intermediate state. We're okay. Make sure the
				// rehash
				// flag is set to reflect the next value, which can be EMPTY=1
				header.setRehashFlag(1);
				return;
			}

			// read the entry from disk
			HashtableEntry e = readEntry(location, 0, null, false);

			while (e != null) {
				// find entry in CURRENT table
				HashtableEntry oe = findEntry(e.key, false);
				// The key is already gone from the current table, so the entry was unlinked from
				// its old bucket. Its next field on disk may still point into the old chain.
				if (oe == null) {
					// since the object is not in the current table, check the
					// chain one deep
					if (e.next == 0) {
						// the entire chain is not in old table.
						// header should already have the rehashInProgress
						// set to the location.
						if (header.rehashInProgress != 1)
							e.next = header.rehashInProgress;
						// When the flag is 1 the next field stays 0. Otherwise it takes the
						// displaced head that was saved in the flag.
						updateNext(e);
						header.setRehashFlag(1);
						return;
					} else {
						// We must check the next chain object, to see if all
						// are in
						// the current table.
						HashtableEntry ne = readEntry(e.next, 0, null, false);
						oe = findEntry(ne.key, false);
						// The next entry still belongs to the current table, so e.next is still
						// the old link. It is replaced with the displaced head, or with 0 when the
						// flag is 1.
						if (oe != null) {
							// fix this entry, and break out, rehash state is
							// fine.
							if (header.rehashInProgress == 1)
								e.next = 0;
							else
								e.next = header.rehashInProgress;
							updateNext(e);
							header.setRehashFlag(1);
							return;
						}
						// object is not current table, continue looking
						e = readEntry(e.next, 0, null, false);
					}
				} else {
					// the object is in the current table, it needs to be
					// cleared from the new one.

					filemgr.seek(diskloc);
					// The entry is still in the current table, so it was written into the new
					// bucket before being unlinked from the old one. The new bucket head goes back
					// to the displaced entry, or to 0 when the flag is 1.
					if (header.rehashInProgress == 1)
						filemgr.writeLong(0);
					else
						// delete that entry!
						filemgr.writeLong(header.rehashInProgress);

					// our work is done here; now just set the rehashflag at the
					// default empty state
					header.setRehashFlag(1);
					return;
				}
			}
		}

		// If we make it this far, the table looks good
		return;
	}

	public static void main(String[] args) {
		String filename = null;
		boolean full = false;

		if (args.length == 1) {
			filename = args[0];
			full = false;
		} else if (args.length == 2) {
			filename = args[0];
			if (args[1].equals("-full"))
				full = true;
			else
				System.out.println("filemgr.HashtableOnDisk <fn> [-full]");
		} else {
			System.out.println("filemgr.HashtableOnDisk <fn> [-full]");
		}

		System.out.println("filename = " + filename);
		System.out.println("full = " + full);

		try {
			// The file is opened read-only for analysis.
			HashtableOnDisk ht = new HashtableOnDisk(filename, "r");
			ht.analyzeHash(full);
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace(System.err);
		}
	}
}
