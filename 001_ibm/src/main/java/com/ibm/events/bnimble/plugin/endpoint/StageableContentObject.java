package com.ibm.events.bnimble.plugin.endpoint;

import java.io.File;
import java.io.IOException;

/**
 * Writeable content object that is first written to a staging file
 * and carries a publish number for ordering.
 */
public class StageableContentObject
    extends WriteableContentObject
    implements NumberedElement {

    /**
     * Filename prefix utilized when creating file the first instance the file is staged.
     */
    private static final String STAGE_FILE_PREFIX = "bNimble-";

    /**
     * Filename suffix utilized when creating file the first instance the file is staged.
     */
    private static final String STAGE_FILE_SUFFIX = ".stg";

    /**
     * Serializable versioning id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Staging file location for this content.
     */
    private File stageLocation;
    
    /**
     * Sentinel value used to identify publish number string has yet to be parsed as a long.
     */
    private static final long PUBLISH_NUMBER_NOT_SET = Long.MIN_VALUE;

    /**
     * Default value used to identify publish number if any request to get
     * value results in {@link java.lang.NumberFormatException}.
     */
    private static final long DEFAULT_SEQUENCE_NUMBER = 0;

    /**
     * Publishing engine id translated to long for use with DistributableContent.
     */
    private long publishNumber = PUBLISH_NUMBER_NOT_SET;

    /**
     * Construct Content Object contents to reside in the specified document roots.
     *
     * @param documentRoot  root directory to contain associated content object
     */
    public StageableContentObject(File documentRoot) {
        super(documentRoot);
    }
    
    /**
     * Return staging location for associated file.
     * Return value may be null if first staging has not yet occurred.
     *
     * @return location to be used when staging content.
     */
    public File getStageLocation() {
        return stageLocation;
    }

    /**
     * Create processing location to be used during staging.
     * If staging location has allready been set, no further is done and the location is returned.
     *
     * @return stage location file object
     * @param parent parent directory for staging file location
     * @throws IOException If error occurs while creating file and directory structures.
     */
    public File createAndGetStageLocation(File parent)
        throws IOException {
        // The temp file is created only on the first call. Later calls return the same file,
        // whatever parent they pass. If the parent does not exist, an IOException is thrown.
        if (stageLocation == null) {
            // createTempFile makes an empty file with a unique name of the form
            // "bNimble-<generated>.stg".
            stageLocation = File.createTempFile(
                STAGE_FILE_PREFIX,
                STAGE_FILE_SUFFIX,
                parent);
        }
        return stageLocation;
    }
    
    /**
     * Get publish number associated with published content.
     * If value can not be parsed, default value {@value #DEFAULT_SEQUENCE_NUMBER}
     * is returned.
     *
     * @return Publish number, or default value of {@value #DEFAULT_SEQUENCE_NUMBER} if it can't be determined
     */
    public long getNumber() {
        // The string is parsed lazily under the object lock, and only once. Later changes to
        // publishNumberString are not seen.
        synchronized (this) {
            // A string of "-9223372036854775808" parses to the sentinel itself. It is then
            // reparsed on each call but still returns the same value.
            if (publishNumber == PUBLISH_NUMBER_NOT_SET) {
                if (publishNumberString != null) {
                    try {
                        publishNumber = Long.parseLong(publishNumberString);                
                    } catch (NumberFormatException exception) {
                        // A non-numeric value such as "abc" yields 0, as does a null string.
                        publishNumber = DEFAULT_SEQUENCE_NUMBER;
                    }
                } else {
                    publishNumber = DEFAULT_SEQUENCE_NUMBER;
                }
            }
        }
        return publishNumber;
    }

}
