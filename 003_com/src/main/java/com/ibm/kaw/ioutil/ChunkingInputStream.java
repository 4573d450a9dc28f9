package com.ibm.kaw.ioutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 *  ChunkingInputStream is a filter class which can be used to process InputStreams
 *  that have data coming in in chunked mode (such as from an HTTP server).
 *  <br>
 *  See the RFC 2616 HTTP 1.1 protocol for a definition of chunked encoded data.
 */


public class ChunkingInputStream extends ImprovedInputStream {

   /**
    * Switch which can be enabled to print debugging info to stderr
    */
   public static final boolean debugchunked = false;
   public static final PrintStream debugout = System.err;

   /**
    * -1 means no chunk size line has been read yet; 0 means the current chunk's data is used up
    * but its trailing CRLF has not been read.
    */
   int leftInChunk = -1;			/* non-zero indicates not new chunk */
   boolean eos = false;			/* end-of-stream indicator (i.e. all chunks have been read)*/

   /**
    * Constructor for the ChunkingInputStream.
    * 
    * @param in		InputStream underlying this one
    */
   public ChunkingInputStream(InputStream in) {
      super(in);
   }


   /*---------------------------------------- Input Stream API ---------------------------------*/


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

   public int read(byte[] b, int off, int len) throws IOException {
      int rc = 0;
      while ((rc < len) && prepareToRead()) {
         // Never asks for more than is left in the current chunk, so a read cannot run into the
         // next size line. For example, with 3 bytes left and room for 10, only 3 are requested.
         int read = super.read(b, off + rc, Math.min(leftInChunk, len - rc));
         if (read == -1) {
            // underlying stream ended inside a chunk
            eos = true;
            break;
         }
         // A zero-byte read ends the loop so it cannot spin; the caller may get fewer than len
         // bytes.
         if (read == 0)
            break;
         leftInChunk -= read;
         rc += read;
      }
      return (rc == 0 && eos && len > 0) ? -1 : rc;
   }

   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }


   /**
    * Intentionally a no-op, so the owner of the wrapped stream stays responsible for closing it.
    */
   public void close() throws IOException {
      // DO NOT close the underlying InputStream, since it may be a Socket inputstream or something that we didn't really open.
   }

   /*---------------------------------------- Chunked Support ---------------------------------*/

   public boolean prepareToRead() throws IOException {
	   
		if (eos)
			return false;
		
		// Consumes the CRLF after finished chunk data before the next size line. The initial -1
		// skips this because no chunk has been read yet.
		if (leftInChunk == 0) {
			readLine(); // Read past CRLF
		}

		if (leftInChunk <= 0) {
			leftInChunk = getChunkSize(this);
			// A size of 0 (last chunk, trailer already consumed) or -1 (no more lines) ends the
			// stream for good.
			if (leftInChunk <= 0) {
				eos = true;
			}
		}
	
		return (!eos);
	}

   /**
    * Get the size of the next chunk of data to read.
    * If there are no more chunks to read (i.e. the end of the stream has been reached
    * since we have to consume the trailer), then -1 will be returned.
    */
   public static int getChunkSize(ImprovedInputStream in) throws IOException {
      String line = in.readLine();
      if (line == null)
         return -1;
      // Split chunk option; see RFC2616 (HTTP/1.1)
      // The string can be of the form chunk-data;name=value
      int index = line.indexOf(';');
      // Only cuts at an index above 0; a line starting with ';' keeps it and fails the hex parse.
      if (index > 0)
         line = line.substring(0, index);

      int rc = 0;
      try {
         // Radix 16, so "1a" gives 26. Blank or padded lines throw, and a leading '-' parses to a
         // negative size, which callers treat as the end.
         rc = Integer.parseInt(line, 16); // expecting hex
      } 
      catch (NumberFormatException e) {
         throw new IOException("Invalid chunk size '" + line + "' not a hex value");
      }
      if (rc == 0) {
         // consume the trailer up to the empty line
         String tmp;
         // Skips trailer lines until an empty or blank line, or the end of input.
         do {
            tmp = in.readLine();
         } while ( (tmp != null) && !tmp.trim().equals(""));
      }
      return rc;
   }

   /**
    * Read a chunk-encoded input stream into the returned byte[] array
    * @param in   The InputStream to read
    * @return the result in byte[]
    * @throws IOException
    */
   public static byte[] readChunked(InputStream in) throws IOException {
      return readChunked(new ImprovedInputStream(in));
   }
     
   /**
    * Read a chunk-encoded input stream into the returned byte[] array.
    * If the input stream is already an ImprovedInputStream, this will be slightly more efficient than
    * readChunked(InputStream) because we don't have to create a new ImprovedInputStream to wrap the inputstream.
    *
    * @param in	ImprovedInputStream to read chunk encoded data from
    * @return the byte[]
    * @throws IOException
    */
   public static byte[] readChunked(ImprovedInputStream in) throws IOException {
      ByteArrayOutputStream content = new ByteArrayOutputStream(2048);
      byte[] buf = new byte[2048];
      int csize = getChunkSize(in);
      while (csize > 0) {
         int remaining = csize;
         while (remaining > 0) {
            int want = Math.min(buf.length, remaining);
            int rc = in.readFully(buf, 0, want);
            // Getting nothing at the start of a chunk is an error. After partial data, the chunk
            // is kept truncated.
            if (rc <= 0) {
               if (remaining == csize) {
                  throw new IOException("Cannot read next chunk of size " + csize);
               }
               break;
            }
            content.write(buf, 0, rc);
            remaining -= rc;
            // A short readFully means the input ended, so the rest of this chunk is abandoned.
            if (rc < want)
               break;
         }
         // Read the next \r\n for the end of the chunk
         in.readLine();
         
         csize = getChunkSize(in);
      }
      return content.toByteArray();
   }

}
