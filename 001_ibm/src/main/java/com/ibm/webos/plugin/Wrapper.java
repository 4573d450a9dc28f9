/*
 * Preprocessor pluggable that runs a WrapperParser over the input reader, passing a flag set by
 * the show-directives keyword. A ParserException is logged with the plugee's key, recorded on the
 * plugee through setError, and reported as false; an IOException from parsing propagates to the
 * caller.
 */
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

public class Wrapper extends GenericPluggable implements PreprocessorPluggable {
    /**
     * Stays false when show-directives is not configured.
     */
    protected boolean showFragmentNames = false;

    public void init(PluggableConfig config)
            throws PluggableException {
        super.init(config);
        HashMap tokens = new HashMap(1);
        tokens.put("show-directives", new BooleanTokenData() {
                    protected boolean setValue(boolean val) {
                        showFragmentNames = val;
                        return true;
                    }
                }
        );
        // If the stanza fails verification, initialization is aborted.
        boolean rc = verifyCompleteStanza(tokens);
        if (!rc) {
            throw new PluggableException(config, "failed initialization");
        }
    }

    public boolean parse(Reader reader, PreprocessorAPIInterface plugee)
            throws IOException {

        WrapperParser parser = new WrapperParser();
        try {
            // parse returns true only when the parser finishes without a ParserException.
            parser.parse(reader, plugee, showFragmentNames);
        } catch (ParserException pe) {
            String text = "Error wrapper parsing " + plugee.getKey() +
                    ": " + pe.getMessage();
            log(plugee.getID(), text);
            plugee.setError(pe.getMessage());
            return false;
        }

        return true;
    }
}
