package com.ibm.events.bnimble.plugin.deletetool;

import com.ibm.events.bnimble.common.LogMessages;

/**
 * DeleteFileslLogMessages stores logging messages that are outputted during a delete action.
 * 
 */
public interface DeleteFileslLogMessages extends LogMessages
{
    /**
     * Logging message indicating success of file deletion.
     */
    String FILE_DELETED_LOG_MESSAGE =
            "Successfully deleted {0} as request by {1}.";   //$NON-NLS-1$

    /**
     * Logging message indicating failure of file deletion.
     */
    String ERROR_DELETING_LOG_MESSAGE =
            "Unable to delete {0} as requested by {1} because {2}.";   //$NON-NLS-1$

    /**
     * Logging message indicating failure of file backup.
     */
    String BACKUP_FAILURE_LOG_MESSAGE = "Unable to backup file {0} because: {1}";
}
