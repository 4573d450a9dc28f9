package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.util.Iterator;
import java.util.NoSuchElementException;

/*
        This class implements an edge as a fixed-size array of StringHashKeys.
        When an edge grows past the threshold of a DependObject, the
        EdgeMap class is used instead and keeps the edge on disk.
*/
class EdgeArray extends Edge {
	/**
	 * Count of filled slots; entries always sit packed in indices 0 to size-1.
	 */
	int size;		
	StringHashKey edges[];
	
	/**
	 * The capacity is fixed here and never grows.
	 */
	EdgeArray(int initialsize) {
		edges= new StringHashKey[initialsize];
		size= 0;
	}

	/**
	 * The caller must keep size below the capacity, or this throws ArrayIndexOutOfBoundsException.
	 */
	void put(StringHashKey id) {
		edges[size++]= id;
	}

	StringHashKey get(int index) {
                if (index < size)
                        return edges[index];
                else return null;
        }

	// a linear search is performed to remove the key
	void remove(StringHashKey id) {
		int i= 0;
		for (i=0; i<size; i++) {
			if (edges[i].equals(id)) {
				edges[i]=null;
				break;
			}
		}
		// compress reads size as the old end, so it must run before the decrement.
		if (i<size) {
			compress(i);
			size--;
		}
	}

	// a linear search is performed to test for the key
	boolean containsKey(StringHashKey id) {
		// id must be non-null, since equals is called on it.
		int size= this.size;
                for (int i=0; i<size; i++)
			if (id.equals(edges[i]))
				return true;
                return false;
        }

	boolean isArray() {
		return true;
	}

	boolean isMap() {
		return false;
	}

	int size() {
		return size;
	}

	// shifts the entries after the given position down by one
	void compress(int position) {
		// Example: size 4, position 1 moves slots 2 and 3 down to 1 and 2, and slot 3 becomes
		// null.
		int lastold= size;
		if (position<lastold) {
			for (int i=position+1;i<lastold;i++) {
				edges[position]= edges[i];
				edges[i]= null;
				position++;
			}
		}
	}

	Iterator iterator() {
		return new Iterator() {
			int current_item= -1;
			boolean next_called= false;
			boolean remove_already_called= false;
			public boolean hasNext() {
				// Iteration stops at the first null slot, which relies on the entries being packed
				// from index 0.
				if (current_item+1 >= edges.length)
					return false;
				if (edges[current_item+1]!=null)
					return true;
				else return false;
			}	
			public Object next() {
				current_item++;
				if (current_item>=edges.length)
					throw new NoSuchElementException("EdgeArray has no more items.");
				StringHashKey id= edges[current_item];
				if (id==null)
					throw new NoSuchElementException("EdgeArray has no more items.");
				next_called= true;
				remove_already_called= false;
				return id;
			}
			public void remove() {
				if (!next_called)
					throw new IllegalStateException("EdgeArray  attempt to call remove but next() was ot called first.");
				if (remove_already_called)
					throw new IllegalStateException("EdgeArray  attempt to call remove twice on same object.");
				remove_already_called= true;
				edges[current_item]=null;
				compress(current_item);
				size--;
				// compress moved the following entry into this slot, so stepping back makes next()
				// return it.
				current_item--;		
			}
		};
	}
}
