package com.ibm.webos.plugin;

import com.ibm.webos.api.APIInterface;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.ReadAPIInterface;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.WriteAPIInterface;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.StatsProducer;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Write files, read files, delete files, as a webOS source or sink<p>
 * This pluggable is used to write to disk, read from disk, or erase files on disk.
 * It uses 'root' as a prefix for the names it is given<p>
 */
public  class FilePluggable  extends DaemonPluggable implements SinkPluggable,SourcePluggable,SystemDispatching,StatsProducer
{
	/**
	* location to prepend
	*/
	protected String root="";


	/**
	 * Parses the configuration file, and obtiains the necessary parameters
	 * @param config is the configuration object.
	 * @throws PluggableException when the stanza is not completely filled,
	 * or root exists and is not a directory
	 */
	public void init(PluggableConfig config) throws PluggableException
	{
		super.init(config);
		HashMap configTokens=new HashMap(1);
		setConfigTokens(configTokens);


		configTokens.put("root",new StringTokenData()
			{
				protected boolean setValue(String a)
					{root=a;return true;}
			}
		);

		boolean ok=verifyCompleteStanza(configTokens);
		// A relative root is resolved against the server home.
		root=FileUtil.makeRelativeToHome(getPluggableContext().getServerHome(),root);		
		File r=new File(root);
		// A root that does not exist yet is accepted; only an existing non-directory is rejected.
		if(r.exists() && !r.isDirectory())
		{
			logConfigError("Specified value for root ("+root+") is not a directory");
			ok=false;
		}
		if(!ok)
		{throw new PluggableException(config,"failed initialization");}
	}

	/**
	* Prepends 'root' to arg
	*/
	protected	String makeRelativeToRoot(String arg)
	{
		// root and arg are joined with no separator: root "/data/" and "a/b.html" give
		// "/data/a/b.html", while root "/data" gives "/dataa/b.html". Only slashes in arg are
		// converted to the platform separator.
		StringBuffer b=new StringBuffer(root.length()+arg.length());
		b.append(root).append(arg.replace('/',File.separatorChar));
		
		
		return b.toString();
	}

	/**
	* Tells whether the name contains a '..' component
	*/
	private static boolean hasParentReference(String arg)
	{
		// Both '/' and '\' split the name, and a whole component must equal "..": "a/../b" is
		// rejected, but "a..b" is accepted.
		StringTokenizer st=new StringTokenizer(arg,"/\\");
		while(st.hasMoreTokens())
			if(st.nextToken().equals(".."))
				return true;
		return false;
	}

	/**
	 * Reads a file from the filesystem
	 * @param ref the file name to read
	 * @param r the ReadAPIInterface
	 */
	public boolean read(String ref, ReadAPIInterface r)
	{
		isSource = true;
		// The check runs before root is prefixed, so a name can never reach above root through a
		// ".." component.
		if(hasParentReference(ref))
		{
			log(r.getID(),"Error reading "+ref+":invalid file name");
			r.setError("invalid file name");
			return false;
		}
		ref=makeRelativeToRoot(ref);
		byte[] b;
		try {b=FileUtil.read(ref);}
		catch(FileNotFoundException fe)
		{
			log(r.getID(),"Error reading "+ref+":"+fe.toString());
			r.setError(fe.toString());
			return false;
		}
		catch(IOException ie)
		{
			log(r.getID(),"Error reading "+ref+":"+ie.toString());
			r.setError(ie.toString());
			return false;
		}

		r.setContent(b);
		this.updateStats(b.length);
		return true;
	}

	/**
	 * Writes a file to disk, given the data interface
	 * @param ref the file name to write
	 * @param di the DataDI
	 * @param w the WriteAPIInterface
	 */
	public boolean write(String ref, DataInterface di, WriteAPIInterface w)
	{
		isSink = true;
		// The size is counted before the name check, so writes rejected below still add to the
		// statistics.
		this.updateStats(di.size());
		if(hasParentReference(ref))
		{
			log(w.getID(),"Error writing "+ref+":invalid file name");
			w.setError("invalid file name");
			return false;
		}
		ref=makeRelativeToRoot(ref);
		try { FileUtil.write(ref,di); }
		catch(FileNotFoundException fe)
		{
			log(w.getID(),"Error writing "+ref+":"+fe.toString());
			w.setError(fe.toString());
			return false;
		}
		catch(IOException ie)
		{
			log(w.getID(),"Error writing "+ref+":"+ie.toString());
			w.setError(ie.toString());
			return false;
		}
		return true;
	}

	/**
	 * Erases a file from disk
	 * @param ref the file to delete
	 * @param s the APIInterface
	 */
	public boolean erase(String ref, APIInterface s)
	{
		isSink = true;
		if(hasParentReference(ref))
		{
			log(s.getID(),"Error erasing "+ref+":invalid file name");
			s.setError("invalid file name");
			return false;
		}
		ref=makeRelativeToRoot(ref);
		File f=new File(ref);
		// Erasing a file that does not exist only logs the error and reports success.
		if(!f.exists())
		{
			//ignore this
			log(s.getID(),"Error erasing "+ref+":file does not exist");
			return true;
		}
		if(!f.canWrite())
		{
			log(s.getID(),"Error erasing "+ref+":update not allowed");
			s.setError("update not allowed");
			return false;
		}


		if( f.delete() )
		{
			return true;
		}
		else
		{
			log(s.getID(),"Error erasing "+ref+":delete command was not successful");
			s.setError("delete command was not successful");
			return false;
		}
	}
}
