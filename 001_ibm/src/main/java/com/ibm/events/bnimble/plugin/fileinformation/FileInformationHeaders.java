package com.ibm.events.bnimble.plugin.fileinformation;

import com.ibm.events.bnimble.common.Headers;

/** FileInformation specific headers. */
public interface FileInformationHeaders extends Headers
{
    /** Header indicating whether checksum info should be returned. */
    String CHECKSUM_INFO_HEADER = "Checksum-Info";

    /** Header indicating whether size info should be returned */
    String SIZE_INFO_HEADER = "Size-Info";

    /** Header indicating whether date info should be returned */
    String DATE_INFO_HEADER = "Date-Info";

    /** Follow symlinks header. */
    String FOLLOW_SYMLINK_HEADER = "Follow-Symlinks";

    /** Separator between the key, and value of a header. */
    String HEADER_KEY_VALUE_SEPARATOR = ": ";
}
