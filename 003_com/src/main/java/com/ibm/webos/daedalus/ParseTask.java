package com.ibm.webos.daedalus;

import com.ibm.webos.api.APIException;
import com.ibm.webos.api.DependencyAPIInterface;
import com.ibm.webos.api.ExtensionPluggable;
import com.ibm.webos.api.PreprocessorAPIInterface;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.dispatcher.WaitObject;
import com.ibm.webos.util.CharArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class which parses the content using the extension parser.
 */
public class ParseTask extends Task
                implements PreprocessorAPIInterface, DependencyAPIInterface
{
    protected PageBlock pageblock;              // parent PageBlock
    /**
     * Starts as the parent block and is replaced by each wrapped block in doParse, so getKey and
     * setDependency act on the block being parsed at that moment.
     */
    protected PageBlock curPageblock;           // Current PageBlock in possibly recursive parse.
    /**
     * Filled by setObject during wrapperParse, keyed by object name. Being a HashMap, its
     * iteration order is not the order in which names were set.
     */
    protected HashMap list = new HashMap(2);    // Points to data from wrapper parse
    protected boolean setObjectError = false;

    public ParseTask(WaitObject waitObject, PageBlock pageblock)
    {
        super(waitObject);
        this.pageblock = pageblock;
        this.curPageblock = pageblock;
    }

    protected void clearRefs()
    {
        super.clearRefs();
        pageblock = null;
        curPageblock = null;
        list = null;
    }

    public String getID()
    {
        return pageblock.getID();
    }

    /**
     * Return true on success, and false on failure.
     */
    protected boolean executeAction()
    {
        try
        {
            return doParse();
        } catch (Throwable t)
        {
            // Any Throwable, including runtime errors from the pluggable, is logged and turned
            // into a failed task rather than propagating to the dispatcher.
            Daedalus.exception(getID(), t);
            setError(t.toString());
            return false;
        }
    }

    // Do a parse of the data.
    private boolean doParse() throws IOException
    {
        ExtensionPluggable plug = curPageblock.getExtensionPluggable();

        // If this page is registered for wrapper parsing.
        if (plug.isWrapperParsed())
        {
            if (!plug.wrapperParse(
                curPageblock.getContent().getReader(), this))
                return false;
            // wrapperParse can still return true after setObject has rejected a duplicate name, so
            // the flag is checked separately.
            if (setObjectError)     // An error from within wrapperParse() call
                return false;
        }

        // Dive into recursive parsing.
        if (list.size() != 0)
        {
            // Ids count from 0 in map iteration order, one per wrapped object.
            int id = 0;
            Iterator iter = list.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String)entry.getKey();
                CharArray value = (CharArray)entry.getValue();
                try
                {
                    // Replaces curPageblock before the dependency parse, so dependencies found in
                    // this object land on its own block rather than on the parent.
                    curPageblock = pageblock.setWrapInfo(id++, key, value);
                } catch (InstantiationException e)
                {
                    setError(e.getMessage());
                    return false;
                }
                if (!doDependencyParse())
                    return false;
            }
        }
        else
        {
            // With no wrapped objects, the dependency parse runs on the parent block itself.
            if (!doDependencyParse())
                return false;
        }
        return true;
    }

    private boolean doDependencyParse() throws IOException
    {
        ExtensionPluggable plug = curPageblock.getExtensionPluggable();

        // Do we have a dependency handler for this content?
        if (plug.isDependencyParsed())
        {
            // The edge types come from the current block's own pluggable, so each wrapped block
            // may use different edges from the parent.
            curPageblock.setEdgetypes(plug.getDependencyEdges());
            return plug.dependencyParse(curPageblock.getContent().getReader(), this);
        }
        return true;
    }

    // Collects the named CharArrays from the wrapper parse; a duplicate name is an error.
    public void setObject(String name, CharArray array)
    {
        // A name stored earlier with a null array is not seen as a duplicate and is overwritten.
        if (list.get(name) != null)
        {
            setError("\'" + name + "\'" + " is a duplicate name");
            setObjectError = true;
        }
        else
            list.put(name, array);
    }

    /**
    * Returns an ID for this request which may be used in error messages and logging.
    * @return A string identifying this request.
    */
    public String getKey()
    {
        return curPageblock.toString();
    }

    /**
    * For the object being parsed, set a dependency on another object that
    * it references.
    *<p>
    * More than one call to this method may be made per parsing step
    *
    * @param name Object referenced
    * @param edgetype Edge description for this dependency
    * @exception APIException if the dependency cannot be set
    */
    public void setDependency(String name, String edgetype) throws APIException
    {
        curPageblock.setDependency(name, edgetype);
    }

    /**
    * Add a dependency edge of the given type between two objects.
    *<p>
    * More than one call to this method may be made per parsing step
    *
    * @param edgetype Edge description for this dependency
    * @param fromname Object from which the edge connects
    * @param toname Object to which the edge connects
    * @exception APIException if the dependency cannot be set
    */
    public void setDependency(String edgetype, String fromname, String toname) throws APIException
    {
        curPageblock.setDependency(fromname, toname, edgetype);
    }

    // Reports the final parse error on the parent PageBlock.
    public void setFinalError(String errmsg)
    {
        // The message names the block being parsed when the error arose, but the error is recorded
        // on the parent block.
        pageblock.setError("M9103", new Object[] { getKey(), errmsg });
    }
}
