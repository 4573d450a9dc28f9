/*
 * Defines the pluggable type names and a table that maps each type to its interface and default
 * class, then turns that table into creators. createDefaultCreators walks typemap row by row,
 * finds the short-name map for the row's type in typeShortMap, and stores the resulting
 * DaemonPluggableCreator in the caller's map. Static fields and blocks run in textual order, so
 * the per-type maps are built before typeShortMap refers to them.
 */
package com.ibm.webos.daedalus;

import com.ibm.webos.daemon.DaemonKeywords;
import com.ibm.webos.daemon.DaemonPluggableCreator;

import java.util.HashMap;

/**
 * Keywords used in Daedalus components
 *
 */
public class DaedalusKeywords extends DaemonKeywords
{

  /* pluggable types */
  public static String ODG               = "odg";
  public static String MACHINE           = "machine";
  public static String ACK               = "ack";
  public static String SINK              = "sink";
  public static String SOURCE            = "source";
  public static String EXTENSION         = "extension";
  public static String EXTENSIONMAP      = "extension-map";
  public static String WRAPPER           = "preprocessor";
  public static String DEPENDENCY        = "dependency";
  public static String ASSEMBLER         = "assembler";
  public static String AUTHORIZATION     = "authorization";
  public static String COMPRESSOR        = "compressor";
  public static String LOGGER            = "logger";

  /**
   * These prefixes are declared above typemap because static fields initialize in textual order;
   * placed below it, they would still be null when the table strings are joined.
   */
  private static String apath = "com.ibm.webos.api.";
  private static String ppath = "com.ibm.webos.plugin.";

  /**
   * Each row holds a short name, an interface name, a default class name and a thread count, all
   * as strings, with null where the table gives none.
   */
  public static String [][] typemap =
  {
    /* SHORT	INTERFACENAME			CLASSNAME			NUMTHREADS */
    { HANDLER, apath+"HttpHandler", null, null },
    { ODG, null, "com.ibm.webos.daedalus.PublishODG", null },
    { MACHINE, null, ppath+"Machine", null },
    { ACK, apath+"AckPluggable", ppath+"HttpPluggable", "5" },
    { SINK, apath+"SinkPluggable", null, "5" },
    { SOURCE, apath+"SourcePluggable", null, "5" },
    { EXTENSION, apath+"ProcessProperties", ppath+"PublishProcessProperties", null },
    { EXTENSIONMAP, apath+"ObjectMapPluggable", ppath+"ProcessPropertiesMap", null },
    { WRAPPER, apath+"PreprocessorPluggable", ppath+"Wrapper", null },
    { DEPENDENCY, apath+"DependencyPluggable", ppath+"Dependency", null },
    { ASSEMBLER, apath+"AssemblerPluggable", ppath+"Assembler", null },
    { AUTHORIZATION, apath+"AuthorizationPluggable", ppath+"Authorization", null },
    { COMPRESSOR, apath+"CompressorPluggable", ppath+"Compressor", null },
    { LOGGER, apath+"LogPluggable", ppath+"Logger", null },
  };

  public static HashMap taskShortMap = new HashMap();
  static
  {
    taskShortMap.put("file", "com.ibm.webos.plugin.FilePluggable");
    taskShortMap.put("http", "com.ibm.webos.plugin.HttpPluggable");
    taskShortMap.put("ftp", "com.ibm.webos.plugin.FtpPluggable");
    taskShortMap.put("r2216", "com.ibm.webos.plugin.R2216Pluggable");
  }

  public static HashMap ackShortMap = new HashMap();
  static
  {
    ackShortMap.put("file", "com.ibm.webos.plugin.FileAck");
    ackShortMap.put("http", "com.ibm.webos.plugin.HttpPluggable");
  }

  public static HashMap handlerShortMap = new HashMap();
  static
  {
    handlerShortMap.put("publish", "com.ibm.webos.daedalus.PublishHandler");
    handlerShortMap.put("update-sink", "com.ibm.webos.daedalus.UpdateSinkHandler");
  }

  public static HashMap typeShortMap = new HashMap();
  static
  {
    // SINK and SOURCE share one taskShortMap instance, so an entry added to it serves both types;
    // ACK and HANDLER get their own maps and the other types get none.
    typeShortMap.put(SINK, taskShortMap);
    typeShortMap.put(SOURCE, taskShortMap);
    typeShortMap.put(ACK, ackShortMap);
    typeShortMap.put(HANDLER, handlerShortMap);
  }

  public static void createDefaultCreators(HashMap creators)
  {
    DaemonPluggableCreator c = null;

    for (int i = 0; i < typemap.length; i++)
    {
      String shortname = typemap[i][0];
      String interfacename = typemap[i][1];
      String classname = typemap[i][2];
      String numthreads = typemap[i][3];

      try
      {
        // This is null for types with no entry in typeShortMap, such as ODG or LOGGER.
        HashMap shortmap = (HashMap) typeShortMap.get(shortname);
        c = new DaemonPluggableCreator(shortname, interfacename, classname, shortmap);
      }
      catch (ClassNotFoundException e)
      {
        // A class from the fixed table that fails to load stops the whole loop, and creators
        // already put into the map stay there.
        throw new InternalError("Unable to create internal creator '"+interfacename+"': "+e.toString());
      }

      creators.put(shortname, c);
      // Storing the creator under its interface name as well lets lookups by either key reach it;
      // a later row with the same key would replace the earlier entry.
      if (interfacename != null)
      { creators.put(interfacename, c); }
    }
  }
}
