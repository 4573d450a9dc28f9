package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.TransmittableContentObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides metadata for TransmittableObjects who's actual data is stored on disk rather than in memory.
 */
public final class DiskContent implements SortableDistributableContent, DistributorLogMessages {
    private static final Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.distributor.DiskContent");

    /** URL of event-initiator receiving  the object on this disk content message. */
    private final URL target;

    /** Flag indicating whether or not <code>target</code> represents the target for a specific limited target distribution. */
    private final boolean limitedDistribution;

    /** The location of the file that describes this disk queue entry. */
    private final File location;

    /** Priority used in sorting DiskContent for transmission. */
    private final int priority;

    /**
     * Copied from the content object when written, so sorting and routing never need to open the
     * file.
     */
    private final String contentFilename;
    private final long incomingContentNumber;

    public static final String DISK_CONTENT_EXTENSION = ".dq";

    /**
     * Construct a <code>DiskContent</code> object. This constructor is protected so the static writeDiskContent() method must be used to construct a
     * DiskContent object.
     * @param target URL to which this distribution is destined.
     * @param limitedDistribution Flag indicating whether or not <code>target</code> represents the target for a specific limited target
     *            distribution
     * @param location File containing the contentObject defining this content objet.
     * @param contentFilename The name of the file represented by contentObject.
     * @param incomingContentNumber Assigned ID number.
     */
    protected DiskContent(URL target, boolean limitedDistribution, File location, String contentFilename, long incomingContentNumber) {
        this.target = target;
        this.limitedDistribution = limitedDistribution;
        this.location = location;
        this.contentFilename = contentFilename;
        this.incomingContentNumber = incomingContentNumber;

        // Together with DistributableContentObject's 2 and 4, this gives the order: 1 for disk
        // limited, 2 for in-memory limited, 3 for other disk entries, 4 for other in-memory
        // entries.
        if (limitedDistribution) {
            priority = 1;
        } else {
            priority = 3;
        }
    }

