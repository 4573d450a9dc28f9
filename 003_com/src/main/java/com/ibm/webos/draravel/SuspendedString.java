/*
 * Wraps a string as a SuspendedValue whose toString returns it unchanged.
 */
package com.ibm.webos.draravel;

/** a suspended string value **/

class SuspendedString extends SuspendedValue {
   String value;

   SuspendedString(String v) {
      value = v;
   }

   public String toString() {
      return value;
   }
}
