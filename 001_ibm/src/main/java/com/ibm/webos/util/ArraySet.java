package com.ibm.webos.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A Set view backed by a List.
 *
 */
public class ArraySet
	extends AbstractSet
{
	/**
	 * The list is held by reference, so later changes to it show through this set. Duplicates are
	 * not removed, and size() counts them.
	 */
	protected List list;

	/**
	 * Construct and initialize. 
	 * @param list List of objects
	 */
	public ArraySet( List list ) 
	{
		this.list = list;
	}

	/**
	 * Get an iterator over the contents of this object
	 * @return an Iterator over Objects 
	 */
	public Iterator iterator()
	{
		return list.iterator();
	}

	/**
	 * Get the current size of the set
	 * @return the current size of the set
	 */
	public int size()
	{
		return list.size();
	}

	/**
	 * Main interface for ArraySet test program.
	 * 
	 * @param args command line arguments
	 * @throws Exception a general exception from processing
	 */
	static public void main ( String [] args )
		throws Exception
	{
		Properties p = TokenUtil.parseCommandLineArgs(args);

		HashMap keywords = new HashMap(2);
    
		// ArraySet a
		ArraySetTokenData lista = new ArraySetTokenData();
		keywords.put("a",lista);

		// ArraySet b
		ArraySetTokenData listb = new ArraySetTokenData();      
		keywords.put("b",listb);
    
		String x[] = TokenUtil.verifyStanza(keywords,p);
		if (x != null) {
			usage(new StringBuffer("Unsupported keywords '").append(StringUtil.concat(x,", ")).append("'").toString());
		}

		if (lista.value == null) {
			usage("value for -a is required");
		}
		if (listb.value == null) {
			usage("value for -b is required");
		}

		ArraySet seta = new ArraySet(Arrays.asList(lista.value));
		ArraySet setb = new ArraySet(Arrays.asList(listb.value));

		// AbstractSet.equals compares sizes and then containment, so element order is ignored but
		// duplicate entries can make two sets unequal. Both directions are tested so a
		// non-symmetric result shows.
		if (seta.equals(setb)) {
			System.out.println("Set a is equal to set b");
		}
		if (setb.equals(seta)) {
			System.out.println("Set b is equal to set a");
		}
		if (!seta.equals(setb)) {
			System.out.println("Set a does not equal set b");
		}
	}

	/**
	 * Display main() usage and then exit
	 * 
	 * @param msg the message to print before usage.
	 */
	static public void usage(String msg)
	{
		System.out.println(msg);
		System.out.println("ArraySet -a <list of strings> -b <list of strings>");
		// Exits with status 0 whether called for an error or not.
		System.exit(0);
	}
}
