/*
 * Stand-in for Amazon S3, the store the app uploads smart-mirror thumbnails to, because the real
 * service can't be reached here. JDK only; it runs as its own program:
 *
 *   java -cp <classes> s3server.S3Server <stateDir> <keystore.p12> <httpsPort>
 *
 * It listens on 127.0.0.1 and prints "READY https=<port>" once up. The app's S3 client keeps its
 * real endpoint (s3.amazonaws.com, https): the JVM under test maps the S3 host names to 127.0.0.1
 * with a hosts file (jdk.net.hosts.file, see the hosts file beside this one) and trusts the
 * build's key pair, whose certificate also names s3.amazonaws.com and *.s3.amazonaws.com; so the
 * port must be 443. Buckets are folders of stateDir and objects files under them (the key is the
 * path). It answers HEAD bucket (200, or 404 when missing), PUT bucket, and PUT object, which
 * stores the body (aws-chunked bodies decoded) and answers the ETag the client checks: the hex
 * MD5 of the content, quoted. Requests name the bucket in the host (<bucket>.s3.amazonaws.com) or
 * in the path. Credentials and signatures are not checked. HTTP is spoken over plain sockets, one
 * request per connection, because the JDK's HTTP server would send the header as "Etag", which
 * the client does not read.
 */
package s3server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class S3Server {

    private static final String VIRTUAL_HOST_SUFFIX = ".s3.amazonaws.com";

    public static void main(String[] args) throws Exception {
        Path state = Paths.get(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(Integer.parseInt(args[2]), 50, InetAddress.getLoopbackAddress());
        System.out.println("READY https=" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    serve(state, s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private static void serve(Path state, Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
        in.readFully(body);

        String method = request[0];
        String host = headers.get("Host").replaceFirst(":\\d+$", "");
        String path = URLDecoder.decode(request[1].replaceFirst("\\?.*", ""), "UTF-8").substring(1);
        String bucket;
        String key;
        if (host.endsWith(VIRTUAL_HOST_SUFFIX)) {
            bucket = host.substring(0, host.length() - VIRTUAL_HOST_SUFFIX.length());
            key = path;
        } else {
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        Path bucketDir = state.resolve(bucket);

        if (key.isEmpty() && method.equals("HEAD")) {
            respond(out, Files.isDirectory(bucketDir) ? "200 OK" : "404 Not Found", "", null);
        } else if (key.isEmpty() && method.equals("PUT")) {
            Files.createDirectories(bucketDir);
            respond(out, "200 OK", "", null);
        } else if (method.equals("PUT") && !Files.isDirectory(bucketDir)) {
            respond(out, "404 Not Found", "", error("NoSuchBucket"));
        } else if (method.equals("PUT")) {
            String sha256 = headers.get("x-amz-content-sha256");
            byte[] content = sha256 != null && sha256.startsWith("STREAMING-") ? decodeChunks(body) : body;
            Path file = bucketDir.resolve(key);
            Files.createDirectories(file.getParent());
            Files.write(file, content);
            StringBuilder etag = new StringBuilder("ETag: \"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                etag.append(String.format("%02x", b));
            }
            respond(out, "200 OK", etag.append("\"\r\n").toString(), null);
        } else {
            respond(out, "501 Not Implemented", "", error("NotImplemented"));
        }
    }

    /** The data of an aws-chunked body: chunks of "<hex size>;chunk-signature=...", data, CRLF. */
    private static byte[] decodeChunks(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            String header = readLine(in);
            byte[] chunk = new byte[Integer.parseInt(header.substring(0, header.indexOf(';')), 16)];
            in.readFully(chunk);
            readLine(in);
            if (chunk.length == 0) {
                return content.toByteArray();
            }
            content.write(chunk);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection ended within a line");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
        int length = body == null ? 0 : body.length;
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + length + "\r\n"
                + (body == null ? "" : "Content-Type: application/xml\r\n") + "Connection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }
}
