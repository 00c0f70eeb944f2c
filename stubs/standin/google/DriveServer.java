// Stand-in for Google's Drive v3 API server, for the calls the app makes: files.list with a "q"
// filter (clauses joined by "and": name/mimeType = or != 'value', 'id' in parents,
// trashed = true/false), files.create of metadata (folders) and files.create with content
// (resumable upload: POST upload/drive/v3/files?uploadType=resumable, then PUT of the bytes).
// It keeps every file it gets, readable through files(). It runs on a free loopback port in this
// JVM; GoogleStandIns.start points the app's Drive root URL setting at it.
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer {

    /** A file (or folder) held by the server. */
    public static final class DriveFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final List<String> parents;
        public final String createdTime;
        public final byte[] content;

        DriveFile(String id, JsonObject meta, byte[] content) {
            this.id = id;
            this.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
            this.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
            this.parents = new ArrayList<>();
            if (meta.has("parents")) meta.getAsJsonArray("parents").forEach(p -> parents.add(p.getAsString()));
            // Drive sets createdTime itself; here it is only what the metadata gave.
            this.createdTime = meta.has("createdTime") ? meta.get("createdTime").getAsString() : null;
            this.content = content;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("kind", "drive#file");
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("mimeType", mimeType);
            JsonArray p = new JsonArray();
            parents.forEach(p::add);
            o.add("parents", p);
            if (createdTime != null) o.addProperty("createdTime", createdTime);
            return o;
        }
    }

    /**
     * Only clauses joined by and are read; or, not and contains give 400, though Drive accepts
     * them.
     */
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*(=|!=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*(and\\s+|$)");

    private static final List<DriveFile> files = new ArrayList<>();
    private static final Map<String, JsonObject> pendingUploads = new HashMap<>();
    private static final Map<String, ByteArrayOutputStream> uploadedBytes = new HashMap<>();
    private static HttpServer server;
    private static int nextId = 1;

    private DriveServer() {
    }

    /** Starts the server once; returns its root URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GoogleStandIns.guarded(DriveServer::handle));
            server.start();
        }
        return root();
    }

    private static String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The files and folders held so far, in order of creation. */
    public static synchronized List<DriveFile> files() {
        return new ArrayList<>(files);
    }

    public static synchronized void clear() {
        files.clear();
        pendingUploads.clear();
        uploadedBytes.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any bearer token is accepted; Drive itself verifies it.
        if (auth == null || !auth.startsWith("Bearer ")) {
            GoogleStandIns.reply(ex, 401, GoogleStandIns.error(401, "Login Required"));
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        synchronized (DriveServer.class) {
            // Every match comes in one page; fields, pageSize and pageToken are ignored.
            if ("GET".equals(method) && path.equals("/drive/v3/files")) {
                list(ex, query.get("q"));
            } else if ("POST".equals(method) && path.equals("/drive/v3/files")) {
                GoogleStandIns.reply(ex, 200, create(readJson(ex), new byte[0]).toJson().toString());
            } else if ("POST".equals(method) && path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                String uploadId = String.valueOf(nextId++);
                pendingUploads.put(uploadId, readJson(ex));
                uploadedBytes.put(uploadId, new ByteArrayOutputStream());
                ex.getResponseHeaders().add("Location", root() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                GoogleStandIns.reply(ex, 200, "");
            } else if ("PUT".equals(method) && path.equals("/upload/drive/v3/files") && pendingUploads.containsKey(query.get("upload_id"))) {
                putBytes(ex, query.get("upload_id"));
            } else {
                GoogleStandIns.reply(ex, 404, GoogleStandIns.error(404, "Not found: " + method + " " + ex.getRequestURI()));
            }
        }
    }

    private static void list(HttpExchange ex, String q) throws IOException {
        List<String[]> clauses = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            Matcher m = CLAUSE.matcher(q);
            int at = 0;
            while (at < q.length()) {
                if (!m.find(at) || m.start() != at) {
                    GoogleStandIns.reply(ex, 400, GoogleStandIns.error(400, "Invalid Value: q=" + q));
                    return;
                }
                if (m.group(1) != null) clauses.add(new String[]{"parents", "in", unescape(m.group(1))});
                else clauses.add(new String[]{m.group(2), m.group(3), m.group(4) != null ? unescape(m.group(4)) : m.group(5)});
                at = m.end();
                if (m.group(6).isEmpty()) break;
            }
        }
        JsonArray found = new JsonArray();
        for (DriveFile f : files) {
            boolean match = true;
            for (String[] c : clauses) {
                String actual;
                switch (c[0]) {
                    case "parents": match &= f.parents.contains(c[2]); continue;
                    case "name": actual = f.name; break;
                    case "mimeType": actual = f.mimeType; break;
                    // Nothing is ever trashed here, so trashed reads as false for every file.
                    case "trashed": actual = "false"; break;
                    default:
                        GoogleStandIns.reply(ex, 400, GoogleStandIns.error(400, "Invalid Value: q=" + q));
                        return;
                }
                match &= c[1].equals("=") == actual.equals(c[2]);
            }
            if (match) found.add(f.toJson());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.add("files", found);
        GoogleStandIns.reply(ex, 200, answer.toString());
    }

    /** Appends one chunk (Content-Range "bytes a-b/total" or "bytes * /total"); the last one creates the file. */
    private static void putBytes(HttpExchange ex, String uploadId) throws IOException {
        ByteArrayOutputStream received = uploadedBytes.get(uploadId);
        received.write(GoogleStandIns.body(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = received.size();
        if (range != null && !range.endsWith("/*")) total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (received.size() < total) {
            ex.getResponseHeaders().add("Range", "bytes=0-" + (received.size() - 1));
            GoogleStandIns.reply(ex, 308, "");
            return;
        }
        DriveFile f = create(pendingUploads.remove(uploadId), uploadedBytes.remove(uploadId).toByteArray());
        GoogleStandIns.reply(ex, 200, f.toJson().toString());
    }

    private static DriveFile create(JsonObject meta, byte[] content) {
        DriveFile f = new DriveFile("f" + (nextId++), meta, content);
        files.add(f);
        return f;
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        byte[] body = GoogleStandIns.body(ex);
        if (body.length == 0) return new JsonObject();
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
