package com.ibm.kaw.ioutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Class to handle chunked HTTP input stream
 *
 */

public class ChunkingInputStream extends ImprovedInputStream {

   final static public boolean debugchunked = false;
   final static public PrintStream debugout = System.err;

   /** Number of bytes left in chunk */
   int leftInChunk = -1;
   /** Is this the end of the stream? */
   boolean eos = false;

   /** Set up given an existing InputStream */
   public ChunkingInputStream(InputStream in) {
      super(in);
   }

   /** Read a single byte from the stream */
   public int read() throws IOException {
      if (!prepareToRead())
         return -1;
      int rc = super.read();
      if (rc != -1)
         leftInChunk--;
      else
         eos = true;
      return rc;
   }

   /** Read bytes from the stream into an array */
   public int read(byte[] b, int off, int len) throws IOException {
      int rc = 0;
      // Reads across chunk boundaries so that one call can fill len bytes from several chunks.
      // Each underlying read is capped at leftInChunk, so the next size line is never taken as
      // data.
      while (rc < len && prepareToRead()) {
         int read = super.read(b, off + rc, Math.min(leftInChunk, len - rc));
         if (read <= 0) {
            if (read < 0)
               eos = true;
            break;
         }
         leftInChunk -= read;
         rc += read;
      }
      return (rc == 0 && eos && len > 0) ? -1 : rc;
   }

   /** Read bytes from the stream into an array */
   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }
   
   /** Closing is a no-op; the underlying stream is left open */
   public void close() throws IOException {
      return;
   }

   /** prepare the stream to read the next chunks */
   public boolean prepareToRead() throws IOException {
      if (eos)
         return false;
      // leftInChunk is 0 only after a chunk's data has been fully read; the line ending after that
      // data is consumed before the next size line.
      if (leftInChunk == 0) {
         // skip something after chunk
         readLine();
      }
      // The initial -1 means no chunk has been started, so the first size line is read without
      // skipping anything.
      if (leftInChunk <= 0) {
         leftInChunk = getChunkSize(this);
         // A size of 0 ends the body, and the trailer has already been consumed. A missing size
         // line (-1) also ends the stream.
         if (leftInChunk <= 0)
            eos = true;
      }
      return !eos;
   }
   
   /**
    * Get and parse the size of the next chunk.
    */
   public static int getChunkSize(ImprovedInputStream in) throws IOException {
      String line = in.readLine();
      if (line == null) {
         return -1;
      }
      // Remove chunk extensions
      int index = line.indexOf(';');
      // Example: "1a;name=val" becomes "1a", which is 26. With index > 0, a line that starts with
      // ';' is kept whole and then fails the hex parse.
      if (index > 0)
         line = line.substring(0, index);
      int rc;
      try {
         rc = Integer.parseInt(line, 16);
      } catch (NumberFormatException nfe) {
         throw new IOException("Invalid chunk size '" + line + "' not a hex value");
      }
      // Trailer lines are skipped up to the first blank line or the end of input.
      if (rc == 0) { // end of chunks, read optional trailer
         String tmp;
         do {
            tmp = in.readLine();
            if (tmp != null)
               tmp = tmp.trim();
         } while (tmp != null && !tmp.equals(""));
      }
      return rc;
   }
   
   /** Read the input as a chunked HTTP message */
   static public byte[] readChunked(InputStream in) throws IOException {
      return readChunked(new ImprovedInputStream(in));
   }

      /** Read the input as a chunked HTTP message */
   static public byte[] readChunked(ImprovedInputStream in) throws IOException {
      ByteArrayOutputStream content = new ByteArrayOutputStream(2048);
      // Each chunk is copied through this buffer, so a 5000-byte chunk takes reads of 2048, 2048
      // and 904 bytes.
      byte[] buf = new byte[2048];
      int csize = getChunkSize(in);
      while (csize > 0) {
         int remaining = csize;
         while (remaining > 0) {
            int toRead = Math.min(remaining, buf.length);
            int rc = in.readFully(buf, 0, toRead);
            if (rc > 0)
               content.write(buf, 0, rc);
            else
               throw new IOException("Cannot read next chunk of size " + csize);
            if (rc < toRead)
               break;
            remaining -= rc;
         }
         // remove crlf
         in.readLine();
         csize = getChunkSize(in);
      }
      return content.toByteArray();
   }
   
}
