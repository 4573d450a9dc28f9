package com.ibm.webos.daemon;

/**
 Declarations used internally by the Daemon.
 */
interface DaemonLog {
    String MsgFile = "com_ibm_webos_daemon_DaemonLog";
    /** Content released by the garbage collector with its memory still held: */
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
    /** I/O error on the listen socket: {0} */
    String D12 = "D12";
    /** Unknown error in the listen thread: */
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
    /** {0}No {1} given and no default creator. */
    String DCreator01 = "DCreator01";
    /** {0}Class {1} is not a {2}. */
    String DCreator02 = "DCreator02";
    /** {0}Creator class '{1}' not found ({2}). */
    String DCreator03 = "DCreator03";
    /** Could not open a listen socket on port {0}. */
    String DListen01 = "DListen01";
    /** Stopped listening on port {0}. */
    String DListen02 = "DListen02";
    /** Listening on port {0}. */
    String DListen03 = "DListen03";
    /** Could not open the listen socket; retrying in {0} seconds on port {1}. */
    String DListen04 = "DListen04";
    /** Exception while trying to service request: */
    String DListen05 = "DListen05";
    /** Bad request: {0} */
    String DListen07 = "DListen07";
    /** {0}: the message of a PluggableException raised while initializing a pluggable. */
    String DWrap01 = "DWrap01";
    /** {0}Could not create the pluggable '{1}': {2} */
    String DWrap02 = "DWrap02";
    /** {0}Plugin startup went wrong. */
    String DaemonPC01 = "DaemonPC01";
}
