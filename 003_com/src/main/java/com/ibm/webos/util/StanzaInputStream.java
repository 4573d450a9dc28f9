package com.ibm.webos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * An InputStream bounded by a single stanza. Reads all characters up to
 * the next closing curly brace.
 */
class StanzaInputStream extends InputStream
{
  /** The backing Reader */
  Reader  inrdr;
  /** The number of lines in the stanza */
  int     lines = 0;
  /** A character array used to read from the backing reader */
  char[]  cb    = new char[1];

  /**
   * Constructs a StanzaInputStream atop a Reader assumed to already be past the
   * curly brace beginning the stanza.
   */
  StanzaInputStream(Reader r)
  {
    inrdr = r;
  }

  /**
   * Reads a byte, returning -1 on EOF or stanza termination.
   */
  public int read() throws IOException
  {
    if (inrdr == null)
      return -1;

    if (inrdr.read(cb, 0, 1) == -1 || cb[0] == '}')
    {
      inrdr = null;
      return -1;
    }

    if (cb[0] == '\n')
      lines++;
    return cb[0] & 0xFF;
  }
}
