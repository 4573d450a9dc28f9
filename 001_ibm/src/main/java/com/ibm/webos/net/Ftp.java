/*
 * Implements a small FTP client over a control socket. The constructor logs in, and each operation
 * writes a command line and reads the server's final reply with getreply. getreply stores the
 * reply text in lastreply and returns its first digit, which callers compare with the reply-class
 * constants. Transfers go through sendFileXferCommand, which opens a listening data socket,
 * announces it with PORT, switches to binary type and accepts the server's connection into dsock
 * and clientSocket. The calling method then moves the bytes, closes both sockets and reads the
 * closing reply. main runs one operation chosen from command-line options laid over an optional
 * properties file.
 */
package com.ibm.webos.net;

import com.ibm.webos.util.ByteArrayPlusOutputStream;
import com.ibm.webos.util.DataInterface;
import com.ibm.webos.util.FileUtil;

import java.io.BufferedReader;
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
 * FTP client
 */
public class Ftp {
   /**
    * Reply classes, equal to the first digit of a three-digit FTP reply code as returned by
    * getreply; for example 150 gives PRELIM, 226 gives COMPLETE and 331 gives CONTINUE.
    */
   static final int PRELIM    =1;
   static final int COMPLETE  =2;
   static final int CONTINUE  =3;
   static final int TRANSIENT =4;
   static final int ERROR     =5;

   /**
    * Operation codes chosen by main from the command-line verb; main uses -1 to mean no verb was
    * given.
    */
   static final int GET   =0;
   static final int PUT   =1;
   static final int ERASE =2;
   static final int LIST  =3;
   static final int COMMAND =4;

   /**
    * Control connection; rdr and prt read and write its text lines and stay open until close.
    */
   Socket ftpSocket;
   BufferedReader rdr ;
   PrintWriter prt;
   /**
    * Data sockets of the current transfer; each call to sendFileXferCommand replaces them, and the
    * method that started the transfer closes them.
    */
   ServerSocket dsock;
   Socket clientSocket;
   /**
    * Text of the most recent final reply and its class, kept so error messages and getLastReply
    * can report it.
    */
   String lastreply;
   int rc;

   /** Open a connection to an ftp server */
   public Ftp(String machinename, int port, String user, String pass)
              throws IOException, UnknownHostException {
      // Resolves the name first, so an unknown host fails before any socket is opened.
      this(InetAddress.getByName(machinename), port, user, pass);
   }

   /**
    * Logs in with a fixed reply sequence: a 2xx greeting, a 3xx reply to USER asking for the
    * password, then a 2xx reply to PASS. Any other class, or an I/O failure, closes the control
    * socket before the exception propagates, so a failed constructor leaves nothing open.
    */
   public Ftp(InetAddress machineaddr, int port, String user, String pass)
                                                   throws IOException {
      ftpSocket = new Socket(machineaddr, port);
      try {
      prt = new PrintWriter(ftpSocket.getOutputStream());
      rdr = new BufferedReader (new InputStreamReader(ftpSocket.getInputStream()));

      // use prt to send login information
      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error connecting to "+machineaddr.getHostName()+" at "+port+": "+lastreply);

      prt.println("user "+user);
      prt.flush();
      rc = getreply();
      if (rc != CONTINUE)
         throw new IOException("Error specifying user "+user+": "+lastreply);

      prt.println("pass "+pass);
      prt.flush();
      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error specifying password for user "+user+": "+lastreply);
      } catch (IOException e) {
         ftpSocket.close();
         throw e;
      }
   }

   /**
    * Sends QUIT and waits for one reply, whatever its code, before closing the reader, the writer
    * and the socket.
    */
   public void close() throws IOException {
      prt.println("quit");
      prt.flush();
      getreply();

      rdr.close();
      prt.close();
      ftpSocket.close();
   }

   public int getreply() throws IOException {
      String sockoutput;

      // skip lines until a final "ddd " reply line
      while (true) {
         sockoutput=rdr.readLine();
         if (sockoutput == null)
            throw new IOException("Control connection closed before a reply was received");
         if (sockoutput.length() >= 4 &&
             Character.isDigit(sockoutput.charAt(0)) &&
             Character.isDigit(sockoutput.charAt(1)) &&
             Character.isDigit(sockoutput.charAt(2)) &&
             (sockoutput.charAt(3) == ' '))
               break;
      }

      lastreply = sockoutput;
      // Only the first digit is parsed: '226 Transfer complete' returns 2, which matches COMPLETE.
      return Integer.parseInt(sockoutput.substring(0, 1));
   }

   ServerSocket createDataPort() throws IOException {
      ServerSocket serverSocket = null;
      // Port 0 lets the system pick a free local port, which port() then announces to the server.
      serverSocket = new ServerSocket(0);
      port(serverSocket);
      return serverSocket;
   }

