/*
 * Holds a named block of bytes plus a content type, which starts as the Daedalus default. The
 * constructors turn array ranges, ByteArray and CharArray input into one exact-length byte array
 * and pass it to BaseContent. Reads use membuf when it is set and otherwise the datastore entry
 * keyed by id.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.BaseContent;
import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class Content extends BaseContent implements DataInterface
{
    private String contentType;
    
   public Content(String ident, byte[] buf)
     {
       // buf.length is read before the super call, so a null buf throws NullPointerException here.
       super(ident,buf,buf.length);
       contentType=Daedalus.getDefaultContentType();
    }
    
   public Content(String ident, byte[] buf, int start, int len)
   {
     // makeBuf copies only the requested range, so start 2 and len 3 on a 10-byte array store a
     // 3-byte array.
     this(ident, makeBuf(buf, start, len));
   }

    // conversion constructors to avoid the need to use ByteArray/CharArray
    public Content(String ident, ByteArray buf)
    {
       this(ident,buf.getBytes());
    }
    
    public Content(String ident, CharArray buf)
    {
        this(ident,convertToByte(buf));
    }    
    
        public int size(){
        return this.size;
    }

public String getContentType(){
        return this.contentType;
    }
    
    public void setContentType(String type){
        this.contentType=type;
    }    
  
    public synchronized byte[] getBytesCopy()
    {
        byte rc[];
        // With no membuf, the datastore array is returned as stored; otherwise only the first
        // size() bytes are copied.
        if (membuf == null)
            return (byte[])datastore.get(id);
        else
        {
            rc=new byte[this.size()];
            System.arraycopy(membuf,0,rc,0,this.size());
            return rc;
        }
    }

    
    
    public synchronized byte[] getBytes()
    {
        // This returns the held array itself, so a caller writing into it changes this content.
        if (membuf == null)
            return (byte[])datastore.get(id);
        else
            return (byte[]) membuf;
    }
    
    public InputStream getInputStream(){
		return new ByteArrayInputStream(this.getBytes());
    }
    
    public Reader getReader(){
		return Daemon.getEncodedInputStreamReader(this.getInputStream());
    }
    
    public void toOutputStream(OutputStream os)
    	throws IOException{
		this.toMemory();
		byte[] thedata=this.getBytes();
		os.write(thedata);
    }
    
    private static byte[] convertToByte(CharArray asChar){
		try {
	    	ByteArrayPlusOutputStream out=new ByteArrayPlusOutputStream();
	    	Writer wtr=Daemon.getEncodedOutputStreamWriter(out);
	    	asChar.toWriter(wtr);
	    	// flush pushes buffered characters into out before out.size() is read, and makeBuf
	    	// keeps just those bytes.
	    	wtr.flush();
	    	return makeBuf(out.getTheBuffer(),0,out.size());
		} catch (IOException e) {
	    	// This wraps the IOException unchecked, so the CharArray constructor need not declare
	    	// it.
	    	throw new IllegalStateException("Received unexpected Exception '"+e.toString()+"' when converting to byte");
	    }
    }
   
   private static byte[] makeBuf(byte[] buf, int start, int len)
   {
       // copy the requested range into a new array of exactly len bytes
       byte[] thedata=new byte[len];
       // This throws IndexOutOfBoundsException when start plus len runs past buf.
       System.arraycopy(buf,start,thedata,0,len);
       return thedata;
   }

}
