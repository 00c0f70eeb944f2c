package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** What is known of a file behind a content URI: its display name. */
public class FileInfo {

    private final String name;

    private FileInfo(String name) {
        this.name = name;
    }

    public static FileInfo resolve(Context context, Uri uri) {
        String name = null;
        // try-with-resources closes the cursor and skips a null one.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Without a display name the last URI path segment is used. That too is null when the URI
        // has no path segments.
        return new FileInfo(name != null ? name : uri.getLastPathSegment());
    }

    public String getName() {
        return name;
    }
}
