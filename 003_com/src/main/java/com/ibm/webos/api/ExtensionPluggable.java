package com.ibm.webos.api;

import java.io.Reader;

/**
 * Specifies a plugin implementing wrapper parsing, dependency parsing and
 * assembly for a particular extension type. The is...() methods tell which
 * of these steps apply to the data type.
 */
public interface ExtensionPluggable extends Pluggable {

  /**
   * @return true if this data type should be read from the source.
   */
  boolean isReadFromSource();

  /**
   * @return true if wrapper parsing should be performed for this data type.
   */
  boolean isWrapperParsed();

  /**
   * @return true if dependency parsing should be performed for this data type.
   */
  boolean isDependencyParsed();

  /**
   * @return true if objects of this data type should be assembled.
   */
  boolean isAssembled();
  
	 /**
	   * @return true if the source object of this data type should go to the sink. 
	   */
  boolean isSourceToSink();

  /**
   * @return true if the assembled object of this data type should go to the sink. 
   */
	 boolean isAssembledToSink();
  
  /**
   * Parses wrapper links and writes the result through the APIInterface.
   *
   * @param in Reader from which wrapper links are parsed
   * @param api PreprocessorAPIInterface for writing result.
   * @return true if parsing completed.
   * @exception java.io.IOException when IO error occurs
   */
  boolean wrapperParse(Reader in, PreprocessorAPIInterface api) throws java.io.IOException;

  /**
   * Parses edges from the input and uses the APIInterface to set edges.
   *
   * @param in Reader from which local dependency links are parsed
   * @param api DependencyAPIInterface instance for setting edges.
   * @return true if parsing completed.
   * @exception java.io.IOException when IO error occurs
   */
  boolean dependencyParse(Reader in, DependencyAPIInterface api) throws java.io.IOException;

  /**
   * Returns a String array of the valid dependency edge types.
   *
   * @return array of valid dependency edge type names.
   */
  String[] getDependencyEdges();
  
  /**
   * Assembles the object and writes the result through the APIInterface.
   *
   * @param in Reader from which the object is read
   * @param api AssemblerAPIInterface for writing result.
   * @return true if assemble completed.
   * @exception java.io.IOException when IO error occurs
   */
  boolean assemble(Reader in, AssemblerAPIInterface api) throws java.io.IOException;
}
