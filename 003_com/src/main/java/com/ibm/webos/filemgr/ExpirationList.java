package com.ibm.webos.filemgr;

/**
  Used to managed cached objects that can expire based on least recently used
  or when the underlying data changes.  Each cached object maintains the
  previous and next pointers.  The pointers of the head and tail of the list
  are set to null.
*/
class ExpirationList 
{
  HashtableEntry head;  
  HashtableEntry tail;
  int count;


  /**
   * The entry must not already be in the list, or the links and count stop agreeing.
   */
  void insertFirst(HashtableEntry elem) 
  {
    if (head == null) {
      head=elem;
      tail=elem;
      elem.cache_next=null;
      elem.cache_prev=null;
    } else {
      elem.cache_next=head;
      elem.cache_prev=null;
      head.cache_prev=elem;
      head=elem;
    }
    count++;
  }

  void insertTail(HashtableEntry elem) 
  {
    if (head == null) {              // list empty
      head=elem;
      tail=elem;
      elem.cache_next=null;
      elem.cache_prev=null;
    } else {         
      elem.cache_next = null;
      elem.cache_prev = tail;
      tail.cache_next = elem;
      tail = elem;
    }
    count++;
  }          

  /**
   * Removes from the tail. The removed entry keeps its old cache_prev link.
   */
  HashtableEntry deleteLast() 
  {
    if (tail == null) return null;
    HashtableEntry ret = tail;
    if (head == tail) {
      head = null;
      tail = null;
    } else {
      tail.cache_prev.cache_next = null;
      tail = tail.cache_prev;
    }
    count--;
    return ret;
  }           

  /**
   * The entry must be in this list, because the middle case follows both of its neighbour links.
   */
  void deleteElement(HashtableEntry elem) throws HashtableOnDiskException 
  {
    if (count == 0) return;
    if (elem == head) {
      // One entry
      if (elem == tail) {
        head = null;
        tail = null;
      } else {        
        // Multiple entries
        head.cache_next.cache_prev = null;  
        head = head.cache_next;
      }
    } else if (elem == tail) {
      tail.cache_prev.cache_next = null;
      tail = tail.cache_prev;
    } else {
      elem.cache_prev.cache_next = elem.cache_next;
      elem.cache_next.cache_prev = elem.cache_prev;
    }

    // Clears the links so the entry can be inserted again.
    elem.cache_prev = null;
    elem.cache_next = null;

    count--;
  }
}
