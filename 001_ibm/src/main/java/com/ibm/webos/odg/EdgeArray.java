package com.ibm.webos.odg;

import com.ibm.webos.filemgr.StringHashKey;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
	* Holds edges as an array. When an array gets to a certain size it is
	* more efficient to use a map. That case is handled by
	* <code> EdgeMap</code> .
	*
	* Visibility is limited to the <code> com.ibm.webos.odg</code> package.
	*/
class EdgeArray extends Edge
{
	int size;
	StringHashKey[] edges;

	// -- Constructor creates empty array with a certain limit. --
	EdgeArray(int len)
	{
		edges = new StringHashKey[len];
		size = 0;
	}

	// Add an entry.
	void put(StringHashKey to)
	{
		// No bounds check here. Callers must switch to an EdgeMap before size reaches the array
		// length.
		edges[size++] = to;
	}

	// Return one of the edges.
	StringHashKey get(int index)
	{
		if (index < size) {
			return edges[index];
		}
		return null;
	}

	// Remove from the vector.
	void remove(StringHashKey to)
	{
		int i = 0;
		for (i=0; i<size; i++) {
			if (edges[i].equals(to)) {
				edges[i] = null;
				break;
			}
		}

		compress(i);
		// Precondition: the key must be present, since size is decremented regardless.
		size--;
	}

	boolean containsKey(StringHashKey k)
	{
		int len = size;
		for (int i=0; i<len; i++) {
			if (k.equals(edges[i])) {
				return true;
			}
		}
		return false;
	}

	boolean isArray()
	{
		return true;
	}

	boolean isMap()
	{
		return false;
	}

	// Return the number of entries.
	int size()
	{
		return size;
	}

	// When removing from the vector, emptied spaces must be removed.
	void compress(int start)
	{
		int len = size;
		if (start < len) {
			// Shifts later entries left one place so the live entries stay packed at the front.
			// Iteration stops at the first null.
			for (int j = start + 1; j < len; j++) {
				edges[start] = edges[j];
				edges[j] = null;
				++start;
			}
		}
	}

	// Get an iterator over the vector.
	Iterator iterator()
	{
		return new Iterator(){
			int current_item = -1;
			boolean next_called = false;
			boolean remove_already_called = false;

			// Answer is true if there is another non-null item.
			public boolean hasNext()
			{
				// Bounded by the array length, not by size, which relies on every slot at or past
				// size being null.
				if (current_item + 1 >= edges.length) {
					return false;
				}
				if (edges[current_item + 1] != null) {
					return true;
				}
				return false;
			}

			// Get the next item.
			public Object next()
			{
				current_item++;
				if (current_item >= edges.length) {
					throw new NoSuchElementException("EdgeArray has no more items.");
				}
				Object answer = edges[current_item];
				if (answer == null) {
					throw new NoSuchElementException("EdgeArray has no more items.");
				}
				next_called = true;
				remove_already_called = false;
				return answer;
			}

			// Remove the previous object after calling next(). Side effect
			// is that a new item is present in its place.
			public void remove()
			{
				if (!next_called) throw new IllegalStateException("EdgeArray  attempt to call remove but next() was ot called first.");
				if (remove_already_called) throw new
					IllegalStateException("EdgeArray  attempt to call remove twice on same object.");
				remove_already_called = true;
				edges[current_item] = null;
				compress(current_item);
				size--;
				// Steps back so the next call to next() returns the entry that compress() just
				// moved into this slot.
				current_item--;
			}
		};
	}
}
