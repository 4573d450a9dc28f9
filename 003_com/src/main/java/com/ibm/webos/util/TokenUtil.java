package com.ibm.webos.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 Utility methods for parsing token data from Strings.
**/
public class TokenUtil
{
   /**
    Gets the first string up to the first space or tab character if one exists,
    otherwise the entire string.
   **/
   public static String getFirst (String value)
   {
      if (value == null)
        return null;

      // Tabs become spaces so one indexOf finds either separator, e.g. "on\tx" gives "on". A
      // leading space or tab gives an empty result, e.g. " yes" gives "".
      String val = value.replace ('\t', ' ');

      int space = val.indexOf (' ');
      if (space == -1)
        return val.trim ();

      return val.substring (0, space).trim ();
   }
  

   /**
      Parses a boolean token. Will be one of yes, true, on, 1, enabled
      or no, false, off, 0, disabled.
   **/
   public static boolean parseBoolean (String value) throws ParseTokenException
   {
      if (value == null)
          throw new ParseTokenException ("No data found while parsing boolean");

      // Matching is case-sensitive and only the first word counts, so "yes please" is true but
      // "Yes" throws.
      String keyword = getFirst (value);
 
      if (keyword.equals ("yes") || keyword.equals ("true") || keyword.equals ("on") 
       || keyword.equals ("1") ||keyword.equals ("enabled"))
          return true;

      if (keyword.equals ("no") || keyword.equals ("false") || keyword.equals ("off")
       || keyword.equals ("0") || keyword.equals ("disabled"))
          return false;

      throw new ParseTokenException ("Invalid data found while parsing boolean: " + value);
   }


   /**
      Parses an integer token.
   **/
   public static int parseInt (String value) throws ParseTokenException
   {
      if (value == null)
          throw new ParseTokenException ("No data found while parsing integer");

      try
      {
         // Only the first word is parsed, so "12 extra" gives 12. Values outside the int range
         // also end up as ParseTokenException.
         return Integer.parseInt (getFirst (value));
      }
      catch (NumberFormatException ex)
      {
         throw new ParseTokenException ("Invalid data found while parsing integer: " + value);   
      }

   }

   /**
      Parses a whitespace-separated list of integers.
      @return  An array of integers
   **/
   public static int[] parseIntArray (String value) throws ParseTokenException
   {
      if (value == null) return null;

      StringTokenizer st = new StringTokenizer (value);

      // Sized for every token. A comment token can stop the loop early, so the array may be shrunk
      // below.
      int[] ret = new int[st.countTokens ()]; 

      int ii = 0;
      while (st.hasMoreTokens ())
      {
         String v = st.nextToken ();

         // If it is a comment char then we just
         // ignore the rest of the line.
         if (v.charAt (0) == IniFile.commentChar)
            break;

         try
         {
            ret[ii] = Integer.parseInt (v);
         }
         catch (NumberFormatException ex)
         {
            throw new ParseTokenException ("Invalid data found while parsing integer: " + v);   
         }
         ii++;
      }

      // An empty string, or one starting with the comment char, throws. Only null returns null.
      if (ii == 0)
         throw new ParseTokenException ("No data found while parsing integer array: " + value);
 
      // Trims to the count actually parsed, e.g. "1 2 # x y" counts 5 tokens, fills 2 and returns
      // length 2.
      if (ii < ret.length)
      {
         int[] tmp = ret;
         ret = new int[ii];
         System.arraycopy (tmp, 0, ret, 0, ii);
      }

      return ret;
   }


   /**
      Parses a float token.
   **/
   public static float parseFloat (String value) throws ParseTokenException
   {
      if (value == null)
          throw new ParseTokenException ("No data found while parsing float");

      try
      {
         return Float.valueOf (getFirst (value)).floatValue ();
      }
      catch (NumberFormatException ex)
      {
         throw new ParseTokenException ("Invalid data found while parsing float: " + value);   
      }
   }
      

   /**
      Parses a string token. Throws if the first token is empty.
   **/
   public static String parseString (String value) throws ParseTokenException
   {
      if (value == null) return null;

      String str = getFirst (value);
      // Both "" and a value starting with whitespace reach here with an empty first word.
      if (str.equals ("")) throw new ParseTokenException ("No data found while parsing string " + value);

      return str;
   }
      

   /**
      Parses a whitespace-separated list of strings.
      @return  An array of strings
   **/
   public static String[] parseStringArray (String value) throws ParseTokenException
   {
      if (value == null) return null;

      StringTokenizer st = new StringTokenizer (value);

      String[] ret = new String[st.countTokens ()]; 

      int ii = 0;
      while (st.hasMoreTokens ())
      {
         String v = st.nextToken ();

         // If it is a comment char then we just
         // ignore the rest of the line.
         if (v.charAt (0) == IniFile.commentChar)
            break;

         ret[ii] = v;
         ii++;
      }

      if (ii == 0)
         throw new ParseTokenException ("No data found while parsing string array " + value);
 
      if (ii < ret.length)
      {
         String[] tmp = ret;
         ret = new String [ii];
         System.arraycopy (tmp, 0, ret, 0, ii);
      }

      return ret;
   }


