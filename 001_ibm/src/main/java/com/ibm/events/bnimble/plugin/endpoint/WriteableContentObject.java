package com.ibm.events.bnimble.plugin.endpoint;

import com.ibm.events.bnimble.common.ContentObject;

import java.io.File;
import java.io.IOException;

/**
 * Content object which provides access to a File
 * that can be directly rendered to disk.
 */
public class WriteableContentObject extends ContentObject {
    
    /**
     * Serializable versioning id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Root directory where the content file will be located.
     */
    private final File documentRoot;
    
    /**
     * Content file location, resolved on first request.
     */
    private File contentLocation = null;
    
    /**
     * Construct Content Object contents to reside in the specified document roots.
     *
     * @param documentRoot  root directory to contain associated content object
     */
    public WriteableContentObject(File documentRoot) {
        this.documentRoot = documentRoot;
    }
    
    /**
     * Get file object for the content, located under
     * the document root by the content filename.
     * 
     * @return a file pointer to the base file represented as a File object
     * @throws IllegalArgumentException if the content filename resolves to a
     *         location outside the document root
     */
    public final File getFile() {
        // Resolved and checked once, then cached. Later changes to filename are not seen.
        if (contentLocation == null) {
            // A null filename makes this File constructor throw NullPointerException.
            File location = new File(documentRoot, filename);
            if (!isInsideDocumentRoot(location)) {
                throw new IllegalArgumentException(
                    "Content filename resolves outside document root: " + filename);
            }
            contentLocation = location;
        }
        return contentLocation;
    }

    /**
     * Determine whether the specified location lies within the document root.
     *
     * @param location resolved content location
     * @return true if the location is the document root or below it
     */
    private boolean isInsideDocumentRoot(File location) {
        File base;
        // With a null root, the location resolves against the working directory, so that directory
        // is the base.
        if (documentRoot == null) {
            base = new File("");
        } else if (documentRoot.getPath().length() == 0) {
            base = new File(File.separator);
        } else {
            base = documentRoot;
        }
        try {
            // Canonical paths resolve ".." and symbolic links, so a name like "../x" that escapes
            // the root is rejected.
            String basePath = base.getCanonicalPath();
            String path = location.getCanonicalPath();
            // The trailing separator stops root "/data/root" from matching "/data/root2". A root
            // of "/" already ends with one.
            String prefix = basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException exception) {
            // If either path cannot be resolved, the location is treated as outside the root, so
            // getFile() throws.
            return false;
        }
    }
    
}
