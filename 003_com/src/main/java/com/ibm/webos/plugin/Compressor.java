/*
 * Gzip-compresses content for files whose last name section is in a configured extension list and
 * whose size is at least a configured minimum. All other content is passed through unchanged. init
 * reads the extension and skip-below settings through a local token map and requires extension.
 * compress decides with isCompressed, encodes in memory with doEncoding, and hands the result with
 * a gzip content encoding to the caller's API object.
 */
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

public class Compressor extends GenericPluggable implements CompressorPluggable
{
   protected String[] extension = null;
   protected List extensionList = null;
   protected int minLength = 0;

   public void init(PluggableConfig config) throws PluggableException
   {
      super.init(config);

      // set up the recognized tokens

      HashMap tokens = new HashMap(3);

      // extension is required. skip-below defaults to 0, which lets content of any size be
      // compressed.
      tokens.put("extension",new StringArrayTokenData()
      {
         protected boolean setValue(String[] newExt)
         {
            extension = newExt;
            return(true);
         }
      });

      tokens.put("skip-below",new IntTokenData()
      {
         protected boolean setValue(int newValue)
         {
            minLength = newValue;
            return(true);
         }
      });

      if (! verifyCompleteStanza(tokens))
      {
         throw new PluggableException(config,"failed initialization");
      }

      if (extension == null)
      {
         logConfigError("HTTP00","extension",null);
         throw new PluggableException(config,"failed initialization");
      }
      
      // A List view of the array is kept so isCompressed can use contains. Matching is exact and
      // case-sensitive.
      extensionList = Arrays.asList(extension);
   }

   public boolean compress(String file,DataInterface di,CompressorAPIInterface capii)
   {
      try
      {
         // Example: with skip-below 1024, a 500-byte file is sent as is even when its extension is
         // listed.
         if (isCompressed(file,di.size()))
         {
            WrapByteArrayOutputStream wbaos = new WrapByteArrayOutputStream();
            doEncoding(wbaos,di);

            ByteArray ba = wbaos.getByteArray();
            // The compressed buffer keeps the original content type; only the content encoding is
            // added.
            ba.setContentType(di.getContentType());
            capii.setContentEncoding("gzip");
            di = ba;
         }

         capii.setContent(di);
      }
      catch (IOException iox)
      {
         // On failure the error is logged and recorded on the API object, false is returned, and
         // no content is set.
         String err = "Received exception ("+iox.toString()+") "+
                      "compressing '"+file+"'";
         text(4L,getClass().getName(),capii.getID(),err,null);
         capii.setError(err);
         return(false);
      }

      return(true);
   }

   private boolean isCompressed(String filename,int objectLength)
   {
      if (objectLength < minLength)
      {
         return(false);
      }

      String suffix = FileUtil.getLastSection(filename);
      // A name without a last section is never compressed.
      if (suffix == null)
      {
         return(false);
      }

      if (extensionList.contains(suffix))
      {
         return(true);
      }

      return(false);
   }

   private void doEncoding(OutputStream os,DataInterface di) throws IOException
   {
      OutputStream gos = new FixedGZIPOutputStream(os);
      // The gzip stream is closed in the finally block, so it is closed even when copying the
      // content throws.
      try
      {
         di.toOutputStream(gos);
      }
      finally
      {
         gos.close();
      }
   }
}
