package com.ibm.webos.api;

/**
 * Specifies a plugin implementing name-to-object mapping in WebOS. 
 * mapToObject( ) turns names into usable Java objects.
 */
public interface ObjectMapPluggable extends Pluggable {

  /**
   * Maps a name to an object.
   *
   * @param id String name to evaluate and map to an object.
   *
   * @return an object that id maps to.
   */
  Object mapToObject(String id);

  /**
   * Returns the class of the objects returned by mapToObject().
   *
   * @return Class of the object.
   */
  Class getObjectClass();
}
