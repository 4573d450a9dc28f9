/*
 * Dependency-parsing pluggable: init reads the edgetype keyword into edgename, which defaults to
 * "composition". parse runs a FragmentParser over the input, with an inner callback that records
 * each fragment tag as a dependency of that edge type on the given DependencyAPIInterface. Plain
 * text and tag markup are discarded, and only whole fragments produce dependencies. A
 * ParserException is logged, stored on the API as its error, and makes parse return false.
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

public class Dependency extends GenericPluggable implements DependencyPluggable
{

    private String edgename = "composition";

    public void init(PluggableConfig config)
        throws PluggableException
    {
        super.init(config);
        // The initial capacity of 0 only sizes the table at first; the map still grows to hold the
        // keyword.
        HashMap map = new HashMap(0);
        map.put("edgetype",new StringTokenData()
            {
                protected boolean setValue(String v)
                {edgename = v; return(true);}
            });
        
        boolean success = verifyCompleteStanza(map);
        if(!success)
            throw new PluggableException(config,"failed initialization");

    }

    public boolean parse(Reader in, DependencyAPIInterface dep)
        throws IOException
    {
        FragmentParser parser = new FragmentParser();
        try{
            parser.parse(in,(FragmentParserInterface)new DependencyObject(dep));
            return(true);
        } catch(ParserException e)
        {
            log(dep.getID(),"Error dependency parsing " + dep.getKey() + ": " + e.getMessage());
            dep.setError(e.getMessage());
            return(false);
        }
        
    }

    class DependencyObject implements FragmentParserInterface
    {
        DependencyAPIInterface action;

        DependencyObject(DependencyAPIInterface dapi)
        {this.action = dapi;}

        public void write(char[] c,int offset,int sz)
            throws IOException
        {
        }
        public void writeFragmentTag(char[] c,int begin,int len)
            throws IOException
        {}
        public void writeFragment(String tag,String frag)
            throws IOException
        {
            try {
                // An APIException here means the API rejected the edge type, so it is rethrown as
                // an IOException naming edgename.
                action.setDependency(tag,edgename);
            } catch(APIException e)
            {
                throw new IOException(edgename + " is not a valid edge");
            }
        }
    }

    public String[] getEdgeTypes()
    {
        // Reports the single edge type this parser creates: the edgetype value, or the default.
        return(new String[] {edgename});
    }

}
