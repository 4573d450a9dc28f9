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
import com.ibm.webos.net.Ftp;
import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
* A pluggable that can read, write or erase files on an ftp server<p>
* The server is given by a Machine pluggable named with the 'machine' keyword;
* 'root' is used as a prefix for the names it is given<br>
 */
public  class FtpPluggable extends DaemonPluggable implements SinkPluggable,SourcePluggable,SystemDispatching,StatsProducer
{
	/**
	 * ftp reply category: positive preliminary<p>
	 */
	static final int PRELIM=1;

	/**
	 * ftp reply category: positive completion<p>
	 */
	static final int COMPLETE=2;

	/**
	 * ftp reply category: positive intermediate<p>
	 */
	static final int CONTINUE=3;

	/**
	 * ftp reply category: transient negative completion<p>
	 */
	static final int TRANSIENT=4;

	/**
	 * ftp reply category: permanent negative completion<p>
	 */
	static final int ERROR=5;

	/**
	 * machine-name<p>
	 */
	String machinename = null;
	
	/**
	 * port<p>
	 */
	int port = 21;

	/**
	 * Prefix to use<p>
	 */
	String root ="";

	/**
	 * ftp user name<p>
	 */
	String user;

	/**
	 * ftp password<p>
	 */
	String pass;

	/**
	 * keep-alive flag<p>
	 */
	boolean keepAlive=false;

	/**
	 * Machine pluggable<p>
	 */
	Machine machine;

	/**
	 * timeout<p>
	 */
	int timeout=0;

	/**
	 * Parses the configuration file, and looks up the machine pluggable<p>
	 * @param config the configuration object.
	 * @throws PluggableException when the stanza is not completely filled
	 */
	public void init(PluggableConfig config) throws PluggableException
	{
		super.init(config);
		HashMap configTokens=new HashMap(6);
		setConfigTokens(configTokens);

		configTokens.put("machine",new StringTokenData()
			{
				protected boolean setValue(String a)
					{machinename=a; return true;}
			}
		);

		configTokens.put("port",new IntTokenData()
			{
				protected boolean setValue(int a)
					{port=a; return true;}
			}
		);

		configTokens.put("root",new StringTokenData()
			{
				protected boolean setValue(String a)
					{root=a; return true;}
			}
		);

		configTokens.put("user",new StringTokenData()
			{
				protected boolean setValue(String a)
					{user=a; return true;}
			}
		);

		configTokens.put("pass",new StringTokenData()
			{
				protected boolean setValue(String a)
					{pass=a; return true;}
			}
		);

		boolean ok=verifyCompleteStanza(configTokens);
		if(!ok)
			{throw new PluggableException(config,"failed initialization");}
		if(user==null)
			{logConfigError("A value for the "+"user"+" keyword is required");ok=false;}
		// When no password is configured, the user name is used as the password.
		if(pass==null)
			pass=user;
		if(machinename==null)
			{logConfigError("A value for the "+"machine"+" keyword is required");ok=false;}
		else
			{
			machine=(Machine) getPluggableContext().getPluggable(machinename,Machine.class);
			if(machine==null){
			logConfigError("Stanza defining machine '"+machinename+"' specified in stanza "+getName()+" is missing");
			ok=false;}
			}
		if(!ok)
			{throw new PluggableException(config,"failed initialization");}


		// One trailing slash is removed: "pub/" becomes "pub", so names joined below need their
		// own leading slash ("pub" + "/a.html" gives "pub/a.html").
		if((root.length()>0) && (root.charAt(root.length()-1)=='/'))
			root=root.substring(0,root.length()-1);
	}


	/**
	 * Prepends root to the given argument<p>
	 * @param name the name to modify
	 * @return the system name
	 */
	String getFtpName(String name)
	{
		// name must not be empty. With no root, a leading slash is dropped so the path is taken
		// relative to the login directory: "/a.html" becomes "a.html".
		if(root.length()==0)
			{
			if(name.charAt(0)=='/')
				return name.substring(1);
			else
				return name;
			}

		return root+name;
	}

	/**
	 * Tells whether the name contains a '..' component<p>
	 * @param name the name to examine
	 * @return true if a component of name is '..'
	 */
	private static boolean hasParentReference(String name)
	{
		// The same rule as the file pluggable: only a component equal to ".." is rejected, whether
		// split on '/' or '\'.
		StringTokenizer st=new StringTokenizer(name,"/\\");
		while(st.hasMoreTokens())
			if(st.nextToken().equals(".."))
				return true;
		return false;
	}

	/**
	 * Used internally to build an appropriate message for the specified exception<p>
	 * @param sentence a present-progressive verb, such as 'reading', 'writing', 'erasing'
	 * @param name the name of the file causing the exception
	 * @param ie the exception to be put into a string
	 * @return a string including the action, the ftp url of the file and the exception
	 */
	String createMsg(String sentence,String name,IOException ie)
	{
		StringBuffer b=new StringBuffer(300);
		b.append("Error ").append(sentence).append(" ftp://").append(machinename).append(":").append(port).append("/").append(name).append(":").append(ie.toString());
		return b.toString();
	}



