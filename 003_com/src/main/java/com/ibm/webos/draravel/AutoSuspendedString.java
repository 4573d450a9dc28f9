/*
 * Wraps a name string so DebugRenderer draws it in cyan, as auto-suspended.
 */
package com.ibm.webos.draravel;

class AutoSuspendedString extends AutoSuspendedValue {
  String value;

  AutoSuspendedString(String v) {
    value = v;
  }

  public String toString() {
    return value;
  }
}
