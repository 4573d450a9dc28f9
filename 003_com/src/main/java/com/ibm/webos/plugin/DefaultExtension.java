/*
 * Fixed behavior for objects whose extension has no declared pluggable: the object is read from
 * the source and written unchanged to the sink. Wrapper parsing, dependency parsing and assembly
 * each set an error message on the given API and return false.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.AssemblerAPIInterface;
import com.ibm.webos.api.DependencyAPIInterface;
import com.ibm.webos.api.ExtensionPluggable;
import com.ibm.webos.api.PreprocessorAPIInterface;

import java.io.Reader;

class DefaultExtension extends DaemonPluggable implements ExtensionPluggable
{
    public final boolean isReadFromSource() { return(true); }
    public final boolean isWrapperParsed() { return(false);  }
    public final boolean isDependencyParsed() { return(false); }
    public final boolean isAssembled() { return(false); }
    public final boolean isSourceToSink() { return(true); }
    public final boolean isAssembledToSink() { return(false); }
    public boolean wrapperParse(Reader i,PreprocessorAPIInterface api)
    {
        api.setError("Wrapper parsing not supported");
        return(false);
    }
    public boolean dependencyParse(Reader i,DependencyAPIInterface api) 
    {
        api.setError("Dependency parsing not supported");
        return(false);
    }
    /**
     * Returns null rather than an empty array, since no dependency parser exists here to supply
     * edge types.
     */
    public String[] getDependencyEdges() {return(null);}

    public boolean assemble(Reader i,AssemblerAPIInterface api) 
    {
        api.setError("Assemble not supported");
        return(false);
    }
}
