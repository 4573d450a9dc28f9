package com.ibm.webos.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
   Represents a list of URLs.
**/
public abstract class UrlArrayTokenData extends TokenData 
{
    /**
       The default public constructor which is required for the instantiation of this
       object.
    **/
    public UrlArrayTokenData ()
    {
       super (8);
    }

    
    /**
       Parses a value for a list of URLs and verifies that it is correct.
       Each URL must have a port set.
       @return the result of setValue.
    */
    public boolean parseValue (String value) throws ParseTokenException
    {
       // An empty string is not an error here. It passes a zero-length array to setValue.
       if (value == null)
         throw new ParseTokenException ("No data found while parsing URL");

       try
       {
          URL[] urlArray =  null;

          StringTokenizer st = new StringTokenizer (value);

          // Every token must be a URL with an explicit port. Unlike the TokenUtil array parsers,
          // comment chars are not handled.
          urlArray = new URL[st.countTokens ()]; 
          int ii = 0;
          while (st.hasMoreTokens ())
          {
             String v = st.nextToken ();

             urlArray[ii] = new URL (TokenUtil.getFirst (v));

             // Make sure there is a port here
             if (urlArray[ii].getPort () == -1)
                 throw new ParseTokenException ("No port set for URL: " + value);
             ii++;
          }

          // A false result stops the verifyStanza scan.
          return setValue (urlArray);   
       }
       catch (MalformedURLException ex)
       {
          throw new ParseTokenException ("Invalid data found while parsing URL: " + value);         
       }   
    }


    /**
       Set the URL values.
    **/
    protected abstract boolean setValue (URL[] Url);
 
}