	/**
	 * Reads a file on the remote machine specified in the configuration<p>
	 * @param name the filename
	 * @param apii the ReadAPIInterface
	 * @return true if the file was obtained successfully, false otherwise
	 */
	public boolean read(String name, ReadAPIInterface apii)
	{
		isSource = true;
		boolean rc=false;
		if(hasParentReference(name))
		{
			log(apii.getID(),"Error reading "+name+": invalid file name");
			apii.setError("invalid file name");
			return false;
		}
		name=getFtpName(name);
		Ftp ftp=null;
		try
		{
			// Each call opens its own connection, logs in, and closes it again, so no state
			// carries over between requests.
			ftp=new Ftp(machine.getAddress(),port,user,pass);
			ByteArrayPlusOutputStream bos=ftp.getFile(name);
			// The stream is closed before its buffer is read; the buffer can be longer than the
			// data, so only size() bytes are passed on.
			bos.close();
			apii.setContent(bos.getTheBuffer(),0,bos.size());
			ftp.close();
			updateStats(bos.size());
			rc=true;
		}
		catch(IOException ie)
		{
			if(ftp!=null)
				try{ftp.close();}catch(Exception e){}
			String msg=createMsg("reading",name,ie);
			log(apii.getID(),msg);
			apii.setError(msg);
		}
		return rc;
	}

	/**
	 * Deletes a file at the configured machine<p>
	 * @param name the filename
	 * @param apii the APIInterface
	 * @return true if the file was deleted, false otherwise
	 */
	public boolean erase(String name,APIInterface apii)
	{
	  	isSink = true;
		boolean rc=false;
		if(hasParentReference(name))
		{
			log(apii.getID(),"Error erasing "+name+": invalid file name");
			apii.setError("invalid file name");
			return false;
		}
		name=getFtpName(name);
		Ftp ftp=null;
		try{
			ftp=new Ftp(machine.getAddress(),port,user,pass);
			ftp.eraseFile(name);
			ftp.close();
			rc=true;
		}
		catch(IOException ie)
		{
			if(ftp!=null)
				try{ftp.close();}catch(Exception e){}
			String msg=createMsg("erasing",name,ie);
			log(apii.getID(),msg);
			apii.setError(msg);
		}
		return rc;
	}

	/**
	 * Recursively cwd down to 0 or more directories, making the directories as necessary<p>
	 * @param ftp the open ftp connection
	 * @param name the name
	 * @return the last component of name
	 * @throws IOException when directory does not exist, and cannot be created
	 */
	private String createdir(Ftp ftp,String name) throws IOException
	{
		int slash=0;
		// For an absolute name the search starts after the leading slash: "/a/b/f.txt" first gives
		// dir "/a" and the rest "b/f.txt".
		if(name.charAt(0)=='/')
			slash=1;
		slash=name.indexOf('/',slash);
		// With no slash left, name is the file's own name and the connection already sits in its
		// directory.
		if(slash==-1)
			return name;
		String dir=name.substring(0,slash);
		name=name.substring(slash+1);
		// cwd is tried first and the directory is created only when cwd fails. Each step changes
		// the connection's working directory, so the rest of the name is taken relative to dir.
		if(ftp.sendCommand("cwd "+dir))
			return createdir(ftp,name);
		//create the dir
		if(ftp.sendCommand("xmkd "+dir))
		{
			// After creating dir, the connection must still change into it before the next
			// component can be handled.
			if(ftp.sendCommand("cwd "+dir))
			{
			return createdir(ftp,name);
			}
			throw new IOException("Failed changing to directory "+dir+": "+ftp.getLastReply());
		}
		throw new IOException("Failed creating directory "+dir+": "+ftp.getLastReply());
	}

	/**
	 * Writes a file on the remote machine specified in the configuration<p>
	 * @param name the filename
	 * @param di the data interface
	 * @param apii the WriteAPIInterface
	 * @return true if the file was written successfully, false otherwise
	 */
	public boolean write(String name,DataInterface di, WriteAPIInterface apii)
	{
		isSink = true;
		// The size is counted before the name check, so rejected writes also add to the
		// statistics.
		this.updateStats(di.size());
		boolean rc=false;
		if(hasParentReference(name))
		{
			log(apii.getID(),"Error writing "+name+": invalid file name");
			apii.setError("invalid file name");
			return false;
		}
		name=getFtpName(name);
		Ftp ftp=null;
		try {
			ftp=new Ftp(machine.getAddress(),port,user,pass);
			// createdir leaves the connection in the target directory, so the file is stored under
			// its last name component only.
			String finalName=createdir(ftp,name);
			ftp.putFile(finalName,di);
			ftp.close();
			rc=true;
		}
		catch(IOException ie)
		{
			if(ftp!=null)
				try{ftp.close();}catch(Exception e){}
			String msg=createMsg("writing",name,ie);
			log(apii.getID(),msg);
			apii.setError(msg);
		}
		return rc;
	}
}
