package com.ibm.webos.api;

/**
 * An APIInterface to provide APIs for DependencyPluggable.parse().
 */
public interface DependencyAPIInterface extends APIInterface {

  /**
   * Sets dependency edges.
   *
   * @param name String name of object from or to which the dependency edge
   *             connects.
   * @param edge String name or names of edges.
   * @exception com.ibm.webos.api.APIException on error.
   */
  void setDependency(String name, String edge) throws com.ibm.webos.api.APIException;

  /**
   * Adds a dependency edge.
   *
   * @param edgetype String name of edge.
   * @param fromname String name of object from which the dependency edge connects.
   * @param toname String name of object to which the dependency edge connects.
   * @exception com.ibm.webos.api.APIException on error.
   */
  void setDependency(String edgetype, String fromname, String toname) throws com.ibm.webos.api.APIException;

  /**
   * Gets the external remote ID assigned to this request. It is typically passed to 
   * provider methods to identify the object on which the operation is being
   * performed.
   *
   * @return the external remote ID.
   */
  String getKey();

}