   /**
    * Sends a PORT command of six comma-separated decimals: four address bytes, then the port split
    * into high and low bytes.
    */
   void port(ServerSocket s) throws IOException {
       int localport = s.getLocalPort();
       s.getInetAddress();
       // advertise the control connection's local address rather than the server socket's
       InetAddress localip = ftpSocket.getLocalAddress();
       byte addrbytes[] = localip.getAddress();
       short addrshorts[] = new short[4];
       // Java bytes are signed, so values above 127 come back negative and are shifted into
       // 0..255; for example, byte -64 becomes 192.
       for (int i=0; i<=3; i++) {
         addrshorts[i] = addrbytes[i];
         if (addrshorts[i]<0)
            addrshorts[i] = (short) (addrshorts[i] + 256);
       }
       // Port 5001 is 0x1389, so it is sent as 19,137, and the server rebuilds it as 19*256+137.
       prt.println("port "+addrshorts[0]+","+addrshorts[1]+","+
                            addrshorts[2]+","+addrshorts[3]+","+
                     ((localport & 0xff00) >> 8 )+","+
                     ((localport & 0x00ff)));
       prt.flush();
       rc = getreply();
       if (rc != COMPLETE)
         throw new IOException("Error specifying port command: "+lastreply);
   }

   public void sendFileXferCommand(String cmd) throws IOException {
      dsock = createDataPort();
      // Binary type keeps file bytes unchanged in transit.
      prt.println("type i");
      prt.flush();
      rc = getreply();
      if (rc != COMPLETE) {
         dsock.close();
         throw new IOException("Error specifying type i: "+lastreply);
      }
      prt.println(cmd);
      prt.flush();
      rc = getreply();

      if (rc == PRELIM) {
         clientSocket = dsock.accept();
      }
      else {
         dsock.close();
         throw new IOException("Error from command '"+cmd+"'"+": "+lastreply);
      }
   }

   /**
    * The server marks the end of the file by closing the data connection, so the loop reads
    * 1024-byte chunks until read returns -1.
    */
   public ByteArrayPlusOutputStream getFile(String filename) throws IOException {
      int amount;
      sendFileXferCommand("retr "+filename);

      // receive file from server
      InputStream is = clientSocket.getInputStream();
      ByteArrayPlusOutputStream buf = new ByteArrayPlusOutputStream();
      byte b[] = new byte[1024];
      try {
      while ((amount = is.read(b)) !=  -1)
         buf.write(b, 0, amount);
      is.close();
      } finally {
      clientSocket.close();
      dsock.close();
      }

      // Only a 2xx reply confirms the transfer; anything else throws, even though the bytes were
      // already received.
      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error retrieving file "+filename+": "+lastreply);

      return buf;
   }

   /**
    * Closing the data stream after writing tells the server the file has ended; only then does the
    * final reply arrive and get checked.
    */
   public void putFile(String filename, DataInterface c) throws IOException {
      sendFileXferCommand("stor "+filename);

      // send file to server
      OutputStream os = clientSocket.getOutputStream();
      c.toOutputStream(os);
      os.close();

      clientSocket.close();
      dsock.close();

      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error storing file "+filename+": "+lastreply);
   }

   /**
    * Works like the DataInterface version but sends len bytes of b starting at index.
    */
   public void putFile(String filename, byte[] b, int index, int len) throws IOException {
      sendFileXferCommand("stor "+filename);

      // send file to server
      OutputStream os = clientSocket.getOutputStream();
      os.write(b, index, len);
      os.close();

      clientSocket.close();
      dsock.close();

      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error storing file "+filename+": "+lastreply);
   }

   /**
    * DELE needs no data connection; only a 2xx reply counts as success.
    */
   public void eraseFile(String filename) throws IOException {
      prt.println("dele "+filename);
      prt.flush();
      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error erasing file "+filename+": "+lastreply);
   }

   /**
    * Sends a raw command line and reports whether the reply class is COMPLETE; the full reply
    * stays available through getLastReply.
    */
   public boolean sendCommand(String command) throws IOException {
      prt.println(command);
      prt.flush();
      rc = getreply();
      if (rc == COMPLETE)
         return true;
      else
         return false;
   }

   public String getLastReply() {
      return lastreply;
   }

   /**
    * Returns the NLST listing of the directory as raw bytes, read to end of stream in the same way
    * as getFile.
    */
   public ByteArrayPlusOutputStream listDir(String dirname) throws IOException {
      int amount;
      sendFileXferCommand("nlst "+dirname);

      // receive dir listing
      InputStream is = clientSocket.getInputStream();
      ByteArrayPlusOutputStream buf = new ByteArrayPlusOutputStream();
      byte b[] = new byte[1024];
      while ((amount = is.read(b)) !=  -1)
         buf.write(b, 0, amount);
      is.close();

      clientSocket.close();
      dsock.close();

      rc = getreply();
      if (rc != COMPLETE)
         throw new IOException("Error listing file "+dirname+": "+lastreply);

      return buf;
   }

