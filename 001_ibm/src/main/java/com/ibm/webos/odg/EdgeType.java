package com.ibm.webos.odg;

import java.io.Serializable;

/**
   Class to store the definitions of edges -- the edge names
   and their index numbers
 */
class EdgeType implements Serializable {
  
  /** String array of edges */
  String[] edges;
  
  /** 
      constructor 
      @param ed string array of edges
*/

  EdgeType(String[] ed) {
    // The position of each name in the array is its edge number.
    edges = ed;
  }

  /**
     @return number of edges 
  */
  int size() {
    return edges.length;
  }
  
  /**
     @param k Key to check
     @return true if this edge contains the string, otherwise false
  */
  boolean containsKey(String k) {
    for (int i=0; i<edges.length; i++) {
      if (edges[i].equals(k))
        return true;
    }
    return false;
  }

  /**
     @param k index of edges to check
     @return true if this edge contains index k, false otherwise
  */
  boolean containsValue(int k) {
    if (k >= 0 && k < edges.length)
      return true;
    return false;
  }

  /**
     @param ed edge name to check
     @return index of this edge
     @exception InvalidEdgeException Invalid edge
  */
  int getEdgeNum(String ed) throws InvalidEdgeException {
    // Returns the first match if names repeat; an unknown name throws rather than returning a
    // sentinel.
    for (int i=0; i<edges.length; i++) {
      if (edges[i].equals(ed)) 
        return i;
    }
    throw new InvalidEdgeException("Invalid edge name", ed);
  }

  /**
     @param ed edge index
     @return String of edge name 
     @exception InvalidEdgeException if ed is invalid index
  */
  String getEdgeName(int ed) throws InvalidEdgeException {
    if (ed >= 0 && ed < edges.length)
      return edges[ed];
    throw new InvalidEdgeException(new StringBuffer("Invalid edge number ").append(ed).toString());
  }
  
  /** To string method */
  public String toString() {
    // Each entry becomes " name[i]"; e.g. {"a","b"} gives " a[0] b[1]".
    String answer = "";
    for (int i=0; i<edges.length; i++) {
      answer = new StringBuffer(answer).append(" ").append(edges[i]).append("[").append(i).append("]").toString();
    }
    return answer;
  }

}
