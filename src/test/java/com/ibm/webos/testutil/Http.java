package com.ibm.webos.testutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/** A plain HTTP/1.0 client for tests: one request a connection, as the daemon serves them. */
public class Http {

    public int status;
    public String reason;
    public Map<String, String> headers = new LinkedHashMap<>();
    public byte[] body;

    public String text() {
        return new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Sends method uri with body (may be null) and headers given as "Name: value". */
    public static Http send(int port, String method, String uri, byte[] body, String... headers)
            throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Each read waits at most 60 s for data, after which a SocketTimeoutException ends the
            // call.
            s.setSoTimeout(60000);
            StringBuilder req = new StringBuilder(method + " " + uri + " HTTP/1.0\r\n");
            for (String h : headers) {
                req.append(h).append("\r\n");
            }
            if (body != null) {
                req.append("Content-Length: ").append(body.length).append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes("ISO-8859-1"));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            return read(s.getInputStream());
        }
    }

    public static Http send(int port, String method, String uri, String body, String... headers)
            throws IOException {
        return send(port, method, uri, body == null ? null : body.getBytes("ISO-8859-1"), headers);
    }

    private static Http read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until end of stream, so the reply is complete only once the server closes the
        // connection.
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
        }
        byte[] raw = all.toByteArray();
        int end = 0;
        // Finds the first CRLF CRLF; for "HTTP/1.0 200 OK\r\n\r\nhi" end stops at 15, giving the
        // header "HTTP/1.0 200 OK" and the body "hi". Without a blank line, end stops three bytes
        // before the end and the body comes out empty.
        while (end + 3 < raw.length && !(raw[end] == '\r' && raw[end + 1] == '\n'
                && raw[end + 2] == '\r' && raw[end + 3] == '\n')) {
            end++;
        }
        String[] lines = new String(raw, 0, end, "ISO-8859-1").split("\r\n");
        Http r = new Http();
        // The limit of 3 keeps spaces in the reason, so "HTTP/1.0 404 Not Found" yields status 404
        // and reason "Not Found".
        String[] first = lines[0].split(" ", 3);
        r.status = Integer.parseInt(first[1]);
        r.reason = first.length > 2 ? first[2] : "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Names are trimmed and lower-cased for lookup; a repeated header keeps only its last
            // value.
            r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        r.body = java.util.Arrays.copyOfRange(raw, Math.min(end + 4, raw.length), raw.length);
        return r;
    }
}
