package com.ibm.kaw.ioutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * LengthedInputStream limits how much data may be read from the underlying
 * InputStream.  It extends ImprovedInputStream to provide a few additional
 * methods such as readLine().
 * <br>
 * See the additional comments below regarding readlimit.
 */

public class LengthedInputStream extends ImprovedInputStream {

   /**
    * Counts bytes taken from the underlying stream, not bytes handed to callers.
    */
   protected int cnt = 0;			/* bytes read so far */
   protected int readlimit = 0;		/* limit */
   
   /**
    * @param in	InputStream to read bytes from
    * @param readlimit	  Maximum number of bytes to read from underyling inputstream.
    *
    * Note that the passed readlimit only applies to data read
    * from the underlying inputstream.
    */
   public LengthedInputStream(InputStream in, int readlimit) {
      super(in);
      this.readlimit = readlimit;
   }

   /** 
    * Assign a new underlying InputStream and reset state so that the caller can read readlimit
    * more bytes.
    * @param in	the new InputStream to read bytes from
    * @param readlimit	the new maximum number of bytes to read
    */
   public void reset(InputStream in, int readlimit) {
      super.reset(in);
      // The count restarts at zero against the new limit.
      this.cnt = 0;
      this.readlimit = readlimit;
   }


   /** 
    * Assign a new underlying InputStream and also reset read counter so that the caller can 
    * continue other operations with the new underlying InputStream.
    * @param in	the new InputStream to read bytes from
    */
   public void reset(InputStream in) {
      // Keeps the current readlimit, so another readlimit bytes may be read.
      super.reset(in);
      this.cnt = 0;
   }


   int readInternal() throws IOException {
      if (cnt >= readlimit)
         return -1;
      int rc = in.read();
      // Also counts a -1 end-of-stream result, which can only push cnt to the limit sooner.
      cnt += 1;
      return rc;
   }

   int readInternal(byte[] b, int off, int len) throws IOException {
      if (cnt >= readlimit)
         return -1;
      // Clamps the request to the remaining budget: with a limit of 100, 90 read and len 50, only
      // 10 are requested.
      int newlen = (readlimit - cnt);
      if (len < newlen)
         newlen = len;
      int rc = in.read(b, off, newlen);
      // -1 and 0 results leave the count unchanged.
      if (rc > 0) {
         cnt += rc;
      }
      return rc;
   }

}
