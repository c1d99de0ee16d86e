// Stands in for the Google Drive v3 REST service: an in-memory Drive on 127.0.0.1 (ephemeral port)
// answering files.list, files.get (alt=media) and resumable files.create / files.update uploads.
package host;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final Pattern MIME_TYPE = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");
    /** Files per files.list page. */
    public static final int PAGE = 2;

    private static final class Entry {
        String id;
        String name;
        String mime;
        byte[] data = new byte[0];
    }

    /** A resumable upload begun and not yet sent: the file it updates (null for a new one). */
    private static final class Upload {
        Entry target;
        String name;
        String mime;
    }

    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;
    private int ids;

    public DriveServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** For System.setProperty("drive.rootUrl", ...); ends with "/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Content of the first stored file with this name, or null. */
    public synchronized String content(String name) {
        for (Entry e : files.values()) {
            if (e.name.equals(name)) {
                return new String(e.data, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public synchronized int fileCount() {
        return files.size();
    }

    /** Stores a file as if uploaded earlier (e.g. from another device); returns its id. */
    public synchronized String put(String name, String mimeType, String content) {
        Entry e = new Entry();
        e.name = name;
        e.mime = mimeType;
        e.data = content.getBytes(StandardCharsets.UTF_8);
        return store(e);
    }

    private String store(Entry e) {
        e.id = "f" + ++ids;
        files.put(e.id, e);
        return e.id;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod();
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            Map<String, String> query = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            InputStream in = x.getRequestBody();
            if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            synchronized (this) {
                route(x, method, x.getRequestURI().getPath(), query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "{\"error\":{\"code\":500}}");
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x, String method, String path, Map<String, String> query, byte[] body) throws IOException {
        String id = path.matches("/(upload/)?drive/v3/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
        if (path.startsWith("/upload/") && query.containsKey("upload_id")) {
            finish(x, uploads.remove(query.get("upload_id")), body);
        } else if (path.startsWith("/upload/") && "resumable".equals(query.get("uploadType"))) {
            begin(x, method, path, id, body);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(x, query);
        } else if (id != null && method.equals("GET") && "media".equals(query.get("alt")) && files.containsKey(id)) {
            media(x, files.get(id));
        } else {
            send(x, 404, "{\"error\":{\"code\":404,\"message\":\"not served by this stand-in\"}}");
        }
    }

    /** files.create (POST) or files.update (PATCH) with uploadType=resumable: the metadata; the media follows. */
    private void begin(HttpExchange x, String method, String path, String id, byte[] body) throws IOException {
        Upload upload = new Upload();
        // A PATCH for an id that is not stored gets a null target and so creates a new file, where
        // Drive answers 404.
        upload.target = method.equals("PATCH") ? files.get(id) : null;
        upload.name = JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class).getName();
        upload.mime = x.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String key = "u" + ++ids;
        uploads.put(key, upload);
        x.getResponseHeaders().set("Location", rootUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + key);
        send(x, 200, "");
    }

    /** The media of a resumable upload, sent whole in one request. */
    private void finish(HttpExchange x, Upload upload, byte[] body) throws IOException {
        // The whole media must arrive in this one request; Content-Range chunks are not assembled
        // as in Drive's resumable protocol.
        Entry e = upload.target;
        if (e == null) {
            e = new Entry();
            store(e);
        }
        e.name = upload.name;
        e.mime = upload.mime;
        e.data = body;
        send(x, 200, JSON.toString(new File().setId(e.id).setName(e.name).setMimeType(e.mime)));
    }

    private void list(HttpExchange x, Map<String, String> query) throws IOException {
        // Only a mimeType = '...' clause of q is honoured; other terms such as name, parents or
        // trashed are ignored, while Drive filters on all of them.
        Matcher mime = MIME_TYPE.matcher(query.getOrDefault("q", ""));
        String wanted = mime.find() ? mime.group(1) : null;
        List<File> match = new ArrayList<>();
        for (Entry e : files.values()) {
            if (wanted == null || wanted.equals(e.mime)) {
                // Listed files carry only id and name, whereas Drive's default list response also
                // includes mimeType.
                match.add(new File().setId(e.id).setName(e.name));
            }
        }
        // Pages always hold at most PAGE files and a pageSize parameter is ignored, unlike Drive's
        // default of 100. The token is a plain offset, so five files give tokens 2 and 4.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(match.size(), from + PAGE);
        FileList page = new FileList().setFiles(match.subList(from, to));
        if (to < match.size()) {
            page.setNextPageToken("" + to);
        }
        send(x, 200, JSON.toString(page));
    }

    /** alt=media: the whole file. */
    private void media(HttpExchange x, Entry e) throws IOException {
        x.getResponseHeaders().set("Content-Type", e.mime);
        send(x, 200, e.data);
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        if (!body.isEmpty()) {
            x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        send(x, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
    }
}
