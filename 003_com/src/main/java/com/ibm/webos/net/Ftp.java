package com.ibm.webos.net;

import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * This class implements the user command portion of the standard FTP
 * protocols (that is, the client side).  
 * <P>
 * This class does not implement all the commands from the FTP specification.
 * Users of this class can use the low-level sendCommand to send any 
 * command they want, or build onto this class, or write their own version.
 *
 **/
public class Ftp {

/////////////////////////////////////////////
// Attributes  
///////////////////////////////////////////// 
  // Reply categories given by the first digit
  // of the reply code
  static final int PRELIM=1, COMPLETE=2, CONTINUE=3, TRANSIENT=4, ERROR=5;

  // Operation modes for main
  static final int GET=0, PUT=1, ERASE=2, LIST=3, COMMAND=4; 

  /**
   * The control connection: commands go out through prt one line at a time, and replies come back
   * through rdr via getreply.
   */
  Socket ftpSocket;
  BufferedReader rdr;
  PrintWriter prt;

  // The port we listen for connections on.
  // We read/write from the clientsocket that's spawned
  // when the dsock listens and gets a connect.
  ServerSocket dsock;
  /**
   * The data connection accepted from dsock for a single transfer; each transfer method closes it
   * and dsock before reading the final reply.
   */
  Socket clientSocket;

  /**
   * lastreply holds the final line of the most recent reply and rc holds its first digit; both are
   * overwritten by every getreply call.
   */
  String lastreply;
  int rc;

/////////////////////////////////////////////
// Ctor  
///////////////////////////////////////////// 

  /**
  * Initiates an FTP connection with the Hostname and port number.
  *
  **/
  public Ftp(String hostname, int port, String user, String password) throws IOException, UnknownHostException { 
    this(InetAddress.getByName(hostname), port, user, password);
  }

  /**
   * Login runs in a fixed order: greeting, USER, PASS. Each step must get its expected reply
   * category before the next command is sent, otherwise an IOException carrying the server's reply
   * text is thrown.
   */
  public Ftp(InetAddress server, int port, String user, String password) throws IOException { 


  /* --------- Get all the connections established and ready to go --------- */ 

    ftpSocket = new Socket(server, port); 

    try {
    prt=new PrintWriter(ftpSocket.getOutputStream()); 

    rdr=new BufferedReader(new InputStreamReader(
                                        ftpSocket.getInputStream()));


  /* --------- Read the greeting, then send user name and get a reply --------- */ 

    rc=getreply();
    if(rc!=COMPLETE) { 
      throw new IOException("Error connecting to " + 
                            server.getHostName() + 
                            " at " + port + 
                            ": " + lastreply);
    }

    prt.println("user " + user);
    // The PrintWriter has no autoflush, so every command must be flushed or getreply would block
    // waiting for an answer to a command still in the buffer.
    prt.flush();
    
    rc=getreply();
    // A 2xx reply to USER means the server needs no password.
    if(rc==COMPLETE) {
      return;
    }
    // USER must be answered with a 3xx (password needed) before PASS is sent.
    if(rc!=CONTINUE) { 
      throw new IOException("Error specifying user " + user + ": " + lastreply);
    }

  /* --------- Send password and get a reply --------- */ 

    prt.println("pass " + password); 
    prt.flush(); 

    rc=getreply(); 
    if(rc!=COMPLETE) { 
      throw new IOException("Error specifying password for user " + user + ": " + lastreply); 
    }
    } catch(IOException e) {
      ftpSocket.close();
      throw e;
    }
  }

  /**
  * Terminates an FTP connection
  *
  **/
  public void close() throws IOException { 
    try {
    prt.println("quit"); 
    prt.flush(); 

    // The reply to QUIT is read but its code is not checked.
    getreply(); 
    } finally {

    // Socket to FTP server
    rdr.close(); 
    prt.close(); 
    ftpSocket.close();
    }
  }

  
  /**
  * Reads reply lines until a final reply (three digits and a space)
  * and returns the first digit of its code.
  *
  **/
  public int getreply() throws IOException { 

    String line; 

    // Loop until we find a line starting with three digits and a space
    while(true) { 
      // Lines of a multi-line reply, including its first "123-" line, are skipped; only "123 "
      // ends the reply. For example, "230-Welcome" is skipped and "230 Logged in" returns 2.
      line=rdr.readLine(); 
      if(line==null) {
        throw new IOException("Connection closed by server");
      }
      if(line.length()>=4 &&
         Character.isDigit(line.charAt(0)) && 
         Character.isDigit(line.charAt(1)) && 
         Character.isDigit(line.charAt(2)) && 
         line.charAt(3)==' ') { 
        break; 
      }
    }

    lastreply=line; 
    // Only the first digit is kept, e.g. "226 Transfer complete" gives 2 (COMPLETE).
    return (Integer.parseInt(line.substring(0,1))); 
  }
  
