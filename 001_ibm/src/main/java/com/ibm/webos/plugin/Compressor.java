package com.ibm.webos.plugin;

import com.ibm.webos.api.CompressorAPIInterface;
import com.ibm.webos.api.CompressorPluggable;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.ByteArray;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.FixedGZIPOutputStream;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.WrapByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
* This class implements the <code>CompressorPluggable</code> interface.
* It compresses content objects using GZIP.
 */
public class Compressor extends GenericPluggable implements CompressorPluggable {

    protected String[] extension = null;    // Content extensions to compress
    protected List extensionList = null; // Extensions list
    protected int minLength = 0;

    /**
     * Initializes the handler.
     *
     * @param config PluggableConfig object containing data from config file.
     * @exception PluggableException Error initializing compressor.
     */
    public void init(PluggableConfig config) throws PluggableException {
        super.init(config);

        HashMap tokens = new HashMap(3);

	tokens.put("extension", new StringArrayTokenData() {
            protected boolean setValue(String[] value) {
                extension = value;
                return true;
            }
        });

	tokens.put("skip-below", new IntTokenData() {
            protected boolean setValue(int value) {
		minLength = value;
		return true;
	    }
        });

        // Check for complete stanza (verify no extra keywords
        // Results of token parsing are in the token match objects referenced
        // in the Hash table
        boolean rc = verifyCompleteStanza(tokens);

        if (!rc) throw new PluggableException(config, "failed initialization");

	// extension is required. Without it, HTTP00 is logged and init fails.
	if (extension == null) {
	    logConfigError("HTTP00", "extension", null);
	    throw new PluggableException(config, "failed initialization");
	}

	extensionList = Arrays.asList(extension);
    }


    /**
    * Main API method for object processing.
    *
    * @param name Object name
    * @param data DataInterface object
    * @param plugee Handle all events
    * @return true on success, false on error.
    */
    public boolean compress(String name, DataInterface data, CompressorAPIInterface plugee) {
	try {
	    if (isCompressed(name, data.size())) {
		// Compress the data and update plugee
		WrapByteArrayOutputStream out = new WrapByteArrayOutputStream();
		doEncoding(out, data);
		ByteArray cdata = out.getByteArray();
		// The compressed buffer replaces data, so it must carry over the original content type.
		cdata.setContentType(data.getContentType());
		plugee.setContentEncoding("gzip");
		data = cdata;
	    }

	    // When compression is skipped, the original data is passed on unchanged.
	    plugee.setContent(data);
	    return true;
	}
	catch (IOException e) {
	    String msg = "Received exception (" + e.toString() + ") compressing '" + name + "'";
	    text(4, getClass().getName(), plugee.getID(), msg, null);
	    plugee.setError(msg);
	    return false;
	}
    }

    private boolean isCompressed(String name, int len) {
	// Objects shorter than skip-below are passed on uncompressed. The default of 0 lets any length
	// be compressed.
	if (len < minLength) return false;

	// Names with no last section are never compressed. Matching uses List.contains, which means
	// exact, case-sensitive equality.
	String ext = FileUtil.getLastSection(name);
	if (ext == null) return false;

	if (extensionList.contains(ext)) return true;
	return false;
    }

    private void doEncoding(OutputStream out, DataInterface data) throws IOException {
	// Compress the data
	OutputStream d = new FixedGZIPOutputStream(out);
	data.toOutputStream(d);
	// Closing the stream flushes everything written into out before the caller reads its buffer.
	d.close();
    }
}
