/*
 * Message keys for distributor, push and save messages; CDDODistributor and CDDOSavefile pass one
 * of these keys together with MsgFile, the bundle name, to their log calls so the text is looked
 * up there.
 */
package com.ibm.webos.cddo;

interface CDDOLog {
    /** NOT NLS-able */
    static final String MsgFile="com_ibm_webos_cddo_CDDOLog";

    // Distributor Messages
    static final String Dist001="Dist001";
    static final String Dist002="Dist002";
    static final String Dist003="Dist003";
    static final String Dist004="Dist004";
    static final String Dist005="Dist005";

    // Push Messages
    static final String Push001="Push001";
    static final String Push002="Push002";

    // SaveFile Messages
    static final String SSave003="SSave003";
    static final String SSave01="SSave01";
    static final String SSave02="SSave02";
    static final String Save001="Save001";
    static final String Save002="Save002";
    static final String Save003="Save003";
}
