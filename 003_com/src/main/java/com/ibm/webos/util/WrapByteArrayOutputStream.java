package com.ibm.webos.util;

import java.io.OutputStream;

/**
 * An OutputStream that appends everything written to it to a ByteArray.
 */
public class WrapByteArrayOutputStream extends OutputStream
{
    /** Single-byte buffer used by write(int). */
    private byte[] tmp = new byte[1];

    private ByteArray buf;

    public WrapByteArrayOutputStream()
    {
        buf = new com.ibm.webos.util.ByteArray();
    }

    public WrapByteArrayOutputStream(ByteArray buf)
    {
        // The given ByteArray is used directly, so writes appear in the caller's instance.
        this.buf = buf;
    }

    public ByteArray getByteArray()
    {
        return buf;
    }

    public void write(int b)
    {
        // Reusing tmp avoids an allocation per byte. The cast keeps the low 8 bits, so 0x1FF
        // writes 0xFF.
        tmp[0] = (byte) b;
        write(tmp, 0, 1);
    }

    public void write(byte[] b, int offset, int length)
    {
        buf.append(b, offset, length);
    }
}
