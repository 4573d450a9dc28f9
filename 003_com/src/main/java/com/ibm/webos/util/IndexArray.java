package com.ibm.webos.util;

/**
 * Array which will grow to contain arbitrarily indexed objects.
 * Provides fast access to data by at index.  The underlying array will grow
 * to contain the desired index.  The index must be non-negative.
 */
public class IndexArray {    
    /** The buffer in which the objects at each index are stored. */
    protected Object[] elements;

    /**
     * The number of valid components in this object.
     * Index 0...{@link #elementCount}-1 are the valid objects. 
     */
    protected int elementCount;

	/** the amount by which the capacity is increased when an IndexArray 
			grows*/
	protected int capacityIncrement;    
    
    /** 
     * Constructs an empty IndexArray with the specified `desired' initial
     * capacity and the specified capacity increment.
     * 
     * @param capacity - desired initial capacity 
     * @param increment - desired increment of capacity
     */
    public IndexArray(int capacity, int increment) {        
        // A capacity of 0 still works, because growth never produces less than index+1 slots.
        elements = new Object[capacity];
        capacityIncrement = increment;
    }
    
    /** 
     * Constructs an empty IndexArray with the specified `desired' initial
     * capacity.  The capacity increment will be set to 0, which will cause
     * array capacity to double when expansion is needed. 
     * 
     * @param capacity - desired initial capacity 
     */
    public IndexArray(int capacity) {
    	this(capacity, 0);
    }
    
    /** 
     * Constructs an empty IndexArray with a desired initial capacity
     * set by IndexArray as 10.
     *  
     */
    public IndexArray() {
    	this(10, 0);
    }

    /**
     * Sets the component at the specified index of the IndexArray. 
     * 
     * @param index - the index in the array 
     * @param obj - the desired component 
     */
    public Object set(int index, Object obj) {
    	if (index < 0)
    		throw new ArrayIndexOutOfBoundsException(index + " < 0");
    		
        // The array grows before the write, so any non-negative index can be set.
        if (index >= elements.length)
            ensureCapacity(index+1);

        // elementCount is one past the highest index ever set and never shrinks, even when null is
        // stored.
        if (elementCount <= index)
            elementCount = index+1;
                        
		Object oldObj = elements[index];
        elements[index] = obj;
        return oldObj;
    }
    
    /**
     * Gets the component at the specified index.
     * 
     * @param index - the index of the desired component
     */
    public Object get(int index) {
        // Only the capacity is checked here, not elementCount, so an index between elementCount
        // and the capacity returns null.
        return elements[index];
    }
	
	/**
	 * Returns a copy of the underlying array of objects.
	 */
	public Object[] getArrayCopy() {
        // The copy has exactly elementCount slots, and indexes never set in that range are null.
        Object[] arr = new Object[elementCount];
        System.arraycopy(elements, 0, arr, 0,
                     elementCount);
        return arr;
	}

	/**
	 * Ensures that the capacity will be at least minCapacity by increasing
	 * if necessary.          
	 */
	private void ensureCapacity(int minCapacity)
	{
	    int oldCapacity = elements.length;
	    Object oldData[] = elements;
	    // For example, with capacity 10, increment 0 and set(25), doubling gives 20, which is
	    // below 26, so the capacity becomes 26.
	    int newCapacity = (capacityIncrement > 0) ?
							(oldCapacity+capacityIncrement) : (oldCapacity*2);
	    if (newCapacity < minCapacity) newCapacity = minCapacity;
	    elements = new Object[newCapacity];
	    // The whole old array is copied, and the new slots start as null.
	    System.arraycopy(oldData, 0, elements, 0, oldData.length);
	}
}
