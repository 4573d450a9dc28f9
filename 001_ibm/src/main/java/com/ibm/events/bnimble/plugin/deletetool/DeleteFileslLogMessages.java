package com.ibm.events.bnimble.plugin.deletetool;

import com.ibm.events.bnimble.common.LogMessages;

/**
 * Defines log messages for N'imble DeleteFiles servlet.
 */
public interface DeleteFileslLogMessages extends LogMessages {
    // Misc
    String FILE_DELETED_LOG_MESSAGE = "Successfully deleted {0} as request by {1}."; //$NON-NLS-1$
    /**
     * {0} is the absolute path, {1} the username and {2} the reason.
     */
    String ERROR_DELETING_LOG_MESSAGE = "Unable to delete {0} as requested by {1} because {2}."; //$NON-NLS-1$
}
