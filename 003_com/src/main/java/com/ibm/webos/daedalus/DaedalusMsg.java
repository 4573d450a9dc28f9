/*
 * Holds the message keys for replies to request commands. DaedalusRequest implements this
 * interface, so it and its subclasses can use the keys unqualified.
 */
package com.ibm.webos.daedalus;

/**
 * This interface contains the message number string constants for use
 * with Daedalus requests.
 */
interface DaedalusMsg
{
    /**
     * MsgFile equals the file name that DaedalusRequest.setWarning passes to Ack, so every error
     * and warning built there is looked up in this file.
     */
    final static String  MsgFile = "com_ibm_webos_daedalus_DaedalusMsg";

    /**
     * Among these, DaedalusODG.takeSnapshot sends M1120, with the ODG name, as a warning after a
     * snapshot is written.
     */
    final static String  M1101 = "M1101";
    final static String  M1102 = "M1102";
    final static String  M1104 = "M1104";
    final static String  M1105 = "M1105";
    final static String  M1106 = "M1106";
    final static String  M1107 = "M1107";
    final static String  M1108 = "M1108";
    final static String  M1109 = "M1109";
    final static String  M1110 = "M1110";
    final static String  M1111 = "M1111";
    final static String  M1113 = "M1113";
    final static String  M1114 = "M1114";
    final static String  M1115 = "M1115";
    final static String  M1120 = "M1120";
    final static String  M1121 = "M1121";
    final static String  M1122 = "M1122";
    final static String  M1123 = "M1123";
    final static String  M1130 = "M1130";
    final static String  M1140 = "M1140";
    final static String  M1141 = "M1141";
    final static String  M1150 = "M1150";
    final static String  M1151 = "M1151";
    final static String  M1152 = "M1152";
    final static String  M1160 = "M1160";
    final static String  M1161 = "M1161";
    final static String  M1162 = "M1162";
    final static String  M1170 = "M1170";
    final static String  M1171 = "M1171";
    /**
     * DaedalusRequest sends M2115 when -id has no value, M2103 when a name is made absolute and
     * M2116 when an argument slot is already filled. These go out as warnings and leave the error
     * flag unset.
     */
    final static String  M2102 = "M2102";
    final static String  M2103 = "M2103";
    final static String  M2104 = "M2104";
    final static String  M2105 = "M2105";
    final static String  M2106 = "M2106";
    final static String  M2107 = "M2107";
    final static String  M2108 = "M2108";
    final static String  M2110 = "M2110";
    final static String  M2115 = "M2115";
    final static String  M2116 = "M2116";
    final static String  M2117 = "M2117";
    /**
     * DaedalusRequest sends these keys as errors, which set the flag and, when a response exists,
     * status 400: M9114 for an unknown token, M9116 for a missing command, M9118 for a second
     * command, and M9127 or M9126 for missing arguments. DaedalusODG sends M9122 for a failed
     * snapshot and M9120 for every copy.
     */
    final static String  M9011 = "M9011";
    final static String  M9012 = "M9012";
    final static String  M9013 = "M9013";
    final static String  M9014 = "M9014";
    final static String  M9015 = "M9015";
    final static String  M9102 = "M9102";
    final static String  M9103 = "M9103";
    final static String  M9104 = "M9104";
    final static String  M9108 = "M9108";
    final static String  M9110 = "M9110";
    final static String  M9112 = "M9112";
    final static String  M9114 = "M9114";
    final static String  M9115 = "M9115";
    final static String  M9116 = "M9116";
    final static String  M9117 = "M9117";
    final static String  M9118 = "M9118";
    final static String  M9120 = "M9120";
    final static String  M9121 = "M9121";
    final static String  M9122 = "M9122";
    final static String  M9123 = "M9123";
    final static String  M9124 = "M9124";
    final static String  M9125 = "M9125";
    final static String  M9126 = "M9126";
    final static String  M9127 = "M9127";
    final static String  M9128 = "M9128";
    final static String  M9129 = "M9129";
    final static String  M9130 = "M9130";
    final static String  M9131 = "M9131";
    final static String  M9132 = "M9132";
    final static String  M9138 = "M9138";
    final static String  M9140 = "M9140";
    final static String  M9141 = "M9141";
    final static String  M9142 = "M9142";
    final static String  M9143 = "M9143";
    final static String  M9150 = "M9150";
    final static String  M9151 = "M9151";
}
