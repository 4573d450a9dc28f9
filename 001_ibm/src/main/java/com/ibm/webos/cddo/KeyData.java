package com.ibm.webos.cddo;

import java.io.Serializable;

/**
 * Describes a stored item that is queued for distribution.
 */
public class KeyData implements Serializable, Cloneable
{
  /** full key path, from the tree root */
  protected String pathinfo;

  /** Unique id assigned to this request */
  protected String id;

  /** external id passed in by a client */
  protected String eid = "";

  /** Extension name if content is compressed */
  protected String zipsuffix = null;

  /** PUT Priority */
  protected int priority = Integer.MAX_VALUE;

  /** auxiliary data */
  protected String data1 = null;

  /** further auxiliary data */
  protected String data2 = null;

  /** general purpose flag */
  protected boolean flag = false;

  /** general purpose value */
  protected int value = 0;

  /**
   * Simple Constructor.  Sets the path and the request id.
   */
  public KeyData(String path, String id)
  {
    this.pathinfo = path;
    this.id = id;
  }

  /**
   * return a copy of this item.
   */
  public KeyData getClone()
  {
    try
      {
        // A shallow copy is enough here because every field is a String or a primitive.
        return((KeyData)clone());
      }
    catch (CloneNotSupportedException ce)
      {
        // The class implements Cloneable, so this branch cannot be reached.
        throw new IllegalStateException("Unexpected exception "+ce.toString());
      }
  }
}
