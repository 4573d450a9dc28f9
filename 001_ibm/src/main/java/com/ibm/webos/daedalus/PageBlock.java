package com.ibm.webos.daedalus;

import com.ibm.webos.api.APIException;
import com.ibm.webos.api.ProcessProperties;
import com.ibm.webos.odg.BuildObject;
import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.plugin.BaseProcessProperties;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>PageBlock represents a named build object handled by a
 * publish request, together with its content, headers,
 * assembled content and registered dependency edges.</p>
 *
 * <p>PageBlock objects can not be serialized.</p>
 *
 */
public class PageBlock extends BuildObject
{
    private String name;
    // Content set for this object.
    Content data = null;
    // A headers block to be included in page.
    private Content headers = null;
    // Assembled content for this object.
    private Content assembled = null;
    private HashMap dependencyEdges = null;
 
    PublishRequest daedr;
    public ProcessProperties ext;

    public PageBlock(String pageName, PublishRequest daedr)
        throws InstantiationException
    {
        this.name = pageName;
        this.daedr = daedr;
        // Registration comes first so a duplicate name is refused before any properties are looked
        // up. On refusal, clearRefs drops the request link but keeps the name for the exception
        // message.
        if (!daedr.addPageBlock(this)) {
            clearRefs();
            throw new InstantiationException("'" + name + "' is a duplicate name");
        }
        // Process properties are looked up by name, so this needs name and daedr to be set
        // already.
        this.ext = getProcessProperties(this.name);
    }

    /**
     * Construct a PageBlock for an existing BuildObject.
     *
     * @param pageName The name of the existing BuildObject
     * @param top The build slot it came from
     * @param dr PublishRequest we are attached to
     */
    public PageBlock(String pageName, int top, PublishRequest dr)
        throws InstantiationException
    {
        super(pageName, top);
        this.name = pageName;
        this.daedr = dr;
        this.ext = getProcessProperties(this.name);
    }

    /**
     * Set the BuildObject information for this PageBlock.
     *
     * @param obj BuildObject name we represent (name of object in
     * BuildObject store)
     * @param top The BuildObject slot it came from
     */
    public void setBuildObject(String obj, int top) {
        init(obj, top);
    }
    
    public void setNewName(String newname)
        throws InstantiationException
    {
        if (name.equals(newname)) return;
        // The request is updated before the field changes. If it throws, name and ext keep their
        // old values.
        daedr.updatePageBlockName(name, newname, this);
        name = newname;
        // Properties depend on the name, so they are fetched again after a rename.
        this.ext = getProcessProperties(this.name);
    }

    public String toString() { return getPageName(); }
    
    public String getPageName() { return name; }

    /**
     * A PageBlock equals any PageBlock or String with the same name. Anything else is never equal
     * unless it is this same object.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof String) {
            String s = (String)obj;
            if (s.equals(name)) return true;
        } else if (obj instanceof PageBlock) {
            PageBlock other = (PageBlock)obj;
            if (other.name.equals(name)) return true;
        }
        return false;
    }

    public void clearRefs() {
        clearContent();
        // headers and assembled lose their references here too, not only data.
        headers = relRefContent(headers);
        assembled = relRefContent(assembled);
        this.ext = null;
        dependencyEdges = null;
        daedr = null;
        // Name is not cleared so that it can be used in duplicate error.
    }

    /**
     * Release the content set on this object to reduce memory usage.
     */
    public void clearContent()
    {
        data = relRefContent(data);
    }
    
