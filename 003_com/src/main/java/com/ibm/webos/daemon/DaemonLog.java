package com.ibm.webos.daemon;

/**
 Declarations used internally by the Daemon.
 */
interface DaemonLog {
    String MsgFile = "com_ibm_webos_daemon_DaemonLog";
    /**
     Content creator plugin '{0}' unaware of content encoding.
     Defaulting to US-ASCII.
     */
    String Content01 = "Content01";
    /** Using socks host {0} and port {1} */
    String D01 = "D01";
    /** Starting daemon using class: {0} version: {1} */
    String D02 = "D02";
    /** Started daemon using class: {0} version: {1} */
    String D03 = "D03";
    /** Daemon can't be started. */
    String D04 = "D04";
    /** Exception while initializing: */
    String D05 = "D05";
    /** Invalid value ({1}) for parameter ({0}) */
    String D06 = "D06";
    /** Daemon HOME directory {0} does not exist. */
    String D07 = "D07";
    /** Empty (or missing) Daemon stanza. */
    String D08 = "D08";
    /** Config stanza '{2}': could not find {0} '{1}'. */
    String D09 = "D09";
    /**
     Config: bad portnames '{0}': expected integer, found {1}.
     Ignored. */
    String D10 = "D10";
    /**
     Service request for unknown resource '{0}' .
     Ignoring request
     */
    String D11 = "D11";
    /** Could not create a creator for class: {0} */
    String D12 = "D12";
    /** Unknown error while initializing plugin: {0} */
    String D13 = "D13";
    /** Daemon terminating. */
    String D14 = "D14";
    /** Closing all processing threads. */
    String D15 = "D15";
    /** Daemon terminated version: {1} */
    String D16 = "D16";
    /** Missing tokens: {1}, in stanza: {0} */
    String D17 = "D17";
    /** Error verifying token '{0}': {1} */
    String D18 = "D18";
    /** Exiting daemon */
    String DADMIN01 = "DADMIN01";
    /** Getting creator for creator stanza: {0} */
    String DCreator01 = "DCreator01";
    /** Class is not a creator: {0} */
    String DCreator02 = "DCreator02";
    /** Creator class '{0}' not found ({1}). */
    String DCreator03 = "DCreator03";
    /** Exception encountered while initializing plugins: */
    String DListen01 = "DListen01";
    /** Sendbuff set to socket, but not written: */
    String DListen02 = "DListen02";
    /** Exception while trying to service request: */
    String DListen03 = "DListen03";
    /** Exception while writing stats information: */
    String DListen04 = "DListen04";
    /** Exception while writing stack trace: */
    String DListen05 = "DListen05";
    /** Exception in listen thread: */
    String DListen07 = "DListen07";
    /** No Handler name. */
    String DWrap01 = "DWrap01";
    /**
     Handler name '{0}' matches no defined handler.  Ignoring.
     */
    String DWrap02 = "DWrap02";
    /** Plugin startup went wrong. */
    String DaemonPC01 = "DaemonPC01";
}
