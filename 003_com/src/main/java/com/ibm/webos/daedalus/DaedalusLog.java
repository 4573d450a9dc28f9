/*
 * Holds the message keys for log output. Each constant's value equals its name, so a key reads the
 * same in code and in the message file.
 */
package com.ibm.webos.daedalus;

/**
 * This interface contains the message number string constants for use
 * with the LOGGER.
 */
interface DaedalusLog
{
    /**
     * MsgFile follows the same pattern as the message-file name that DaedalusRequest passes to Ack
     * for request messages: the package path and class name joined by underscores.
     */
    final static String  MsgFile = "com_ibm_webos_daedalus_DaedalusLog";

    final static String  AssTask01 = "AssTask01";
    final static String  AsynReq01 = "AsynReq01";
    final static String  AsyncH01 = "AsyncH01";
    final static String  AsyncH02 = "AsyncH02";
    final static String  AsyncH03 = "AsyncH03";
    final static String  DD001 = "DD001";
    final static String  DD002 = "DD002";
    final static String  DD003 = "DD003";
    final static String  DD004 = "DD004";
    final static String  DD005 = "DD005";
    final static String  DD006 = "DD006";
    final static String  DD007 = "DD007";
    final static String  DD008 = "DD008";
    final static String  DD009 = "DD009";
    final static String  DD01 = "DD01";
    final static String  DD010 = "DD010";
    final static String  DD19 = "DD19";
    final static String  DHand01 = "DHand01";
    final static String  DRecover01 = "DRecover01";
    final static String  DRecover02 = "DRecover02";
    final static String  Mega01 = "Mega01";
    final static String  PublishHand01 = "PublishHand01";
    final static String  PublishHand02 = "PublishHand02";
    final static String  PublishHand03 = "PublishHand03";
    final static String  PublishHand04 = "PublishHand04";
    final static String  PublishHand05 = "PublishHand05";
}
