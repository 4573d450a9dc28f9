/*
 * Abstract, serializable holder for the metadata of one piece of content: filename and its
 * URL-encoded form, originator, content ID, site, sequence number, modified time, and compression
 * and stageability flags. Callers fill it through setters and read it through getters, most of
 * which are final. setFilename is the one setter that also derives a second field, so the encoded
 * name follows the plain one.
 */
package com.ibm.events.bnimble.common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class ContentObject implements Serializable {

   private static final long serialVersionUID = 1000;
   /**
    * Within this class it is assigned only in setFilename, so it stays null until that is called.
    */
   protected String URLEncodedFilename;
   protected String filename, originatorID, contentID, site;
   protected String modifiedTimeString;
   protected String publishNumberString;
   protected boolean compressed;
   /**
    * Defaults to true, so content counts as stageable unless setStageableContent(false) is called.
    */
   protected boolean stageableContent = true;
   
   public final String getEncodedFilename() {
      
      return URLEncodedFilename;
   }

   public final String getOriginatorID() {
      return originatorID;
   }

   /**
    * Returns the value stored by setPublishNumber.
    */
   public final String getSequenceNumberString() {
      return publishNumberString;
   }

   public final String getContentID() {
      return contentID;
   }

   public final String getSite() {
      return site;
   }

   public final String getFilename() {
      return filename;
   }
   
   public void setFilename(String filename) throws UnsupportedEncodingException {
      // filename is stored before encoding, so if encode throws, filename holds the new name while
      // URLEncodedFilename keeps its old value.
      this.filename = filename;
      this.URLEncodedFilename = URLEncoderDecoder.encode(filename);
   }

   public final boolean isCompressed() {
      return compressed;
   }
   
   public String toString() {
      return filename;
   }
   
   public void setCompression(boolean isCompressed){
      compressed = isCompressed;
   }
   
   public void setContentID(String ID){
      contentID = ID;
   }
   
   public void setOriginatorID(String ID){
      originatorID = ID;
   }
   
   public void setPublishNumber(String pubNumberString) throws NumberFormatException{
      // The string is stored as given, with no parsing here.
      this.publishNumberString = pubNumberString;
   }
   
   public void setSite(String site){
      this.site = site;
   }
   
   public String getModifiedTimeString(){
      return modifiedTimeString;
   }
   
   public void setModifiedTimeString(String timeString){
      modifiedTimeString = timeString;
   }
   
   public boolean isStageableContent() {
      return stageableContent;
   }
   
   public void setStageableContent(boolean stageability) {
      stageableContent = stageability;
   }
}
