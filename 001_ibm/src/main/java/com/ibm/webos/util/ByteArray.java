package com.ibm.webos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;

/**
 *  The ByteArray class provides interfaces to a byte[] used
 * as a contiguous array but is implemented internally as a set
 * of byte[]'s with quick reallocation.  This avoids the issues
 * where byte[] as Vectors or as Strings may cause serious
 * performance degradation due to the rapid growing of the array
 * data structure.
 *
 */
public class ByteArray implements DataInterface,Serializable{

  /**
   * Invariant: rowlength == 2^powerof2, so the shift and mask arithmetic below stands for divide
   * and modulo by rowlength.
   */
  int powerof2;   // row width for each subarray
  int rowlength;  // 2^powerof2
  int incrlength; // incremental growth of subarray
  byte[][] data;  // set of subarrays representing a single array

  /**
   * curX is the row that takes the next byte and curY the offset in it; rows below curX are full.
   * So size == curX*rowlength + curY.
   */
  int curX = 0;   // current index X to last row inserted
  int curY = 0;   // current index Y to last col inserted
  int size = 0;   // current length of data
  String contentType = null;
  // create an empty byte[][]
  public ByteArray() {
    // Default is 20 rows of 2^10 = 1024 bytes, growing 5 rows at a time, so 20480 bytes fit before
    // the first growth.
    this( 20,5,10 );
  }

  //
  // initial: number of "rows" in the structure, where each "row"
  //          is a contiguous byte[]
  // incr: number of "rows" to increment for growing the byte[][]
  // powerof2: n where 2^n is the length of each array of the subarrays
  //

  public ByteArray( int initial, int increment, int powerof2 ) {
    this.powerof2 = powerof2;
    // powerof2 must keep rowlength inside int range; e.g. 10 gives 1024.
    rowlength = (int)Math.pow(2.0,powerof2);
    incrlength = increment;
    data = new byte[initial][];
  }

  // create a byte[][] filled with the contents of
  // an InputStream
  public ByteArray(InputStream rdr) throws IOException {
    this();
    append(rdr);
  }

  public int size() {
	  return size;
  }


  public String getContentType() {
      return contentType;
  }


  public void setContentType(String type) {
      this.contentType = type;
  }


  //   append a byte[] into the structure
  public final void append(byte[] b) {
    append(b,0,b.length);
  }

