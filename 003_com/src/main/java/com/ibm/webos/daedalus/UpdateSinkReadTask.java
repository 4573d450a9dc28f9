/*
 * Holds one key read from the source for UpdateSinkHandler. The reader fills content and headers
 * through the setters, errors go to the owning request, the key can be renamed before the sink
 * write, and clearContent releases the buffers afterwards.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.Content;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.DataInterface;

/*
 * Reading a single object from the source
 */
public class UpdateSinkReadTask extends ReadTask {
    protected String        name;
    protected UpdateSinkRequest   daedr;

    Content 	data = null;
    Content	headers = null; 

    public UpdateSinkReadTask(String name, WaitObject w, UpdateSinkRequest daedr) {
       super(w);
       this.name = name;
       this.daedr = daedr;
    }

    public void setContent(Content c) 	{ this.data = c; }
    public void setHeaders(Content c) 	{ this.headers = c; }
    public String getKey() 		{ return name; }
    public String getID() 		{ return daedr.getID(); }
    public void	setError(String reason, Object[] args) 	{ daedr.setError(reason, args); }
    /**
     * The renamed key is the one getKey returns when the handler writes to the sinks.
     */
    public void setNewName(String newName) 		{ setKey(newName); }
    void setKey(String name)		{ this.name = name; }
    public DataInterface getContent()   { return data; }
    public DataInterface getHeaders()   { return headers; }
    /**
     * The getRef/relRef pair frees the buffer only when no other reference is held: a count of 0
     * goes to 1 and back to 0, which drops membuf, while a count of 2 stays at 2.
     */
    void clearContent() {
        if (data != null) { data.getRef();  data.relRef();  }
        if (headers != null) { headers.getRef(); headers.relRef(); }
    }
}
