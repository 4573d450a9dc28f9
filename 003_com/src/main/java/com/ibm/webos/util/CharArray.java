package com.ibm.webos.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/** 
* Structure to contain a two level array of characters which can be used
* for storing a block of cached information much more efficiently than a character array:
* there is no copy when additional characters are added.
*/
public class CharArray implements Serializable {
    /**
     * The row length must be a power of two for the shift and mask arithmetic in append and the
     * reader.
     */
    int powerof2;		// rowlength is 2 to this power
    int rowlength;		// the number of elements in the inner arrays
    int incrlength;		// the number of additional outer arrays to add when expanding
    char[][] data;		// the array of data
    // these two parameters point just past the end of the data
    int curX = 0;
    int curY = 0;
    
    // Size of the array.
    int size = 0;

    /**
     * Defaults to 20 rows of 1024 chars each, growing by 5 rows at a time.
     */
    public CharArray() { this(20, 5, 10); }
    /**
      * @param rows number of rows to add upon creation
      */
     public CharArray (int rows, int incrlength, int powerof2) {
       this.powerof2 = powerof2;
       this.rowlength = (int) Math.pow (2, powerof2);
       this.incrlength = incrlength;
       data = new char[rows][];
     }

    public CharArray (Reader r) throws IOException {
        this();
        append(r);
     }

    public int size() {
        return size;
    }

    /**
      * Appends the characters of the string to the buffer.
      */
    public final void append (String s) {
        append(s.toCharArray(), 0, s.length());
    }

    /**
     * Appends len elements to current buffer starting at offset
     */
    public final void append(char[] str, int offset, int len) {
        // A zero-length append returns before any row is grown or allocated.
        if (len == 0) return;
     
        size += len;
        
        if (curX >= data.length)
            growArray();
        if (data[curX] == null)
            data[curX] = new char[rowlength];
        // With 1024-char rows, curY = 1000 and len = 3000: parti = 24, partii = 2976, wholerows =
        // 2, mod = 928. curX moves 3 rows and curY ends at 928.
        int parti = Math.min(len, rowlength - curY);
        System.arraycopy(str, offset, data[curX], curY, parti);
        int partii = len - parti;
        if (partii == 0) {
            curY += parti;
            if (curY == rowlength) {
                curX++;
                curY = 0;
            }
        } else {
            // need to append to at least one more row. 
            // what's left could last over several whole rows
            int offsetii = offset+parti;
            curX++;
            int wholerows = (partii >> powerof2);
            // check boundary
            while (curX + wholerows >= data.length) {
                growArray();
            }

            // for each whole row, insert the whole row.
            for (int i = 0; i < wholerows; i++) {
                if (data[curX+i] == null)
                    data[curX+i] = new char[rowlength];

                System.arraycopy(str, offsetii, data[curX+i], 0 ,rowlength);
                offsetii += rowlength;
            }
            curX += wholerows;
            // leftover partial row
            int mod = partii & (rowlength -1);
            if (mod > 0) {
                // It is a new row.
                if (data[curX] == null)
                    data[curX] = new char[rowlength];
                System.arraycopy(str, offsetii, data[curX], 0, mod);
            }
            // When mod is 0, curY is 0 and row curX may still be unallocated.
            curY = mod;
        }
    }
    
    /** 
      * Appends the contents of the reader to the buffer until the end of the reader.
      */
    public final void append (Reader r) throws IOException {
        char[] temparray = new char[rowlength];

        // Reads land at column curY, so a partial read can be copied to the same column of the
        // current row.
        int moretodo = r.read(temparray, curY, rowlength - curY);
     
        while(moretodo != -1) {
            size += moretodo;
            // Some bounds checking
            if(curX >= data.length)
                growArray();

            // This branch is reachable only when curY is 0. The filled array is adopted as a row
            // without copying.
            if(moretodo == rowlength) {
                // Easy and quick, just use the array that we have read in
                data[curX] = temparray;
                curX++;
                // the stored array must not be reused for the next read
                temparray = new char[rowlength];
            } else {
                // Copy to the existing buffer
                if(data[curX] == null)
                    data[curX] = new char[rowlength];
                System.arraycopy(temparray, curY, data[curX], curY, moretodo);
                curY += moretodo;
                if(curY == rowlength) {
                    curY = 0;
                    curX++;
                } 
            }
            moretodo = r.read(temparray, curY, rowlength - curY);
        }
    }

   
    public final String toString() {
        // Sized to size() so that the writer holds all the characters without growing.
        CharArrayWriter writer = new CharArrayWriter(size());
        try {
            toWriter(writer);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }

        return writer.toString();
    }
    
