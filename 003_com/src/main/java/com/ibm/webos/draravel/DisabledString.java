/*
 * Wraps a name string so DebugRenderer draws it in magenta, as disabled.
 */
package com.ibm.webos.draravel;

class DisabledString extends DisabledValue {
  String value;

  DisabledString(String v) {
    value = v;
  }

  public String toString() {
    return value;
  }
}