    /**
     * Update the ODG to include the edges registered for this object.
     * Predecessors of this object that were not registered again
     * are removed from the ODG.
     *
     * @param odg The ODG object to add the edges to.
     *
     * @returns true if the ODG was updated ok, false if an edge type
     * is not valid or this object depends on itself
     */
    public boolean updateODG(DaedalusODG odg)
        throws ODGFatalException, NoSuchObjectException, InvalidEdgeException
    {
        // No edge types were set for this object.
        if (dependencyEdges == null) return true;

        // Each edge type maps to a list holding either a String, meaning this object depends on
        // it, or a String[] {from, to} edge.
        Iterator et = dependencyEdges.entrySet().iterator();
        while (et.hasNext()) {
            Map.Entry entry = (Map.Entry)et.next();
            String edgetype = (String)entry.getKey();
            ArrayList nlist = (ArrayList)entry.getValue();
            // The first invalid edge type stops processing. Edges already added for earlier types
            // stay in the ODG.
            if (!odg.validateEdgeName(edgetype)) {
                daedr.setError("M9132", new Object[] { edgetype });
                return false;
            }

            // Get the current list of predecessors.
            String[] preds = odg.getPredecessors(name, edgetype);
            List predlist;
            if (preds != null) {
                // Arrays.asList is fixed-size, so matched entries are set to null rather than
                // removed. This also keeps indexes stable.
                predlist = Arrays.asList(preds);
            } else {
                predlist = new ArrayList(0);
            }

            for (int i = 0; i < nlist.size(); i++) {
                Object o = nlist.get(i);
                if (!(o instanceof String)) {
                    // An edge whose target is this object is handled like a plain dependency on
                    // its source.
                    String[] theos = (String[])o;

                    // If the target node is not this object, the
                    // edge is added as given.
                    if (!theos[1].equals(name)) {
                        // Edges between other objects are only added. They are never matched
                        // against this object's predecessors.
                        odg.addEdge(theos[0], theos[1], edgetype, true);
                        continue;
                    }
                    o = theos[0];
                }
                String oname = (String)o;

                // See if we are dependent on ourself.
                if (oname.equals(name)) {
                    // Any edges added before the self-dependency was found stay in the ODG.
                    daedr.setError("M9131", new Object[] { oname });
                    return false;
                }
                with_next_edge:
                {
                    // An existing predecessor keeps its edge and is marked so the cleanup loop
                    // skips it. A name registered twice finds no unmarked entry the second time
                    // and goes to addEdge again.
                    int index = predlist.indexOf(oname);
                    if (index >= 0) {
                        predlist.set(index, null);
                        break with_next_edge;
                    }

                    odg.addEdge(oname, name, edgetype, true);
                }
            }

            // Anything left in the predecessor list is no longer
            // a dependency and is removed.
            for (int i = 0; i < predlist.size(); i++ ) {
                Object o = predlist.get(i);
                if (o != null) {
                    odg.deleteEdge((String)o, name, edgetype, false);
                }
            }
        }
        return true;
    }
    
    /**
     * Return the number of predecessors this node depends on.
     */
    public synchronized int getPredecessor() {
        // Synchronized so reads line up with decrementPredecessor's read-subtract-write.
        return getPredecessorCount();
    }

    /**
     * Decrement the number of predecessors this node depends on.
     * This is synchronized because we need to read the number
     * of predecessors, subtract, and write the result.
     * When the count reaches zero it is stored as -1.
     *
     * @return the count of predecessors remaining
     * @exception IllegalStateException if predecessor_count
     * is not positive.
     */
    public synchronized int decrementPredecessor() {
        // getPredecessor is synchronized on this as well; the lock is reentrant.
        int predecessor_count = getPredecessor();
        if (predecessor_count <= 0) {
            throw new IllegalStateException(
                "predecessor_count for " + toString()
                + " is " + predecessor_count);
        }
        int rc;
        if (--predecessor_count == 0) {
            // Zero is stored as -1, but 0 is returned. For example, a count of 1 stores -1 and
            // returns 0, and a count of 3 stores 2 and returns 2. A further decrement then throws,
            // because -1 is not positive.
            predecessor_count = -1;
            rc = 0;
        } else {
            rc = predecessor_count;
        }
        setPredecessorCount(predecessor_count);
        return rc;
    }

    public void setContent(Content content)
    {
        // content must not be null: the old reference is released before getRef is called on the
        // new one.
        data = getRefContent(content, data);
    }
    
    public void setAssembledContent(Content content)
    {
        assembled = getRefContent(content, assembled);
    }
    
    public void setHeaders(Content content)
    {
        headers = getRefContent(content, headers);
    }
    
    /**
     * Set the passed in content as a ref content.
     * Release the old content.
     *
     * @param newContent The new content we want to get a ref for.
     * @param oldContent The old content whose ref we want to release.
     *
     * @return Input newContent after incrementing its ref count.
     */
    private static Content getRefContent(Content newContent,
                                         Content oldContent) {
        if (oldContent != null) {
            oldContent.relRef();
        }
        // The returned content holds one reference owned by this PageBlock until it is replaced or
        // released.
        newContent.getRef();
        return newContent;
    }

    private static Content relRefContent(Content old) {
        if (old != null) {
            old.relRef();
        }
        return null;
    }

    /**
     * Return the content set on this object.
     *
     * @return The content, or null if none is set.
     */
    public DataInterface getContent()
    {
        // No reference is added here, unlike getSourceContent.
        return data;
    }

    public Content getAssembledContent()
    {
        return assembled;
    }

    public DataInterface getHeaders()
    {
        return headers;
    }

    /**
     * Return the content set on this object with an added reference,
     * or the source content from the ODG if no content is set.
     */
    public Content getSourceContent()
    {
        Content c = data;
        if (c != null) {
            // The caller gets its own reference to the set content.
            c.getRef();
        } else {
            // Needs daedr, so this cannot be used after clearRefs.
            c = getPublishHandler().odg.getSourceContent(getPageName());
        }
        return c;
    }
    
