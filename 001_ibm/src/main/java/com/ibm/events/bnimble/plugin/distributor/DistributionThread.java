package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.ContentTransmissionThread;
import com.ibm.events.bnimble.common.TransmittableContentObject;
import com.ibm.events.gaf.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing a thread that controls distribution of content objects 
 * to target hosts.
 */
public class DistributionThread
extends ContentTransmissionThread {
	//String Constants
	private static final String THIS_CLASS_NAME = "DistributionThread";
	
	//Logger
	private static final Logger logger = Logger.getLogger(DistributionThread.class.getName());
	
	//Member variables
	private final File diskQueueDirectory;
	
	/**
	 * Constructor, requiring a content queue and target to distribute to.
	 * 
	 * @param target host to distribute content to.
	 * @param queue queue containing objects to distribute.
	 * @param diskQueueDirectory directory containing queued objects, if they exist.
	 * @throws UnknownHostException if the host name in the target URL can't be resolved.
	 */
	public DistributionThread
	(URL target, ConstrainedPriorityBlockingQueue queue, File diskQueueDirectory)
	throws UnknownHostException
	{
		super(target, queue);
		this.diskQueueDirectory = diskQueueDirectory;
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(THIS_CLASS_NAME, THIS_CLASS_NAME);
		}	
		
		logger.exiting(THIS_CLASS_NAME, THIS_CLASS_NAME);
	}
	
	/**
	 * Converts an incoming object to one that can actually be transmitted.  This method
	 * is designed to be called when the queueing the object from an external source, such
	 * as disk content.
	 * 
	 * @param queueObject object to convert.  Content cannot be transmitted as-is.
	 * @return a transmittable content object.  The object may be set to <code>null</code>
	 * if it could not be converted.
	 */
	protected TransmittableContentObject deriveUnknownQueueObject(Object queueObject) {
		TransmittableContentObject transmittedObject;
		
		// Only DiskContent can be converted; any other object yields null.
		if (queueObject instanceof DiskContent) {
			DiskContent diskContent = (DiskContent) queueObject;
			try {
				transmittedObject = diskContent.getDiskContentObject();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Unable to re-queue disk content object \"{0}\".",
						diskContent.getContentFilename());
				logger.log(Level.FINE, StringUtils.format(
						"Unable to re-queue disk content object \"{0}\".",
						diskContent.getContentFilename()), e);
				
				//Set the object to null so that we can clean up, but not queue.
				transmittedObject = null;
			} catch (ClassNotFoundException e) {
				logger.log(Level.WARNING, "Unable to re-queue disk content object \"{0}\".",
						diskContent.getContentFilename());
				logger.log(Level.FINE, StringUtils.format(
						"Unable to re-queue disk content object \"{0}\".",
						diskContent.getContentFilename()), e);
				
				//Set the object to null so that we can clean up, but not queue.
				transmittedObject = null;
			}
			// The backing file is deleted whether or not it could be read. After a read failure
			// the content is gone, and null is returned.
			boolean deleted = diskContent.delete();
			
			if (deleted == false) {
				logger.log(Level.WARNING, "Unable to delete disk content object \"{0}\".  " +
						"Deletion must occur manually.", diskContent.getContentFilename());
			}
		} else {
			transmittedObject = null;
		}
		return transmittedObject;
	}

	/**
	 * Writes a content object that couldn't be sent before shutdown to disk.
	 * 
	 * @param peekedObject object that couldn't be sent.
	 */
	protected void contentObjectNotSentBeforeShutdown(TransmittableContentObject peekedObject) {
		// Assumes every object queued for this thread is a DistributableContentObject; anything
		// else throws ClassCastException.
		DistributableContentObject distributableObj =
			(DistributableContentObject) peekedObject;
		
		try {
			// target is the field inherited from ContentTransmissionThread. The limited-targets
			// flag of the object is kept in the disk copy.
			DiskContent.writeDiskContent(target, distributableObj.hasLimitedTargets(),
					distributableObj, diskQueueDirectory);

			logger.log(Level.INFO, "Content Object {0} has been written to disk during shutdown.", 
					distributableObj.getFilename());
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error queing to disk.  {0} will not be queued " +
					"for {1} because of: {2}", new Object[] {
							peekedObject.getFilename(), target, e.getMessage()
					});
			logger.log(Level.FINE, StringUtils.format("Error queing to disk.  {0} " +
					"will not be queued for {1} because of: {2}",
					peekedObject.getFilename(), target, e.getMessage()), e);
		}
	}
}
