package com.ibm.webos.util;

import java.io.PrintStream;

/**
 * This class helps time diffs from start to end.
 */
public class  TimeDiff
{
    public long [][]diff;
    public String [][]desc;

    /**
     * Index of the last slot handed out by startTime, or -1 before the first.
     */
    public int cur; // current pointers to the arrays
    private int powerof2; // elements in sub-array is 2^x
    private int shift; // bitwise value
    private int length; // x.length = length
    
    // Object to lock curlock so that two startTime threads don't update the currently
    // same value for cur.
    private Object curlock = new Object();


    public TimeDiff() {
	    this(100, 16);
    }

    public TimeDiff(int len, int powerof2) {
	    this.powerof2 = powerof2;
	    // shift is the mask 2^powerof2 - 1, 65535 for 16. getX keeps the high bits and getY the
	    // low ones, so index 70000 is row 1, slot 4464.
	    shift = (int)(Math.pow(2.0, powerof2) - 1.0);
	    length = len;
	    // The outer arrays start with len rows; each row of 2^powerof2 slots is created only when
	    // first used.
	    diff = new long[len][];
	    desc = new String[len][];
	    cur = -1;
    }
  
    /**
     * This method is used to set a time field in the array.
     * @return index passed to the endTime.
    **/
    public final int startTime(String description) {
	    int next;
        long curtime = System.currentTimeMillis();
        synchronized(this) {
	    // Taking the index under its own lock gives each caller a distinct slot; the index and
	    // the array writes are both done while holding this object's lock.
	    synchronized(curlock) {
	        cur += 1;
	        next = cur;
	 	}
	 	int x = getX(next);
	 	int y = getY(next);

            if(x >= diff.length) {
                growArrays();
            }

            if(diff[x] == null) {
                createArray(x);
            }
            // Until endTime runs, the slot holds the start time in milliseconds; afterwards it
            // holds the elapsed milliseconds.
            diff[x][y] = curtime;
            desc[x][y] = description;
	 	}
	    return next;
    }

    /**
     * This method replaces the start time stored at the given index with the
     * time elapsed since that start.
     */
    public final void endTime(int index) {
	    // index must come from startTime, whose row already exists.
	    int x = getX(index);
	    int y = getY(index);
        long curtime = System.currentTimeMillis();

        synchronized(this) {
            diff[x][y] = curtime - diff[x][y];
        }
    }

    /**
     * Method to allow everything currently in the array to be printed from the beginning.
     */
    public synchronized void printTime(PrintStream p) {
        // Entries not yet ended print their raw start time.
        for(int i = 0; i <= cur; i++) {
            int x = getX(i);
            int y = getY(i);

            p.println("(" + diff[x][y] + ") " + desc[x][y]);
	    }
    }

    public final int getX(int index) {
	    return index >> powerof2;
    }

    public final int getY(int index) {
	    return index & shift;
    }


    private void growArrays() {
	    // Each growth adds the original len rows: 100, 200, 300.
	    int len = diff.length + length;
	    long [][]newdiff = new long[len][];
	    String [][] newdesc = new String[len][];
	    System.arraycopy(diff, 0, newdiff, 0, diff.length);
	    System.arraycopy(desc, 0, newdesc, 0, desc.length);
	    diff = newdiff;
	    desc = newdesc;
    }

    private void createArray(int i) {
	    diff[i] = new long[shift+1];
	    desc[i] = new String[shift+1];
    }
}
