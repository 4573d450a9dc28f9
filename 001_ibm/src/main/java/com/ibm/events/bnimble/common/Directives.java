/*
 * Names of configuration directives: document root, debug flag, native symlink library location.
 */
package com.ibm.events.bnimble.common;

public interface Directives {
   
   String DOCUMENT_ROOT_DIRECTIVE = "Document-Root";
   String DEBUG_DIRECTIVE = "Debug";
   String SYMLINK_LIBRARY_LOCATION_DIRECTIVE = "Native-Symlink-Library";
   
}
