package com.ibm.webos.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
   Represents a URL.
**/
public abstract class UrlTokenData extends TokenData
{
    /**
       The default public constructor which is required for the instantiation of this
       object.
    **/
    public UrlTokenData ()
    {
       super (7);
    }

    
    /**
       Parses a value for a URL and verifies that it is correct.
       The URL must have a port set.
       @return the result of setValue.
    */
    public boolean parseValue (String value) throws ParseTokenException
    {
       if (value == null)
          throw new ParseTokenException ("No data found while parsing URL");

       try
       {
          URL rawUrl = new URL (TokenUtil.getFirst (value));
          
          // Make sure there is a port here
          if (rawUrl.getPort () == -1)
              throw new ParseTokenException ("No port set for URL: " + value);
          
          // A false result stops the verifyStanza scan.
          return setValue (rawUrl);   
       }
       catch (MalformedURLException ex)
       {
          throw new ParseTokenException ("Invalid data found while parsing URL: " + value);         
       }   
    }


    /**
       Set the URL value.
    **/
    protected abstract boolean setValue (URL Url);
 
}
