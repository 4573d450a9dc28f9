/*
 * Holds one tab's saved settings: its type, its entries and its sort columns. parseTab registers
 * one handler per key and passes them, with the properties, to Daemon.verifyCompleteStanza, and
 * each handler stores its value into a field.
 */
package com.ibm.webos.draravel;

import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.util.IntArrayTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Properties;

class IniTab {
  String name;
  String tabtype = "Default";
  String[] list = null;
  int[] sortList = null;

  IniTab(String name) {
    this.name = name;
  }

  boolean parseTab(Properties p) {
    HashMap tokens = new HashMap();
    tokens.put("tabtype", new StringTokenData() {
      protected boolean setValue(String value) {
        // StatsTable.verifyType returning null makes this handler return false; parseTab's result
        // is exactly that of verifyCompleteStanza.
        tabtype = StatsTable.verifyType(value);
        if (tabtype == null) {
          return false;
        }
        return true;
      }
    });
    tokens.put("entries", new StringArrayTokenData() {
      protected boolean setValue(String[] value) {
        list = value;
        return true;
      }
    });
    tokens.put("sort-columns", new IntArrayTokenData() {
      protected boolean setValue(int[] value) {
        sortList = value;
        return true;
      }
    });
    if (!Daemon.verifyCompleteStanza(tokens, p)) {
      return false;
    }
    return true;
  }
}