  /**
  * Opens a listening data socket on a free port and announces it
  * to the server with PORT.
  *
  **/

  ServerSocket createDataPort() throws IOException { 

    ServerSocket ret=null; 

    // Port 0 lets the system pick any free port.
    ret=new ServerSocket(0); 

    port(ret); 

    return ret; 
  }

  /**
  * Sends the PORT command for the given data socket.
  *
  **/
  void port(ServerSocket dsock) throws IOException { 

    int port=dsock.getLocalPort(); 
    dsock.getInetAddress(); 

    // PORT takes the local address bytes as unsigned values
    byte addr[]=ftpSocket.getLocalAddress().getAddress();

    // Java bytes are signed, so adding 256 maps a negative byte back to 0..255, e.g. -64 becomes
    // 192. Only the first four address bytes are used.
    short param1=addr[0]; 
    short param2=addr[1]; 
    short param3=addr[2]; 
    short param4=addr[3]; 
    if(param1<0) param1+=256; 
    if(param2<0) param2+=256; 
    if(param3<0) param3+=256; 
    if(param4<0) param4+=256; 

    // The port is sent as high and low bytes, e.g. 5001 = 0x1389 gives "19,137" (19*256+137).
    prt.println("port " + param1 + "," 
                      + param2 + "," 
                      + param3 + "," 
                      + param4 + "," 
                      +((port & 0xFF00)>>8) + "," 
                      +(port & 0x00FF));
    prt.flush(); 

    rc=getreply(); 
    if(rc!=COMPLETE) { 
      throw new IOException("Error specifying port command: " + lastreply);
    }
  }
  
  public void sendFileXferCommand(String command) throws IOException { 

    // We receive data on this port.
    // That is, we call ServerSocket.accept to get this.
    dsock=createDataPort();

    // Switch to binary (image) mode before the transfer.
    prt.println("type i"); 
    prt.flush(); 

    rc=getreply(); 
    if(rc!=COMPLETE) { 
      dsock.close();
      throw new IOException("Error specifying type i: " + lastreply);
    }

    prt.println(command); 
    prt.flush(); 

    rc=getreply(); 
    if(rc==PRELIM) { 
      // Blocks until the server connects back to the announced port.
      clientSocket=dsock.accept(); 
    } else { 
      dsock.close();
      throw new IOException("Error from command '" + command + "'" + ": " + lastreply);
    } 
  }


  /**
  * This retrieves the specified file from the ftp server
  *
  **/
  public ByteArrayPlusOutputStream getFile(String fname) throws IOException {
    
    // The server connects to our data socket and sends
    // the file contents over it, so we read from its input stream.
    
    sendFileXferCommand("retr " + fname); 

    InputStream in2file=clientSocket.getInputStream(); 
    ByteArrayPlusOutputStream fileData = new ByteArrayPlusOutputStream();

    byte buf[]=new byte[1024]; 

    int count=0; 
    try {
    while(true) { 
      // The server closes the data connection at the end of the file, which ends this loop with
      // -1.
      count=in2file.read(buf); 
      if(count==-1) { 
        break; 
      } 
      fileData.write(buf, 0, count); 
    }
    } finally {
    in2file.close(); 
    clientSocket.close(); 
    dsock.close(); 
    }

    // Wait for the server to give us a code (Transfer complete or whatever).
    rc=getreply(); 
    if(rc != COMPLETE) { 
      throw new IOException("Error retrieving file " + fname + ": " + lastreply);
    }
    return(fileData); 

  }

