package com.ibm.webos.daedalus;

/**
 * Prints the build identifier when run as a program.
 */
public class Version {
    public static final String versionID = "Daedalus 02122001A";

    public static void main(String[] args) {
        System.out.println(versionID);
    }

}