   public static void main(String args[]) throws IOException  {
      int port = -1,
          command = -1;
      String remotefn = null,
             localfn = null;
      Properties prop;

      // Properties file
      File f = new File("Ftp.properties");
      if (f.exists()) {
         Properties p = new Properties();
         p.load(new FileInputStream(f));
         // p becomes the defaults of prop, so getProperty falls back to the file's values, while
         // values put from the command line take priority.
         prop = new Properties(p);
      }
      else
         prop = new Properties();

      // Command line will override properties file
      for (int i=0; i<args.length; i++) {
         // usage exits the program, so a help request stops here.
         if (args[i].equals("?") || args[i].equals("-?"))
            usage();
         if (args[i].equalsIgnoreCase("-h")) {
            i = incr(args, i, "Hostname is missing.");
            prop.put("host", args[i]);
         }
         else if (args[i].equalsIgnoreCase("-p") && port == -1) {
            i = incr(args, i, "Port is missing.");
            port = Integer.parseInt(args[i]);
            prop.put("port", args[i]);
         }
         else if (args[i].equalsIgnoreCase("-u")) {
            i = incr(args, i, "User is missing.");
            prop.put("user", args[i]);
         }
         else if (args[i].equalsIgnoreCase("-p")) {
            i = incr(args, i, "Password is missing.");
            prop.put("pass", args[i]);
         }
         else if (args[i].equalsIgnoreCase("get")) {
            command = GET;
            i = incr(args, i, "Remote filename is missing.");
            remotefn = args[i];
            i = incr(args, i, "Local filename is missing.");
            localfn = args[i];
         }
         else if (args[i].equalsIgnoreCase("put")) {
            command = PUT;
            i = incr(args, i, "Local filename is missing.");
            localfn = args[i];
            i = incr(args, i, "Remote filename is missing.");
            remotefn = args[i];
         }
         else if (args[i].equalsIgnoreCase("erase")) {
            command = ERASE;
            i = incr(args, i, "Remote filename is missing.");
            remotefn = args[i];
         }
         else if (args[i].equalsIgnoreCase("list")) {
            command = LIST;
            i = incr(args, i, "Remote directory name is missing.");
            remotefn = args[i];
         }
         else if (args[i].equalsIgnoreCase("cmd")) {
            command = COMMAND;
            i = incr(args, i, "Remote command is missing.");
            remotefn = args[i];
         }
      }

      // One of get|put|erase|list|cmd must be provided
      if (command == -1) {
         System.out.println("One of get|put|erase|list|cmd is required");
         System.out.println();
         usage();
      }

      // Hostname defaults to localhost
      String host = prop.getProperty("host");
      if (host == null)
         host = getMyHostname();

      // Port defaults to 21
      String portname = prop.getProperty("port");
      // A port property, whether from the file or from -p, takes precedence; the value becomes 21
      // only when there is no property and no parsed port.
      if (portname == null) {
         if (port == -1)
            port = 21;
      }
      else
         port = Integer.parseInt(portname);

      // User defaults to anonymous
      String user = prop.getProperty("user");
      if (user == null)
         user = "anonymous";

      // Password defaults to host
      String pass = prop.getProperty("pass");
      // The password defaults to the host name.
      if (pass == null)
         pass = host;

      // Do the Ftp
      Ftp ftp=new Ftp(host, port, user, pass);
      ByteArrayPlusOutputStream buf;
      FileOutputStream fos;
      byte b[];

      // Only the selected operation runs; the control connection is then closed with QUIT.
      if (command == GET) {
         buf = ftp.getFile(remotefn);
         fos = new FileOutputStream(localfn);
         buf.writeTo(fos);
         buf.close();
         fos.close();
      }
      else if (command == LIST) {
         buf = ftp.listDir(remotefn);
         buf.writeTo(System.out);
         buf.close();
      }
      else if (command == PUT) {
         b = FileUtil.read(localfn);
         ftp.putFile(remotefn, b, 0, b.length);
      }
      else if (command == ERASE)
         ftp.eraseFile(remotefn);
      else if (command == COMMAND) {
         ftp.sendCommand(remotefn);
         System.out.println(ftp.getLastReply());
      }

      ftp.close();
   }

   /**
    * Advances to the operand after an option; a missing operand prints msg and exits through
    * usage.
    */
   static int incr(String args[], int i, String msg) {
      i++;
      if (i >= args.length) {
         System.out.println(msg);
         usage();
      }

      return i;
   }

   /**
    * Returns the local host name; if it cannot be resolved, prints a message and exits with status
    * 0.
    */
   static String getMyHostname() {
      InetAddress address;
      String answer = null;
      try {
         address = InetAddress.getLocalHost();
         answer =  address.getHostName();
      }
      catch (java.net.UnknownHostException e) {
         System.out.println("Well dont' that beat all.  I can't resolve my own hostname.");
         System.out.println("Command cannot be issued.");
         System.exit(0);
      }
      return answer;
   }

   /**
    * Prints the syntax and ends the program with status 0, so callers never continue after it.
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
