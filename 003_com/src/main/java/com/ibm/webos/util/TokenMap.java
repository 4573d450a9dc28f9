package com.ibm.webos.util;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Abstraction of access to parameters.
 */
public interface TokenMap {
    /**
     * get parameter value, if found.
     * @return value of parameter, as string, or null if not found
     * @param key name of the parameter
     */
    public String getInitParameter(String key);

    /**
     * get iterator over all parameter names
     */
    public Iterator getInitParameterNames();

    /**
     * store contents
     * @param out stream to write the contents to
     */
    public void store(OutputStream out);
}
