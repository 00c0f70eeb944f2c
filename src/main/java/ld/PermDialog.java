package ld;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melterex.crookcatcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains a missing permission (and the ones that go with it) and leads to the app's settings,
 * where the user can grant it.
 */
public class PermDialog {

    private final Activity activity;
    private final String title;
    private final List<String> permissions;

    private PermDialog(Activity activity, String title, List<String> permissions) {
        this.activity = activity;
        this.title = title;
        this.permissions = permissions;
    }

    public void show() {
        List<String> labels = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        for (String permission : permissions) {
            try {
                // The label is the one the system shows for the permission, so the message uses
                // readable names.
                labels.add(pm.getPermissionInfo(permission, 0).loadLabel(pm).toString());
            } catch (PackageManager.NameNotFoundException e) {
                // A permission the system does not know has no label, so its raw name is shown
                // instead.
                labels.add(permission);
            }
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(activity.getString(R.string.permission_dialog_message, TextUtils.join(", ", labels)))
                .setPositiveButton(R.string.open_settings, (d, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private final List<String> permissions = new ArrayList<>();
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPermission(String permission) {
            // Inserting at index 0 keeps the main permission first in the message, even when
            // detail permissions were added before it. A second call puts the newer permission in
            // front.
            permissions.add(0, permission);
            return this;
        }

        public Builder addDetailPermissions(List<String> details) {
            permissions.addAll(details);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PermDialog createPermDialog() {
            // The builder's list is handed over as is, so later builder calls also change this
            // dialog's permissions.
            return new PermDialog(activity, title, permissions);
        }
    }
}
