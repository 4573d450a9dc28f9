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

/**
<p>
Example configuration stanza:
<pre>
pluggable selector SelectiveSource
selector source-list staticSink dynamicSink
or
selector default-source staticSink&nbsp;
</pre>
<p>
The SelectiveSource reads from a list of sources or a single default source according to the object being read.
Either a source-list or a default-source must be specified. If a list is specified, the source
responsible for an object is found by looking up the object's name in the static list. If
default-source is specified, it may be specified in addition to a list and will be
searched for any object name not otherwise mapped to a source, or used in lieu of a list of sources. 
<p>
If object-mapper is specified, then that ObjectMapPluggable pluggable is invoked with the
object name to look up the actual source the object should be retrieved from. The returned
object must be of class SourcePluggable. Lookups through the SelectiveSource give the
ability to map these responsibilities either directly in a configuration file, or
through a dynamic search.
</p>
<p>
The SelectiveSource implements
<font face="monospace">com.ibm.webos.api.SourcePluggable</font>. This should be used by
pluggables requiring a source.
</p>
<p>
The API HttpHandler interface provides the ability for a SelectiveSource to be registered with a service port to
field lookup requests for a set of names.
</p>
*/
public class SelectiveSource extends DaemonPluggable implements HttpHandler, SourcePluggable, SystemDispatching , ObjectMapPluggable{
    protected String[] sourcenames=null;
    protected SourcePluggable[] sourcelist;
    protected String defaultname=null;
    protected SourcePluggable defaultsource;
    protected String mappername=null;
    protected ObjectMapPluggable mapper;

    protected void setConfigTokens(Map tokens) {
        super.setConfigTokens(tokens);
        tokens.put("source-list", new StringArrayTokenData() {
            protected boolean setValue(String[] names) {
                sourcenames=names;
                return true;
            }
        });
        tokens.put("default-source", new StringTokenData() {
            protected boolean setValue(String name) {
                defaultname=name;
                return true;
            }
        });
        tokens.put("object-mapper", new StringTokenData() {
            protected boolean setValue(String name) {
                mappername=name;
                return true;
            }
        });
    }

    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);
        HashMap map = new HashMap(1);
        setConfigTokens(map);
        boolean init = verifyCompleteStanza(map);
	if(init) {
            if(mappername!=null) {
                if(sourcenames!=null) {
                    text(4L, getClass().getName(), "Error", "Only one of 'source-list' and 'object-mapper' can be specified", null);
                    init = false;
                }
                mapper = (ObjectMapPluggable)getCompletePluggable(mappername, (objectMapPluggableClass==null) ? (objectMapPluggableClass=loadClass("com.ibm.webos.api.ObjectMapPluggable")) : objectMapPluggableClass);
            } else {
                mapper = this;
                if(sourcenames==null&&defaultname==null) {
                    text(4L, getClass().getName(), "Error", "One of the keywords 'source-list' or 'default-source' must be specified", null);
                    init = false;
                } else {
                    if(sourcenames!=null) {
                        sourcelist = new SourcePluggable[sourcenames.length];
                        for(int i=0; i<sourcenames.length; i++)
                            sourcelist[i] = (SourcePluggable)getCompletePluggable(sourcenames[i], (sourcePluggableClass==null) ? (sourcePluggableClass=loadClass("com.ibm.webos.api.SourcePluggable")) : sourcePluggableClass);
                    }
                    if(defaultname!=null)
                        defaultsource = (SourcePluggable)getCompletePluggable(defaultname, (sourcePluggableClass==null) ? (sourcePluggableClass=loadClass("com.ibm.webos.api.SourcePluggable")) : sourcePluggableClass);
                }
            }
            if(!((sourcePluggableClass==null) ? (sourcePluggableClass=loadClass("com.ibm.webos.api.SourcePluggable")) : sourcePluggableClass).isAssignableFrom(mapper.getObjectClass())) {
                text(4L, getClass().getName(), "Error", "Specified object-mapper does not return objects of type SourcePluggable", null);
                init = false;
            }
        }
        if(!init)
            throw new PluggableException(config, "failed initialization");
    }
    public void doGet(HttpDaemonRequest request,
                      HttpDaemonResponse response) {
        String str = request.getPathInfo();
        if(str==null||str.length()<1)
            return;
        DataRead dr = new DataRead("");
        boolean ret = read(str, dr);
        if(ret)
            response.setContent(dr.data);
        else {
            response.setStatus(404);
            text(4L, getClass().getName(), "Error", "Failed to find requested object '"+str+"' among listed sources", null);
        }
    }
    /** This method operates by delegating to a subordinate SourcePluggable. The
        subordinate is the one the object mapper returns for objName, by default one
        with a configured name that matches the start of objName, otherwise the default source.
        Its read method will be called as the value of SelectiveSource's read method.
        In the event that no source is found, or the SourcePluggable cannot return the
        requested data, the result will be a failure.
     <p> Note that if a configured matching SourcePluggable fails to return the data specified,
         other matching SourcePluggables are not consulted.
    **/
    public boolean read(String objName,
                        ReadAPIInterface readapii) {
        Object source = mapper.mapToObject(objName);
        if(source==null) {
            if(defaultsource==null)
                return false;
            source = defaultsource;
        }
        if(source instanceof SourcePluggable) {
            SourcePluggable srcp = (SourcePluggable)source;
            if(srcp.read(objName, readapii)) {
                text(1099511627776L, getClass().getName(), "SelectiveSource", "Retrieved object {0} from source {1}", objName, srcp.getPluggableConfig().getName());
                return true;
            }
        } else
            text(4L, getClass().getName(), "Error", "Internal error reading SelectiveSource, object class={0}", source.getClass().getName(), null);
        return false;
    }

    public Object mapToObject(String objName) {
        // Only a default source is configured
        if(sourcelist==null)
            return null;
        boolean mapstoname = false;
        for(int i=0; i<sourcelist.length; i++) {
            SourcePluggable srcp = (SourcePluggable)sourcelist[i];
            if(srcp instanceof ProxyMapperInterface)
                mapstoname = ((ProxyMapperInterface)srcp).mapsToName(objName);
            else if(objName.startsWith(sourcenames[i]))
                mapstoname = true;
            if(mapstoname)
                return srcp;
        }
        return null;
    }
    public Class getObjectClass() {
        return (sourcePluggableClass==null) ? (sourcePluggableClass=loadClass("com.ibm.webos.api.SourcePluggable")) : sourcePluggableClass;
    }

    static Class sourcePluggableClass;
    static Class objectMapPluggableClass;
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