    /** 
      * Outputs the contents of this array to the specified writer.
      *
      */
    public final void toWriter (Writer w) throws IOException {
        for (int i=0;i<curX;i++) w.write(data[i]);
        if (curY>0) w.write(data[curX], 0, curY);
	// The flush makes an OutputStreamWriter push its encoded bytes into the target before getBytes
	// reads them.
	w.flush();
    }

    private void growArray() {
        char[][] newdata = new char[data.length+incrlength][];
        System.arraycopy(data, 0, newdata, 0, data.length);
        data=newdata;
    }

    public final Reader getReader() {
        return new CharArrayReader(this);
    }

    /**
     * Encodes with the platform default charset, so the byte count can differ from size().
     */
    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
        OutputStreamWriter writer = new OutputStreamWriter(bos);
        try {
            toWriter(writer);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }

        return bos.toByteArray();
    }

    /*
    ** Reader over the contents of a CharArray, with few capabilities and checks.
    */
    
    public static class CharArrayReader extends Reader {
        private final CharArray owner;
        // number of characters not yet read
        int charleft;
        int readX;
        int readY;

        public CharArrayReader(CharArray array) {
            this.owner = array;
            // The count is taken at creation, so characters appended later are not visible to this
            // reader.
            this.charleft = owner.size;
            this.readX = 0;
            this.readY = 0;
        }

        public int read(char[] chars, int offset, int howmany) {
            // won't work if howmany < 0
            if (howmany == 0)
                return 0;
            if (this.charleft == 0)
                return -1;
            // Requests are clipped to what remains; then the same row split as append walks the
            // rows.
            if (howmany > this.charleft)
                howmany = charleft;
            charleft-=howmany;

            int parti = Math.min(howmany, owner.rowlength - readY);
            System.arraycopy(owner.data[readX], readY, chars, offset, parti);
            int partii = howmany - parti;
            if (partii == 0) {
                readY += parti;
                if (readY == owner.rowlength) {
                    readX++;
                    readY = 0;
                }
            } else {
                int offsetii = offset + parti;
                // need to copy from at least one more row. 
                // what's left could last over several whole rows
                readX++;
                int wholerows = (partii >> owner.powerof2);
                // for each whole row, copy the whole row.
                for (int i = 0; i < wholerows; i++) {
                    System.arraycopy(owner.data[readX+i], 0, chars, offsetii, owner.rowlength);
                    offsetii += owner.rowlength;
                }
                readX += wholerows;
                // leftover partial row
                int mod = partii & (owner.rowlength -1);
                if (mod > 0) {
                    System.arraycopy(owner.data[readX], 0, chars, offsetii, mod);
                }
                readY = mod;
            }
            return howmany;
        }
        
        public long skip(long n) {
            if (n == 0) {
                return (long) 0;
            }
            if (charleft == 0) {
		// like read at the end of the data
                return (long) 0;
            }
            if (n > charleft) {
                n = charleft;
            }
            charleft -= n;
            long parti = Math.min(n, (long) owner.rowlength - readY);
            long partii = n - parti;
            if (partii == 0) {
                readY += parti;
                if (readY == owner.rowlength) {
                    readX++;
                    readY = 0;
                }
            } else {
                long wholerows = (partii >> owner.powerof2);
                long mod = partii & (owner.rowlength -1);
                // The "+ 1" moves past the row the skip started in.
                readX += wholerows + 1;
                readY = (int) mod;
            }
            return n;
        }
        
        public boolean ready() {
            return true;
        }
        
        /**
         * Nothing is released, and reading remains possible after close.
         */
        public void close () { }
    }
}
