package com.ibm.webos.daedalus;

/*
 * CommandInfo saves the command string and the length of the command
 * string after parsing
 */

class CommandInfo
{
    String cmdString;
    /**
     * Set by the caller after parsing, so it need not equal cmdString.length().
     */
    int cmdLen;

    CommandInfo(String str, int len)
    {
	cmdString = str;
	cmdLen = len;
    }

    public String toString()
    {
	return cmdString;
    }
}