  //
  // append a region of buf into the byte[][] base given the following
  // parameter:
  //
  // buf  : contiguous array of data to be appended into the byte[][]
  // index: starting index with which to being the copy from buf into byte[][]
  // len  : length of region of buf to copy.
  public final void append(byte[] buf,int index,int len ) {
    if( len == 0) {
      return;
    }
    size += len;
    // curX equals data.length once the last row has been filled exactly.
    if( curX  >= data.length ) {
      growArray();
    }
    // fill the end of the subarray[curX] with the contents of buf
    // if subarray[curX] does not exist, create first
    if( data[curX] == null ) {
      data[curX] = new byte[rowlength];
    }

    // lenA is what still fits in the current row.
    int lenA = Math.min( len, rowlength-curY ); // remaining length of subarray[curX]
    System.arraycopy( buf,index, data[curX], curY, lenA );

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
          data[curX+i] = new byte[rowlength];
        }
        System.arraycopy( buf,index, data[curX+i],0,rowlength );
        index += rowlength;
      }
      curX += rowB;
			  
      // fill the last subarray
      int lenC = lenleft & (rowlength-1);
      if(lenC > 0) {
        if( data[curX] == null ) {
          data[curX] = new byte[rowlength];
        }
        System.arraycopy( buf, index, data[curX], 0, lenC );
      }
      // When lenC is 0 the last full row ended exactly, and curX already points at the next, still
      // empty slot.
      curY = lenC;
    } else {
      curY += lenA;
      // A full row moves the cursor on, so curY always stays below rowlength.
      if(curY == rowlength) {
        curX++;
        curY = 0;
      }
    }
  }

  //
  // append the contents of an input stream into the increasing structure
  //
  // rdr : stream which contains the data to to store into the
  //       structure.
  // note: stream will be read until the end of the file.
  public final void append(InputStream  rdr) throws IOException {
    byte[] buf = new byte[rowlength];
    int readlen;
    // Each read fills only the free part of the current row, so it never crosses a row boundary.
    // buf keeps the row layout: offset curY in buf matches curY in data[curX].
    while( (readlen = rdr.read(buf, curY, (rowlength-curY))) != -1 ) {
      size += readlen;
      if( curX  >= data.length ) {
        growArray();
      }
      // A full-row read can only happen with curY at 0. buf is then stored as the row itself, and
      // a new buf is allocated so the stored row is not overwritten.
      if( readlen == rowlength ) {
        data[curX] = buf;
        curX++;
        buf = new byte[rowlength];
      } else {
        //
        // this block of code is mainly for the last call
        // to read(byte[]).
        if( data[curX] == null ) {
          data[curX] = new byte[rowlength];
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

  // dump the contents of the byte array
  // to a string
  public final String toString() {
   // Bytes are decoded with the platform default charset.
   return new String( getBytes() );
  }

  //
  // dump the contents of the byte array to
  // an output stream
  // wtr: the stream to print the contents of this structure
  public final void toOutputStream(OutputStream wtr) throws IOException {
    // dump all the data that has been fully read off.
    for(int i=0; i < curX; i++) {
      // Rows below curX are full and are written whole.
      wtr.write( data[i] );
    }
    // dump the data that is is partially read
    if(curY > 0) {
      wtr.write(data[curX],0,curY);
    }
    // Flushed so buffered wrappers pass all bytes on before the caller reads them.
    wtr.flush();
  }

  // 
  // Grow the 2D array by moving to a much bigger array
  // copy the old contents of the data to be the first
  // subarrays of the new structure
  //
  private void growArray() {
    // Growth is linear by incrlength slots; only the row references are copied, the rows
    // themselves are shared.
    int len = data.length + incrlength;
    byte[][] newdata = new byte[len][];
    System.arraycopy( data, 0, newdata, 0, data.length );
    data = newdata;
  }

  //
  // return a stream that can read the contents of this structure
  //    
  public final InputStream getInputStream() {
    return new ByteArrayInputStream( this );
  }

  //
  // return a reader that can read the content of this structure
  //
  public final java.io.Reader getReader() {
    return new InputStreamReader(getInputStream());
  }


  //
  // return a contiguous array containing preferrably a reference
  // to the byte[] of this structure (as opposed to a copy)
  //
  // possible exception: the structure is more than 2Gig in size
  //
  public byte[] getBytes() {
	  ByteArrayPlusOutputStream wrt = new ByteArrayPlusOutputStream(size());
	  try {
	    toOutputStream(wrt);
	  } catch(IOException e) {
	    // getBytes declares no IOException, so a write failure is rethrown unchecked.
	    throw new IllegalStateException(e.toString());
	  }
	  return wrt.getTheBuffer();
  }
  
  /**
   * Return the contents of this structure as a byte[]
   * 
   * @return byte[]
   */
  public byte[] getBytesCopy() 
  {
    return getBytes();
  }

  //
  // Inner Class used for reading the contenst of the structure
  // through a stream
  //
  public static class ByteArrayInputStream extends InputStream {
    /**
     * The readable length is taken from size when the stream is built; bytes appended later are
     * not returned.
     */
    final ByteArray owner;
    int charleft;  // remaining characters to be read
    int readX;   // used for reading the data back out
    // must hold
    //    AND:  (readY < (2^owner.powerof2))
    int readY;
    byte[] tmp;

    //
    // Initialize this stream to read the contents of array
    // array: a byte array to get the contents from
    //
    public ByteArrayInputStream( ByteArray array ) {
      this.owner = array;
      charleft = array.size;
      readX = 0;
      readY = 0;
      tmp = new byte[1];
    }

    //
    // read a block of characters based on the parameters
    // returns -1 if there is nothing to be read
    //
    // Note: the definition of read is the same as specified in
    //       InputStream.read but is left here as documentation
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
    public int read( ) {
	   // Reads through the one-byte tmp buffer; returns 0 to 255, or -1 at the end.
	   int rc = read(tmp,0,1);
	   if( rc == -1 ) {
		  return -1;
	   }
	   // make sure there's no sign extension on the read
	   // and make it an int
	   return( ((int)tmp[0]) & 0xff );
    }
    public int read( byte[] cbuf, int index, int len ) {
      // A zero-length request returns 0 even at the end of data, as InputStream requires.
      if( len == 0 ) {
        return 0;
      }
      if(charleft == 0) {
        return -1;
      }

      // Clamp so no read goes past the bytes counted at construction.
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
        // Same row arithmetic as ByteArray.append: rowB whole rows, then lenC bytes from the next
        // row.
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
      // Returns the clamped length, never more than was requested.
      return len;
    }

    // 
    // skip the "len" # of characters in the stream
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
