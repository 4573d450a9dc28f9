package com.ibm.events.bnimble.plugin.endpoint;

import java.util.Comparator;

/**
 * Compares elements for objects implementing NumberedElement.
 */
public class NumberedElementComparator implements Comparator {

    /**
     * Compare two objects and reflect sorting order based on underlying
     * long sequence denoted by number attribute.
     * 
     * @param o1 first object
     * @param o2 second object
     * @return 1 for o1 > o2; -1 for o1 < o2; 0 otherwise
     */
    public int compare(Object o1, Object o2) {
        // Both arguments must implement NumberedElement, or a ClassCastException is thrown.
        long numberedElementValue1 = ((NumberedElement)o1).getNumber();
        long numberedElementValue2 = ((NumberedElement)o2).getNumber();
        int result;
        // Compares explicitly instead of subtracting, because a long difference cast to int
        // overflows. For example, Long.MAX_VALUE minus -1 wraps. SIGNAL_NUMBER therefore sorts
        // last.
        if (numberedElementValue1 > numberedElementValue2) {
            result = 1;
        } else if (numberedElementValue1 < numberedElementValue2) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }
}
