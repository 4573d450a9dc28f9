package com.ibm.webos.daemon;

/** Interface to an object store that hands out cookies for stored data.
 *
 */

public interface ObjectStoreInterface
{
    /** 
     * Puts data and returns a cookie
	 * @param content the data to store
     * @return the cookie or null if failing to page
	 */
   public Object put(Object content);
	   
   /** 
     * Gets data
	 *
	 * @param cookie used to locate the data
     * @return the data or null if failing to load
*/
   public Object get(Object cookie);

	/** 
     * Remove the given data represented by the cookie from the objectstore.
	 *
	 * @param cookie to remove
     * @return the true if successful
	 */
   public boolean remove(Object cookie);
     
   /**
	* Get content fetches information we have stored somewhere inside of this object store
	* and requests that we allocate some memory that will hold that data.
	*/
   public boolean toMemory(Content toStuff);

   /**
	* The same for a BaseContent. A store that does not page BaseContent keeps it where it is.
	*/
   public default boolean toMemory(BaseContent toStuff) { return false; }
}
