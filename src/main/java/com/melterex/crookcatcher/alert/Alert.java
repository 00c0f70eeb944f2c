package com.melterex.crookcatcher.alert;

import android.os.PersistableBundle;

import androidx.annotation.StringRes;

import com.melterex.crookcatcher.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One alert: the files captured for one event, what kind of event it was and whether it is
 * urgent. It travels in intents (Serializable) and in deferred jobs (PersistableBundle).
 */
public class Alert implements Serializable {

    public enum AlertType {
        UNLOCK_FAILED(R.string.alert_type_unlock_failed);

        @StringRes
        private final int label;

        AlertType(@StringRes int label) {
            this.label = label;
        }

        @StringRes
        public int getLabel() {
            return label;
        }
    }

    /**
     * ArrayList rather than List, so the field is Serializable for intents.
     */
    private final ArrayList<String> paths;
    private final AlertType type;
    private final long time;
    private final boolean urgent;

    public Alert(AlertType type, List<String> paths, long time, boolean urgent) {
        this.type = type;
        // A copy, so later changes to the caller's list don't reach the alert.
        this.paths = new ArrayList<>(paths);
        this.time = time;
        this.urgent = urgent;
    }

    public Alert(PersistableBundle bundle) {
        String[] files = bundle.getStringArray("paths");
        // A missing array gives an alert with no paths. A missing time reads as 0, and a missing
        // urgent flag reads as false.
        this.paths = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        // A missing type falls back to UNLOCK_FAILED. An unknown name throws
        // IllegalArgumentException, so renaming a constant breaks bundles already stored in jobs.
        this.type = AlertType.valueOf(bundle.getString("type", AlertType.UNLOCK_FAILED.name()));
        this.time = bundle.getLong("time");
        this.urgent = bundle.getBoolean("urgent");
    }

    public PersistableBundle toBundle() {
        PersistableBundle bundle = new PersistableBundle();
        // These keys must match the bundle constructor's.
        bundle.putStringArray("paths", paths.toArray(new String[0]));
        bundle.putString("type", type.name());
        bundle.putLong("time", time);
        bundle.putBoolean("urgent", urgent);
        return bundle;
    }

    public List<String> getPaths() {
        return paths;
    }

    public AlertType getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
