// Stand-in for Google's Gmail API server: users.messages.send (POST
// gmail/v1/users/{userId}/messages/send with the message as base64url "raw"). It keeps every raw
// RFC 822 message it receives, readable through messages(). It runs on a free loopback port in
// this JVM; GoogleStandIns.start points the app's Gmail root URL setting at it.
package standin.google;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GmailServer {

    private static final Pattern SEND = Pattern.compile("/gmail/v1/users/([^/]+)/messages/send");
    private static final List<byte[]> messages = new ArrayList<>();
    private static HttpServer server;

    private GmailServer() {
    }

    /** Starts the server once; returns its root URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GoogleStandIns.guarded(GmailServer::handle));
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The raw messages received so far, oldest first. */
    public static synchronized List<byte[]> messages() {
        return new ArrayList<>(messages);
    }

    public static synchronized void clear() {
        messages.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        Matcher m = SEND.matcher(ex.getRequestURI().getPath());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
            GoogleStandIns.reply(ex, 404, GoogleStandIns.error(404, "Not found: " + ex.getRequestMethod() + " " + ex.getRequestURI()));
            return;
        }
        // Any bearer token is accepted here, whereas Gmail checks it and answers 401 when it is
        // not valid.
        if (auth == null || !auth.startsWith("Bearer ")) {
            GoogleStandIns.reply(ex, 401, GoogleStandIns.error(401, "Login Required"));
            return;
        }
        JsonObject body = JsonParser.parseString(new String(GoogleStandIns.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!body.has("raw")) {
            GoogleStandIns.reply(ex, 400, GoogleStandIns.error(400, "'raw' RFC822 payload message string or uploading message via /upload/* URL required"));
            return;
        }
        byte[] raw = Base64.getUrlDecoder().decode(body.get("raw").getAsString());
        String id;
        synchronized (GmailServer.class) {
            messages.add(raw);
            // Ids count the messages in hex, and each message gets its own thread, unlike Gmail,
            // which threads replies.
            id = Integer.toHexString(messages.size());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("threadId", id);
        GoogleStandIns.reply(ex, 200, answer.toString());
    }
}