    /**
     * Writes the TransmittableObject to a file, using the host name of the URL in target as the filename prefix.
     * @param target URL to which this distribution is destined.
     * @param limitedDistribution Flag indicating whether or not <code>target</code> represents the target for a specific limited target
     *            distribution
     * @param contentObject The TransmittableObject that needs to be stored on disk.
     * @param diskQueueDirectory Directory to which the TransmittableObject will be stored.
     *
     * @return DiskContent as a result of written transmittableObject.
     */
    public static DiskContent writeDiskContent(URL target, boolean limitedDistribution, DistributableContentObject contentObject,
            File diskQueueDirectory) throws IOException {
        // createTempFile makes a new, uniquely named file in the directory. It needs a prefix of
        // at least three characters, so a host of "a" gives "a-" and fails with
        // IllegalArgumentException. A null host gives the prefix "null-".
        File fileForDiskContent = File.createTempFile(new StringBuffer(String.valueOf(target.getHost())).append('-').toString(), DISK_CONTENT_EXTENSION,
                diskQueueDirectory);

        String filename = contentObject.getFilename();
        long incomingContentNumber = contentObject.getIncomingContentNumber();

        ObjectOutputStream objectOutputStream = null;
        boolean stored = false;
        try {
            // The file layout is target, flag, filename, number, then the content object.
            // reconstructMetaData and getDiskContentObject read in this exact order, so all three
            // must change together.
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(fileForDiskContent));
            objectOutputStream.writeObject(target);
            objectOutputStream.writeBoolean(limitedDistribution);
            // writeUTF throws NullPointerException for a null filename and UTFDataFormatException
            // when its encoding exceeds 65535 bytes.
            objectOutputStream.writeUTF(filename);
            objectOutputStream.writeLong(incomingContentNumber);
            objectOutputStream.writeObject(contentObject);
            objectOutputStream.flush();
            stored = true;
        }
        finally {
            // If a write fails, the stream is still closed, the temp file created above is
            // removed from disk and no DiskContent is returned for it.
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
            }
            finally {
                if (!stored) {
                    fileForDiskContent.delete();
                }
            }
        }

        DiskContent diskContent = new DiskContent(target, limitedDistribution, fileForDiskContent, filename, incomingContentNumber);
        logger.log(Level.FINE, "{0} successfully stored on disk in file {1}.", new Object[] {contentObject.getFilename(), fileForDiskContent});
        return diskContent;
    }

    /**
     * Deserializes a file used to describe a DiskContent object and creates the associated DiskContent object.
     * @param location The file object passed to the <code>DiskContent</code> constructor.
     * @return DiskContent as a result the state defined by the file.
     */
    public static DiskContent reconstructMetaData(File location) throws FileNotFoundException, IOException, ClassNotFoundException {
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(location));
            // Reads only the header and stops before the content object, so entries can be rebuilt
            // without deserializing their payload.
            URL target = (URL) objectInputStream.readObject();
            boolean limitedDistribution = objectInputStream.readBoolean();
            String filename = objectInputStream.readUTF();
            long incomingContentNumber = objectInputStream.readLong();
            DiskContent diskContent = new DiskContent(target, limitedDistribution, location, filename, incomingContentNumber);
            return diskContent;
        }
        finally {
            if (objectInputStream != null) {
                objectInputStream.close();
            }
        }
    }

    /**
     * Retrieves the <code>TransmittableObject</code> data referenced by this <code>DiskContent</code> object.
     * @return Reconstituted TransmittableObject.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public TransmittableContentObject getDiskContentObject() throws FileNotFoundException, IOException, ClassNotFoundException {
        ObjectInputStream objectInputStream = null;
        Object serializedObject = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(this.location));
            // skip the metadata header written ahead of the content object
            objectInputStream.readObject();
            objectInputStream.readBoolean();
            objectInputStream.readUTF();
            objectInputStream.readLong();
            // The content object is the fifth record, read only after the four header values are
            // consumed.
            serializedObject = objectInputStream.readObject();
        }
        finally {
            if (objectInputStream != null) {
                objectInputStream.close();
            }
        }

        // writeDiskContent always stores a DistributableContentObject, which extends
        // TransmittableContentObject, so this cast holds for files it wrote.
        return (TransmittableContentObject) serializedObject;
    }

    /**
     * Delete this queue entry.
     *
     * @return True if the file was deleted; else false.
     */
    public boolean delete() {
        // Returns false if the file is already gone. The metadata fields stay readable afterwards,
        // but getDiskContentObject will fail.
        return this.location.delete();
    }

    /**
     * Standard representation of <code>this</code> queue entry.
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return this.location.getAbsolutePath();
    }

    /**
     * Retrieves the target URL for this disk record.
     *
     * @return This record's target URL, as set with the constructor.
     * @see com.ibm.events.bnimble.plugin.distributor.SortableDistributableContent#getTargetURL()
     */
    public URL getTargetURL() {
        return this.target;
    }

    /**
     * Retrieves the filename of the generic transmittable object as set with the constructor.
     *
     * @return The disk-based transmittable object's name, as set with the constructor.
     * @see com.ibm.events.bnimble.plugin.distributor.SortableDistributableContent#getContentFilename()
     */
    public String getContentFilename() {
        return this.contentFilename;
    }

    /**
     * Reports whether the disk-cached transmittable object was designated as being destined to the <code>target</code> URL specified when the object
     * was instantiated.
     *
     * @return This disk-stored transmittable object's as set with the constructor.
     * @see com.ibm.events.bnimble.plugin.distributor.SortableDistributableContent#isTargetEntry()
     */
    public boolean isTargetEntry() {
        return this.limitedDistribution;
    }

    /**
     * The sequence number is defined separately for each content source.
     */
    public long getIncomingContentNumber() {
        return this.incomingContentNumber;
    }

    /**
     * The priority is 1 for limited distribution content and 3 otherwise; lower values are given higher priority on distribution lists.
     * @return The priority of this content object.
     */
    public int getPriority() {
        return this.priority;
    }
}
