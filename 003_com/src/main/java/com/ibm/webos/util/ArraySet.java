package com.ibm.webos.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
* Implements a set view backed by a List supplied by the caller.
* Iteration and size are delegated directly to the list.
*/
public class ArraySet extends AbstractSet {
    /**
     * Held by reference, not copied. Duplicates in the list are counted twice by size() and
     * returned twice by iterator(), so the caller must supply distinct elements.
     */
    protected List list;
    
    public ArraySet(List list) {
        this.list = list;
    }
    
    /**
     * Whether remove() works depends on the backing list. The lists built in main come from
     * Arrays.asList, whose iterators do not support remove.
     */
    public Iterator iterator() { return list.iterator(); }
    public int size() { return list.size(); }
    
    
    /**
    * Compares two lists of strings given on the command line as sets.
    * @param args -a list of strings -b list of strings
    */
    public static void main(String[] args) throws Exception {
        Properties props = TokenUtil.parseCommandLineArgs(args);
        HashMap map = new HashMap(2);
        ArraySetTokenData a = new ArraySetTokenData();
        map.put("a", a);
        ArraySetTokenData b = new ArraySetTokenData();
        map.put("b", b);
        
        String[] remaining;
        if ((remaining = TokenUtil.verifyStanza(map, props)) != null) {
            usage("Unsupported keywords '"
            + StringUtil.concat(remaining, ", ")
            + "'");
        }
        
        if (a.value == null)
            usage("value for -a is required");
        if (b.value == null)
            usage("value for -b is required");
        
        // AbstractSet.equals compares sizes and then uses containsAll, so element order does not
        // matter, only membership.
        AbstractSet setA = new ArraySet(Arrays.asList(a.value));
        AbstractSet setB = new ArraySet(Arrays.asList(b.value));
        
        if (setA.equals(setB)) {
            System.out.println("Set a is equal to set b");
        }
        
        if (setB.equals(setA)) {
            System.out.println("Set b is equal to set a");
        }
        
        if (!setA.equals(setB)) {
            System.out.println("Set a does not equal set b");
        }
    }
    
    /**
     * Always ends the JVM with status 0, so no caller continues after usage returns.
     */
    public static void usage(String message) {
        System.out.println(message);
        System.out.println("ArraySet -a <list of strings> -b <list of strings>");
        System.exit(0);
    }
}
