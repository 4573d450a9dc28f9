package com.ibm.webos.util;

import java.util.Properties;

/**
 * A Java-properties-based class that provides an API to set the
 * defaults object in the properties.
 */

class SpecialProperties extends Properties
{
  /**
   * Constructor for the special properties object.
   * 
   */

  SpecialProperties()
  {
    super();

  } // end SpecialProperties()

  /**
   * Set the default properties object.
   * 
   * @param defs the default properties object
   */
  
  void setDefaults(Properties defs)
  
  {
  
    defaults = defs;
    return;
      
  }

} // end SpecialProperties
