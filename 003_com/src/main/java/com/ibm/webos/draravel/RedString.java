/*
 * Wraps a string so DebugRenderer paints it white on red.
 */
package com.ibm.webos.draravel;

class RedString extends RedValue {
  String value;

  RedString(String v) {
    value = v;
  }

  public String toString() {
    return value;
  }
}
