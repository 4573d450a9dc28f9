package com.ibm.webos.dispatcher;

/**
 * This interface is needed for a queue policy which
 * want to understand the policy associated with an object
 *
 */
public interface QpolicyInterface
{
  /**
   * SequentialQueue rejects PolicyNormal with IllegalStateException.
   */
  public static final int PolicyNormal = 0;
  public static final int PolicyParallel = 1;
  public static final int PolicySequential = 2;

  // Gets the policy associated with this object
  public int getQpolicy();
}
