/*
 * Dependency plug-in that parses fragments from a reader and records each fragment as a dependency
 * edge on the caller's interface. init reads the edgetype token into edgename. parse feeds the
 * reader to a FragmentParser with a DependencyObject callback, whose writeFragment calls
 * setDependency with the fragment's local name and edgename. A ParserException is logged, stored
 * as the caller's error and turns into a false return.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.APIException;
import com.ibm.webos.api.DependencyAPIInterface;
import com.ibm.webos.api.DependencyPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.parser.FragmentParser;
import com.ibm.webos.parser.FragmentParserInterface;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

public class Dependency
extends GenericPluggable
implements DependencyPluggable
{
    /**
     * Default edge type; getEdgeTypes reports whichever value is set as the only edge type.
     */
    private String  edgename = "composition";

    public void init(PluggableConfig config)
	throws PluggableException
    {
	super.init(config);

	HashMap tokens = new HashMap(0);

	tokens.put("edgetype",new StringTokenData() { protected boolean
	    setValue(String value) { edgename=value; return true; } });

	boolean rc = verifyCompleteStanza(tokens);

	if (!rc)
	    throw new PluggableException(config,"failed initialization");
    }

   public boolean parse(
      Reader reader,
      DependencyAPIInterface plugee)
      throws IOException
   {
      FragmentParser parser = new FragmentParser();

      try
      {
	  parser.parse(reader,new DependencyObject(plugee));
      }
      catch(ParserException e)
      {
          log(plugee.getID(),"Error dependency parsing " + plugee.getKey() +
	    ": " + e.getMessage());
	  plugee.setError(e.getMessage());
	  return false;
      }
      return true;
   }

   public String[] getEdgeTypes()
   {
	return new String[]{edgename};
   }

    class DependencyObject implements FragmentParserInterface
    {
	DependencyAPIInterface action;

	DependencyObject(DependencyAPIInterface act) { action = act; }


	/**
	 * Plain text and fragment tags are ignored; only writeFragment records anything.
	 */
	public void write(char data[], int start, int len)
	throws IOException
	{
	}

	public void writeFragmentTag(char data[],int start,int len)
	throws IOException
	{
	}

	public void writeFragment(String local, String literal)
	throws IOException
	{
	    try
	    {
		action.setDependency(local,edgename);
	    }
	    catch(APIException e)
	    {
		// An APIException from setDependency becomes an IOException naming the edge type, not the
		// fragment.
		throw new IOException(edgename + " is not a valid edge");
	    }
	}
    }
}
