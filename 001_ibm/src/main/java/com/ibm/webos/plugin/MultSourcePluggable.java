package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.util.StringArrayTokenData;

import java.util.HashMap;

/**
 * Configuration settings:<table>
 * <tr><td></td></tr>
 * <tr><td>source-path</td><td>names of the sources to read from</td></tr>
 * </table>
 *
 */

public class MultSourcePluggable
        extends DaemonPluggable
        implements HttpHandler, SourcePluggable, SystemDispatching {

    /**
     * Database names for read sources
     */
    protected String[] sourcenames;
    /**
     * SourcePluggable servers for reads
     */
    protected SourcePluggable[] sourcelist;


    /**
     * HttpDaemon API.  Reads the configured source names and resolves
     * each one to its SourcePluggable.
     *
     * @param config
     * @throws PluggableException
     */
    public void init(PluggableConfig config)
            throws PluggableException {
        super.init(config);

        HashMap tokens = new HashMap(1);
        // source-path is put after the inherited tokens, so it replaces any entry of that name.
        setConfigTokens(tokens);

        tokens.put("source-path",
                new StringArrayTokenData() {
                    protected boolean setValue(String[] value) {
                        sourcenames = value;
                        return true;
                    }
                });
        boolean rc = verifyCompleteStanza(tokens);
        if (rc == true) {
            // An empty source list is rejected, so doGet and read always have at least one source
            // to try.
            if (sourcenames == null || sourcenames.length < 1) {
                text(4L, getClass().getName(),
                        "Error", "Missing required keyword 'source-path'", null);
                rc = false;
            } else {
                // Order is kept from the configuration; lookups try sources in this order and the
                // first hit wins.
                sourcelist = new SourcePluggable[sourcenames.length];
                for (int i = 0; i < sourcenames.length; ++i) {
                    sourcelist[i] =
                            (SourcePluggable) getCompletePluggable(sourcenames[i], SourcePluggable.class);
                }
            }
        }

        if (rc == false) {
            throw new PluggableException(config, "failed initialization");
        }
    }

    /**
     * HttpDaemon API.  Looks the requested object up in the listed sources
     * in order and returns the first one found; responds with 404 if no
     * source has it.
     *
     * @param req
     * @param resp
     */
    public void doGet(HttpDaemonRequest req, HttpDaemonResponse resp) {
        boolean error = true;
        String object = req.getPathInfo();

        // A missing or empty path skips every source and ends in a 404.
        if (object != null && object.length() >= 1) {
            // One DataRead is shared by all sources; the content sent is whatever the source that
            // returned true put in it.
            DataRead mr = new DataRead("");

            for (int i = 0; i < sourcelist.length; ++i) {
                if (sourcelist[i].read(object, mr)) {
                    resp.setContent(mr.data);
                    text(1099511627776L, getClass().getName(), "MultSource",
                         "Retrieved object {0} from source {1}", object, sourcelist[i].getPluggableConfig().getName());
                    error = false;
                    break;
                }
            }
        }

        // Also reached for a null path, which then shows as 'null' in the error text.
        if (error) {
            resp.setStatus(404);
            text(4L, getClass().getName(),
                    "Error", "Failed to find requested object '" + object + "' among listed sources", null);
        }
    }

    public boolean read(String key, ReadAPIInterface plugee) {
        for (int i = 0; i < sourcelist.length; ++i) {
            if (sourcelist[i].read(key, plugee)) {
                return true;
            }
        }
        // Unlike doGet, a miss here logs nothing and is left to the caller.
        return false;
    }
}
