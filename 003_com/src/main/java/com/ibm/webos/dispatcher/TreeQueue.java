/*
 * Priority queue ordered by key. Each Comparable key maps to its own FIFO list in a TreeMap, and
 * dequeueFirst always takes from the list of the smallest key. Lower keys therefore run first, and
 * items with equal keys run in arrival order, unless enqueueFirst places one at the front.
 */
package com.ibm.webos.dispatcher;

import java.util.LinkedList;
import java.util.TreeMap;

public class TreeQueue
  extends LeafQueue
{
  protected TreeMap tree;

  public TreeQueue()
  {
    super();
    tree = new TreeMap();
  }

  public void enqueue(Comparable key, Runnable item)
  {
    synchronized (lock)
    {
      getList(key).addLast(item);
      setQueued();
    }
  }

  public void enqueueFirst(Comparable key, Runnable item)
  {
    synchronized (lock)
    {
      getList(key).addFirst(item);
      setQueued();
    }
  }

  /**
   * Creates an empty list the first time a key is used.
   */
  private LinkedList getList(Comparable key)
  {
    LinkedList list = (LinkedList) tree.get(key);

    if (list == null)
    {
      list = new LinkedList();
      tree.put(key,list);
    }
    return list;
  }

  protected Object dequeueFirst()
  {
    Object object = null;

    if (tree.size() > 0)
    {
      Object key = tree.firstKey();
      LinkedList list = (LinkedList) tree.get(key);

      object = list.removeFirst();

      // Emptied lists are removed so that firstKey always names a key that still has work;
      // otherwise removeFirst on an empty list would throw NoSuchElementException.
      if (list.size() == 0)
      {
        tree.remove(key);
      }
    }

    return object;
  }
}