  /**
  * This stores data as the specified file on the ftp server
  *
  **/
  public void putFile(String fname, DataInterface data) throws IOException { 

    sendFileXferCommand("stor " + fname); 

    OutputStream out2file=clientSocket.getOutputStream();
    
    try {
    data.toOutputStream(out2file); 
    } finally {
    // Closing the data stream marks the end of the file for the server; only after that does it
    // send the final reply read below.
    out2file.close(); 
    clientSocket.close(); 
    dsock.close(); 
    }

    rc=getreply(); 
    if(rc != COMPLETE) { 
      throw new IOException("Error storing file " + fname + ": " + lastreply);
    }
  }

  /**
   * Sends len bytes of data starting at index start.
   */
  public void putFile(String fname, byte[] data, int start, int len) throws IOException { 

    sendFileXferCommand("stor " + fname); 

    OutputStream out2file=clientSocket.getOutputStream();

    try {
    out2file.write(data, start, len); 
    } finally {
    out2file.close(); 
    clientSocket.close(); 
    dsock.close(); 
    }

    rc=getreply(); 
    if(rc != COMPLETE) { 
      throw new IOException("Error storing file " + fname + ": " + lastreply);
    }
  }

  /**
  * This erases the specified file from the ftp server
  *
  **/
  public void eraseFile(String fname) throws IOException {

    prt.println("dele " + fname);
    prt.flush();

    rc=getreply(); 
    if(rc != COMPLETE) { 
      throw new IOException("Error erasing file " + fname + ": " + lastreply);
    }
  }

  /**
   * Returns true only for a 2xx reply, so a 3xx reply also gives false; the reply text is
   * available from getLastReply.
   */
  public boolean sendCommand(String command) throws IOException
  {
    prt.println(command); 
    prt.flush();

    rc=getreply(); 
    return(rc == COMPLETE);
  }

  public String getLastReply() { return lastreply; }

  /**
  * lists files in the specified directory from the ftp server.
  * equivalent to ls on a unix system
  *
  **/
  public ByteArrayPlusOutputStream listDir(String fname) throws IOException { 

    // NLST returns names only, read over the data connection exactly like a file.
    sendFileXferCommand("nlst " + fname);

    InputStream in2file=clientSocket.getInputStream();
    ByteArrayPlusOutputStream fileData = new ByteArrayPlusOutputStream();

    byte buf[]=new byte[1024];

    int count=0;
    try {
    while(true) {
      count=in2file.read(buf);
      if(count==-1) {
        break;
      }
      fileData.write(buf, 0, count);
    }
    } finally {
    in2file.close();
    clientSocket.close();
    dsock.close();
    }

    // Wait for the server to give us a code (Transfer complete or whatever).
    rc=getreply();
    if(rc != COMPLETE) {
      throw new IOException("Error listing file " + fname + ": " + lastreply);
    }
    return(fileData);
  }

