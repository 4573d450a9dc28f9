package com.ibm.webos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;

/**
* Structure to contain a two level array of bytes which can be used for storing a block of cached information much more efficiently than a byte array: there is no copy when additional bytes are added.
*/
public class ByteArray implements DataInterface, Serializable {
    /**
     * The row length must be a power of two, because append and the stream split counts with ">>
     * powerof2" and "& (rowlength - 1)".
     */
    int powerof2;  // rowlength is 2 to this power
    int rowlength; // the number of elements in the inner arrays
    int incrlength; // the number of additional outer arrays to add when expanding
    byte[][] data; // the array of data
    // these two parameters point just past the end of the data
    int curX = 0;
    int curY = 0;
    
    // Size of the array.
    int size = 0;
    String contentType = null;
    
    public ByteArray() {
        // Starts with 20 rows of 2^10 = 1024 bytes each and adds 5 rows at every growth.
        this(20, 5, 10);
    }
    /*
    * @param rows number of rows to add upon creation
    */
    public ByteArray(int rows, int incrlength, int powerof2) {
        this.powerof2 = powerof2;
        // powerof2 = 10 gives 1024. Larger exponents overflow the int row length.
        this.rowlength = (int) Math.pow(2, powerof2);
        this.incrlength = incrlength;
        data = new byte[rows][];
    }
    
    public ByteArray(InputStream inputStream) throws IOException {
        this();
        append(inputStream);
    }
    
    public int size() {
        return size;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public void setContentType(String type) {
        contentType = type;
    }
    
    
    /**
    * Appends all bytes of the given array to the buffer.
    */
    public final void append(byte[] s) {
        append(s, 0, s.length);
    }
    
    /**
    * Appends len elements to current buffer starting at offset
    */
    public final void append(byte[] str, int offset, int len) {
        // A zero-length append returns before any row is grown or allocated.
        if (len == 0) return;
        
        size += len;
        
        if (curX >= data.length)
            growArray();
        if (data[curX] == null)
            data[curX] = new byte[rowlength];
        // With 1024-byte rows, curY = 1000 and len = 3000: parti = 24, partii = 2976, wholerows =
        // 2, mod = 928. curX advances 3 rows and curY ends at 928.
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
                    data[curX+i] = new byte[rowlength];
                
                System.arraycopy(str, offsetii, data[curX+i], 0 ,rowlength);
                offsetii += rowlength;
            }
            curX += wholerows;
            // leftover partial row
            int mod = partii & (rowlength -1);
            if (mod > 0) {
                // It is a new row.
                if (data[curX] == null)
                    data[curX] = new byte[rowlength];
                System.arraycopy(str, offsetii, data[curX], 0, mod);
            }
            // When mod is 0, curY becomes 0 and points at the start of a row that may not be
            // allocated yet.
            curY = mod;
        }
    }
    
    /**
    * Appends the contents of the stream to the buffer until the end of the stream.
    */
    public final void append(InputStream reader) throws IOException {
        byte[] temparray = new byte[rowlength];
        
        // Each read lands at column curY of the temporary array, so a partial read can be copied
        // to the same column of the current row.
        int moretodo = reader.read(temparray, curY, rowlength - curY);
        
        while(moretodo != -1) {
            size += moretodo;
            
            // Some bounds checking
            if(curX >= data.length)
                growArray();
            
            // A full-row read can only happen when curY is 0, since at most rowlength - curY bytes
            // are requested. The array is then adopted without copying.
            if(moretodo == rowlength) {
                // Easy and quick, just use the array that we have read in
                data[curX] = temparray;
                curX++;
                // the stored array must not be reused for the next read
                temparray = new byte[rowlength];
            } else {
                // Copy to the existing buffer
                if(data[curX] == null)
                    data[curX] = new byte[rowlength];
                System.arraycopy(temparray, curY, data[curX], curY, moretodo);
                curY += moretodo;
                if(curY == rowlength) {
                    curY = 0;
                    curX++;
                } 
            }
            moretodo = reader.read(temparray, curY, rowlength - curY);
        }
    }
    
    public final String toString() {
        // Decodes with the platform default charset.
        return new String(getBytes());
    }
    
    /**
    * Outputs the contents of this array to the specified output stream.
    *
    */
    public final void toOutputStream(OutputStream out) throws IOException {
        for (int i=0;i<curX;i++)
            out.write(data[i]);
        // Only the first curY bytes of row curX hold data.
        if (curY>0) out.write(data[curX], 0, curY);
        out.flush();
    }
    
    private void growArray() {
        byte[][] newdata = new byte[data.length+incrlength][];
        System.arraycopy(data, 0, newdata, 0, data.length);
        data=newdata;
    }
    
    public final InputStream getInputStream() {
        return new ByteArrayInputStream(this);
    }
    
    public final Reader getReader() {
        return new InputStreamReader(getInputStream());
    }
    
    public byte[] getBytes() {
        // The capacity equals size(), and exactly size() bytes are written. getTheBuffer then
        // returns an array of exactly that length without the copy that toByteArray makes.
        ByteArrayPlusOutputStream bos = new ByteArrayPlusOutputStream(size());
        try {
            toOutputStream(bos);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return bos.getTheBuffer();
    }
    
    /**
     * getBytes already builds a new array on every call.
     */
    public byte[] getBytesCopy() {
        return getBytes();
    }
    
    /*
    ** Input stream over the contents of a ByteArray, similar to
    ** CharArray.CharArrayReader, with few capabilities and checks.
    */
    
    public static class ByteArrayInputStream extends InputStream {
        private final ByteArray owner;
        // number of bytes not yet read
        int charleft;
        int readX;
        int readY;
        byte[] tmp;
        
        public ByteArrayInputStream(ByteArray array) {
            this.owner = array;
            // The remaining count is fixed at creation, so bytes appended afterwards are not read
            // by this stream.
            this.charleft = owner.size;
            this.readX = 0;
            this.readY = 0;
            this.tmp = new byte[1];
        }
        
        public int read() {
            int res = read(tmp, 0, 1);
            if (res == -1) {
                return -1;
            } else {
                // Mask to unsigned
                return tmp[0] & 0xFF;
            }
        }
        
        public int read(byte[] chars, int offset, int howmany) {
            // won't work if howmany < 0
            if (howmany == 0)
                return 0;
            if (this.charleft == 0)
                return -1;
            // Requests are clipped to what remains; then the same row-splitting arithmetic as
            // append walks the rows.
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
                // The "+ 1" steps past the row the skip started in, before the whole rows are
                // counted.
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
