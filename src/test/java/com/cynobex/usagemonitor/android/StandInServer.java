package com.cynobex.usagemonitor.android;

import com.quavatix.usagemonitor.android.device.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper (not a test): runs the panel server stand-in (stubs/server, panelserver.PanelServer)
 * as its own process with its committed data folder and a fresh state folder, gives the
 * serverUrl value for the app and makes the admin calls tests need.
 */
public class StandInServer {

  private final Process process;
  private final Path stateDir;
  private final int httpsPort;
  private final int httpPort;

  private StandInServer(Process process, Path stateDir, int httpsPort, int httpPort) {
    this.process = process;
    this.stateDir = stateDir;
    this.httpsPort = httpsPort;
    this.httpPort = httpPort;
  }

  /**
   * Starts the stand-in on free ports and waits for its READY line.
   */
  public static StandInServer start() throws IOException {
    Path stateDir = Files.createTempDirectory("panelserver");
    File dataDir = new File(System.getProperty("basedir", "."), "stubs/server/data");
    ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("stub.server.classes"), "panelserver.PanelServer", dataDir.getPath(),
        stateDir.toString(), System.getProperty("stub.tls.keystore"), "0", "0");
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    Process process = builder.start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (line == null || !line.matches("READY https=\\d+ http=\\d+")) {
      process.destroy();
      throw new IOException("panel server stand-in did not start: " + line);
    }
    String[] parts = line.split("[ =]");
    return new StandInServer(process, stateDir, Integer.parseInt(parts[2]), Integer.parseInt(parts[4]));
  }

  /**
   * The value for the app's serverUrl setting: host, port and trailing '/', without a scheme.
   */
  public String getServerUrl() {
    return "localhost:" + httpsPort + "/";
  }

  /**
   * The plain http base of the stand-in, e.g. for the VPN liveness page.
   */
  public String getHttpBase() {
    return "http://localhost:" + httpPort + "/";
  }

  /**
   * JSON array of the clients: clientId, account, deviceId, clientType, clientIdentifier?, revision.
   */
  public String getClients() throws IOException {
    return call("GET", "admin/clients");
  }

  /**
   * Sets settings of a client ("key1", "value1", "key2", ...) under one new revision.
   */
  public void setSettings(String clientId, String... keysAndValues) throws IOException {
    StringBuilder path = new StringBuilder("admin/settings?clientId=").append(encode(clientId));
    for (int i = 0; i < keysAndValues.length; i += 2) {
      path.append("&key=").append(encode(keysAndValues[i])).append("&value=").append(encode(keysAndValues[i + 1]));
    }
    call("POST", path.toString());
  }

  /**
   * JSON array of strings: the decoded (JSON) text of each file the client uploaded, oldest first.
   */
  public String getUploads(String clientId) throws IOException {
    return call("GET", "admin/uploads?clientId=" + encode(clientId));
  }

  public void stop() throws IOException, InterruptedException {
    process.destroy();
    process.waitFor();
    try (Stream<Path> files = Files.walk(stateDir)) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  private String call(String method, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(getHttpBase() + path).openConnection();
    connection.setRequestMethod(method);
    if (connection.getResponseCode() != 200) {
      throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
    }
    try (InputStream in = connection.getInputStream()) {
      return new String(IoUtils.readFully(in), StandardCharsets.UTF_8);
    }
  }

  private static String encode(String value) throws IOException {
    return URLEncoder.encode(value, "UTF-8");
  }
}
