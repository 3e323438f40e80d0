/*
 * Stand-in for the panel server the app talks to (registration, settings, DGP upload, survey
 * definitions and images, time, VPN test, the pages the app links to), because the real panel
 * server can't be had here. JDK only; it runs as its own program:
 *
 *   java -cp <classes> panelserver.PanelServer <dataDir> <stateDir> <keystore.p12> <httpsPort> <httpPort>
 *
 * Port 0 picks a free port. Once both ports listen it prints "READY https=<port> http=<port>".
 * dataDir (read only): accounts.properties, settings-passive.properties, settings-survey.properties,
 * surveys/<definitionId>.json, and www/ (files served as they are: pages, survey images, the VPN
 * liveness page). stateDir (written): clients/<clientId>.properties (the client's "@" fields and
 * its settings) and uploads/<clientId>/ (each uploaded DGP file, gunzipped to its JSON text).
 * The http port also answers /admin/clients, /admin/settings and /admin/uploads for tests.
 */
package panelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PanelServer {

    private static final String HOST = "localhost";

    private final Path data;
    private final Path state;
    private final Properties accounts;
    private final Map<String, Properties> clients = new TreeMap<>(); // client id -> "@" fields + settings
    private String server;     // "localhost:<https port>/"
    private String httpServer; // "localhost:<http port>/"

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: PanelServer <dataDir> <stateDir> <keystore.p12> <httpsPort> <httpPort>");
            System.exit(2);
        }
        new PanelServer(Paths.get(args[0]), Paths.get(args[1])).start(args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
    }

    PanelServer(Path data, Path state) throws IOException {
        this.data = data;
        this.state = state;
        accounts = load(data.resolve("accounts.properties"));
        Files.createDirectories(state.resolve("clients"));
        try (Stream<Path> files = Files.list(state.resolve("clients"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                clients.put(f.getFileName().toString().replace(".properties", ""), load(f));
            }
        }
    }

    void start(String keystore, int httpsPort, int httpPort) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> handle(ex, false));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", ex -> handle(ex, true));
        https.start();
        http.start();
        server = HOST + ":" + https.getAddress().getPort() + "/";
        httpServer = HOST + ":" + http.getAddress().getPort() + "/";
        System.out.println("READY https=" + https.getAddress().getPort() + " http=" + http.getAddress().getPort());
        System.out.flush();
    }

    private synchronized void handle(HttpExchange ex, boolean plainHttp) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/RegisterClient.ashx")) {
                send(ex, 200, "application/json", register(q));
            } else if (path.equals("/GetSettings.ashx")) {
                getSettings(ex, q);
            } else if (path.equals("/DgpHandler.ashx") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else if (path.equals("/api/client/survey/Default.ashx")) {
                String id = first(q, "id");
                sendFile(ex, id == null || !id.matches("[A-Za-z0-9_.-]+") ? null : data.resolve("surveys").resolve(id + ".json"));
            } else if (path.equals("/Time/Get")) {
                send(ex, 200, "application/json", "{\"utc\":" + System.currentTimeMillis() + "}");
            } else if (path.equals("/vpnManager/api/isDeviceOnVpnOrProxy.php")) {
                boolean proxied = ex.getRequestHeaders().containsKey("Via") || ex.getRequestHeaders().containsKey("X-Forwarded-For");
                send(ex, 200, "text/plain", "Device " + (proxied ? "is" : "is not") + " on a VPN or proxy; address "
                        + ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (plainHttp && path.startsWith("/admin/")) {
                admin(ex, path, q);
            } else {
                Path file = data.resolve("www").resolve(path.substring(1)).normalize();
                sendFile(ex, file.startsWith(data.resolve("www")) ? file : null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- registration ----

    private String register(Map<String, List<String>> q) throws IOException {
        String type = first(q, "clientType");
        String deviceId = first(q, "deviceId");
        if (!"PASSIVE".equals(type) && !"SURVEY".equals(type)) {
            return "{\"status\":\"error\",\"message\":\"unknown clientType\"}";
        }
        if (deviceId == null || deviceId.isEmpty()) {
            return "{\"status\":\"error\",\"message\":\"deviceId missing\"}";
        }
        String account = findAccount(first(q, "email"), first(q, "provId"));
        if (account == null) {
            return "{\"status\":\"invalidCredentials\"}";
        }
        String identifier = null;
        if (type.equals("PASSIVE")) {
            // A password login must give the account's password; a provisioning id stands for it.
            if (first(q, "provId") == null && !accounts.getProperty(account + ".password").equals(first(q, "password"))) {
                return "{\"status\":\"invalidCredentials\"}";
            }
            List<String> identifiers = list(accounts.getProperty(account + ".clientIdentifiers"));
            if (!identifiers.isEmpty()) {
                identifier = first(q, "deviceIdentifier");
                if (!identifiers.contains(identifier)) {
                    StringBuilder json = new StringBuilder("{\"status\":\"selectClientIdentifier\",\"title\":")
                            .append(quote(accounts.getProperty(account + ".clientIdentifierTitle", ""))).append(",\"clientIdentifiers\":[");
                    for (int i = 0; i < identifiers.size(); i++) {
                        json.append(i > 0 ? "," : "").append(quote(identifiers.get(i)));
                    }
                    return json.append("]}").toString();
                }
            }
        } else if (findClient(account, deviceId, "PASSIVE", null, true) == null) {
            // Survey registration carries no password: only a device that is already a passive
            // client of the account gets a survey client.
            return "{\"status\":\"invalidCredentials\"}";
        }
        String id = findClient(account, deviceId, type, identifier, false);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The settings keep {server} and {httpserver}; they are filled in when sent.
            Properties client = load(data.resolve(type.equals("PASSIVE") ? "settings-passive.properties" : "settings-survey.properties"));
            client.setProperty("@account", account);
            client.setProperty("@deviceId", deviceId);
            client.setProperty("@clientType", type);
            if (identifier != null) {
                client.setProperty("@clientIdentifier", identifier);
            }
            client.setProperty("@revision", "1");
            save(id, client);
        }
        return "{\"status\":\"ok\",\"clientId\":" + quote(id) + "}";
    }

    private String findAccount(String email, String provId) {
        for (String key : accounts.stringPropertyNames()) {
            if (key.endsWith(".email")) {
                String account = key.substring(0, key.length() - ".email".length());
                if (provId != null ? list(accounts.getProperty(account + ".provIds")).contains(provId)
                        : accounts.getProperty(key).equalsIgnoreCase(email)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** anyIdentifier: match whatever client identifier the client has. */
    private String findClient(String account, String deviceId, String type, String identifier, boolean anyIdentifier) {
        for (Map.Entry<String, Properties> e : clients.entrySet()) {
            Properties c = e.getValue();
            if (c.getProperty("@account").equals(account) && c.getProperty("@deviceId").equals(deviceId)
                    && c.getProperty("@clientType").equals(type)
                    && (anyIdentifier || Objects.equals(identifier, c.getProperty("@clientIdentifier")))) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---- settings ----

    private void getSettings(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        Properties client = clients.get(String.valueOf(first(q, "id")));
        if (client == null) {
            send(ex, 404, "text/plain", "unknown client");
            return;
        }
        int revision = Integer.parseInt(client.getProperty("@revision"));
        int known;
        try {
            known = Integer.parseInt(first(q, "revision"));
        } catch (NumberFormatException e) {
            known = -1;
        }
        Map<String, String> out = new TreeMap<>();
        if (revision > known) {
            for (String key : client.stringPropertyNames()) {
                if (!key.startsWith("@")) {
                    out.put(key, client.getProperty(key).replace("{server}", server).replace("{httpserver}", httpServer));
                }
            }
            out.put("revision", String.valueOf(revision));
        }
        send(ex, 200, "application/json", object(out));
    }

    // ---- upload: multipart body exactly as DgpUploader writes it ----

    private void upload(HttpExchange ex) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "text/plain", "no multipart boundary");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + contentType.substring(b + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDelimiter = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter);
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> fileNames = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int end = indexOf(body, crlfDelimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (end < 0 || headerEnd < 0 || headerEnd > end) {
                send(ex, 400, "text/plain", "malformed multipart body");
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            if (fileName != null) {
                fileNames.add(fileName);
                files.add(content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
        String clientId = fields.get("id");
        if (clientId == null || !clients.containsKey(clientId)) {
            send(ex, 403, "text/plain", "unknown client");
            return;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(files.get(i)))) {
                texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                send(ex, 400, "text/plain", "file " + fileNames.get(i) + " is not gzip: " + e.getMessage());
                return;
            }
        }
        Path dir = Files.createDirectories(state.resolve("uploads").resolve(clientId));
        int seq;
        try (Stream<Path> existing = Files.list(dir)) {
            seq = (int) existing.count();
        }
        for (int i = 0; i < texts.size(); i++) {
            String stored = String.format("%06d-%s.json", ++seq, fileNames.get(i).replaceAll("[^A-Za-z0-9_.-]", "_"));
            Files.writeString(dir.resolve(stored), texts.get(i));
        }
        send(ex, 200, "text/plain", "OK " + files.size());
    }

    // ---- admin (http port only) ----

    private void admin(HttpExchange ex, String path, Map<String, List<String>> q) throws IOException {
        String clientId = first(q, "clientId");
        Properties client = clientId == null ? null : clients.get(clientId);
        if (path.equals("/admin/clients")) {
            StringBuilder json = new StringBuilder("[");
            for (Map.Entry<String, Properties> e : clients.entrySet()) {
                Map<String, String> c = new TreeMap<>();
                c.put("clientId", e.getKey());
                for (String key : e.getValue().stringPropertyNames()) {
                    if (key.startsWith("@")) {
                        c.put(key.substring(1), e.getValue().getProperty(key));
                    }
                }
                json.append(json.length() > 1 ? "," : "").append(object(c));
            }
            send(ex, 200, "application/json", json.append("]").toString());
        } else if (client == null) {
            send(ex, 404, "text/plain", "unknown client");
        } else if (path.equals("/admin/settings") && ex.getRequestMethod().equals("POST")) {
            // Repeated key/value pairs are set together under one new revision.
            List<String> keys = q.getOrDefault("key", List.of());
            List<String> values = q.getOrDefault("value", List.of());
            if (keys.isEmpty() || keys.size() != values.size()) {
                send(ex, 400, "text/plain", "give key and value pairs");
                return;
            }
            for (int i = 0; i < keys.size(); i++) {
                client.setProperty(keys.get(i), values.get(i));
            }
            String revision = String.valueOf(Integer.parseInt(client.getProperty("@revision")) + 1);
            client.setProperty("@revision", revision);
            save(clientId, client);
            send(ex, 200, "application/json", "{\"revision\":" + quote(revision) + "}");
        } else if (path.equals("/admin/uploads")) {
            StringBuilder json = new StringBuilder("[");
            Path dir = state.resolve("uploads").resolve(clientId);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir).sorted()) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        json.append(json.length() > 1 ? "," : "").append(quote(Files.readString(f)));
                    }
                }
            }
            send(ex, 200, "application/json", json.append("]").toString());
        } else {
            send(ex, 404, "text/plain", "no such admin call");
        }
    }

    // ---- helpers ----

    private void save(String id, Properties client) throws IOException {
        clients.put(id, client);
        try (Writer w = Files.newBufferedWriter(state.resolve("clients").resolve(id + ".properties"), StandardCharsets.UTF_8)) {
            client.store(w, null);
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static List<String> list(String commaSeparated) {
        List<String> out = new ArrayList<>();
        for (String s : (commaSeparated == null ? "" : commaSeparated).split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }

    /** The value of name="..." in a part's Content-Disposition header. */
    private static String param(String headers, String name) {
        int i = headers.indexOf("; " + name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String object(Map<String, String> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/json";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
