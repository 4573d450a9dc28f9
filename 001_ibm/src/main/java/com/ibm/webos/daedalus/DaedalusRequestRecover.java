package com.ibm.webos.daedalus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class is the basis for disk recovery requests.  
 */
public class DaedalusRequestRecover implements Comparable
{
  /** ID for the command */
  int ID;

  /** 
   * Object upon which command operates or null.
   */
  String uriName;

  /**
   * Command string for recovery
   */
  String command;

  /**
   * Construct the command from a file containing the request.  
   * 
   */
  public DaedalusRequestRecover(String fname)
  {
    // The file holds three lines: ID, uri name, command. Any failure, including a missing or
    // non-numeric first line, sets ID to -1; the other fields may be partly filled.
    BufferedReader rdr = null;
    try
    {
      rdr = new BufferedReader(new FileReader(fname));
      String IDstring = rdr.readLine();
      ID = Integer.parseInt(IDstring);
      uriName = rdr.readLine();
      command = rdr.readLine();
      rdr.close();
    }
    catch (Throwable e)
    {
      // log the bad data and mark the request as invalid
      Daedalus.message(2L, getClass().getName(), "Warning", "DRecover01", e.toString(), fname);
      ID = -1;
    }
    finally
    {
      if (rdr != null)
      {
        try { rdr.close(); } catch (IOException e) { }
      }
    }
  }

  static Class recoverClass;

  /**
   * Save a new DaedalusRequestRecover and return true if successful, false otherwise.
   */
  public static boolean saveDaedalusRequestRecover(String fname, int ID, String uriName, String command)
  {
    PrintWriter wtr;
    try
    {
      wtr = new PrintWriter(new FileWriter(fname));
    }
    catch (IOException e)
    {
      // The class is looked up once and cached, only to name the log source.
      Class cls = recoverClass;
      if (cls == null)
      {
        try { cls = Class.forName("com.ibm.webos.daedalus.DaedalusRequestRecover"); }
        catch (ClassNotFoundException e1) { throw new NoClassDefFoundError(e1.getMessage()); }
        recoverClass = cls;
      }
      Daedalus.message(2L, cls.getName(), Integer.toString(ID), "DRecover02", new Object[] {Integer.toString(ID), uriName, command, fname, e.toString() } );
      return false;
    }
    wtr.println(ID);
    wtr.println(uriName);
    wtr.println(command);
    boolean rc = true;
    // PrintWriter hides IOExceptions, so checkError is the only way to see a failed write; it also
    // flushes first.
    if (wtr.checkError())
    {
      Class cls = recoverClass;
      if (cls == null)
      {
        try { cls = Class.forName("com.ibm.webos.daedalus.DaedalusRequestRecover"); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
        recoverClass = cls;
      }
      Daedalus.message(2L, cls.getName(), Integer.toString(ID), "DRecover02", new Object[] {Integer.toString(ID), uriName, command, fname, "" } );
      rc = false;
    }
    wtr.close();
    return rc;
  }

  /**
   * Orders by ascending ID, so sorted requests replay in ID order. Comparing rather than
   * subtracting avoids overflow at extreme IDs. Other types throw ClassCastException.
   */
  public int compareTo(Object obj)
  {
    DaedalusRequestRecover o = (DaedalusRequestRecover)obj;
    if (ID < o.ID)
    { return -1; }
    else if (ID > o.ID)
    { return 1; }
    else
    { return 0; }
  }
}
