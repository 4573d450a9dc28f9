/*
 * Holds the 16-bit codes written after each length field to mark a structure's type. Each response
 * code is its request code plus one, for example 0x4B00 and 0x4B01 for the container.
 * WebcResponseVector accepts only the container response code and, inside it, only the add and
 * delete responses; any other code raises VerifyError.
 */
package com.ibm.webos.net;

/**
 * Command and structure codes used to communicate cache requests and other
 * commands to a cache cluster member.
 */
public class WebcConstants
{
    public final static short WEBC_ECC_CV = 0x4B00;       // Extended command structure (container)
    public final static short WEBC_ECC_RV = 0x4B01;
    public final static short WEBC_URL_CSF = 0x0010;
    public final static short WEBC_OBJECT_CSF = 0x0020;
    public final static short WEBC_URL_RSF = 0x0011;
    public final static short WEBC_OBJECT_RSF = 0x0021;
    public final static short WEBC_ADD_CSV = 0x0100;
    public final static short WEBC_ADDF_CSV = 0x0110;
    public final static short WEBC_ENABLE_CSV = 0x0200;
    public final static short WEBC_DISABLE_CSV = 0x0300;
    public final static short WEBC_DELETE_CSV = 0x0400;
    public final static short WEBC_POLICY_CSV = 0x0500;
    public final static short WEBC_PURGE_CSV = 0x0600;
    public final static short WEBC_QUERY_CSV = 0x0700;
    public final static short WEBC_STATS_CSV = 0x0800;
    public final static short WEBC_URL_CSV = 0x0900;
    /**
     * A response carrying one of these codes holds a 4-byte return code after its 6-byte prefix,
     * as read by WebcResponse.
     */
    public final static short WEBC_ADD_RSV = 0x0101;
    public final static short WEBC_ADDF_RSV = 0x0111;
    public final static short WEBC_ENABLE_RSV = 0x0201;
    public final static short WEBC_DISABLE_RSV = 0x0301;
    public final static short WEBC_DELETE_RSV = 0x0401;
    public final static short WEBC_POLICY_RSV = 0x0501;
    public final static short WEBC_PURGE_RSV = 0x0601;
    public final static short WEBC_QUERY_RSV = 0x0701;
    public final static short WEBC_STATS_RSV = 0x0801;
    public final static short WEBC_URL_RSV = 0x0901;
}
