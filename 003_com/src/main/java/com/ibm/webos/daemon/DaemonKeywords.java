package com.ibm.webos.daemon;

import com.ibm.webos.util.Keywords;

/**
 * Keywords used in the daemon configuration.
 */
public class DaemonKeywords extends Keywords {

    public static String HANDLER = "handler";
}
