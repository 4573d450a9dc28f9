package com.ibm.webos.plugin;

/**
 * This interface holds references to the message bundle
 * associated with all messages related to the webos.plugin 
 * package.
 */
interface PluginLog {

  static final String MsgFile = "com_ibm_webos_plugin_PluginLog";
  static final String GP01    ="GP01"; //Do not edit or remove this line
  static final String GP02    ="GP02"; //Do not edit or remove this line
  static final String GP03    ="GP03"; //Do not edit or remove this line
  static final String GPLUG01 ="GPLUG01"; //Do not edit or remove this line
  static final String HTTP00  ="HTTP00"; //Do not edit or remove this line
  static final String HTTP01  ="HTTP01"; //Do not edit or remove this line
  static final String HTTP02  ="HTTP02"; //Do not edit or remove this line
  static final String HTTP03  ="HTTP03"; //Do not edit or remove this line
  static final String ODG01   ="ODG01"; //Do not edit or remove this line
}