    /**
     * Return the content associated with an included file.
     * This also records the dependency on that included file.
     *
     * @param includeName The name of the included file
     *
     * @returns The Content object representing the file
     * @exception FileNotFoundException if the file was not found.
     */
    public Content getIncludedContent(String includeName)
        throws FileNotFoundException
    {
        String iname = daedr.makeAbsolute(includeName);
        // The dependency is recorded before the lookup, so it stays even when the file is not
        // found.
        daedr.setDependencyMsg(iname, this.name);
        Content c = this.daedr.getIncludedContent(iname);
        if (c == null) {
            throw new FileNotFoundException("File not found " + iname);
        }
        return c;
    }

    ProcessProperties getProcessProperties()
    {
        return this.ext;
    }

    /**
     * Return true if the "top-level" process property is set
     * for this object.
     */
    public boolean isToplevel()
    {
        return isToplevel(this.ext);
    }
    
    public static boolean isToplevel(ProcessProperties ext)
    {
        return BaseProcessProperties.getBooleanValue("top-level", false, ext);
    }
    
    /**
     * For index 0 rename this object and set the content on it,
     * otherwise create a new object with the given name and content.
     */
    public PageBlock setWrapInfo(int index, String newname, CharArray content)
        throws InstantiationException
    {
        String newnamea = this.daedr.makeAbsolute(newname);
        // Index 0 reuses this block, which already has its own headers.
        if (index == 0) {
            // Attach the new content directly to this pageblock.
            setNewName(newnamea);
            // The new content is tagged with the request ID.
            setContent(new Content(getID(), content));
            return this;
        } else {
            // This registers the new block with the request, so a name already taken throws
            // InstantiationException.
            PageBlock pb = new PageBlock(newnamea, this.daedr);
            pb.setContent(new Content(getID(), content));
            if (this.headers != null) {
                // The headers are shared, and the new block takes its own reference.
                pb.setHeaders(this.headers);
            }
            return pb;
        }
    }
    
    public void setEdgetypes(String[] edgetypes) {
        if (dependencyEdges != null) {
            // Edge types may be set only once per block.
            throw new IllegalStateException("setEdgetypes: dependencyEdges != null");
        }
        // Only these edge types are accepted later by setDependency.
        dependencyEdges = new HashMap(edgetypes.length);
        for (int i = 0; i < edgetypes.length; i++) {
            // Edge types are validated later in updateODG.
            dependencyEdges.put(edgetypes[i], new ArrayList());
        }
    }
    
    public void setDependency(String oname, String edgetype)
        throws APIException
    {
        if (oname == null) {
            throw new APIException("setDependency: unexpected null value for first argument");
        }
        if (edgetype == null) {
            throw new APIException("setDependency: unexpected null value for second argument");
        }
        if (dependencyEdges == null) {
            throw new IllegalStateException("setDependency: dependencyEdges == null");
        }
        ArrayList edgelist = (ArrayList)dependencyEdges.get(edgetype);
        if (edgelist == null) {
            throw new APIException("Specified edgetype '" + edgetype + "' is not a valid edgetype for this parser");
        }
        // Names are made absolute so they compare equal to ODG names in updateODG.
        oname = daedr.makeAbsolute(oname);
        edgelist.add(oname);
    }
    
    public void setDependency(String from, String to, String edgetype)
        throws APIException
    {
        if (from == null) {
            throw new APIException("setDependency: unexpected null value for first argument");
        }
        if (to == null) {
            throw new APIException("setDependency: unexpected null value for second argument");
        }
        if (edgetype == null) {
            throw new APIException("setDependency: unexpected null value for third argument");
        }
        if (dependencyEdges == null) {
            throw new IllegalStateException("setDependency: dependencyEdges == null");
        }
        ArrayList edgelist = (ArrayList)dependencyEdges.get(edgetype);
        if (edgelist == null) {
            throw new APIException("Specified edgetype '" + edgetype + "' is not a valid edgetype for this parser");
        }
        from = daedr.makeAbsolute(from);
        to = daedr.makeAbsolute(to);
        // The array form tells updateODG this is an explicit from/to edge.
        edgelist.add(new String[] { from, to });
    }
    
    public void setError(String id, Object[] data) {
        daedr.setError(id, data);
    }
    
    public String getID() {
        return daedr.getID();
    }

    private ProcessProperties getProcessProperties(String name) {
        return getPublishHandler().getProcessProperties(name);
    }

    /**
     * Return the process property of this object for the given key.
     * This method is used by plugins to get information specific
     * to Daedalus.
     */
    public Object getProcessProperty(String key) {
        // ext is null after clearRefs, so this must not be called then.
        return ext.getProcessProperty(key);
    }
    
    public PublishHandler getPublishHandler() {
        return daedr.getPublishHandler();
    }

    public PublishRequest getPublishRequest() {
        return daedr;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Serialization is refused in both directions by throwing.
        throw new IllegalStateException("Serializing PageBlock '" + getPageName() + "' which should never be serialized");
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        throw new IllegalStateException("Serializing PageBlock '" + getPageName() + "' which should never be serialized");
    }
}
