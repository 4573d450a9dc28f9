package com.ibm.webos.api;

/**
 * An interface to be implemented by classes that map object names to sources.
 */
public interface ProxyMapperInterface
{


/** 
  * @return true if this Mapper can handle objects named according to the given objectName
  */
boolean mapsToName(String objectName);
}
