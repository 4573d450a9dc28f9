package com.ibm.events.bnimble.plugin.fileinformation;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Representation of a single FileInformation request.  Note this class is not thread safe.
 */
public class FileInformationRequest
{
    /**
     * List of files to be checked.
     */
    private final List fileList = new LinkedList();

    /**
     * Files that shouldnt be checked.  (exclude has precedence over check).
     */
    private final Set excluded = new HashSet();

    /** Whether date checking is enabled. */
    private boolean dateCheckEnabled;

    /** Whether size checking is enabled. */
    private boolean sizeCheckEnabled;

    /** Whether file checksums should be sent. */
    private boolean checksumEnabled;

    /** Whether symlinks should be followed. */
    private boolean followSymlinks;

    /** Stream to which fileInformation information should be written. */
    private OutputStream outputStream;

    /**
     * All flags start false and the output stream starts null. FileInformation sets every flag
     * from headers before processing, but sets the stream only once the request is accepted, so
     * getOutputStream returns null until then. getFileList and getExcluded return the live
     * collections, so callers change this request directly. Exclusion works by File equality. A
     * check and an exclude entry must therefore resolve to the same path string, as both do here
     * through new File(documentRoot, path).
     */
    public FileInformationRequest() {}

    /**
     * Adds the given file to the list of files to be checked.
     *
     * @param fileToCheck File that should be checked.
     */
    public void addFileToCheck(File fileToCheck) { fileList.add(fileToCheck); }

    /**
     * Adds the given file to the list of files that should NOT be checked.
     *
     * @param fileToExclude File that should NOT be checked.
     */
    public void addFileToExclude(File fileToExclude) { excluded.add(fileToExclude); }

    /**
     * @return Returns the checksumEnabled.
     */
    public boolean isChecksumEnabled() { return this.checksumEnabled; }

    /**
     * @param checksumEnabled The checksumEnabled to set.
     */
    public void setChecksumEnabled(boolean checksumEnabled) { this.checksumEnabled = checksumEnabled; }

    /**
     * @return Returns the dateCheckEnabled.
     */
    public boolean isDateCheckEnabled() { return this.dateCheckEnabled; }

    /**
     * @param dateCheckEnabled The dateCheckEnabled to set.
     */
    public void setDateCheckEnabled(boolean dateCheckEnabled) { this.dateCheckEnabled = dateCheckEnabled; }

    /**
     * @return Returns the followSymlinks.
     */
    public boolean isFollowSymlinksEnabled() { return this.followSymlinks; }

    /**
     * @param followSymlinks The followSymlinks to set.
     */
    public void setFollowSymlinks(boolean followSymlinks) { this.followSymlinks = followSymlinks; }

    /**
     * @return Returns the sizeCheckEnabled.
     */
    public boolean isSizeCheckEnabled() { return this.sizeCheckEnabled; }

    /**
     * @param sizeCheckEnabled The sizeCheckEnabled to set.
     */
    public void setSizeCheckEnabled(boolean sizeCheckEnabled) { this.sizeCheckEnabled = sizeCheckEnabled; }

    /**
     * @return Set of files that should NOT be checked (exclude has priority over check).
     */
    public Set getExcluded() { return this.excluded; }

    /**
     * @return List of files to be checked.
     */
    public List getFileList() { return this.fileList; }

    /**
     * @param outputStream Stream to which response content should be streamed.
     */
    public void setOutputStream(OutputStream outputStream) { this.outputStream = outputStream; }

    /**
     * @return Returns <code>Stream</code> to which response information should be written.
     */
    public OutputStream getOutputStream() { return this.outputStream; }
}
