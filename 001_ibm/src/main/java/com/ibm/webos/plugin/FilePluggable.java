/*
 * File-system sink and source that maps keys to files under a configured root directory. init
 * takes the dispatching and HTTP tokens plus root, resolves root against the server home and
 * rejects a root that exists but is not a directory. write, read and erase each build a path by
 * appending the key to root, refuse paths whose canonical form lies outside the root, then act on
 * the file, reporting failures through log and setError on the caller's interface. A write or
 * erase marks this pluggable as a sink and a read as a source, which decides its statistics type;
 * write and read also count bytes.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class FilePluggable
extends DaemonPluggable
implements SinkPluggable,SourcePluggable, SystemDispatching, StatsProducer
{
    protected String root = "";

    public void init(PluggableConfig config)
    	throws PluggableException
    {

        super.init(config);

        HashMap tokens = new HashMap(1);

        setConfigTokens(tokens);

        tokens.put("root", new StringTokenData()
            { protected boolean setValue(String value)
            { root = value; return true;}});

        boolean rc = verifyCompleteStanza(tokens);

        //
        // make the root relative to the server home
        // and check that it is a directory
        //

        root = FileUtil.makeRelativeToHome(
            getPluggableContext().getServerHome(),root);

        File f = new File(root);

        // A root that does not exist yet is accepted; only an existing non-directory fails.
        if (f.exists() && !f.isDirectory())
        {
            logConfigError("Specified value for root (" + root + ") is not a directory");
            rc = false;
        }

        // Stanza errors and the root check are reported together by one exception after both have
        // run.
        if (rc==false)
        {
            throw new PluggableException(config,"failed initialization");
        }
    }

    /**
     * Plain concatenation with '/' swapped for the platform separator: root /data with key
     * /docs/x.html gives /data/docs/x.html, while key x.html gives /datax.html, which isInsideRoot
     * then rejects.
     */
    protected String makeRelativeToRoot(String key)
    {
        return root + key.replace('/', File.separatorChar);
    }

    /**
     * Compares canonical paths, so .. segments are resolved before the test; the trailing
     * separator on the prefix keeps /data2 from counting as inside /data. An IOException while
     * resolving counts as outside.
     */
    private boolean isInsideRoot(String filename)
    {
        try
        {
            String base = new File(root).getCanonicalPath();
            String path = new File(filename).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    // from SinkPluggable
    public boolean write(String key, DataInterface c, WriteAPIInterface w)
    {
        // Bytes are counted before the root check, so a rejected write still adds its size.
        isSink = true;
        updateStats(c.size());
        String filename = makeRelativeToRoot(key);

        if (!isInsideRoot(filename))
        {
            log(w.getID(),"Error writing " + filename + ":path is outside of root");
            w.setError("path is outside of root");
            return false;
        }

        try
        {
            FileUtil.write(filename, c);
        }
        catch (FileNotFoundException e)
        {
            log(w.getID(),"Error writing " + filename + ":" + e.toString());
            w.setError(e.toString());
            return false;
        }
        catch (IOException e)
        {
            log(w.getID(),"Error writing " + filename + ":" + e.toString());
            w.setError(e.toString());
            return false;
        }

        return true;
    }

    // from SourcePluggable
    public boolean read(String key, ReadAPIInterface r)
    {
        isSource = true;
        byte[] tmp;
        String filename = makeRelativeToRoot(key);

        if (!isInsideRoot(filename))
        {
            log(r.getID(),"Error reading " + filename + ":path is outside of root");
            r.setError("path is outside of root");
            return false;
        }

        try
        {
            tmp = FileUtil.read(filename);
        }
        catch (FileNotFoundException e)
        {
            log(r.getID(),"Error reading " + filename + ":" + e.toString());
            r.setError(e.toString());
            return false;
        }
        catch (IOException e)
        {
            log(r.getID(),"Error reading " + filename + ":" + e.toString());
            r.setError(e.toString());
            return false;
        }

        // Bytes are counted only after a successful read.
        r.setContent(tmp);

        updateStats(tmp.length);

    	return true;
    }

    // a missing file counts as erased
    public boolean erase(String key,APIInterface e)
    {
    	isSink = true;
        String filename = makeRelativeToRoot(key);
        if (!isInsideRoot(filename))
        {
            log(e.getID(),"Error erasing " + filename + ":path is outside of root");
            e.setError("path is outside of root");
            return false;
        }
        File f = new File(filename);
        // Logged as an error but returned as success, without setting an error on the caller.
        if (!f.exists())
        {
            log(e.getID(),"Error erasing " + filename + ":file does not exist");
            return true;
        }
        // Checking write permission first gives a read-only file its own error instead of a failed
        // delete.
        if (!f.canWrite())
        {
            log(e.getID(),"Error erasing "+filename+":update not allowed");
            e.setError("update not allowed");
            return false;
        }
        if (!f.delete())
        {
            log(e.getID(),"Error erasing " + filename + ":delete command was not successful"); 
            e.setError("delete command was not successful");
            return false;
        }

        return true;
    }

}
