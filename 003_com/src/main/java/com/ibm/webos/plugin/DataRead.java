/*
 * Collects the result of a read: bytes arrive through one of the setContent overloads and are read
 * back from the public data field, or an error text from error, while headers and renames are
 * ignored and getHttpRequest returns null.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.CharArray;

public class DataRead implements ReadAPIInterface
{
    public String error = "";
    public String id;
    public byte[] data = null;
    public DataRead(String id)
    {
        this.id = id;
    }
    public String getID(){return(id);}
    public void setError(String error) { this.error = error; }
    public void setContent(byte[] b,int off,int len)
    {
        // Copies only the len bytes starting at off, so data stays unaffected by later writes to
        // b, unlike the byte[] overload, which keeps the array it is given.
        data = new byte[len];
        System.arraycopy(b,off,data,0,len);
    }
    public void setContent(byte[] b) { data = b; }
    public void setContent(ByteArray b) { data = b.getBytes(); }
    public void setContent(CharArray c) { data = c.getBytes(); }
    public void setHeaders(CharArray c) {}
    public void setNewName(String n) { }
    public HttpDaemonRequest getHttpRequest() {return(null);}
}
