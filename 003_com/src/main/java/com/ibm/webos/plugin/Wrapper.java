package com.ibm.webos.plugin;

import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.PreprocessorAPIInterface;
import com.ibm.webos.api.PreprocessorPluggable;
import com.ibm.webos.parser.ParserException;
import com.ibm.webos.util.BooleanTokenData;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/**
 * Preprocessor pluggable that extracts named fragments from the object being processed
 * with a {@link WrapperParser} and hands them back to the preprocessor.
 */

public class Wrapper extends GenericPluggable implements PreprocessorPluggable {

  /**
   * Show directives as key fragments appear in the stream?
   */
  protected boolean showFragmentNames = false;

  /**
   * Initialize the pluggable. This method reads the "show-directives" setting from the
   * pluggable's configuration stanza.
   * @throws PluggableException if the stanza could not be verified
   */
  public void init(PluggableConfig cfg) throws com.ibm.webos.api.PluggableException {
    super.init(cfg); // sets the config field

    // Extract pluggable-specific stanza information.
    HashMap stanza = new HashMap(1);
    // The callback copies the configured value into showFragmentNames, which every later parse
    // call passes to the parser.
    stanza.put(
      "show-directives",
      new BooleanTokenData() {
        protected boolean setValue(boolean val) {
          showFragmentNames = val;
          return true;
        }
      }
    );

    if (!verifyCompleteStanza(stanza))
      throw new PluggableException(cfg, "failed initialization");
  }

  /**
   * Preprocesses the object.
   * @param in the object's contents
   * @param papii API which allows Pluggables to interact with the Preprocessor (return values, etc.)
   * @return true if the object was parsed, false if a parser error was reported
   */
  public boolean parse(Reader in, PreprocessorAPIInterface papii) throws IOException {
    // Each call builds a fresh parser, since WrapperParser rejects a second parse call with
    // IllegalStateException.
    WrapperParser p = new WrapperParser();

    // Only parser errors turn into a false return; an IOException from reading still propagates to
    // the caller.
    try {
      p.parse(in, papii, showFragmentNames);
      return true;
    } catch (ParserException e) {
      log(papii.getID(), "Error wrapper parsing " + papii.getKey() + ": " + e.getMessage());
      // The error message is recorded on the API as well as logged.
      papii.setError(e.getMessage());
      return false;
    }
  }
}