	/**
	 * Ftp client demonstration main.  
	 * <p>
	 * The properties file Ftp.properties is optional, but if it
	 * exists, will be used for default values.
	 *
	 **/
	public static void main(String rawargs[]) throws IOException {

		String host=null, localName=null, remoteName=null, user, pass;
		int port=-1;
		int mode=-1;

		// props2 uses props1 as its defaults, so command-line values override those from
		// Ftp.properties while getProperty still falls back to the file.
		Properties props1=null, props2;
		
		// Look for Ftp.properties and load it if it exists
		File propsFile=new File("Ftp.properties");
		if(propsFile.exists()) { 
			props1=new Properties();
			FileInputStream propsIn=new FileInputStream(propsFile);
			try {
				props1.load(propsIn);
			} finally {
				propsIn.close();
			}
			props2=new Properties(props1);
		} else {
			props2=new Properties();
		}

		for(int i=0; i < rawargs.length; i++) {
			if(rawargs[i].equals("?") || rawargs[i].equals("-?")) { 
				usage(); 
			}
			if(rawargs[i].equalsIgnoreCase("-h")) {
				i=incr(rawargs, i, "Hostname is missing.");
				props2.put("host", rawargs[i]);
			} else if(rawargs[i].equalsIgnoreCase("-p") && port == -1) {
				i=incr(rawargs, i, "Port is missing.");
				port=Integer.parseInt(rawargs[i]);
				// The port is also stored as a property, so the lookup below picks up this value.
				props2.put("port", rawargs[i]);
			} else if(rawargs[i].equalsIgnoreCase("-u")) {
				i=incr(rawargs, i, "User is missing.");
				props2.put("user", rawargs[i]);
			} else if(rawargs[i].equalsIgnoreCase("-p")) {
				i=incr(rawargs, i, "Password is missing.");
				props2.put("pass", rawargs[i]);
			} else if(rawargs[i].equalsIgnoreCase("get")) {
				mode=GET;
				i=incr(rawargs, i, "Remote filename is missing.");
				remoteName=rawargs[i];
				i=incr(rawargs, i, "Local filename is missing.");
				localName=rawargs[i];
			} else if(rawargs[i].equalsIgnoreCase("put")) {
				mode=PUT;
				i=incr(rawargs, i, "Local filename is missing.");
				localName=rawargs[i];
				i=incr(rawargs, i, "Remote filename is missing.");
				remoteName=rawargs[i];
			} else if(rawargs[i].equalsIgnoreCase("erase")) {
				mode=ERASE;
				i=incr(rawargs, i, "Remote filename is missing.");
				remoteName=rawargs[i];
			} else if(rawargs[i].equalsIgnoreCase("list")) {
				mode=LIST;
				i=incr(rawargs, i, "Remote directory name is missing.");
				remoteName=rawargs[i];
			} else if(rawargs[i].equalsIgnoreCase("cmd")) {
				mode=COMMAND;
				i=incr(rawargs, i, "Remote command is missing.");
				remoteName=rawargs[i];
			}
		}

		if(mode == -1) {
			System.out.println("One of get|put|erase|list|cmd is required");
			System.out.println();
			usage();
		} 
			
		// Defaults: host is this machine's name, port 21, user anonymous, and the password is the
		// host name.
		host=props2.getProperty("host");
		if(host == null) { 
			host=getMyHostname(); 
		}

		String prop;
		prop=props2.getProperty("port");
		if(prop == null) {
			if(port == -1) { 
				port=21; 
			}
		} else {
			port=Integer.parseInt(prop);
		}

		user=props2.getProperty("user");
		if(user == null) { 
			user="anonymous"; 
		}
				
		pass=props2.getProperty("pass");
		if(pass == null) { 
			pass=host; 
		}

		Ftp f=new Ftp(host, port, user, pass);

		if(mode == GET) {
			ByteArrayOutputStream baos=f.getFile(remoteName);
			FileOutputStream fos=new FileOutputStream(localName);
			baos.writeTo(fos);
			baos.close();
			fos.close();
		} else if(mode == LIST) {
			ByteArrayOutputStream baos=f.listDir(remoteName);
			baos.writeTo(System.out);
			baos.close();
		} else if(mode == PUT) {
			byte puts[]=FileUtil.read(localName);
			f.putFile(remoteName, puts, 0, puts.length);
		} else if(mode == ERASE) {
			f.eraseFile(remoteName);
		} else if(mode == COMMAND) {
			f.sendCommand(remoteName);
			System.out.println(f.getLastReply());
		}
		
		f.close();
	}

	/**
	 * Moves to the next argument. If there is none, msg is printed and usage exits the JVM, so a
	 * returned index is always in range.
	 */
	static int incr(String[] rawargs, int i, String msg) {
		i++;
		if(i >= rawargs.length) {
			System.out.println(msg);
			usage();
		}
		return(i);
	}

	/**
	 * Exits the process with status 0 if the local name cannot be resolved.
	 */
	static String getMyHostname() {

		String ret=null;
		
		try {
			ret=InetAddress.getLocalHost().getHostName();
		} catch(UnknownHostException u) {
			System.out.println("Well dont' that beat all.  I can't resolve my own hostname.");
			System.out.println("Command cannot be issued.");
			System.exit(0);
		}
		
		return(ret);
	}

	/**
	 * Always ends with System.exit(0), so callers never continue past it.
	 */
	static void usage() {
		System.out.println();
		System.out.println("Ftp [-h <host> -p <port> -u <user> -p <password>] command");
		System.out.println("\twhere: command is one of:");
		System.out.println("\t\tget remote-filename local-filename");
		System.out.println("\t\tput local-filename remote-filename");
		System.out.println("\t\terase remote-filename");
		System.out.println("\thost - defaults to localhost");
		System.out.println("\tport - defaults to 21");
		System.out.println("\tuser - defaults to anonymous");
		System.out.println("\tpassword - defaults to localhost");
		System.exit(0);
	}

}
