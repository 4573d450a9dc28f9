/*
 * Empty marker type; DebugRenderer draws the text of any instance in cyan.
 */
package com.ibm.webos.draravel;

class AutoSuspendedValue {}
