package com.ibm.webos.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/**
 *  The CharArray class provides interfaces to a char[] used
 * as a contiguous array but is implemented internally as a set
 * of char[]'s with quick reallocation.  This avoids the issues
 * where char[] as Vectors or as Strings may cause serious
 * performance degradation due to the rapid growing of the array
 * data structure.
 *
 */
public class CharArray implements Serializable{

  /**
   * Invariant: rowlength == 2^powerof2, so shifts and masks replace divide and modulo by
   * rowlength.
   */
  int powerof2;   // row width for each subarray
  int rowlength;  // 2^powerof2
  int incrlength; // incremental growth of subarray
  char[][] data;  // set of subarrays representing a single array

  /**
   * curX is the row that takes the next char and curY the offset in it; rows below curX are full,
   * so size == curX*rowlength + curY.
   */
  int curX = 0;   // current index X to last row inserted
  int curY = 0;   // current index Y to last col inserted
  int size = 0;   // current length of data

  // create an empty char[][]
  public CharArray() {
    // Default is 20 rows of 1024 chars, growing 5 rows at a time.
    this( 20,5,10 );
  }

  //
  // initial: number of "rows" in the structure, where each "row"
  //          is a contiguous char[]
  // incr: number of "rows" to increment for growing the char[][]
  // powerof2: n where 2^n is the length of each array of the subarrays
  //

  public CharArray( int initial, int increment, int powerof2 ) {
    this.powerof2 = powerof2;
    rowlength = (int)Math.pow(2.0,powerof2);
    incrlength = increment;
    data = new char[initial][];
  }

  // create a char[][] filled with the contents of
  // a Reader
  public CharArray(Reader rdr) throws IOException {
    this();
    append(rdr);
  }

  public int size() {
	  return size;
  }


  //   append a string into the char[][]
  public final void append(String s) {
    // A null s throws NullPointerException; an empty s appends nothing.
    append(s.toCharArray(),0,s.length());
  }


  //
  // append a region of cbuf into the char[][] base given the following
  // parameter:
  //
  // cbuf : contiguous array of data to be appended into the char[][]
  // index: starting index with which to being the copy from cbuf into char[][]
  // len  : length of region of cbuf to copy.
  public final void append(char[] cbuf,int index,int len ) {
    if( len == 0) {
      return;
    }
    size += len;
    // curX equals data.length once the last row has been filled exactly.
    if( curX  >= data.length ) {
      growArray();
    }
    // fill the end of the subarray[curX] with the contents of cbuf
    // if subarray[curX] does not exist, create first
    if( data[curX] == null ) {
      data[curX] = new char[rowlength];
    }

    int lenA = Math.min( len, rowlength-curY ); // remaining length of subarray[curX]
    System.arraycopy( cbuf,index, data[curX], curY, lenA );

    // the remaining
    int lenleft = len - lenA;
    if( lenleft != 0 ) {
      index += lenA;
      curX++; // move to the next subarray
      // fill preceeding subarrays that are wholly covered
      int rowB = lenleft >> powerof2;
      // Grows until the slot at curX+rowB exists, since that row takes the tail or becomes the
      // next write position.
      while( (curX + rowB) >= data.length ) {
        growArray();
      }
      for( int i=0; i<rowB; i++) {
        if( data[curX+i] == null ) {
          data[curX+i] = new char[rowlength];
        }
        System.arraycopy( cbuf,index, data[curX+i],0,rowlength );
        index += rowlength;
      }
      curX += rowB;
			  
      // fill the last subarray
      int lenC = lenleft & (rowlength-1);
      if(lenC > 0) {
        if( data[curX] == null ) {
          data[curX] = new char[rowlength];
        }
        System.arraycopy( cbuf, index, data[curX], 0, lenC );
      }
      // When lenC is 0, curX already points at the next, still empty slot.
      curY = lenC;
    } else {
      curY += lenA;
      if(curY == rowlength) {
        curX++;
        curY = 0;
      }
    }
  }

  //
  // append the contents of a reader into the increasing structure
  //
  // rdr : reader which contains the data to to store into the
  //       structure.
  // note: reader will be read until the end of the file.
  public final void append(Reader rdr) throws IOException {
    char[] buf = new char[rowlength];
    int readlen;
    // Each read fills only the free part of the current row; offsets in buf line up with those in
    // data[curX].
    while( (readlen = rdr.read(buf, curY, (rowlength-curY))) != -1 ) {
      size += readlen;
      if( curX  >= data.length ) {
        growArray();
      }
      // A full-row read happens only with curY at 0; buf becomes the row and is replaced so the
      // stored row is not overwritten.
      if( readlen == rowlength ) {
        data[curX] = buf;
        curX++;
        buf = new char[rowlength];
      } else {
        //
        // this block of code is mainly for the last call
        // to read(char[]).
        if( data[curX] == null ) {
          data[curX] = new char[rowlength];
        }
        System.arraycopy(buf,curY,data[curX],curY,readlen);
        curY += readlen;
        if( curY == rowlength) {
          curY = 0;
          curX++;
        }
      }
    }
  }

  // This is for debugging only
  // Dumps the first len characters of the char array
  public String debugString(int len) {
    // Asking for more than size returns everything.
    if( len > size ) {
      len = size;
    }
    StringBuffer rc = new StringBuffer(len);
    int lenleft = len;
    for(int i=0; i< curX && lenleft > 0; i++) {
      // Every allocated row is rowlength long, so this cuts the last full row short when len ends
      // inside it.
      if(data[i].length > lenleft) {
        rc.append(data[i],0,lenleft);
      } else {
        rc.append(data[i]);
      }
      // lenleft is recomputed from what has been collected so far.
      lenleft = len - rc.length();
    }
    // The partial row at curX is read only when it holds chars.
    if(lenleft > 0 && curY > 0) {
      if( curY > lenleft ) {
        rc.append(data[curX],0,lenleft);
      } else {
        rc.append(data[curX],0,curY);
      }
    }
    return rc.toString();
  }

