/*
 * Wraps an int so DebugRenderer paints its decimal text white on red.
 */
package com.ibm.webos.draravel;

class RedInteger extends RedValue {
  int value;

  RedInteger(int v) {
    value = v;
  }

  public String toString() {
    return Integer.toString(value);
  }
}
