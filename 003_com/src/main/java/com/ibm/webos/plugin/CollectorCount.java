/*
 * Reference count that starts at one and reports when decrementing reaches zero.
 */
package com.ibm.webos.plugin;

class CollectorCount
{
   int count = 1;

   void increment()
   {
      count++;
   }

   boolean decrement()
   {
      count--;

      if (count == 0)
      {
         return(true);
      }

      return(false);
   }
}
