package com.ibm.webos.util;

/**
 * Message keys for the util package.
 */
interface UtilLog
{
    /** The name of the message resources file */
    String MsgFile = "com_ibm_webos_util_UtilLog";

    /**
     * Each constant is a key looked up in the MsgFile resources and is spelled the same as its
     * name.
     */
    String INIFILE1 = "INIFILE1";

    String INIFILE10 = "INIFILE10";

    String INIFILE11 = "INIFILE11";

    String INIFILE2 = "INIFILE2";

    String INIFILE3 = "INIFILE3";

    String INIFILE4 = "INIFILE4";

    String INIFILE5 = "INIFILE5";

    String INIFILE6 = "INIFILE6";

    String INIFILE7 = "INIFILE7";

    String INIFILE8 = "INIFILE8";

    String INIFILE9 = "INIFILE9";

    String MSGUTIL01 = "MSGUTIL01";
}
