/*
 * Registers the built-in plugin types: typemap lists each type keyword with its interface and
 * default implementation class names, and per-type short-name maps turn short names such as "file"
 * or "publish" into full class names. createDefaultCreators walks typemap once and builds a
 * DaemonPluggableCreator for each row, passing that type's short-name map. It stores each creator
 * in the caller's map under both the keyword and the interface name. All tables are filled by
 * static initializers, which run in textual order, so every map is filled before typeShortMap
 * refers to it.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.DaemonKeywords;
import com.ibm.webos.daemon.DaemonPluggableCreator;

import java.util.HashMap;

public class DaedalusKeywords extends DaemonKeywords {
    /**
     * Keyword values are copied into typemap when the class initializes. The fields are not final,
     * but reassigning one later leaves typemap and typeShortMap keyed by the old text.
     */
    public static String ODG = "odg";
    public static String MACHINE = "machine";
    public static String ACK = "ack";
    public static String SINK = "sink";
    public static String SOURCE = "source";
    public static String EXTENSION = "extension";
    public static String EXTENSIONMAP = "extension-map";
    /**
     * WRAPPER is matched by the text "preprocessor", not by its field name.
     */
    public static String WRAPPER = "preprocessor";
    public static String DEPENDENCY = "dependency";
    public static String ASSEMBLER = "assembler";
    public static String AUTHORIZATION = "authorization";
    public static String COMPRESSOR = "compressor";
    public static String LOGGER = "logger";

    /**
     * Package prefixes for the plugin interfaces and implementations used
     * to build the type map.
     */
    private static String apath = "com.ibm.webos.api.";
    private static String ppath = "com.ibm.webos.plugin.";

    /**
     * Map of plugin types: type keyword, interface class name, default
     * implementation class name and an optional extra setting.
     */
    public static String[][] typemap =  {
         { HANDLER, apath+"HttpHandler", null, null },
         { ODG, null, "com.ibm.webos.daedalus.PublishODG", null },
         { MACHINE, null, ppath+"Machine", null },
         { ACK, apath+"AckPluggable", ppath+"HttpPluggable","5"},
         { SINK, apath+"SinkPluggable", null,"5"},
         { SOURCE, apath+"SourcePluggable", null,"5"},
         { EXTENSION, apath+"ExtensionPluggable", ppath+"Extension", null },
         { EXTENSIONMAP, apath+"ExtensionMapPluggable", ppath+"ExtensionMap", null },
         { WRAPPER, apath+"PreprocessorPluggable", ppath+"Wrapper", null },
         { DEPENDENCY, apath+"DependencyPluggable", ppath+"Dependency", null },
         { ASSEMBLER, apath+"AssemblerPluggable", ppath+"Assembler", null },
         { AUTHORIZATION, apath+"AuthorizationPluggable", ppath+"Authorization", null },
         { COMPRESSOR, apath+"CompressorPluggable", ppath+"Compressor", null },
         { LOGGER, apath+"LogPluggable", ppath+"Logger", null },
    };

    /**
     * Short name mapping for various plugin classes.
     */
    public static HashMap  taskShortMap = new HashMap();
    static {
        taskShortMap.put("file", "com.ibm.webos.plugin.FilePluggable");
        taskShortMap.put("http", "com.ibm.webos.plugin.HttpPluggable");
        taskShortMap.put("ftp", "com.ibm.webos.plugin.FtpPluggable");
        taskShortMap.put("r2216", "com.ibm.webos.plugin.R2216Pluggable");
    }

    public static HashMap ackShortMap = new HashMap();
    static {
        ackShortMap.put("file", "com.ibm.webos.plugin.FileAck");
        ackShortMap.put("http", "com.ibm.webos.plugin.HttpPluggable");
    }

    public static HashMap handlerShortMap = new HashMap();
    static {
        handlerShortMap.put("publish", "com.ibm.webos.daedalus.PublishHandler");
        handlerShortMap.put("update-sink", "com.ibm.webos.daedalus.UpdateSinkHandler");
    }

    public static HashMap typeShortMap = new HashMap();
    static {
        // SINK and SOURCE share the one taskShortMap object, so an entry added for one type is
        // visible to the other.
        typeShortMap.put(SINK, taskShortMap);
        typeShortMap.put(SOURCE, taskShortMap);
        typeShortMap.put(ACK, ackShortMap);
        typeShortMap.put(HANDLER, handlerShortMap);
    }

    /**
     * The ACK row yields a creator for AckPluggable with default HttpPluggable and ackShortMap,
     * stored under "ack" and under "com.ibm.webos.api.AckPluggable". Rows with a null interface,
     * such as ODG and MACHINE, are stored only under their keyword. Types missing from
     * typeShortMap get a null short-name map. A ClassNotFoundException from the creator becomes an
     * InternalError, which stops the loop and leaves the later rows unregistered.
     */
    public static void createDefaultCreators(HashMap creatorMap) {
        for(int i=0; i<typemap.length; i++) {
            String type = typemap[i][0];
            String iface = typemap[i][1];
            String impl = typemap[i][2];
            String def = typemap[i][3];
            DaemonPluggableCreator creator;
            try {
                HashMap shortMap = (HashMap)typeShortMap.get(type);
                creator = new DaemonPluggableCreator(
                    type,
                    iface,
                    impl,
                    shortMap);
            } catch(ClassNotFoundException e) {
                throw new InternalError(
                    "Unable to create internal creator '" + iface + "': "
                    + e.toString());
            }
            creatorMap.put(type, creator);
            if (iface != null) {
                creatorMap.put(iface, creator);
            }
        }
    }
}