   /**
      Verifies stanza token data values taken from a Properties object.
    **/
   public static String[] verifyStanza (Map stanzaTokenData, Properties stanzaProps)
                                                     throws ParseTokenException
   {
      // Wraps the Properties so both overloads share one check.
      return verifyStanza (stanzaTokenData, new PropertiesTokenMap (stanzaProps));
   }


   /**
      Verifies that stanza token data values are set correctly.  It is assumed that
      the keys and stanza token data mapping are set correctly.

      @return The Strings for the names of the unknown keys, otherwise null.
    **/
   public static String[] verifyStanza (Map stanzaTokenData, TokenMap tokenMap)
                                             throws ParseTokenException
   {
      ArrayList keyList = new ArrayList ();
      ArrayList exList = new ArrayList ();
      Iterator iter = tokenMap.getInitParameterNames ();
      while (iter.hasNext ())
      {
         String key = (String)iter.next ();

         // All the stanzas will have values for these keys
         if (key.equals (Keywords.lineKey) ||
             key.equals (Keywords.nameKey) ||
             key.equals (Keywords.classKey) ||
             key.equals (Keywords.typeKey) ||
             key.equals (Keywords.extendsKey))
         {
            continue;
         }

         // Keys with no TokenData are collected and returned rather than thrown.
         if (!stanzaTokenData.containsKey (key))
         {
            keyList.add (key);
            continue;
         }

         TokenData stanzaTokData = (TokenData)stanzaTokenData.get (key);
         String val = tokenMap.getInitParameter (key);

         try
         {
            // A value that setValue refuses is reported like one that does not parse.
            if (!stanzaTokData.parseValue (val))
                throw new ParseTokenException ("invalid value");
         }
         catch (ParseTokenException ex)
         {
            // The key and value are recorded on each exception so the combined one identifies
            // every failure. The scan goes on to the next key.
            ex.key = key;
            ex.value = val;
            exList.add (ex);
         }
      }

      // Parse errors take precedence: when any occur, the unknown-key list is dropped.
      if (exList.size () > 0)
      {
         ParseTokenException[] exceptions = new ParseTokenException[exList.size ()];
         exList.toArray (exceptions);

         throw new ParseTokenException (exceptions);      
      }

      // Returns null, not an empty array, when every key is known.
      if (keyList.size () == 0)
          return null;

      String[] ret = new String[keyList.size ()];
      keyList.toArray (ret);
      return ret;
   }


   /**
      Parses arguments of the form -key value... into Properties.
    */
   public static Properties parseCommandLineArgs (String[] args) throws ParseTokenException
   {
       Properties props = new Properties ();

       if (args.length == 0)
          return props;
   
       // Every argument must be non-empty, since charAt(0) is read without a length check.
       if (args[0].charAt (0) != '-')
       {
           throw new ParseTokenException ("First argument (" 
                                        + args[0] 
                                        + ") is not a key (does not start with '-')");
       }

       String key = args[0].substring (1);             
       // val is the index of the current key's first value and numVals is how many follow it. For
       // {"-h","a","b","-p"}, h starts at 1 with 2 values and p starts at 4 with 0.
       int val = 1;
       int numVals = 0;
  
       for (int ii = 1; ii < args.length; ii++)
       {
           if (args[ii].charAt (0) == '-')
           {
               // Save off the value for the key
               props.put (key, getVal (args, val, numVals));
               key = args[ii].substring (1);
               // Checked after the previous key is stored, so repeating any key, including the
               // first, throws.
               if (props.getProperty (key) != null)
               {
                  throw new ParseTokenException ("Value for '" + key + "' specified twice");
               }

               val = ii+1;
               numVals = 0;
           }   
           else
           {
               numVals++;
           }
       }
       // Save off the value for the last key
       props.put (key, getVal (args, val, numVals));

       return props;
   }


   private static String getVal (String[] args,
                                 int startIndex, 
                                 int numVals)
   {
       String val = null;

       // A key with no values maps to "" and so acts as a flag.
       if (numVals == 0)
          val = "";
       else
          val = StringUtil.concat (args, startIndex, numVals).toString ().trim();
       

       return val;
   }


   /**
      Returns true if the String is a case-insensitive abbreviation of the
      'full' keyword of at least minChars characters.
   **/
   public static boolean abbrev (String key, String full, int minChars)
   {
       // A key longer than the full word never matches.
       if (key.length () > full.length ())
           return false;

       // Make sure the first minChars match
       if (key.length () > minChars)
          minChars = key.length ();

       // Compares max(key length, minChars) characters. A key shorter than minChars runs past its
       // end and fails: abbrev("ver","version",3) is true, abbrev("ve","version",3) is false.
       return key.regionMatches (true, 0, full, 0, minChars);
   }

}
