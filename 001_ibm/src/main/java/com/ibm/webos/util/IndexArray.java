package com.ibm.webos.util;

/**
 * This class manages a partially populated array of objects. It is designed for
 * high-performance access to the array. New elements are added with the set
 * method. There is no insert or delete.
 */
public class IndexArray
{
    /**
     * Slots at or above elementCount are null, and so is any slot below it that set skipped.
     */
    protected Object []elements;     // element data
    protected int elementCount;    // number of elements
    protected int capacityIncrement;  // increase capacity by this amount
    
    public IndexArray(int initialCapacity, int capacityIncrement) {
	    elements = new Object[initialCapacity]; 
	    this.capacityIncrement = capacityIncrement;
    }

    public IndexArray(int initialCapacity) {
	    this(initialCapacity, 0);    
    }

    public IndexArray() {
	    this(10);    
    }
    
    /**
     * This method can be used to create an element at a specific index. It
     * is not thread safe and should only be used under locks.
     * @return the element previously stored in that position of the array
     */
    public Object set(int index, Object element) {
	    if(index < 0)
	        throw new ArrayIndexOutOfBoundsException(
		        new StringBuffer().append(index).append(" < 0") .toString());
		if(index >= elements.length)
		    ensureCapacity(index + 1);
	    // elementCount is one past the highest index ever set, so set(5, x) on an empty array
	    // makes it 6 and leaves slots 0 to 4 null.
	    if(elementCount <= index)
		    elementCount = index + 1;
	    Object old = elements[index];
	    elements[index] = element;
	    return old;
    }
    
    /**
     * This method can be used to retrieve an element at a specific index. It
     * is not thread safe and should only be used under locks.
     */
    public Object get(int index) {
	    // An index between elementCount and the capacity returns null; one at or past the capacity
	    // throws ArrayIndexOutOfBoundsException.
	    return elements[index];
	}

    /**
     * This method returns a copy of the data in the array. It is used when
     * an array copy is needed. Since the array itself is not synchronized,
     * the caller is responsible for locking the list during this process.
     */
    public Object [] getArrayCopy() {
	    Object []tmp = new Object[elementCount];
	    System.arraycopy(elements, 0, tmp, 0, elementCount);
	    return tmp;
	}

    /**
     * This is called by the set method when there isn't enough room to store
     * the new element.
     */
    private void ensureCapacity(int minCapacity) {
	    int oldCapacity = elements.length;
	    Object[] oldData = elements;
	    // With an increment of 0 the capacity doubles, 10 to 20; with 5 it goes 10 to 15. If that
	    // is still short, as for set(50, x) at capacity 10, the new capacity is exactly index + 1,
	    // here 51. A starting capacity of 0 depends on this step, since doubling 0 gives 0.
	    int newCapacity = (capacityIncrement > 0) ? oldCapacity + capacityIncrement :
		oldCapacity * 2;
	    if(newCapacity < minCapacity)
		    newCapacity = minCapacity;
	    elements = new Object[newCapacity];
		System.arraycopy(oldData, 0, elements, 0, oldCapacity);
    }
}
