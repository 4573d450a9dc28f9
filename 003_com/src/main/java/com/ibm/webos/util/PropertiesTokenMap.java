package com.ibm.webos.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * TokenMap implementation with access to Properties object for parameters.
 */
public class PropertiesTokenMap implements TokenMap {
    protected Properties prop;

    /**
     * @param prop Properties object used by map.
     */
    public PropertiesTokenMap(Properties prop) {
        this.prop = prop;
    }

    /*
     * Get the value of an initialization parameter.
     * @param name a String specifying the name of the initialization parameter.
     * @return a String containing the value of the initialization parameter.
     */
    public String getInitParameter(String name) {
        return prop.getProperty(name);
    }

    /*
     * Get the names of the initialization parameters.
     * @return an Iterator of String objects containing
     *	the names of the initialization parameters.
     */
    public Iterator getInitParameterNames() {
        return new EnumeratorToIterator(prop.propertyNames());
    }

    /*
     * Store the name-value pairs.
     */
    public void store(OutputStream out) {
        try {
            prop.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
