/*
 * Empty marker type; DebugRenderer paints instances white on a red background.
 */
package com.ibm.webos.draravel;

class RedValue {}
