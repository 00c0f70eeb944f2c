package util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Lists of strings kept by name in their own preferences file (the alarm sounds the user added).
 */
public class SoundPrefs {

    static final String FILE = "sound_prefs";

    private final SharedPreferences prefs;

    public SoundPrefs(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public ArrayList<String> getList(String name) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing name reads as "[]", giving an empty list. On a JSON error, the stack trace
            // is printed and the items read so far are returned.
            JSONArray array = new JSONArray(prefs.getString(name, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putList(String name, ArrayList<String> list) {
        // Stored as one JSON array string; apply writes in the background.
        prefs.edit().putString(name, new JSONArray(list).toString()).apply();
    }

    /** Every stored list, whatever its name. */
    ArrayList<String> getAllLists() {
        ArrayList<String> all = new ArrayList<>();
        // Every key in this file is read as a string list, so no other kind of value may be stored
        // here. Lists are joined in key-set order and duplicates are kept.
        for (String name : prefs.getAll().keySet()) all.addAll(getList(name));
        return all;
    }
}
