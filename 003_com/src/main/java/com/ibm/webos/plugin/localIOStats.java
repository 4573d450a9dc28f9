/*
 * Counts bytes and objects under a lock; getStats copies both into an IOStats, then zeroes them.
 */
package com.ibm.webos.plugin;

class localIOStats {

  private long bytes=0;
  private int objects=0;

  synchronized void getStats(IOStats r) {
    r.bytes=bytes;
    r.objects=objects;
    bytes=0;
    objects=0;
  }

  synchronized void update(int c) {
    bytes+=c;
    objects++;
  }
  
}
