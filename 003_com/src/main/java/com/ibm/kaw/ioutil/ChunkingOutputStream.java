package com.ibm.kaw.ioutil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ChunkingOutputStream is used to create chunk-encoded output
 *
 */
public class ChunkingOutputStream extends OutputStream {

   /**
    * CRLF line terminator required between each chunk size, its data and the end marker.
    */
   public static final byte[] newline = "\r\n".getBytes();

   protected OutputStream os;

   byte[] buf;
   int next = 0;		// next spot to write to

   /**
    * Constructor
    *
    * @param os   OutputStream to write chunk-encoded data to; should have a buffer.
    */
   public ChunkingOutputStream(OutputStream os) {
      // A default 128-byte buffer means buffered writes go out as chunks of at most 128 bytes.
      this(os, 128);
   }

   /**
    * Constructor
    *
    * @param os   OutputStream to write chunk-encoded data to; should have a buffer.
    * @param buflen   Size of internal buffer used to build up chunk before writing
    */
   public ChunkingOutputStream(OutputStream os, int buflen) {
      this.os = os;
      buf = new byte[buflen];
   }

   /**
    * Close the outputstream.  
    * <br>If chunking has not been ended yet, this will call endChunking() to flush any pending
    * data and write the chunk termination sequence.
    * <br>This method does NOT close the underlying stream; it only releases the reference to it.
    */
   public void close() throws IOException {
      if (os == null)
         throw new IOException("stream has been closed");
		// buf is null once endChunking has run, so close does not write the terminator twice.
		if (buf != null)
         endChunking();
      os = null;
   }

   /**
    * Call this method when you have finished writing data to the outputstream to complete the
    * chunk encoding.  This will flush any pending chunk data and write the list of chunk termination
    * data to the stream.  After this method is called, no more data can be written to the stream.
    */
   public void endChunking() throws IOException {
      checkState();
      flush();
      // Last-chunk marker "0" and its CRLF, then an empty line ending an empty trailer.
      os.write("0".getBytes());
      os.write(newline);
      os.write(newline);
      os.flush();
      buf = null;
   }

   public void flush() throws IOException {
      checkState();
      flushBuf();
   }

   /*---------------------------------------- Output Stream API ---------------------------------------*/
  
   public void write(int b) throws IOException {
      checkState();
      if (next == buf.length)
         flushBuf();
      addToBuf((byte)b);
   }



   public void write(byte[] b, int off, int len) throws IOException {
      checkState();
      // With buflen 128 and next 100, a 50-byte write flushes 100 bytes as a chunk and buffers the
      // 50. A 200-byte write is then sent directly as one 200-byte chunk; exactly 128 bytes is
      // buffered.
      if ((len + next) > buf.length) {
         // the buffer is full or will be filled by the write
         flushBuf();  // send the buf data as a chunk
         if (len > buf.length) {
            // write the user data as a separate chunk
            writeChunk(b, off, len);
            return;
         }
      }
      // Add data to the buffer
      addToBuf(b, off, len);
   }

   /*--------------------------------- Private impl --------------------------------*/

   protected void checkState() throws IOException {
      if (os == null) 
         throw new IOException("stream has been closed");
      if (buf == null)
         throw new IOException("stream has been finished, chunking closed");
   }

   protected void addToBuf(byte[] b, int off, int len) {
      System.arraycopy(b, off, buf, next, len);
      next += len;
   }		

   protected void flushBuf() throws IOException {
      writeChunk(buf, 0, next);
      next = 0;
   }		

   protected void addToBuf(byte b) {
      buf[next] = b;
      next += 1;
   }		

   protected void writeChunk(byte[] b, int off, int len) throws IOException {
      // An empty chunk would read as the terminating "0" chunk, so it is never written.
      if (len <= 0)
         return;
      // Size in lowercase hex, for example 200 gives "c8".
      String tmp = Integer.toHexString(len);
      os.write(tmp.getBytes());
      os.write(newline);
      os.write(b, off, len);
      os.write(newline);
      // Every chunk flushes the underlying stream, which is why it should have its own buffer.
      os.flush();
   }

   

}
