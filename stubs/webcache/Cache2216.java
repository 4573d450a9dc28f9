/*
 * Stand-in for the 2216 web cache device that R2216Pluggable feeds over the Webc protocol of
 * com.ibm.webos.net.Webc*. It listens on 127.0.0.1, reads each command vector with its add and
 * delete sub-vectors, keeps every added object (its body, without the HTTP header) as a file
 * below a folder, removes it again on delete, prints a line for each and answers every vector
 * with a response vector holding one return code a sub-vector (0 done, 1 not in the cache).
 *
 * Usage: java -cp target/webos-1.0.jar webcache.Cache2216 PORT FOLDER
 */
package webcache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Cache2216 {

    static final short ECC_CV = 0x4B00, ECC_RV = 0x4B01, URL = 0x0010, OBJECT = 0x0020;
    static final short ADD = 0x0100, DELETE = 0x0400;

    File folder;

    Cache2216(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        final Cache2216 cache = new Cache2216(new File(args[1]));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getByName("127.0.0.1"));
        System.out.println("2216 stand-in listening on 127.0.0.1:" + args[0]);
        while (true) {
            final Socket s = server.accept();
            new Thread() {
                public void run() {
                    try {
                        cache.serve(s);
                    } catch (IOException e) {
                        System.out.println("connection ended: " + e);
                    }
                }
            }.start();
        }
    }

    /** Answers command vectors on one connection until the client closes it. */
    void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        try {
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException closed) {
                    return;
                }
                DataInputStream v = new DataInputStream(new ByteArrayInputStream(read(in, len - 4)));
                if (v.readShort() != ECC_CV)
                    throw new IOException("not a command vector");
                byte[] addr = new byte[4];
                v.readFully(addr);
                short port = v.readShort();
                int correlator = v.readInt();
                ByteArrayOutputStream subs = new ByteArrayOutputStream();
                DataOutputStream sub = new DataOutputStream(subs);
                while (v.available() > 0) {
                    int sublen = v.readInt();
                    short cmd = v.readShort();
                    int rc = execute(cmd, new DataInputStream(new ByteArrayInputStream(read(v, sublen - 6))));
                    sub.writeInt(10);
                    sub.writeShort(cmd + 1);
                    sub.writeInt(rc);
                }
                out.writeInt(20 + subs.size());
                out.writeShort(ECC_RV);
                out.write(addr);
                out.writeShort(port);
                out.writeInt(correlator);
                out.writeInt(0);
                out.write(subs.toByteArray());
                out.flush();
            }
        } finally {
            s.close();
        }
    }

    /** Runs one add or delete sub-vector; answers its return code. */
    synchronized int execute(short cmd, DataInputStream fields) throws IOException {
        String url = null;
        byte[] object = null;
        while (fields.available() > 0) {
            int len = fields.readInt();
            short code = fields.readShort();
            byte[] data = read(fields, len - 6);
            if (code == URL)
                url = new String(data, "ISO-8859-1");
            else if (code == OBJECT)
                object = data;
        }
        File f = new File(folder, url);
        if (cmd == DELETE) {
            boolean cached = f.delete();
            System.out.println("DELETE " + url + (cached ? "" : " (not cached)"));
            return cached ? 0 : 1;
        }
        // the object is the HTTP header, a blank line, then the body
        int body = 0;
        while (body + 3 < object.length && !(object[body] == '\r' && object[body + 1] == '\n'
                && object[body + 2] == '\r' && object[body + 3] == '\n'))
            body++;
        body += 4;
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(object, body, object.length - body);
        fos.close();
        System.out.println("ADD " + url + " " + (object.length - body) + " bytes");
        return 0;
    }

    static byte[] read(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
