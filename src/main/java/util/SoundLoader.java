package util;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.melterex.crookcatcher.R;

import checks.DeviceChecks;
import files.FileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The alarm sounds to choose from: the default alarm, the device's alarm sounds (type 0) and the
 * sounds the user added (type 2, kept in SoundPrefs).
 */
public class SoundLoader {

    /**
     * The order is default, then device alarms, then user sounds, and each id equals the sound's
     * index in the list.
     */
    public static List<Sound> loadSounds(Context context) throws IOException {
        List<Sound> sounds = new ArrayList<>();
        // The default sound has id 0 and type 0, like the device alarms.
        sounds.add(new Sound(DeviceChecks.DEFAULT_SOUND, context.getString(R.string.default_alarm_sound), 0, 0));

        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_ALARM);
        try {
            Cursor cursor = manager.getCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uri = manager.getRingtoneUri(cursor.getPosition()).toString();
                    // sounds.size() before the add is the index this sound takes; for example, the
                    // first device alarm gets id 1.
                    sounds.add(new Sound(uri, cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), sounds.size(), 0));
                }
            }
        } catch (RuntimeException e) {
            // Cursor failures are wrapped so callers handle a single checked IOException.
            throw new IOException(e);
        }

        for (String uri : new SoundPrefs(context).getAllLists()) {
            // Type 2 marks user sounds. Their titles come from the resolved file name, not from
            // the stored URI.
            sounds.add(new Sound(uri, FileInfo.resolve(context, Uri.parse(uri)).getName(), sounds.size(), 2));
        }
        return sounds;
    }

    public static class Sound {
        private final String uri;
        private final String title;
        private final int id;
        private final int type;

        public Sound(String uri, String title, int id, int type) {
            this.uri = uri;
            this.title = title;
            this.id = id;
            this.type = type;
        }

        public String getUri() {
            return uri;
        }

        public String getTitle() {
            return title;
        }

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }
    }
}
