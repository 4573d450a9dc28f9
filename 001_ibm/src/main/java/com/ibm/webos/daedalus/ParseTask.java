package com.ibm.webos.daedalus;

import com.ibm.webos.api.APIException;
import com.ibm.webos.api.DependencyAPIInterface;
import com.ibm.webos.api.DependencyPluggable;
import com.ibm.webos.api.PreprocessorAPIInterface;
import com.ibm.webos.api.PreprocessorPluggable;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.CharArray;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * ParseTask runs the preprocessor and dependency parser
 * configured for a pageblock and receives their callbacks.
 * Objects handed back by the preprocessor become pageblocks
 * of their own, each of which is then dependency parsed.
 * </p>
 *
 */
public class ParseTask
    extends Task
    implements PreprocessorAPIInterface,
               DependencyAPIInterface
{
    protected PageBlock pageblock;
    protected PageBlock curPageblock;
    /**
     * Maps names handed back by the preprocessor to their content. HashMap order decides which
     * entry becomes index 0 and takes over the original block.
     */
    protected HashMap list = new HashMap(2);
    protected boolean setObjectError = false;

    public ParseTask(WaitObject waiter, PageBlock parseinfo)
    {
        super(waiter);
        this.pageblock = parseinfo;
        // curPageblock starts as the original block and moves to each wrapped block in turn.
        // Callbacks always act on it.
        this.curPageblock = parseinfo;
    }

    protected void clearRefs() {
        super.clearRefs();
        this.pageblock = null;
        curPageblock = null;
        list = null;
    }

    public String getID()
    {
        return pageblock.getID();
    }

    protected boolean executeAction()
    {
        try {
            return doParse();
        } catch (Throwable e) {
            Daedalus.exception(getID(), e);
            setError(e.toString());
            return false;
        }
    }

    private boolean doParse()
        throws IOException
    {
        Object o = curPageblock.getProcessProperty("preprocessor");
        PreprocessorPluggable p = null;
        // Without a preprocessor, the original content is dependency parsed as is.
        if (o != null && o instanceof PreprocessorPluggable) {
            p = (PreprocessorPluggable)o;
        }
        if (p != null) {
            Reader rdr = curPageblock.getContent().getReader();
            if (!p.parse(rdr, this)) {
                // Error should have already been filed
                // by the preprocessor.
                return false;
            }
            // setObject does not stop the preprocessor, so its duplicate error is only checked
            // here.
            if (setObjectError) {
                // setObject had an error.
                return false;
            }
        }
            
        if (list.size() != 0) {
            Iterator it = list.entrySet().iterator();
            int index = 0;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String name = (String)entry.getKey();
                CharArray data = (CharArray)entry.getValue();
                try {
                    // The first entry renames the original block. Each later entry creates a new
                    // block that shares the original headers.
                    curPageblock = pageblock.setWrapInfo(index, name, data);
                } catch (InstantiationException e) {
                    setError(e.getMessage());
                    return false;
                }
                if (!doDependencyParse()) {
                    return false;
                }
                index++;
            }
        } else {
            // With no objects handed back, the original block is parsed.
            if (!doDependencyParse()) {
                return false;
            }
        }
        return true;
    }

    private boolean doDependencyParse()
        throws IOException
    {
        Object o = curPageblock.getProcessProperty("dependency");
        DependencyPluggable d = null;
        if (o != null && o instanceof DependencyPluggable) {
            d = (DependencyPluggable)o;
        }
        if (d != null) {
            // Edge types are set before parsing so setDependency callbacks find their lists.
            // Calling this twice on one block throws.
            curPageblock.setEdgetypes(d.getEdgeTypes());
            return d.parse(curPageblock.getContent().getReader(), this);
        }
        return true;
    }
    
    /**
     * Called by a preprocessor to hand back an object.
     * A duplicate name is reported as an error.
     */
    public void setObject(String name, CharArray data) {
        // Only a non-null stored value counts as taken.
        if (list.get(name) != null) {
            setError("'" + name + "' is a duplicate name");
            setObjectError = true;
        } else {
            list.put(name, data);
        }
    }
    
    /**
     * Return the name of the pageblock currently being parsed.
     */
    public String getKey() {
        // Errors and callbacks name the block currently being parsed, not the original.
        return curPageblock.toString();
    }
    
    /**
     * Callback from a parser during the execution of this task
     * to register dependencies.
     */
    public void setDependency(String oname, String edgetype)
        throws APIException
    {
        curPageblock.setDependency(oname, edgetype);
    }
    
    /**
     * Callback from a parser during the execution of this task
     * to register dependencies.
     */
    public void setDependency(String from, String to, String edgetype)
        throws APIException
    {
        curPageblock.setDependency(from, to, edgetype);
    }

    /**
     * Put a fatal error message out, this is called outside the
     * context of parsing an object.
     */
    public void setFinalError(String msg)
    {
        // The error is filed through the original block, but the key names the current one.
        pageblock.setError("M9103", new Object[] {getKey(), msg});
    }
}
