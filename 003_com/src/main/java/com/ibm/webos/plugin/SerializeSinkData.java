package com.ibm.webos.plugin;

import java.io.Serializable;

/**
 * Specifies the object containing the data to be written at the target
 */
public class SerializeSinkData implements Serializable
{
  public String id;
  public String name;
  public byte [] data;
}
