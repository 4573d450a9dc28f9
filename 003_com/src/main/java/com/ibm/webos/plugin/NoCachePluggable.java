package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.PreSinkPluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringUtil;

import java.util.HashMap;

/**
 * This presink pluggable looks for constant links with nocache token substitution patterns.
 */
public class NoCachePluggable extends DaemonPluggable implements PreSinkPluggable, SystemDispatching,
        StatsProducer {

    /** List of file extensions that will trigger the parser. Default is .html.
     */
    String[] extensions = {".html"};

    /**  Reads the configured list of extensions.
     */
    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        HashMap map = new HashMap(1);
        setConfigTokens(map);
        // A configured list replaces the default ".html" rather than adding to it.
        map.put("extensions", new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                extensions = value;
                return true;
            }
        });
        if (!verifyCompleteStanza(map)) {
            throw new PluggableException("Error configuring NoCachePluggable");
        }
        this.text(1L, this.getClass().getName(), "Info",
                "Only files with extensions {0} will be parsed", StringUtil.concat(extensions), null);
    }

    /**
     * Preprocess a resource. Call the parser if the file has the matching extension.
     * @param path Filesystem path of resource.
     * @param in Resource to preprocess.
     * @param api API to use
     * @return Resource object with stream to read.
     */
    public DataInterface preprocess(String path, DataInterface in, APIInterface api) {
        int ppos = path.lastIndexOf('.');
        if (ppos != -1) {
            for (int i = 0; i < extensions.length; i++) {
                // The compared suffix includes the dot and matching is exact and case-sensitive,
                // so configured extensions need the leading dot, and "page.HTML" is not parsed.
                if (path.substring(ppos).equals(extensions[i])) {
                    return doParse(path, in, api);
                }
            }
        }
        return in;
    }

    /**
     * Parses the resource; on a parser error the original resource is returned.
     */
    DataInterface doParse(String path, DataInterface in, APIInterface api) {
        // On a ParserException the unchanged input is returned and the error is only logged.
        DataInterface ret = in;
        try {
            // A new NoCache is made for each resource because it keeps per-page state (link count,
            // duplicate map, split pieces); reusing one would carry counts over from earlier
            // pages.
            ByteArray given = new NoCache().parse(path, in.getReader());
            // fix the content type
            given.setContentType(in.getContentType());
            ret = given;
        }
        catch (ParserException pe) {
            // log the error
            text(4503599627370500L, this.getClass().getName(), api.getID(),
                    "File nc.gif count not updated, error parsing {0}: {1}", path, pe.toString());
        }
        return ret;
    }

    public Stats getStats() {
        Stats ret = super.getStats();
        ret.type = "nocache";
        return ret;
    }

} // NoCachePluggable
