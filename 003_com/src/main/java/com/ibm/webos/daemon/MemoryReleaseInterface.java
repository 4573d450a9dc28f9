package com.ibm.webos.daemon;

/** Interface to release memory.
 *
 */

public interface MemoryReleaseInterface
{
    /** 
     * Release memory.
	 * @param sizeInBytes total typically to be released.
	 */
   public void relMem(int sizeInBytes);

    /** 
     * Returns a ID that uniquely indentifies this interface.
	 * @return release ID for this interface.
	 */
   public String getID();		   
}
