/*
 * Declares two boolean getters whose names say each reads a flag and resets it in one call.
 */
package com.ibm.events.bnimble.common;

public interface QueueAccess 
{
   public boolean getAndResetRemoval();
   public boolean getAndResetInsertion();
}
