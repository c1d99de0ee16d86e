// Stands in for the Google Drive v3 REST service: an in-memory Drive on 127.0.0.1 (ephemeral port)
// answering files.list, files.get (alt=media) and resumable files.create / files.update uploads.
package host;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
  private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
  private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");
  private static final Pattern RANGE = Pattern.compile("bytes[ =](\\d+)-(\\d*)(?:/(\\d+))?");
  /** Files per files.list page unless the request sets pageSize. */
  public static final int PAGE = 2;

  private static final class Entry { String id, name, mime; byte[] data = new byte[0]; String target; ByteArrayOutputStream got; }
  private final Map<String, Entry> files = new LinkedHashMap<>(), uploads = new HashMap<>();
  private final boolean log = Boolean.getBoolean("drive.log");
  private HttpServer server;
  private int ids;

  public DriveServer start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public void stop() { server.stop(0); }

  /** For System.setProperty("drive.rootUrl", ...); ends with "/". */
  public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

  /** Content of the first stored file with this name, or null. */
  public synchronized String content(String name) {
    for (Entry e : files.values()) if (e.name.equals(name)) return new String(e.data, StandardCharsets.UTF_8);
    return null;
  }

  public synchronized int fileCount() { return files.size(); }

  /** Stores a file as if uploaded earlier (e.g. from another device); returns its id. */
  public synchronized String put(String name, String mimeType, String content) {
    Entry e = new Entry();
    e.id = "f" + ++ids; e.name = name; e.mime = mimeType; e.data = content.getBytes(StandardCharsets.UTF_8);
    files.put(e.id, e);
    return e.id;
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
      String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      if (override != null) method = override;
      Map<String, String> q = new HashMap<>();
      String raw = x.getRequestURI().getRawQuery();
      if (raw != null) for (String p : raw.split("&")) {
        int i = p.indexOf('=');
        if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
      }
      InputStream in = x.getRequestBody();
      if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
      byte[] body = in.readAllBytes();
      if (log) System.err.println("[drive] " + x.getRequestMethod() + (override != null ? "(" + override + ")" : "") + " "
          + x.getRequestURI() + " " + body.length + "B " + x.getRequestHeaders().entrySet());
      String auth = x.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Bearer ")) { send(x, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}"); return; }
      synchronized (this) { route(x, method, path, q, body); }
    } catch (Exception e) {
      e.printStackTrace();
      send(x, 500, "{\"error\":{\"code\":500}}");
    } finally {
      x.close();
    }
  }

  private void route(HttpExchange x, String method, String path, Map<String, String> q, byte[] body) throws IOException {
    String id = path.matches("/(upload/)?drive/v3/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
    boolean upload = path.startsWith("/upload/");
    if (upload && q.containsKey("upload_id")) { chunk(x, uploads.get(q.get("upload_id")), body); return; }
    if (upload && "resumable".equals(q.get("uploadType")) && (id == null ? method.equals("POST") : method.equals("PATCH"))) {
      if (id != null && !files.containsKey(id)) { send(x, 404, "{\"error\":{\"code\":404}}"); return; }
      Entry u = new Entry();
      File meta = body.length > 0 ? JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class) : new File();
      u.target = id; u.name = meta.getName(); u.mime = x.getRequestHeaders().getFirst("X-Upload-Content-Type");
      u.got = new ByteArrayOutputStream();
      String key = "u" + ++ids;
      uploads.put(key, u);
      x.getResponseHeaders().set("Location", rootUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + key);
      send(x, 200, "");
    } else if (!upload && id == null && path.equals("/drive/v3/files") && method.equals("GET")) {
      list(x, q);
    } else if (!upload && id != null && method.equals("GET")) {
      Entry e = files.get(id);
      if (e == null) send(x, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
      else if ("media".equals(q.get("alt"))) media(x, e);
      else send(x, 200, JSON.toString(json(e)));
    } else {
      send(x, 400, "{\"error\":{\"code\":400,\"message\":\"not served by this stand-in\"}}");
    }
  }

  private void list(HttpExchange x, Map<String, String> q) throws IOException {
    List<File> match = new ArrayList<>();
    for (Entry e : files.values()) {
      boolean ok = true;
      Matcher m = CLAUSE.matcher(q.getOrDefault("q", ""));
      while (m.find()) ok &= m.group(2).equals(m.group(1).equals("name") ? e.name : m.group(1).equals("mimeType") ? e.mime : m.group(2));
      if (ok) match.add(new File().setId(e.id).setName(e.name));
    }
    int from = Integer.parseInt(q.getOrDefault("pageToken", "0")), size = Integer.parseInt(q.getOrDefault("pageSize", "" + PAGE));
    int to = Math.min(match.size(), from + size);
    FileList page = new FileList().setFiles(match.subList(Math.min(from, to), to));
    if (to < match.size()) page.setNextPageToken("" + to);
    send(x, 200, JSON.toString(page));
  }

  private void chunk(HttpExchange x, Entry u, byte[] body) throws IOException {
    if (u == null) { send(x, 404, "{\"error\":{\"code\":404}}"); return; }
    u.got.write(body);
    Matcher m = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
    if (m.find() && m.group(3) != null && u.got.size() < Long.parseLong(m.group(3))) {
      x.getResponseHeaders().set("Range", "bytes=0-" + (u.got.size() - 1));
      send(x, 308, "");
      return;
    }
    Entry e = u.target != null ? files.get(u.target) : new Entry();
    if (e.id == null) { e.id = "f" + ++ids; files.put(e.id, e); }
    if (u.name != null) e.name = u.name;
    if (e.name == null) e.name = "Untitled";
    e.mime = u.mime != null ? u.mime : x.getRequestHeaders().getFirst("Content-Type");
    e.data = u.got.toByteArray();
    uploads.values().remove(u);
    send(x, 200, JSON.toString(json(e)));
  }

  private void media(HttpExchange x, Entry e) throws IOException {
    Matcher m = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
    if (e.mime != null) x.getResponseHeaders().set("Content-Type", e.mime);
    if (!m.find() || e.data.length == 0) { send(x, 200, e.data); return; }
    int from = Integer.parseInt(m.group(1));
    int to = m.group(2).isEmpty() ? e.data.length - 1 : (int) Math.min(e.data.length - 1L, Long.parseLong(m.group(2)));
    x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + e.data.length);
    send(x, 206, Arrays.copyOfRange(e.data, from, to + 1));
  }

  private static File json(Entry e) {
    File f = new File().setId(e.id).setName(e.name).setMimeType(e.mime);
    f.set("kind", "drive#file");
    return f;
  }

  private static void send(HttpExchange x, int code, String body) throws IOException {
    if (!body.isEmpty()) x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    send(x, code, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int code, byte[] body) throws IOException {
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) x.getResponseBody().write(body);
  }
}