  // dump the contents of the character array
  // to a string
  public final String toString() {
    CharArrayWriter wrt = new CharArrayWriter(size());
    try {
      toWriter(wrt);
    } catch(IOException e) {
      throw new IllegalStateException(e.toString());
    }
    return wrt.toString();
  }

  //
  // dump the contents of the character array to
  // a writer
  // wtr: the writer to print the contents of this structure
  public final void toWriter(Writer wtr) throws IOException {
    // dump all the data that has been fully read off.
    for(int i=0; i < curX; i++) {
      // Rows below curX are full and are written whole.
      wtr.write( data[i] );
    }
    // dump the data that is is partially read
    if(curY > 0) {
      wtr.write(data[curX],0,curY);
    }
    // Needed by getBytes: OutputStreamWriter buffers, and without the flush toByteArray would miss
    // bytes.
    wtr.flush();
  }

  // 
  // Grow the 2D array by moving to a much bigger array
  // copy the old contents of the data to be the first
  // subarrays of the new structure
  //
  private void growArray() {
    // Growth is linear by incrlength slots; only row references are copied.
    int len = data.length + incrlength;
    char[][] newdata = new char[len][];
    System.arraycopy( data, 0, newdata, 0, data.length );
    data = newdata;
  }

  //
  // return a reader that can read the content of this structure
  //
  public final java.io.Reader getReader() {
    return new CharArrayReader( this );
  }


  //
  // return a byte[] of the contents of this character array
  //
  public byte[] getBytes() {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(size());
    // Chars are encoded with the platform default charset, so byte length may differ from size().
    Writer wrt = new OutputStreamWriter( buf );
    try {
      toWriter(wrt);
    } catch(IOException e) {
      throw new IllegalStateException(e.toString());
    }
    return buf.toByteArray();
  }

  //
  // Inner Class used for reading the contenst of the structure
  // through a Reader
  //
  public static class CharArrayReader extends java.io.Reader {
    final CharArray owner;
    int charleft;  // remaining characters to be read
    int readX;   // used for reading the data back out
    // must hold
    //    AND:  (readY < (2^owner.powerof2))
    int readY;

    //
    // Initialize this reader to read the contents of array
    // array: a character array to get the contents from
    //
    public CharArrayReader( CharArray array ) {
      this.owner = array;
      // The readable length is taken from size when the reader is built; later appends are not
      // returned.
      charleft = array.size;
      readX = 0;
      readY = 0;
    }

    //
    // read a block of characters based on the parameters
    // returns -1 if there is nothing to be read
    //
    // Note: the definition of read is the same as specified in
    //       Reader.read but is left here as documentation
    //
    // cbuf : character array to read the contents into
    // index: the starting position within cbuf to insert the
    //        front of the read data.
    // len  : the suggested amount of data to copy onto cbuf
    //
    // return value : # of characters read or -1 if all the
    //                characters have been read; zero is a valid
    //                return value which indicates there is some
    //                block of data that is zero length.
    public int read( char[] cbuf, int index, int len ) {
      // A zero-length request returns 0 even at the end of data.
      if( len == 0 ) {
        return 0;
      }
      if(charleft == 0) {
        return -1;
      }

      // Clamp so no read goes past the chars counted at construction.
      if(len > charleft) {
        len = charleft;
      }

      charleft -= len;

      int lenA = Math.min( len, owner.rowlength - readY );
      System.arraycopy( owner.data[readX], readY, cbuf, index, lenA );

      int lenleft = len - lenA;
      if( lenleft != 0 ) {
        index += lenA;
	      
        // fill rowB # of subarrays compeltely
        readX++;
        // Same row arithmetic as append: rowB whole rows, then lenC chars from the next row.
        int rowB = lenleft >> owner.powerof2;
        for( int i=0; i<rowB; i++) {
          System.arraycopy( owner.data[(readX+i)], 0, cbuf, index, owner.rowlength );
          index += owner.rowlength;
        }
        readX += rowB;
			  
        // fill rest of buffer with the data from the very last subarray
        // from 0 to lenC index length
        int lenC = lenleft & (owner.rowlength-1);
        if(lenC > 0) {
          System.arraycopy( owner.data[readX], 0, cbuf, index, lenC );
        }
        readY = lenC;
      } else {
        readY += lenA;
        if(readY == owner.rowlength) {
          readX++;
          readY = 0;
        }
      }
      return len;
    }

    // 
    // skip the "len" # of characters in the reader
    // param: len number of characters to skip
    // return value: # of characters actually skipped
    public long skip( long len ) {
      if( len == 0 ) {
        return 0;
      }
      if(charleft == 0) {
        // At the end of data skip returns 0, not -1.
        return 0;
      }

      if(len > charleft) {
        len = charleft;
      }

      charleft -= len;

      // Only moves the cursor; e.g. readY 1000, len 3000 with rowlength 1024 moves readX forward 3
      // and sets readY to 928.
      long lenA = Math.min( len, (long)owner.rowlength - (long)readY );      
      long lenleft = len - lenA;
      if( lenleft == 0 ) {
        readY += lenA;
        if(readY == owner.rowlength) {
          readX++;
          readY = 0;
        }
      } else {
        long rowB = lenleft >> owner.powerof2;
        long lenC = lenleft & (owner.rowlength-1);
        readX += rowB + 1;
        readY = (int)lenC;
      }
      return len;
    }

    public void close() {}

    public boolean ready() {
      // All data is in memory, so a read never blocks.
      return true;
    }
  }
}
