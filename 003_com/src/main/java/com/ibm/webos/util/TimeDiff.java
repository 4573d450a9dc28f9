package com.ibm.webos.util;

import java.io.PrintStream;

/**
 * This class is used to profile performance and to collect metrics about how
 * much time certain operations take.
 * <p>
 * Don't put this class into the performance-critical path. This class
 * synchronizes on every start and end time, which may degrade performance.
 */
public class TimeDiff {
	private int length;
	private int powerof2;
	private int shift;
	public long diff[][];
	public String desc[][];
	public int cur;

	public TimeDiff() {
		this(100, 16);
	}

	public TimeDiff(int length, int powerof2) {
		this.powerof2 = powerof2;
		shift = (int) (Math.pow(2, powerof2) - 1);
		this.length = length;
		diff = new long[length][];
		desc = new String[length][];
		cur = -1;
	}

	public final int startTime(String op) {
		int loc;
    int x, y;
		long start = System.currentTimeMillis();
		synchronized (this) {
			cur++;
			loc = cur;
			x = getX(loc);
			y = getY(loc);

			if (x >= diff.length) {
				growArrays();
			}
			if ( diff[x] == null) 
				createArray(x);
			diff[x][y] = start;
			desc[x][y] = op;
		}
		
		return loc;
	}

	public final void endTime(int loc) {
		int x, y;
		x = getX(loc);
		y = getY(loc);
		
		long stopTime = System.currentTimeMillis();
		synchronized(this) {
			diff[x][y] = stopTime - diff[x][y];
		}
	}
	
	public synchronized void printTime(PrintStream out) {
	  int x, y;
	  for (int i=0; i <= cur; i++) {
      x = getX(i);
      y = getY(i);
		   
	    out.println("(" + diff[x][y] + ") " + desc[x][y]);
	  }
	}
	
	public final int getX(int i){
		return (i >> powerof2);
	}
	
	public final int getY(int i){
		return (i&shift);
	}
	
	private void growArrays(){
		int tmpLen = diff.length + length;
		long[][] diftmp = new long[tmpLen][];
		String[][] dsctmp = new String[tmpLen][];
		System.arraycopy(diff, 0, diftmp, 0, diff.length);
		System.arraycopy(desc, 0, dsctmp, 0, desc.length);
		diff = diftmp;
		desc = dsctmp;
	}
	
	private void createArray(int x){
		diff[x] = new long[shift+1];
		desc[x] = new String[shift+1];
	}
}
