package com.melterex.crookcatcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Checks only camera, fine location and external storage write access. Any other permission the
 * app needs is not reported.
 */
public class PermissionsUtils {

    /**
     * Return an array of the permissions that have not been granted
     */
    public static String[] getNotGrantedPermissions(Context context) {
        ArrayList<String> missingPermissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Returns an empty array when all three are granted; the order is always camera, location,
        // storage.
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }
}
