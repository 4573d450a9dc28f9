/*
 * Routes reads of a named object to one of several configured source pluggables. init reads the
 * keywords source-list, default-source and object-mapper, resolves the named pluggables and picks
 * a mapper: either an external object mapper or this instance. When this instance is the mapper,
 * mapToObject returns the first listed source that claims the key. read asks the mapper for a
 * source, falls back to the default source when the mapper returns null, and delegates the read;
 * doGet serves the same lookup over HTTP, using the request's path info as the key. init must run
 * before read or doGet, because mapper is only assigned there.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.ObjectMapPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ProxyMapperInterface;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Map;

public class SelectiveSource extends DaemonPluggable implements HttpHandler,
        SourcePluggable,
        SystemDispatching,
        ObjectMapPluggable {
    /**
     * sourcenames and sourcelist are parallel arrays: sourcelist[i] is resolved from
     * sourcenames[i], and mapToObject also uses sourcenames[i] as the key prefix for non-proxy
     * sources.
     */
    protected String[] sourcenames = null;
    protected SourcePluggable[] sourcelist;
    protected String defaultname = null;
    protected SourcePluggable defaultsource;
    protected String mappername = null;
    protected ObjectMapPluggable mapper;

    /**
     * Adds handlers for three keywords on top of the superclass tokens; each handler only stores
     * the raw value and accepts it, so whether the combination is valid is checked later in init.
     */
    protected void setConfigTokens(Map tokens) {
        super.setConfigTokens(tokens);
        tokens.put("source-list", new StringArrayTokenData() {
                    protected boolean setValue(String[] val) {
                        sourcenames = val;
                        return true;
                    }
                }
        );
        tokens.put("default-source", new StringTokenData() {
                    protected boolean setValue(String val) {
                        defaultname = val;
                        return true;
                    }
                }
        );
        tokens.put("object-mapper", new StringTokenData() {
                    protected boolean setValue(String val) {
                        mappername = val;
                        return true;
                    }
                }
        );
    }

    public void init(PluggableConfig config)
            throws PluggableException {
        super.init(config);

        HashMap tokens = new HashMap(1);
        setConfigTokens(tokens);

        // The keyword combinations are only validated when the stanza check succeeds; otherwise rc
        // stays false and the exception at the end is thrown.
        boolean rc = verifyCompleteStanza(tokens);
        if (rc) {
            // Combining object-mapper with source-list is reported as an error, but the mapper is
            // still resolved so its object class can also be checked below.
            if (mappername != null) {
                if (sourcenames != null) {
                    String text = "Only one of 'source-list' and " +
                            "'object-mapper' can be specified";
                    rc = false;
                    text(4L,
                            getClass().getName(),
                            "Error",
                            text,
                            null);
                }
                mapper = (ObjectMapPluggable) getCompletePluggable(mappername,
                                                                   ObjectMapPluggable.class);
            } else {
                // Without object-mapper this instance maps keys through mapToObject, so at least
                // one of source-list or default-source is required.
                mapper = this;
                if (sourcenames == null && defaultname == null) {
                    String text = "One of the keywords " +
                            "'source-list' or 'default-source' must be specified";
                    rc = false;
                    text(4L,
                            getClass().getName(),
                            "Error",
                            text,
                            null);
                } else {
                    if (sourcenames != null) {
                        sourcelist =
                                new SourcePluggable[sourcenames.length];
                        // Array order matters, because mapToObject returns the first source that
                        // matches a key.
                        for (int i = 0; i < sourcenames.length; i++) {
                            Class ic = SourcePluggable.class;
                            sourcelist[i] = (SourcePluggable)
                                    getCompletePluggable(sourcenames[i], ic);
                        }
                    }

                    if (defaultname != null) {
                        Class ic = SourcePluggable.class;
                        defaultsource = (SourcePluggable)
                                getCompletePluggable(defaultname, ic);
                    }
                }
            }
            // Applies to both kinds of mapper; for this instance getObjectClass returns
            // SourcePluggable.class, so the check always passes.
            if (!SourcePluggable.class.isAssignableFrom(mapper.getObjectClass())) {
                String text = "Specified object-mapper does not " +
                        "return objects of type SourcePluggable";
                rc = false;
                text(4L,
                        getClass().getName(),
                        "Error",
                        text,
                        null);
            }
        }
        // Every error path above only clears rc and logs, so all detected problems are reported
        // before a single PluggableException is thrown.
        if (!rc) {
            throw new PluggableException(config, "failed initialization");
        }
    }

    public void doGet(HttpDaemonRequest req, HttpDaemonResponse resp) {
        String object = req.getPathInfo();
        // A missing or empty path info returns without setting any content or status.
        if (object == null ||
                object.length() < 1) {
            return;
        }

        // DataRead collects what the chosen source reads; its data field becomes the response
        // body.
        DataRead data = new DataRead("");
        boolean rc = read(object, data);
        if (rc) {
            resp.setContent(data.data);
        } else {
            resp.setStatus(404);
            String text = "Failed to find requested object '" + object +
                    "' among listed sources";
            text(4L,
                    getClass().getName(),
                    "Error",
                    text,
                    null);
        }
    }

    /**
     * Example: with sources named "/a" and "/b" and no default, the key "/b/x" maps to the "/b"
     * source; the key "/c" maps to null and read returns false.
     */
    public boolean read(String key, ReadAPIInterface plugee) {
        Object source = mapper.mapToObject(key);
        if (source == null) {
            if (defaultsource != null) {
                source = defaultsource;
            } else {
                return false;
            }
        }

        // Guards against an external mapper that returns something other than a SourcePluggable;
        // such a result is logged and read returns false.
        if (source instanceof SourcePluggable) {
            SourcePluggable s = (SourcePluggable) source;
            // If the matched source fails to read, the method returns false; the default source is
            // not tried as a second chance.
            if (s.read(key, plugee)) {
                text(1099511627776L,
                        getClass().getName(),
                        "SelectiveSource",
                        "Retrieved object {0} from source {1}",
                        key,
                        s.getPluggableConfig().getName());
                return true;
            }
        } else {
            String text = "Internal error reading SelectiveSource, " +
                    "object class={0}";
            String lvl0 = source.getClass().getName();

            text(4L,
                    getClass().getName(),
                    "Error",
                    text,
                    lvl0,
                    null);

        }
        return false;
    }

    /**
     * A proxy source decides for itself through mapsToName; any other source matches when the key
     * starts with its configured name. The loop stops at the first match.
     */
    public Object mapToObject(String key) {
        // only a default-source configured: nothing to map
        if (sourcelist == null) {
            return null;
        }
        boolean rc = false;
        SourcePluggable s;
        for (int i = 0; i < sourcelist.length; i++) {
            rc = false;
            s = sourcelist[i];
            if (s instanceof ProxyMapperInterface) {
                rc = ((ProxyMapperInterface) s).mapsToName(key);
            } else {
                if (key.startsWith(sourcenames[i])) {
                    rc = true;
                }
            }
            if (rc) {
                return s;
            }
        }
        return null;
    }

    /**
     * Reports SourcePluggable so that the type check in init accepts this instance as its own
     * mapper.
     */
    public Class getObjectClass() {
        return SourcePluggable.class;
    }
}
