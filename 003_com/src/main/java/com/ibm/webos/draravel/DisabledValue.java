/*
 * Empty marker type; DebugRenderer draws the text of any instance in magenta.
 */
package com.ibm.webos.draravel;

class DisabledValue {}
