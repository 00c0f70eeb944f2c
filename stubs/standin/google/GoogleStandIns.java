// One call that starts the stand-ins of Google's servers used by the app (GmailServer and
// DriveServer in this folder) and points the app's settings for their root URLs at them.
package standin.google;

import android.content.Context;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class GoogleStandIns {

    /** The settings (in the app's preferences) that hold the API root URLs. */
    public static final String KEY_GMAIL_ROOT_URL = "key_gmail_root_url";
    public static final String KEY_DRIVE_ROOT_URL = "key_drive_root_url";

    private GoogleStandIns() {
    }

    public static void start(Context context) throws IOException {
        context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit()
                .putString(KEY_GMAIL_ROOT_URL, GmailServer.start())
                .putString(KEY_DRIVE_ROOT_URL, DriveServer.start())
                .commit();
    }

    /** The request body, unzipped when the client sent it gzip-encoded (as Google's clients do). */
    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    /** Answers 500 with the cause when a request breaks the handler. */
    static HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                reply(ex, 500, error(500, e.toString()));
            }
        };
    }

    /**
     * Google's error bodies also carry "status" and an "errors" list; this one holds only code and
     * message.
     */
    static String error(int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject outer = new JsonObject();
        outer.add("error", inner);
        return outer.toString();
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
