package com.ibm.webos.api;

/**
 * Specifies a plugin implementing name-to-extension mapping.
 * mapToExtension( ) maps filenames to an extension plugin.
 */
public interface ExtensionMapPluggable extends Pluggable {

  /**
   * Maps a name to the extension plug-in that handles it.
   *
   * @param id String name to evaluate and map to an extension.
   *
   * @return ExtensionPluggable that id maps to.
   */
  ExtensionPluggable mapToExtension(String id);

  /**
   * Returns the de-extensioned name for the object. For example,
   * "welcome.x.html" rather than "welcome.html".
   *
   * @param name String name of object to get assembled name for.
   *
   * @return assembled name for named object.
   */
  String getAssembledName(String name);
}
