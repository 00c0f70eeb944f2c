package com.melterex.crookcatcher.utilities;

import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.MainActivityDisguise;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.CameraService;
import com.melterex.crookcatcher.alert.CameraServiceWithMic;
import com.melterex.crookcatcher.alert.DriveService;
import com.melterex.crookcatcher.alert.EmailService;
import com.melterex.crookcatcher.alert.LocationService;
import com.melterex.crookcatcher.alert.RecordingService;
import com.melterex.crookcatcher.alert.SoundService;
import com.melterex.crookcatcher.receivers.AdminReceiver;

import checks.DeviceChecks;
import permissions.LocationPermissions;
import dd.UninstallReason;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for files, dialogs, intents, services and device checks. Most string literals are
 * held in an encoded table and rebuilt at call time by decode, so the ranges passed to decode must
 * stay in step with that table.
 */
public class AppUtils {

    /**
     * Mutable hook so tests or callers can replace how services are started. startServiceSafely
     * always goes through this field.
     */
    public static ServiceStarter serviceStarter = new DefaultServiceStarter();

    public interface ServiceStarter {
        void startService(Context context, Intent intent);
    }

    public static int resolveThemeAttribute(Context context, int attribute) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attribute, outValue, true);
        return outValue.data;
    }

    /**
     * Returns true whenever startActivity does not throw. An intent with no component set, for a
     * manufacturer that is not listed, is also started.
     */
    public static boolean openManufacturerAutoStart(Activity activity) {

        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if (decode(2311, 2317, 2362).equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName(decode(2317, 2340, 6765), decode(2340, 2397, 7854)));
            } else if (decode(2397, 2401, 12118).equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName(decode(2401, 2423, 4447), decode(2423, 2487, 1991)));
            } else if (decode(2487, 2491, 3364).equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName(decode(2491, 2517, 3553), decode(2517, 2577, 6702)));
            } else if (decode(2577, 2581, 920).equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName(decode(2581, 2606, 7295), decode(2606, 2654, 5239)));
            } else if (decode(2654, 2659, 5788).equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName(decode(2659, 2683, 1673), decode(2683, 2740, 707)));
            } else if (decode(2740, 2744, 4315).equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName(decode(2744, 2766, 12159), decode(2766, 2818, 1698)));
            } else if (decode(2818, 2823, 6545).equalsIgnoreCase(manufacturer)) {
                // Any failure, such as the activity not existing, is logged with the manufacturer
                // and then shown as a toast.
                intent.setComponent(new ComponentName(decode(2823, 2850, 5379), decode(2850, 2915, 2872)));
            } else if (decode(2915, 2921, 1529).equalsIgnoreCase(manufacturer)) {
                // This reuses the package name from an earlier branch with a different activity
                // class.
                intent.setComponent(new ComponentName(decode(2659, 2683, 1673), decode(2921, 2988, 6284)));
            }

            activity.startActivity(intent);
            return true;

        } catch (Exception e) {

            ErrorReporter.INSTANCE.logException(decode(2988, 3026, 7780) + Build.MANUFACTURER, e);
            Log.e(decode(3026, 3031, 952), decode(3031, 3059, 10421), e);
            Toast.makeText(activity, decode(3059, 3086, 6141), Toast.LENGTH_SHORT).show();
            return false;

        }
    }

    /**
     * Returns null if the package's own info cannot be found.
     */
    public static String getVersionName(Context context) {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            String errorMessage = decode(3539, 3598, 238);
            Log.e(decode(3534, 3539, 1634), errorMessage);
            e.printStackTrace();
            ErrorReporter.INSTANCE.logException(errorMessage, e);
        }
        return version;
    }

    /**
     * Returns -1 if the package's own info cannot be found. versionCode is the deprecated int
     * form.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            String errorMessage = decode(5, 64, 4521);
            Log.e(decode(0, 5, 5557), errorMessage);
            e.printStackTrace();
            ErrorReporter.INSTANCE.logException(errorMessage, e);
            return -1;
        }
    }

    /**
     * Clears all app data, which also ends the process. Admin is removed first so the clear is not
     * blocked by it. If DevicePolicyManager is unavailable, the error is logged and nothing else
     * happens.
     */
    public static void clearAppDataAsAdmin(Context context) {

        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(decode(2069, 2082, 4566));
        final ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);

        if (dpm == null) {
            ErrorReporter.INSTANCE.logException(decode(2109, 2155, 2543), new Exception(decode(2082, 2109, 221)));
            return;
        }

        AppUtils.runWithoutDeviceAdmin(context, dpm, deviceAdmin, () -> {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(decode(1742, 1750, 8035));
                if (am != null) {
                    am.clearApplicationUserData();
                }
            } catch (Exception e) {
                ErrorReporter.INSTANCE.logException(e);
            }
        });
    }

    /**
     * Runs the task only after this app's device admin is no longer active, because some
     * operations, such as uninstalling, cannot proceed while it is. If the admin is already
     * inactive, the task is posted right away.
     */
    public static void runWithoutDeviceAdmin(Context context, DevicePolicyManager devicePolicyManager, ComponentName componentName, Runnable runnable) {

        if (!devicePolicyManager.isAdminActive(componentName)) {
            // new Handler() binds to the calling thread's Looper, so these methods must be called
            // from a thread that has one, normally the main thread.
            new Handler().post(runnable);
            return;
        }

        // Removal is asynchronous, so the loop below polls until isAdminActive reports false.
        devicePolicyManager.removeActiveAdmin(componentName);

        // The dialog is created and hidden at once. It only becomes visible if the first check,
        // 350 ms later, finds the admin still active. Because it is hidden, a quick removal never
        // flashes it on screen.
        final Dialog dialog = AppUtils.showProgressDialogWithMessage(context, context.getString(R.string.deactivating_crookcatcher));
        dialog.hide();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (devicePolicyManager.isAdminActive(componentName)) {
                    dialog.show();
                    // The check repeats every 500 ms with no upper limit, for as long as the admin
                    // stays active.
                    handler.postDelayed(this, 500);
                } else {
                    dialog.dismiss();
                    new Handler().post(runnable);
                }
            }
        }, 350);
    }

    public static void openUrl(Activity activity, String url) {
        if (activity != null) {
            Intent intent = new Intent(decode(64, 90, 10432));
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    public static void openTermsPage(Activity activity) {
        AppUtils.openUrl(activity, decode(3185, 3225, 5629));
    }

    public static void openFaqPage(Activity activity) {
        AppUtils.openUrl(activity, decode(3380, 3423, 6240));
    }

    public static void openSupportPage(Activity activity) {
        AppUtils.openUrl(activity, decode(3119, 3148, 1360));
    }

    public static void openWebsite(Activity activity) {
        AppUtils.openUrl(activity, decode(3225, 3277, 11325));
    }

    public static void openPrivacyPage(Activity activity) {
        AppUtils.openUrl(activity, decode(3598, 3633, 449));
    }

    /**
     * Nothing runs if the update info lookup fails, because only a success listener is attached.
     */
    public static void checkForUpdate(Context context, Runnable runIfUpdate, Runnable runIfNot) {

        // Creates instance of the manager.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        // Runs one of the two callbacks depending on whether an update is available.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            String info = decode(1669, 1685, 2730) + appUpdateInfo.updateAvailability() + decode(1685, 1686, 697) + appUpdateInfo.updatePriority();
            Log.i(decode(1686, 1691, 9768), info);

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                new Handler().post(runIfUpdate);
            } else {
                new Handler().post(runIfNot);
            }
        });
    }

    /**
     * Returns null for a null location. Otherwise it returns the first address line with a fixed
     * substring removed, or the localized "could not be determined" text when geocoding fails or
     * finds nothing.
     */
    public String getAddressLine(Context _context, Location _location) {

        if (_location == null) {
            return null;
        }

        String addressText = "";

        // Create geocoder (for converting coordinates to readable addresses)
        Geocoder geocoder = new Geocoder(_context);

        List<android.location.Address> addressList = null;

        try {

            // Convert coordinates to address
            addressList = geocoder.getFromLocation(_location.getLatitude(), _location.getLongitude(), 1);

        } catch (IllegalArgumentException e) {

            Log.e(decode(3907, 3912, 3102), decode(4002, 4056, 8740));
            ErrorReporter.INSTANCE.logException(decode(4002, 4056, 8740), e);

        } catch (IOException e) {

            Log.e(decode(3907, 3912, 3102), decode(3961, 4002, 8339));

        } catch (Exception e) {

            Log.e(decode(3907, 3912, 3102), decode(3912, 3961, 2242), e);

        }


        if (addressList != null && addressList.size() > 0) {
            android.location.Address addr = addressList.get(0);

            addressText = addr.getAddressLine(0);

        }

        if (addressText == null || addressText.equals("")) {
            addressText = _context.getString(R.string.address_could_not_be_determined);
        }

        addressText = addressText.replace(decode(4056, 4062, 106), "");

        return addressText;

    }

    /**
     * Builds locality and country name joined by a separator. If getLocality or getCountryName is
     * null, the text "null" ends up in the result.
     */
    public String getLocalityName(Context _context, Location _location) {

        if (_location == null) {
            return null;
        }

        String addressText = "";

        // Create geocoder (for converting coordinates to readable addresses)
        Geocoder geocoder = new Geocoder(_context);

        List<android.location.Address> addressList = null;

        try {

            // Convert coordinates to address
            addressList = geocoder.getFromLocation(_location.getLatitude(), _location.getLongitude(), 1);

        } catch (IllegalArgumentException e) {

            Log.e(decode(3633, 3638, 4377), decode(3722, 3776, 5043));
            ErrorReporter.INSTANCE.logException(decode(3776, 3827, 3872), e);

        } catch (IOException e) {

            Log.e(decode(3633, 3638, 4377), decode(3684, 3722, 5984));

        } catch (Exception e) {

            Log.e(decode(3633, 3638, 4377), decode(3638, 3684, 2748), e);

        }


        if (addressList != null && addressList.size() > 0) {
            android.location.Address addr = addressList.get(0);

            addressText += addr.getLocality() + decode(3827, 3829, 4976) + addr.getCountryName();

        }

        if (addressText == null || addressText.equals("")) {
            addressText = _context.getString(R.string.address_could_not_be_determined);
        }

        addressText = addressText.replace(decode(3829, 3835, 7836), "");

        return addressText;

    }

    /**
     * The primary permission is the mic when the camera service needs it, otherwise the other
     * permission. The one that is not primary is listed as a detail.
     */
    public static void showPermissionDialog(final Activity activity, final boolean cameraServiceRequiresMic) {

        List<String> details = new ArrayList<>();

        String permission = decode(3277, 3313, 5902);
        String otherPermission = decode(3313, 3357, 3640);
        if (cameraServiceRequiresMic) {
            details.add(permission);
            permission = otherPermission;
        } else {
            details.add(otherPermission);
        }

        new ld.PermDialog
                .Builder(activity)
                .setPermission(permission)
                .addDetailPermissions(details)
                .setTitle(decode(3357, 3380, 7560))
                .createPermDialog()
                .show();

    }

    /**
     * Reads the whole image at full resolution. It throws IOException if the URI cannot be opened,
     * and a null descriptor gives a NullPointerException.
     */
    public static Bitmap loadBitmap(Uri imageUri, Context context) throws IOException {

        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(imageUri, decode(249, 250, 4094));
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // The descriptor is not closed when decoding throws, because it is not in a finally block.
        parcelFileDescriptor.close();

        return image;
    }

    /**
     * Default starter. startForegroundService obliges the started service to call startForeground
     * soon after, for example through promoteToForeground.
     */
    static class DefaultServiceStarter implements ServiceStarter {
        @Override
        public void startService(Context context, Intent intent) {
            context.startForegroundService(intent);
        }
    }

    private class SuffixFilenameFilter implements FilenameFilter {

        private String suffix;

        private SuffixFilenameFilter(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(suffix);
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25 + 0.5, which
     * truncates to 26. A null context gives 0.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) return 0;
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isMp4File(String path) {
        String[] videoTypes = {decode(2065, 2069, 6104)};
        for (String type : videoTypes) {
            if (path.toLowerCase().endsWith(type)) {
                return true;
            }
        }
        return false;
    }


    public static boolean isVideoFile(String path) {
        String[] videoTypes = {decode(2030, 2034, 973), decode(2034, 2039, 2340)};
        for (String type : videoTypes) {
            if (path.toLowerCase().endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isJpegFile(String path) {
        String[] jpegTypes = {decode(1750, 1754, 3968)};
        for (String type : jpegTypes) {
            if (path.toLowerCase().endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getPhotoFiles(Context context) {
        return listFilesWithSuffix(context, decode(3835, 3841, 8480), decode(3841, 3845, 3055));
    }

    public List<String> getVideoFiles(Context context) {
        return listFilesWithSuffix(context, decode(3845, 3848, 503), decode(3848, 3852, 4183));
    }

    public List<String> getAudioFiles(Context context) {
        return listFilesWithSuffix(context, decode(3852, 3858, 2559), decode(3858, 3862, 5615));
    }

    /**
     * Creates the folder under getFilesDir if it is missing and returns absolute paths ending in
     * suffix, sorted by name descending and case-insensitively. An empty or missing folder gives
     * an empty list, never null.
     */
    public List<String> listFilesWithSuffix(Context context, String folderName, String suffix) {

        List<String> paths = new ArrayList<>();

        File sd = new File(context.getFilesDir(), folderName);

        sd.mkdir();

        if (sd.isDirectory()) {

            // listFiles returns null if the directory cannot be read, and .length on that would
            // throw here.
            if (sd.listFiles(new SuffixFilenameFilter(suffix)).length > 0) {

                for (File child : sd.listFiles(new SuffixFilenameFilter(suffix))) {
                    paths.add(child.getAbsolutePath());
                }
            }

            // Sort by name, descending
            Collections.sort(paths, (o1, o2) -> o2.compareToIgnoreCase(o1));
            return paths;

        } else {
            Log.v(decode(3862, 3867, 11168), decode(3867, 3890, 7904));
            return paths;
        }
    }

    /**
     * The result can mix several media folders. Without date sorting the order is photos, then
     * videos, then audio, each descending by name. With date sorting, files go oldest first unless
     * reverseSorted is set.
     */
    public static List<String> getAllFiles(Context context, boolean includePhotos, boolean includeVideos, boolean includeAudio, boolean sortedByDate, boolean reverseSorted) {

        List<String> fileList = new ArrayList<>();

        if (includePhotos) {
            fileList.addAll(new AppUtils().getPhotoFiles(context));
        }

        if (includeVideos) {
            fileList.addAll(new AppUtils().getVideoFiles(context));
        }

        if (includeAudio) {
            fileList.addAll(new AppUtils().getAudioFiles(context));
        }

        if (sortedByDate) {

            // sort on date
            Collections.sort(fileList, (o1, o2) -> Long.compare(new File(o1).lastModified(), new File(o2).lastModified()));

            if (reverseSorted) {
                Collections.reverse(fileList);
            }
        }

        return fileList;

    }

    /**
     * Returns null instead of showing a sheet when there is no context or the Activity is
     * finishing or destroyed. Showing a dialog in those states throws.
     */
    public static BottomSheetDialog showProgressSheet(Context context) {

        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                return null;
            }
        }

        final BottomSheetDialog progressSheet = new BottomSheetDialog(context);
        progressSheet.setContentView(R.layout.dialog_progress2);
        progressSheet.setCancelable(false);

        progressSheet.show();
        return progressSheet;
    }

    public static AlertDialog showProgressDialog(Context context) {

        AlertDialog dialog = new MaterialAlertDialogBuilder(context).setView(R.layout.dialog_progress2)
                .setCancelable(false).show();

        return dialog;
    }

    /**
     * This assumes the layout has the textView id. findViewById works only after show(), which the
     * builder call has already done.
     */
    public static AlertDialog showProgressDialogWithMessage(Context context, String message) {

        AlertDialog dialog = new MaterialAlertDialogBuilder(context).setView(R.layout.dialog_progress2)
                .setCancelable(false).show();

        TextView tv = dialog.findViewById(R.id.textView);
        tv.setVisibility(View.VISIBLE);
        tv.setText(message);

        return dialog;
    }

    public static void openSettings(Activity activity) {
        Intent intent = new Intent(decode(3423, 3458, 7842));
        activity.startActivity(intent);
    }

    public static void openPackageUriActivity(Activity activity) {
        Intent intent = new Intent(decode(530, 583, 7210));
        intent.setData(Uri.parse(decode(583, 591, 5853) + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void openPackageDetails(Context context) {
        Intent intent = new Intent(decode(2207, 2252, 6159));
        String packageName = context.getPackageName();
        intent.setData(Uri.fromParts(decode(2252, 2259, 2909), packageName, null));
        context.startActivity(intent);
    }

    public static void openPackageSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(decode(3458, 3500, 7670));
        intent.putExtra(decode(3500, 3534, 1603), context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * Throws StringIndexOutOfBoundsException when the path has no '.' after its last '/'. Two
     * fixed substrings are then removed from the name.
     */
    public static String getBaseName(String path) {
        int pos = path.lastIndexOf('/');
        int periodPos = path.lastIndexOf('.');
        return path.substring(pos + 1, periodPos).replace(decode(1008, 1014, 4192), "").replace(decode(1014, 1017, 4938), "");
    }

    public static String getRecipientEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(decode(705, 731, 811), DeviceChecks.DEFAULT_VALUE);
    }

    public static String getNextVideoPath(Context context) {

        String extension = decode(3086, 3090, 5476);
        String keyName = decode(3090, 3104, 7049);

        return getNextNumberedFile(context, decode(3104, 3110, 5617), decode(3110, 3119, 2076), extension, keyName);
    }

    public static boolean isPhoneScreenType(Context context) {

        String screenType = context.getResources().getString(R.string.screen_type);

        if (screenType.equals(decode(2039, 2044, 5214))) {
            return true;
        } else {
            return false;
        }
    }

    public static void applyHorizontalMargins(Context context, View view, Configuration configuration) {

        if (context == null || view == null) {
            return;
        }

        // The passed configuration is used when given, for example during onConfigurationChanged
        // before the resources have updated.
        Configuration config = configuration == null ? context.getResources().getConfiguration() : configuration;
        String screenType = context.getResources().getString(R.string.screen_type);

        String screenType600 = decode(638, 651, 802);
        String screenTypePhone = decode(651, 656, 3032);
        String screenType720 = decode(656, 670, 11994);

        float margin = 0.0F;

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (screenType.equals(screenType720)) {
                margin = context.getResources().getDimension(R.dimen.horizontal_margin_720);
            } else if (screenType.equals(screenTypePhone)) {
                margin = context.getResources().getDimension(R.dimen.horizontal_margin_phone);
            } else if (screenType.equals(screenType600)) {
                margin = context.getResources().getDimension(R.dimen.horizontal_margin_600);
            }
        } else {
            if (screenType.equals(screenType720)) {
                margin = context.getResources().getDimension(R.dimen.horizontal_margin_720_land);
            } else if (screenType.equals(screenTypePhone)) {
                margin = context.getResources().getDimension(R.dimen.horizontal_margin_phone_land);
            } else if (screenType.equals(screenType600)) {
                margin = context.getResources().getDimension(R.dimen.horizontal_margin_600_land);
            }
        }

        // Unknown screen types keep a margin of 0, which clears the horizontal padding.
        int padding = (int) margin;
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    /**
     * Counts location as on if either provider is enabled. Exceptions from a provider check count
     * as disabled.
     */
    public static boolean isLocationEnabled(Context context) {

        LocationManager lm = (LocationManager) context.getSystemService(decode(2044, 2052, 7378));

        boolean gpsEnabled = false;

        if (lm != null) {

            gpsEnabled = false;
            try {
                gpsEnabled = lm.isProviderEnabled(decode(2052, 2055, 4055));
            } catch (Exception ex) {
            }

            boolean networkEnabled = false;
            try {
                networkEnabled = lm.isProviderEnabled(decode(2055, 2062, 2484));
            } catch (Exception ex) {
            }

            if (gpsEnabled || networkEnabled) {
                return true;
            }

        }

        return false;
    }

    /**
     * When KeyguardManager is unavailable, the device is treated as locked.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(decode(1830, 1838, 6317));
        if (myKM != null) {
            return myKM.inKeyguardRestrictedInputMode();
        } else {
            Log.i(decode(1838, 1843, 195), decode(1843, 1941, 1970));
            return true;
        }
    }


    public static String getNoLocationReason(Context context) {

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(decode(973, 983, 7133), false)) {
            return context.getString(R.string.email_no_location_reason_geotag_off);
        } else if (!isLocationEnabled(context)) {
            return context.getString(R.string.email_no_location_reason_system_off);
        } else {
            return context.getString(R.string.email_no_location_reason_failure);
        }

    }

    /**
     * The date pattern is fixed, while the time follows the user's 12/24-hour setting.
     */
    public static String formatDateTime(Context context, long millis) {

        if (context == null) {
            return "";
        }


        DateFormat dateFormat = new SimpleDateFormat(decode(987, 1003, 636), Locale.getDefault());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        Date date = new Date(millis);
        return dateFormat.format(date) + decode(1003, 1008, 1058) + timeFormat.format(date);
    }

    /**
     * Does not check myKM for null, so a missing KeyguardManager throws a NullPointerException.
     */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(decode(1953, 1961, 4152));
        return myKM.isKeyguardSecure();
    }

    /**
     * Breaks the time into hours, minutes modulo 60 and seconds modulo 60. For example, 3,725,000
     * ms gives 1 h, 2 min, 5 s. Hours are not wrapped.
     */
    public static String formatDuration(long millis) {
        return String.format(
                Locale.getDefault(),
                decode(731, 745, 320),
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
                TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        );
    }

    /**
     * Only an exception from getSharedPreferences counts as unavailable, for example before the
     * user unlocks the device when credential-protected storage cannot be read.
     */
    public static boolean isPrefsUnavailable(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null without camera permission, after notifying the user. With mic permission it
     * picks the mic variant. Otherwise it uses the camera-only service, notifying about the
     * missing mic only when that preference is on.
     */
    public static Class getCameraServiceClass(Context c) {

        boolean mic = LocationPermissions.hasMicPermission(c);
        boolean cam = LocationPermissions.hasCameraPermission(c);

        if (!cam) {
            NotificationHelper.notifyPermissionsError(c);
            return null;
        }

        if (mic) {
            return CameraServiceWithMic.class;
        }

        // Notify about the missing mic permission when the preference is set
        if (PreferenceManager.getDefaultSharedPreferences(c).getBoolean(decode(285, 301, 4980), false)) {
            NotificationHelper.notifyPermissionsError(c);
        }

        // Defaults to no mic
        return CameraService.class;
    }

    /**
     * The SIM country is used first, falling back to the locale country when there is none (null,
     * or empty without a SIM).
     */
    public static boolean isPhoneRestricted(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(decode(1961, 1966, 1500));

        String userCountry;

        if (telephonyManager != null) {
            userCountry = telephonyManager.getSimCountryIso();
        } else {
            userCountry = null;
        }

        if (userCountry == null || userCountry.isEmpty()) {
            userCountry = Locale.getDefault().getCountry();
        }

        List<String> restricted = Arrays.asList(decode(1966, 1968, 907), decode(1968, 1970, 7686), decode(1970, 1972, 802), decode(1972, 1974, 328), decode(1974, 1976, 11696),
                decode(1976, 1978, 10282), decode(1978, 1980, 5903), decode(1980, 1982, 6837), decode(1982, 1984, 5061), decode(1984, 1986, 11393), decode(1986, 1988, 12167),
                decode(1988, 1990, 992), decode(1990, 1992, 790), decode(1992, 1994, 7842), decode(1994, 1996, 5117), decode(1996, 1998, 7502), decode(1998, 2000, 7133),
                decode(2000, 2002, 5865), decode(2002, 2004, 2460), decode(2004, 2006, 7475), decode(2006, 2008, 2934), decode(2008, 2010, 11285), decode(2010, 2012, 6742),
                decode(2012, 2014, 2501), decode(2014, 2016, 4751), decode(2016, 2018, 7991), decode(2018, 2020, 1819), decode(2020, 2022, 5992), decode(2022, 2024, 8176),
                decode(2024, 2026, 3227), decode(2026, 2028, 11962), decode(2028, 2030, 6602));


        // The comparison is uppercase, so the list entries are expected to be uppercase.
        return restricted.contains(userCountry.toUpperCase());

    }

    public static void setBlurredImage(ImageView imageView, Bitmap bitmap, float rad) {

        // *** blurring backdrop
        RenderEffect blurEffect = RenderEffect.createBlurEffect(rad, rad, Shader.TileMode.CLAMP);
        imageView.setRenderEffect(blurEffect);

        imageView.setImageBitmap(bitmap);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. The check is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + decode(529, 530, 9387) + model;
        }
    }

    /**
     * In multiple mode, every item after splitting must match after trimming. A trailing separator
     * is not flagged, because String.split drops trailing empty strings.
     */
    public static boolean isValidEmail(String emailString, boolean multiple) {

        if (multiple) {
            String[] emails = emailString.split(decode(2062, 2065, 11399));

            for (String email : emails) {
                if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                    return false;
                }
            }
            return true;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(emailString.trim()).matches();
        }
    }

    public static void startAsForeground(Service service) {

        // Every service promoted through this helper shares notification id 999, so their
        // foreground notifications replace one another.
        promoteToForeground(service, 999);

    }

    public static void showNoInternetDialog(Context context) {

        new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.no_internet))
                .setMessage(context.getString(R.string.error_noNetwork))
                .setPositiveButton(context.getString(R.string.action_ok), null)
                .show();

    }

    public static boolean isRtlLayout() {
        Locale locale = Locale.getDefault();
        int direction = TextUtils.getLayoutDirectionFromLocale(locale);
        return direction == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Maps the network label to a quality value: 80 for the best group, 60 and 40 for lower ones,
     * and 75 for anything not listed.
     */
    public static int getNetworkQuality(Context context) {

        String qualityStatus = AppUtils.getNetworkType(context);
        int quality = 75;

        Log.i(decode(775, 780, 8308), decode(745, 775, 2394) + qualityStatus);

        if (qualityStatus.equals(decode(780, 787, 292))
                || qualityStatus.equals(decode(787, 791, 6974))
                || qualityStatus.equals(decode(791, 793, 7217))
                || qualityStatus.equals(decode(797, 810, 2381))) {
            quality = 80;
        } else if (qualityStatus.equals(decode(793, 795, 2328))) {
            quality = 60;
        } else if (qualityStatus.equals(decode(795, 797, 2185))) {
            quality = 40;
        }

        return quality;
    }

    /**
     * The type switch uses the deprecated NetworkInfo API. Mobile subtypes that are not listed
     * keep the default label.
     */
    public static String getNetworkType(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(decode(810, 822, 8718));
        // getSystemService is not null-checked here, unlike in isNetworkConnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        String statusMessage = decode(826, 833, 9685);

        if (networkInfo == null || !networkInfo.isConnected()) {
            statusMessage = decode(839, 852, 8564);
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            statusMessage = decode(822, 826, 762);
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    statusMessage = decode(837, 839, 7506);
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    statusMessage = decode(835, 837, 2998);
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    statusMessage = decode(833, 835, 8700);
                    break;
                default:
                    break;
            } // END switch(networkInfo.getSubtype())
        } // END else mobile network

        return statusMessage;
    }

    public static boolean isDisguiseEnabled(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean(decode(1726, 1742, 7578), false);
    }

    public static Class getMainActivityClass(Context c) {
        if (AppUtils.isDisguiseEnabled(c)) {
            return MainActivityDisguise.class;
        } else {
            return MainActivity.class;
        }
    }

    /**
     * Switches the launcher entry between MainActivity and MainActivityDisguise (settings:
     * disguise); the setting itself is stored by the settings screen.
     */
    public static void setDisguised(Context c, boolean disguised) {
        if (c == null) return;
        PackageManager pm = c.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(c, MainActivityDisguise.class), disguised
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(c, MainActivity.class), disguised
                ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean isAndroid12OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** From Android 10 on, background location ("all the time") is asked for apart, so it is explained first. */
    public static boolean needsAlwaysLocationNotice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean alwaysSupported() {
        return true;
    }

    public static BitmapDescriptor createMarkerIcon(Context context, int icon) {

        if (context == null) {
            return null;
        }

        Drawable background = ContextCompat.getDrawable(context, icon);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        background.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static AlertDialog showNoInternetAlert(Context context) {

        return new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_Material3_MaterialAlertDialog_Centered)
                .setIcon(R.drawable.ic_signal_wifi_off_white_32dp)
                .setTitle(R.string.no_internet)
                .setMessage(R.string.error_noNetwork)
                .setPositiveButton(R.string.action_ok, null)
                .show();

    }

    public static void openAutoStartSettings(Activity activity) {
        try {
            Intent intent = new Intent(decode(90, 124, 10816));
            intent.setClassName(decode(124, 147, 2541), decode(147, 204, 8018));
            intent.putExtra(decode(204, 217, 2762), activity.getPackageName());
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, decode(217, 249, 129), Toast.LENGTH_SHORT).show();
        }
    }

    public int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // typedValue.data is 0 here, so this resolves the attribute against the context's current
        // theme.
        TypedArray array = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = array.getColor(0, 0);
        array.recycle();

        Log.v(decode(3904, 3907, 7641), decode(3890, 3904, 5439) + color);

        return color;
    }

    /**
     * Device-protected storage can be read before the first unlock after boot, unlike ordinary
     * preferences.
     */
    public static SharedPreferences getDeviceProtectedPrefs(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(decode(591, 638, 6550), Context.MODE_PRIVATE);
    }

    public static void copyToClipboard(Context c, String text) {

        ClipboardManager clipboard = (ClipboardManager)
                c.getSystemService(decode(2161, 2170, 4918));
        ClipData clip = ClipData.newPlainText(decode(2170, 2175, 8606), text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Only the first character changes. Null or empty gives "".
     */
    static private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean isIgnoringBatteryOptimizations(Activity activity) {
        String pkg = activity.getPackageName();
        PowerManager pm = (PowerManager) activity.getSystemService(decode(1790, 1795, 1356));
        return pm != null && pm.isIgnoringBatteryOptimizations(pkg);
    }
    /**
     * Version gates used to select APIs that exist only on newer platform levels.
     */
    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static String getPhotoPath(Context context) {

        String extension = decode(2175, 2179, 328);
        String keyName = decode(2179, 2198, 7720);
        return getNextNumberedFile(context, decode(2198, 2201, 6529), decode(2201, 2207, 5619), extension, keyName);
    }

    public static boolean isNetworkConnected(Context context) {

        if (context != null) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(decode(1941, 1953, 5672));
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // check if a network connection is available
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {

        String strServicesList = Settings.Secure.getString(context.getContentResolver(), decode(1587, 1617, 4804));
        return strServicesList != null && strServicesList.contains(decode(1617, 1669, 4546));
    }

    public static boolean isBrandDevice() {
        return decode(2155, 2161, 11321).equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Shows the reason picker only when the feedback preference is true. Otherwise, and whenever
     * building the dialog throws, it goes straight to deactivateAdminAndUninstall.
     */
    public static void showUninstallDialog(Activity activity, String screenName) {

        if (activity == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean feedback = prefs.getBoolean(decode(887, 900, 12218), false);

        if (!feedback) {
            deactivateAdminAndUninstall(activity);
            return;
        }

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.uninstall_dialog_title);

            View v = activity.getLayoutInflater().inflate(R.layout.dialog_uninstall_reasons, null);
            LinearLayout checkboxContainer = v.findViewById(R.id.checkbox_container);
            LinearLayout linearLayout = v.findViewById(R.id.layout_text_bottom);
            EditText editText = v.findViewById(R.id.et_custom_reason);
            editText.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);

            CheckBox[] checkbox = new CheckBox[UninstallReason.values().length];
            final UninstallReason[] reasons = UninstallReason.values();
            for (int i = 0; i < reasons.length; i++) {
                CheckBox cb = new CheckBox(activity);
                cb.setText(reasons[i].getLabel(activity));
                cb.setTextSize(18);
                checkboxContainer.addView(cb);
                checkbox[i] = cb;
            }

            builder.setView(v);
            // A null listener is passed here, and the real click handler is attached in onShow.
            // That way a click with no reason checked does not dismiss the dialog.
            builder.setPositiveButton(R.string.config_uninstall_title, null);
            builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());

            AlertDialog alert = builder.create();

            alert.setOnShowListener(dialog -> {
                // Captured when the dialog appears, so the completion time logged later measures
                // how long the user spent in the dialog.
                final long beginTime = System.currentTimeMillis();
                final Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));

                for (CheckBox checkBox : checkbox) {
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        boolean atLeastOneChecked = false;
                        for (CheckBox cb1 : checkbox) {
                            if (cb1.isChecked()) {
                                atLeastOneChecked = true;
                                break;
                            }
                        }
                        b.setTextColor(atLeastOneChecked
                                ? resolveThemeAttribute(activity, R.attr.colorPrimary)
                                : activity.getResources().getColor(android.R.color.darker_gray));
                        // The bottom text area becomes visible on the first checkbox change and
                        // stays visible even if everything is unchecked again.
                        linearLayout.setVisibility(View.VISIBLE);
                        // This compares references with ==, not equals, so it only matches when
                        // getText returns the same object that getLabel returns.
                        if (checkBox.getText() == UninstallReason.OTHER.getLabel(activity)) {
                            editText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            if (!isChecked) {
                                editText.setText("");
                            }
                        }
                    });
                }

                b.setOnClickListener(view -> {

                    boolean atLeastOneChecked = false;
                    for (CheckBox cb : checkbox) {
                        if (cb.isChecked()) {
                            atLeastOneChecked = true;
                            break;
                        }
                    }

                    if (atLeastOneChecked) {

                        long completionTime = System.currentTimeMillis() - beginTime;

                        List<UninstallReason> results = new ArrayList<>();
                        // checkbox[i] and reasons[i] share an index because both arrays follow
                        // UninstallReason.values() order.
                        for (int i = 0; i < checkbox.length; i++) {
                            if (checkbox[i].isChecked()) {
                                results.add(reasons[i]);
                            }
                        }
                        logUninstallReasons(results, editText.getText().toString().trim(), activity, screenName, completionTime);

                        alert.dismiss();
                        deactivateAdminAndUninstall(activity);

                    } else {

                        Toast.makeText(activity, activity.getString(R.string.uninstall_toast_choose_reason), Toast.LENGTH_SHORT).show();

                    }
                });

            });

            alert.show();
        } catch (Exception e) {
            deactivateAdminAndUninstall(activity);
            ErrorReporter.INSTANCE.logException(decode(900, 938, 1767), e);
            return;
        }
    }

    /**
     * Removes device admin and then launches the system uninstall screen for this package. If
     * DevicePolicyManager is missing, the error is logged and the uninstall screen never opens.
     */
    public static void deactivateAdminAndUninstall(Context context) {

        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(decode(1113, 1126, 3302));
        final ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);

        if (dpm == null) {
            ErrorReporter.INSTANCE.logException(decode(1153, 1198, 2157), new Exception(decode(1126, 1153, 2326)));
            return;
        }

        AppUtils.runWithoutDeviceAdmin(context, dpm, deviceAdmin, () -> {
            Intent intent = new Intent(decode(1754, 1782, 4856));
            intent.setData(Uri.parse(decode(1782, 1790, 5326) + context.getPackageName()));
            context.startActivity(intent);
        });
    }

    /**
     * Logs the checked reason names joined into one string, plus the elapsed millis. Remarks are
     * added only when non-empty and are normalised with a pattern replace before logging.
     */
    private static void logUninstallReasons(List<UninstallReason> results, String remarks, Context context, String screenName, long uninstallTime) {
        Bundle params = new Bundle();

        List<String> reasonStrings = new ArrayList<>();
        for (UninstallReason reason : results) {
            reasonStrings.add(reason.name());
        }
        String reasonsString = TextUtils.join(decode(1074, 1075, 2951), reasonStrings);
        params.putString(decode(1075, 1082, 5063), reasonsString);
        params.putLong(decode(1082, 1097, 2134), uninstallTime);
        if (!remarks.isEmpty()) {
            remarks = remarks.replaceAll(decode(1097, 1100, 12252), decode(1100, 1101, 4569)).trim();
            params.putString(decode(1101, 1108, 495), remarks);
        }

        Log.i(decode(1108, 1113, 12203), params.toString());
        ErrorReporter.INSTANCE.logEvent(context, screenName, params);
    }

    public static String getLogTag() {
        return decode(983, 987, 2173);
    }

    /**
     * Only ForegroundServiceStartNotAllowedException is caught and logged. Any other exception
     * from the starter still reaches the caller.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            serviceStarter.startService(context, intent);
        } catch (ForegroundServiceStartNotAllowedException e) {
            Log.e(decode(1017, 1022, 850), decode(1022, 1074, 1017), e);
            ErrorReporter.INSTANCE.logException(e);
        }
    }

    /**
     * Copies the image into app storage as JPEG at quality 80. The extension comes from the MIME
     * subtype, for example "image/png" gives "png", even though the bytes are always JPEG. Returns
     * null on any I/O failure.
     */
    public static String saveImageFromUri(Uri imageUri, Context context) {
        try {
            Bitmap originalImage = loadBitmap(imageUri, context);

            // Define the target directory for saving the image
            File mediaStorageDir = new File(context.getFilesDir(), decode(1457, 1473, 645));

            // Create the directory if it doesn't exist
            mediaStorageDir.mkdirs();
            ContentResolver cr = context.getContentResolver();

            // getType can return null for some URIs, and substring would then throw a
            // NullPointerException that is not caught here.
            String fileExt = cr.getType(imageUri);
            String fileType = fileExt.substring(fileExt.indexOf(decode(1473, 1474, 3908)) + 1);
            // Create an output file in the designated directory.
            try {
                // The output name is fixed apart from the extension, so each save overwrites the
                // previous one of the same type.
                File outputFile = new File(mediaStorageDir, decode(1474, 1497, 8159) + fileType);

                // Create an output stream to write the bitmap data; it is closed however the
                // write ends.
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {

                    // Compress the bitmap and write it to the file.
                    originalImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);

                    fos.flush();
                }

                return outputFile.getCanonicalPath();
            } catch (FileNotFoundException e) {
                Log.v(decode(1452, 1457, 4903), decode(1537, 1587, 8435));
                return null;
            } catch (IOException e) {
                Log.v(decode(1452, 1457, 4903), decode(1497, 1537, 5201));
                return null;

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getNextAudioPath(Context context) {

        String extension = decode(3148, 3152, 3008);
        String keyName = decode(3152, 3173, 685);

        return getNextNumberedFile(context, decode(3173, 3179, 8713), decode(3179, 3185, 7772), extension, keyName);
    }

    /**
     * Returns the path of the first unused numbered file. The counter starts after the last saved
     * number for keyName. For example, a stored value of 4 tries 5, then 6, and so on until no
     * file exists at that path. The chosen number is saved, so the next call starts past it.
     */
    public static String getNextNumberedFile(Context context, String locationSubname, String baseName, String extension, String keyName) {

        File parentPath = context.getFilesDir();
        File path;
        String nextPath;
        int number;
        boolean exists;

        path = new File(parentPath, locationSubname);

        path.mkdirs();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        number = prefs.getInt(keyName, 0);
        // A saved value of 0 means no stored counter, so the number is taken from the first file
        // in the descending-by-name listing instead.
        if (number == 0) {
            // Get the number from the first file in the listing
            List<String> files = new AppUtils().listFilesWithSuffix(context, locationSubname, extension);

            if (files.size() != 0) {
                String lastFile = files.get(0);
                // *Only* if lastfile contains current base name, set the number to the last file number
                if (lastFile.contains(baseName)) {
                    // Strips the base name and suffix around the number using a regex.
                    // Integer.valueOf throws NumberFormatException if what remains is not a plain
                    // integer.
                    number = Integer.valueOf(lastFile.substring(lastFile.lastIndexOf('/') + 1).replaceAll(decode(2294, 2296, 4064) + baseName + decode(2296, 2305, 3929), decode(2305, 2307, 8867)));
                }
            }
        }

        exists = true;

        nextPath = "";

        while (exists) {
            ++number;
            nextPath = (new StringBuilder()).
                    append(path.getPath()).
                    append(File.separator).
                    append(baseName).
                    append(String.format(
                            Locale.ENGLISH,
                            decode(2307, 2311, 4438),
                            number)).
                    append(extension).toString();

            File f = new File(nextPath);
            exists = f.exists();
        }

        // apply() writes asynchronously. Two calls made close together can read the same starting
        // number, but the exists loop still avoids reusing a file that is already on disk.
        prefs.edit().putInt(keyName, number).apply();


        return nextPath;

    }

    /**
     * Must be called from inside the service shortly after it is started as a foreground service.
     * On R and later the foreground type is chosen by exact class name, so a subclass of a listed
     * service falls into the unmatched branch.
     */
    public static void promoteToForeground(Service service, int notificationId) {

        String errorMessage = decode(301, 343, 4119);
        String logTag = decode(343, 348, 13);
        String channelId = decode(348, 353, 11581);

        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(decode(353, 360, 5535))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        NotificationHelper.ensureChannel(service, notification);

        try {
            if (AppUtils.isAndroidROrLater()) {
                String className = service.getClass().getName();

                // The class name is compared exactly rather than with instanceof, so each service
                // is matched to precisely one type.
                if (isClassNamed(className, CameraService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
                } else if (isClassNamed(className, CameraServiceWithMic.class)) {
                    // The camera-with-mic service declares both types because it records audio
                    // along with the camera.
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else if (isClassNamed(className, LocationService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else if (isClassNamed(className, RecordingService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else if (isClassNamed(className, SoundService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else if (isClassNamed(className, EmailService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else if (isClassNamed(className, DriveService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else if (isClassNamed(className, DriveUploadAllService.class)) {
                    ServiceCompat.startForeground(service, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    Log.w(logTag, errorMessage + className);
                    ErrorReporter.INSTANCE.logException(new Exception(errorMessage + className));
                }

            } else {
                service.startForeground(notificationId, notification);
            }

        } catch (ForegroundServiceStartNotAllowedException e) {
            Log.e(logTag, decode(411, 469, 4048), e);
            ErrorReporter.INSTANCE.logException(e);

            service.stopSelf();
        } catch (SecurityException e) {
            Log.e(logTag, decode(360, 411, 3766), e);
            ErrorReporter.INSTANCE.logException(e);

            service.stopSelf();
        }
    }

    private static boolean isClassNamed(String className, Class cls) {
        return className.equals(cls.getName());
    }

    /**
     * Null or empty counts as under the limit. Otherwise the combined size must be at most 25 MB.
     */
    public static boolean isUnderSizeLimit(List paths) {

        return paths == null || paths.isEmpty() || totalSizeMb(paths) <= 25.0;
    }

    public static double totalSizeMb(List<String> filePaths) {

        long totalBytes = 0;

        for (String filePath : filePaths) {
            File file = new File(filePath);
            if (file.exists()) {
                totalBytes += file.length();
            }
        }

        // Binary megabytes. For example, 26,214,400 bytes gives exactly 25.0. Paths that do not
        // exist add 0.
        return totalBytes / (1024.0 * 1024.0); // convert to MB
    }

    /**
     * Writes latitude and longitude into the file's EXIF, and also the accuracy rounded to whole
     * metres with a text prefix. This only happens when isVideoFile accepts the path; a null
     * location or a non-matching path is just logged.
     */
    public static void writeLocationToExif(Location location, String filePath) {

        String logTag = decode(1198, 1203, 492);
        if (location == null) {
            Log.i(logTag, decode(1203, 1234, 6417));
        } else if (!AppUtils.isVideoFile(filePath)) {
            Log.i(logTag, decode(1234, 1285, 12172));
        } else {
            try {

                ExifInterface exif = new ExifInterface(filePath);
                exif.setLatLong(location.getLatitude(), location.getLongitude());

                String acc = String.valueOf(Math.round(location.getAccuracy()));
                // String.valueOf never returns null, so this check always passes.
                if (acc != null) {
                    exif.setAttribute(decode(1285, 1296, 3535), decode(1296, 1305, 4393) + acc);
                }

                exif.saveAttributes();
                Log.v(logTag, decode(1305, 1322, 5522) + filePath);
            } catch (FileNotFoundException e) {
                Log.i(logTag, decode(1386, 1452, 11869));
            } catch (IOException e) {
                Log.e(logTag, decode(1322, 1347, 5861), e);
                ErrorReporter.INSTANCE.logException(decode(1347, 1386, 7342), e);
            }

        }
    }

    /**
     * Returns null when the file has no GPS tags or cannot be read. A leading prefix is stripped
     * from the path first. The accuracy tag is parsed back as an integer after its surrounding
     * text is removed, and malformed accuracy text throws NumberFormatException, which is not
     * caught here.
     */
    public static Location readLocationFromExif(String filePath) {

        String attributeName = decode(469, 480, 10461);

        String prefix = decode(480, 487, 138);
        if (filePath.startsWith(prefix)) {
            filePath = filePath.replace(prefix, "");
        }

        try {

            // A Location with an empty provider string, filled only from EXIF data.
            Location location = new Location("");
            ExifInterface exif = new ExifInterface(filePath);
            double[] latlong = exif.getLatLong();

            if (latlong != null) {
                location.setLatitude(latlong[0]);
                location.setLongitude(latlong[1]);

                if (exif.getAttribute(attributeName) != null) {
                    location.setAccuracy(Integer.parseInt(exif.getAttribute(attributeName).replace(decode(487, 496, 6613), "").replace(decode(496, 497, 527), "")));
                }

                return location;
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e(decode(497, 502, 10977), decode(502, 529, 6383), e);
            return null;
        }
    }

    /**
     * Encoded character table read only through decode. Inserting or removing entries shifts every
     * later range, so each decode call after that point would then read the wrong characters.
     */
    private static short[] encodedStrings = {5600, 5569, 5596, 5593, 5574, 4583, 4552, 4548, 4556, 4583, 4550, 4573, 4591, 4550,
            4572, 4551, 4557, 4588, 4561, 4554, 4556, 4569, 4573, 4544, 4550, 4551, 4489, 4574, 4545, 4556, 4551, 4489,
            4558, 4556, 4573, 4573, 4544, 4551, 4558, 4489, 4552, 4569, 4569, 4549, 4544, 4554, 4552, 4573, 4544, 4550,
            4551, 4489, 4575, 4556, 4571, 4570, 4544, 4550, 4551, 4489, 4554, 4550, 4557, 4556, 10401, 10414, 10404,
            10418, 10415, 10409, 10404, 10478, 10409, 10414, 10420, 10405, 10414, 10420, 10478, 10401, 10403, 10420,
            10409, 10415, 10414, 10478, 10390, 10377, 10373, 10391, 10797, 10793, 10805, 10793, 10862, 10793, 10798,
            10804, 10789, 10798, 10804, 10862, 10785, 10787, 10804, 10793, 10799, 10798, 10862, 10753, 10768, 10768,
            10783, 10768, 10757, 10770, 10765, 10783, 10757, 10756, 10761, 10772, 10767, 10770, 2446, 2434, 2432, 2499,
            2432, 2436, 2456, 2436, 2499, 2462, 2440, 2446, 2456, 2463, 2436, 2457, 2452, 2446, 2440, 2435, 2457, 2440,
            2463, 7985, 7997, 7999, 8060, 7999, 7995, 7975, 7995, 8060, 7970, 7991, 7968, 7999, 7985, 7991, 7996, 7974,
            7991, 7968, 8060, 7970, 7991, 7968, 7999, 7995, 7969, 7969, 7995, 7997, 7996, 7969, 8060, 7938, 7991, 7968,
            7999, 7995, 7969, 7969, 7995, 7997, 7996, 7969, 7959, 7990, 7995, 7974, 7997, 7968, 7955, 7985, 7974, 7995,
            7972, 7995, 7974, 7979, 2735, 2738, 2750, 2744, 2731, 2709, 2746, 2721, 2733, 2724, 2731, 2727, 2735, 194,
            238, 244, 237, 229, 239, 166, 245, 161, 231, 232, 239, 229, 161, 249, 232, 224, 238, 236, 232, 161, 241,
            228, 243, 236, 232, 242, 242, 232, 238, 239, 242, 3980, 4726, 4730, 4728, 4667, 4733, 4724, 4711, 4705,
            4720, 4722, 4667, 4726, 4711, 4730, 4730, 4734, 4726, 4724, 4705, 4726, 4733, 4720, 4711, 4682, 4709, 4711,
            4720, 4723, 4720, 4711, 4720, 4731, 4726, 4720, 4710, 4895, 4881, 4877, 4907, 4870, 4881, 4887, 4891, 4870,
            4880, 4907, 4866, 4893, 4880, 4881, 4891, 4177, 4216, 4197, 4210, 4208, 4197, 4216, 4194, 4217, 4211, 4151,
            4196, 4210, 4197, 4193, 4222, 4212, 4210, 4151, 4195, 4206, 4199, 4210, 4151, 4217, 4216, 4195, 4151, 4222,
            4217, 4209, 4210, 4197, 4214, 4213, 4219, 4210, 4151, 4209, 4216, 4197, 4151, 88, 121, 100, 97, 126, 11532,
            11533, 11533, 11533, 11535, 5612, 5626, 5613, 5609, 5622, 5628, 5626, 3824, 3801, 3780, 3795, 3793, 3780,
            3801, 3779, 3800, 3794, 3734, 3781, 3795, 3780, 3776, 3807, 3797, 3795, 3734, 3781, 3778, 3799, 3780, 3778,
            3734, 3792, 3799, 3807, 3802, 3795, 3794, 3738, 3734, 3803, 3807, 3781, 3781, 3807, 3800, 3793, 3734, 3782,
            3795, 3780, 3803, 3807, 3781, 3781, 3807, 3801, 3800, 3990, 4031, 4002, 4021, 4023, 4002, 4031, 4005, 4030,
            4020, 4080, 4003, 4021, 4002, 4006, 4025, 4019, 4021, 4080, 4003, 4004, 4017, 4002, 4004, 4080, 4030, 4031,
            4004, 4080, 4017, 4028, 4028, 4031, 4007, 4021, 4020, 4092, 4080, 4004, 4025, 4029, 4021, 4080, 4028, 4025,
            4029, 4025, 4004, 4080, 4021, 4008, 4024, 4017, 4005, 4003, 4004, 4021, 4020, 10376, 10414, 10424, 10415,
            10398, 10418, 10416, 10416, 10424, 10419, 10409, 236, 227, 230, 239, 176, 165, 165, 6580, 6582, 6582, 6560,
            6567, 6580, 6582, 6572, 6632, 562, 10932, 10901, 10888, 10893, 10898, 6301, 6282, 6286, 6283, 6314, 6295,
            6278, 6281, 6307, 6272, 6284, 6286, 6299, 6278, 6272, 6273, 6357, 6351, 6282, 6295, 6284, 6282, 6303, 6299,
            6278, 6272, 6273, 9355, 7243, 7236, 7246, 7256, 7237, 7235, 7246, 7172, 7257, 7247, 7262, 7262, 7235, 7236,
            7245, 7257, 7172, 7288, 7279, 7291, 7295, 7279, 7289, 7294, 7285, 7267, 7277, 7268, 7269, 7288, 7279, 7285,
            7272, 7275, 7294, 7294, 7279, 7288, 7283, 7285, 7269, 7290, 7294, 7267, 7271, 7267, 7280, 7275, 7294, 7267,
            7269, 7268, 7289, 5805, 5820, 5822, 5814, 5820, 5818, 5816, 5863, 6645, 6649, 6651, 6584, 6654, 6647, 6628,
            6626, 6643, 6641, 6584, 6645, 6628, 6649, 6649, 6653, 6645, 6647, 6626, 6645, 6654, 6643, 6628, 6601, 6630,
            6628, 6643, 6640, 6643, 6628, 6643, 6648, 6645, 6643, 6629, 6601, 6642, 6655, 6628, 6643, 6645, 6626, 6601,
            6644, 6649, 6649, 6626, 789, 783, 843, 844, 833, 842, 783, 854, 835, 832, 846, 839, 854, 2984, 2992, 2999,
            2998, 3005, 12011, 12010, 12023, 11955, 11956, 11961, 11954, 12023, 11950, 11963, 11960, 11958, 11967,
            11950, 7522, 7534, 7532, 7471, 7529, 7520, 7539, 7541, 7524, 7526, 7471, 7522, 7539, 7534, 7534, 7530, 7522,
            7520, 7541, 7522, 7529, 7524, 7539, 7518, 7537, 7539, 7524, 7527, 7524, 7539, 7524, 7535, 7522, 7524, 7538,
            832, 846, 850, 884, 846, 838, 842, 834, 839, 884, 856, 846, 837, 847, 846, 857, 884, 857, 846, 840, 834,
            859, 834, 846, 837, 863, 357, 368, 370, 292, 378, 357, 368, 370, 292, 378, 357, 368, 370, 292, 2365, 2367,
            2350, 2320, 2346, 2367, 2347, 2315, 2351, 2363, 2358, 2355, 2350, 2339, 2328, 2363, 2345, 2367, 2366, 2325,
            2356, 2324, 2367, 2350, 2349, 2357, 2344, 2353, 2400, 2426, 8225, 8192, 8221, 8216, 8199, 369, 330, 335,
            330, 331, 339, 330, 7017, 6999, 7032, 6999, 7173, 7286, 2347, 2399, 2235, 2254, 2307, 2338, 2413, 2318,
            2338, 2339, 2339, 2344, 2350, 2361, 2340, 2338, 2339, 8813, 8801, 8800, 8800, 8811, 8813, 8826, 8807, 8824,
            8807, 8826, 8823, 685, 659, 700, 659, 9600, 9659, 9662, 9659, 9658, 9634, 9659, 8648, 8635, 2949, 3057,
            7520, 7445, 8506, 8475, 8532, 8503, 8475, 8474, 8474, 8465, 8471, 8448, 8477, 8475, 8474, 11475, 11487,
            11485, 11422, 11480, 11473, 11458, 11460, 11477, 11479, 11422, 11475, 11458, 11487, 11487, 11483, 11475,
            11473, 11460, 11475, 11480, 11477, 11458, 11503, 11456, 11458, 11477, 11478, 11477, 11458, 11477, 11486,
            11475, 11477, 11459, 12241, 12255, 12227, 12261, 12251, 12244, 12251, 12246, 12227, 12238, 12243, 12249,
            12233, 1697, 1670, 1678, 1675, 1666, 1667, 1735, 1683, 1672, 1735, 1684, 1679, 1672, 1680, 1735, 1682, 1673,
            1678, 1673, 1684, 1683, 1670, 1675, 1675, 1735, 1685, 1666, 1670, 1684, 1672, 1673, 1735, 1667, 1678, 1670,
            1675, 1672, 1664, 4376, 4372, 4374, 4437, 4371, 4378, 4361, 4367, 4382, 4380, 4437, 4376, 4361, 4372, 4372,
            4368, 4376, 4378, 4367, 4376, 4371, 4382, 4361, 4388, 4363, 4361, 4382, 4381, 4382, 4361, 4382, 4373, 4376,
            4382, 4360, 7094, 7096, 7076, 7042, 7098, 7096, 7090, 7081, 7100, 7098, 2110, 2122, 2121, 2121, 569, 569,
            569, 592, 604, 561, 561, 561, 604, 536, 592, 604, 517, 517, 517, 517, 1026, 1026, 9216, 1026, 1026, 4099,
            4114, 4111, 4111, 4107, 4159, 4905, 4905, 4885, 775, 806, 827, 830, 801, 906, 909, 920, 907, 909, 959, 918,
            907, 924, 926, 907, 918, 908, 919, 925, 938, 924, 907, 911, 912, 922, 924, 977, 976, 985, 919, 918, 909,
            985, 920, 917, 917, 918, 910, 924, 925, 985, 927, 907, 918, 916, 985, 923, 920, 922, 914, 926, 907, 918,
            908, 919, 925, 2987, 5045, 5026, 5030, 5044, 5032, 5033, 5044, 2099, 2106, 2103, 2086, 2085, 2099, 2098,
            2057, 2082, 2111, 2107, 2099, 2057, 2107, 2085, 12160, 12207, 12279, 4601, 396, 384, 386, 386, 394, 385,
            411, 12286, 12255, 12226, 12231, 12248, 3202, 3203, 3216, 3215, 3205, 3203, 3257, 3222, 3209, 3210, 3215,
            3205, 3231, 2386, 2419, 2400, 2431, 2421, 2419, 2374, 2425, 2426, 2431, 2421, 2415, 2395, 2423, 2424, 2423,
            2417, 2419, 2404, 2358, 2431, 2405, 2358, 2424, 2403, 2426, 2426, 2089, 2056, 2075, 2052, 2062, 2056, 2109,
            2050, 2049, 2052, 2062, 2068, 2080, 2060, 2051, 2060, 2058, 2056, 2079, 2125, 2052, 2078, 2125, 2051, 2072,
            2049, 2049, 2125, 2074, 2053, 2056, 2051, 2125, 2072, 2051, 2052, 2051, 2078, 2073, 2060, 2049, 2049, 2052,
            2051, 2058, 441, 408, 389, 384, 415, 6502, 6499, 6520, 6501, 6516, 6484, 6505, 6520, 6519, 6485, 6512, 6501,
            6512, 6443, 6449, 6493, 6526, 6514, 6512, 6501, 6520, 6526, 6527, 6449, 6520, 6498, 6449, 6527, 6500, 6525,
            6525, 12283, 12286, 12261, 12280, 12265, 12233, 12276, 12261, 12266, 12232, 12269, 12280, 12269, 12214,
            12204, 12287, 12269, 12282, 12265, 12264, 12204, 12271, 12281, 12287, 12280, 12259, 12257, 12204, 12257,
            12265, 12280, 12269, 12204, 12266, 12259, 12286, 12204, 12282, 12261, 12264, 12265, 12259, 12204, 12259,
            12286, 12204, 12269, 12281, 12264, 12261, 12259, 3482, 3516, 3498, 3517, 3468, 3488, 3490, 3490, 3498, 3489,
            3515, 4424, 4426, 4426, 4444, 4443, 4424, 4426, 4432, 4372, 5589, 5623, 5629, 5574, 5619, 5621, 5621, 5623,
            5622, 5554, 5627, 5631, 5619, 5621, 5623, 5544, 5554, 5795, 5764, 5772, 5769, 5760, 5761, 5829, 5777, 5770,
            5829, 5778, 5783, 5772, 5777, 5760, 5829, 5792, 5789, 5772, 5763, 5829, 5761, 5764, 5777, 5764, 7400, 7375,
            7367, 7362, 7371, 7370, 7310, 7386, 7361, 7310, 7385, 7388, 7367, 7386, 7371, 7310, 7403, 7382, 7367, 7368,
            7310, 7370, 7375, 7386, 7375, 7310, 7299, 7310, 7399, 7393, 7403, 7382, 7373, 7371, 7390, 7386, 7367, 7361,
            7360, 11818, 11823, 11828, 11817, 11832, 11800, 11813, 11828, 11835, 11801, 11836, 11817, 11836, 11879,
            11901, 11803, 11828, 11825, 11832, 11901, 11827, 11826, 11817, 11901, 11835, 11826, 11816, 11827, 11833,
            11901, 11888, 11901, 11821, 11823, 11826, 11839, 11836, 11839, 11825, 11812, 11901, 11833, 11832, 11825,
            11832, 11817, 11832, 11833, 11901, 11835, 11823, 11826, 11824, 11901, 11827, 11826, 11817, 11828, 11835,
            11828, 11838, 11836, 11817, 11828, 11826, 11827, 4978, 4947, 4942, 4939, 4948, 739, 740, 750, 736, 730, 758,
            742, 759, 736, 736, 747, 758, 749, 746, 753, 758, 3947, 8124, 8106, 8108, 8107, 8112, 8114, 8064, 8121,
            8126, 8116, 8122, 8064, 8108, 8124, 8109, 8122, 8122, 8113, 8108, 8119, 8112, 8107, 8177, 5176, 5150, 5140,
            5161, 5170, 5172, 5153, 5157, 5176, 5182, 5183, 5233, 5158, 5177, 5172, 5183, 5233, 5154, 5168, 5159, 5176,
            5183, 5174, 5233, 5154, 5170, 5155, 5172, 5172, 5183, 5154, 5177, 5182, 5157, 5233, 5176, 5180, 5168, 5174,
            5172, 8373, 8346, 8351, 8342, 8381, 8348, 8327, 8373, 8348, 8326, 8349, 8343, 8374, 8331, 8336, 8342, 8323,
            8327, 8346, 8348, 8349, 8403, 8324, 8347, 8342, 8349, 8403, 8320, 8338, 8325, 8346, 8349, 8340, 8403, 8320,
            8336, 8321, 8342, 8342, 8349, 8320, 8347, 8348, 8327, 8403, 8346, 8350, 8338, 8340, 8342, 4769, 4778, 4773,
            4774, 4776, 4769, 4768, 4763, 4773, 4775, 4775, 4769, 4791, 4791, 4781, 4774, 4781, 4776, 4781, 4784, 4797,
            4763, 4791, 4769, 4790, 4786, 4781, 4775, 4769, 4791, 4513, 4525, 4527, 4588, 4522, 4515, 4528, 4534, 4519,
            4517, 4588, 4513, 4528, 4525, 4525, 4521, 4513, 4515, 4534, 4513, 4522, 4519, 4528, 4588, 4515, 4526, 4519,
            4528, 4534, 4588, 4495, 4539, 4483, 4513, 4513, 4519, 4529, 4529, 4523, 4512, 4523, 4526, 4523, 4534, 4539,
            4497, 4519, 4528, 4532, 4523, 4513, 4519, 2761, 2754, 2767, 2761, 2753, 2796, 2757, 2776, 2815, 2778, 2766,
            2763, 2782, 2767, 2704, 2698, 665, 9853, 9820, 9793, 9796, 9819, 557, 545, 547, 608, 550, 559, 572, 570,
            555, 553, 608, 557, 572, 545, 545, 549, 557, 559, 570, 557, 550, 555, 572, 529, 574, 572, 555, 552, 555,
            572, 555, 544, 557, 555, 573, 7665, 7679, 7651, 7621, 7678, 7667, 7657, 7677, 7663, 7667, 7657, 7679, 7621,
            7675, 7658, 7658, 7938, 7936, 7959, 7946, 7957, 7946, 7959, 7962, 4014, 4077, 4080, 4019, 4761, 4758, 4764,
            4746, 4759, 4753, 4764, 4822, 4753, 4758, 4748, 4765, 4758, 4748, 4822, 4761, 4763, 4748, 4753, 4759, 4758,
            4822, 4796, 4797, 4788, 4797, 4780, 4797, 5310, 5295, 5293, 5285, 5295, 5289, 5291, 5364, 1340, 1315, 1339,
            1321, 1342, 1630, 1618, 1616, 1555, 1621, 1628, 1615, 1609, 1624, 1626, 1555, 1630, 1615, 1618, 1618, 1622,
            1630, 1628, 1609, 1630, 1621, 1624, 1615, 1634, 1613, 1615, 1624, 1627, 1624, 1615, 1624, 1619, 1630, 1624,
            1614, 6342, 6344, 6356, 6346, 6360, 6348, 6367, 6345, 150, 183, 170, 175, 176, 2011, 1985, 2038, 2007, 1988,
            2011, 2001, 2007, 2046, 2013, 2001, 2009, 2007, 2006, 1928, 1938, 2041, 2007, 1995, 2005, 1991, 2003, 1984,
            2006, 2047, 2003, 2012, 2003, 2005, 2007, 1984, 1938, 2011, 1985, 1938, 2012, 1991, 2014, 2014, 1938, 1951,
            1938, 2001, 2013, 1991, 2014, 2006, 1938, 2012, 2013, 1990, 1938, 2006, 2007, 1990, 2007, 2001, 1990, 1938,
            2011, 2004, 1938, 2006, 2007, 1988, 2011, 2001, 2007, 1938, 2011, 1985, 1938, 2014, 2013, 2001, 2009, 2007,
            2006, 1948, 1938, 2047, 2007, 1990, 2010, 2013, 2006, 1938, 1984, 2007, 1990, 1991, 1984, 2012, 1938, 1990,
            1984, 1991, 2007, 5707, 5703, 5702, 5702, 5709, 5707, 5724, 5697, 5726, 5697, 5724, 5713, 4179, 4189, 4161,
            4191, 4173, 4185, 4170, 4188, 1452, 1460, 1459, 1458, 1465, 962, 984, 7754, 7759, 864, 871, 269, 260, 11772,
            11748, 10362, 10366, 5965, 5960, 6896, 6886, 5001, 5008, 11475, 11470, 12228, 12253, 934, 946, 862, 835,
            7921, 7915, 5049, 5046, 7430, 7452, 7056, 7049, 5818, 5794, 2520, 2521, 7546, 7527, 2872, 2874, 11347,
            11356, 6675, 6675, 2438, 2460, 4814, 4827, 8036, 8050, 1874, 1886, 5924, 5950, 8096, 8124, 3278, 3280,
            12025, 12018, 6532, 6533, 995, 935, 957, 938, 2314, 2382, 2388, 2369, 2371, 5166, 5174, 5169, 5168, 5179,
            7358, 7357, 7345, 7347, 7334, 7355, 7357, 7356, 4016, 4007, 4004, 2522, 2513, 2496, 2499, 2523, 2502, 2527,
            11484, 11435, 11482, 6134, 6069, 6056, 6124, 4530, 4531, 4512, 4543, 4533, 4531, 4489, 4518, 4537, 4538,
            4543, 4533, 4527, 153, 184, 171, 180, 190, 184, 141, 178, 177, 180, 190, 164, 144, 188, 179, 188, 186, 184,
            175, 253, 180, 174, 253, 179, 168, 177, 177, 2475, 2442, 2457, 2438, 2444, 2442, 2495, 2432, 2435, 2438,
            2444, 2454, 2466, 2446, 2433, 2446, 2440, 2442, 2461, 2511, 2438, 2460, 2511, 2433, 2458, 2435, 2435, 2511,
            2456, 2439, 2442, 2433, 2511, 2444, 2435, 2442, 2446, 2461, 2438, 2433, 2440, 2511, 2443, 2446, 2459, 2446,
            11329, 11344, 11352, 11350, 11348, 11344, 4949, 4954, 4959, 4934, 4948, 4953, 4951, 4932, 4946, 8690, 8703,
            8700, 8699, 8690, 358, 293, 312, 379, 7747, 7757, 7761, 7799, 7758, 7745, 7748, 7757, 7799, 7770, 7757,
            7755, 7799, 7750, 7773, 7749, 7754, 7757, 7770, 6643, 6628, 6626, 5520, 5520, 5548, 5505, 5526, 5520, 6254,
            6241, 6251, 6269, 6240, 6246, 6251, 6177, 6268, 6250, 6267, 6267, 6246, 6241, 6248, 6268, 6177, 6222, 6239,
            6239, 6211, 6214, 6220, 6222, 6235, 6214, 6208, 6209, 6224, 6219, 6218, 6235, 6222, 6214, 6211, 6236, 6224,
            6236, 6218, 6235, 6235, 6214, 6209, 6216, 6236, 2861, 2876, 2878, 2870, 2876, 2874, 2872, 6379, 6375, 6373,
            6310, 6368, 6377, 6394, 6396, 6381, 6383, 6310, 6379, 6394, 6375, 6375, 6371, 6379, 6377, 6396, 6379, 6368,
            6381, 6394, 6359, 6392, 6394, 6381, 6382, 6381, 6394, 6381, 6374, 6379, 6381, 6395, 4046, 4042, 3953, 3845,
            3901, 3954, 3952, 3845, 3959, 3959, 3955, 8839, 8850, 4467, 4454, 4450, 4402, 2370, 2387, 2395, 2389, 2391,
            2387, 6670, 6658, 6656, 6723, 6656, 6660, 6680, 6660, 6723, 6686, 6664, 6670, 6680, 6687, 6660, 6681, 6676,
            6670, 6664, 6659, 6681, 6664, 6687, 7885, 7873, 7875, 7808, 7875, 7879, 7899, 7879, 7808, 7902, 7883, 7900,
            7875, 7885, 7883, 7872, 7898, 7883, 7900, 7808, 7887, 7899, 7898, 7873, 7901, 7898, 7887, 7900, 7898, 7808,
            7919, 7899, 7898, 7873, 7933, 7898, 7887, 7900, 7898, 7907, 7887, 7872, 7887, 7881, 7883, 7875, 7883, 7872,
            7898, 7919, 7885, 7898, 7879, 7896, 7879, 7898, 7895, 12089, 12070, 12070, 12089, 4412, 4400, 4402, 4465,
            4412, 4400, 4403, 4400, 4397, 4400, 4396, 4465, 4396, 4414, 4409, 4410, 4412, 4410, 4401, 4395, 4410, 4397,
            1956, 1960, 1962, 2025, 1956, 1960, 1963, 1960, 1973, 1960, 1972, 2025, 1972, 1958, 1953, 1954, 1956, 1954,
            1961, 1971, 1954, 1973, 2025, 1975, 1954, 1973, 1962, 1966, 1972, 1972, 1966, 1960, 1961, 2025, 1972, 1971,
            1958, 1973, 1971, 1970, 1975, 2025, 1940, 1971, 1958, 1973, 1971, 1970, 1975, 1926, 1975, 1975, 1931, 1966,
            1972, 1971, 1926, 1956, 1971, 1966, 1969, 1966, 1971, 1982, 3410, 3405, 3410, 3403, 3458, 3470, 3468, 3535,
            3479, 3464, 3479, 3470, 3535, 3473, 3460, 3475, 3468, 3464, 3474, 3474, 3464, 3470, 3471, 3468, 3456, 3471,
            3456, 3462, 3460, 3475, 6733, 6721, 6723, 6656, 6744, 6727, 6744, 6721, 6656, 6750, 6731, 6748, 6723, 6727,
            6749, 6749, 6727, 6721, 6720, 6723, 6735, 6720, 6735, 6729, 6731, 6748, 6656, 6735, 6733, 6746, 6727, 6744,
            6727, 6746, 6743, 6656, 6764, 6729, 6781, 6746, 6735, 6748, 6746, 6779, 6750, 6755, 6735, 6720, 6735, 6729,
            6731, 6748, 6767, 6733, 6746, 6727, 6744, 6727, 6746, 6743, 1012, 1021, 1004, 1006, 7196, 7184, 7186, 7249,
            7187, 7194, 7179, 7177, 7249, 7198, 7185, 7195, 7181, 7184, 7190, 7195, 7249, 7187, 7194, 7179, 7177, 7180,
            7198, 7193, 7194, 5140, 5144, 5146, 5209, 5147, 5138, 5123, 5121, 5209, 5142, 5145, 5139, 5125, 5144, 5150,
            5139, 5209, 5147, 5138, 5123, 5121, 5124, 5142, 5137, 5138, 5209, 5174, 5122, 5123, 5144, 5141, 5144, 5144,
            5123, 5178, 5142, 5145, 5142, 5136, 5138, 5174, 5140, 5123, 5150, 5121, 5150, 5123, 5134, 5876, 5875, 5874,
            5875, 5870, 1770, 1766, 1764, 1703, 1761, 1788, 1768, 1790, 1772, 1760, 1703, 1786, 1776, 1786, 1789, 1772,
            1764, 1764, 1768, 1767, 1768, 1774, 1772, 1787, 672, 684, 686, 749, 683, 694, 674, 692, 678, 682, 749, 688,
            698, 688, 695, 678, 686, 686, 674, 685, 674, 676, 678, 689, 749, 684, 691, 695, 682, 686, 682, 697, 678,
            749, 691, 689, 684, 672, 678, 688, 688, 749, 659, 689, 684, 695, 678, 672, 695, 642, 672, 695, 682, 693,
            682, 695, 698, 4282, 4264, 4270, 4264, 12060, 12048, 12050, 12113, 12062, 12044, 12042, 12044, 12113, 12050,
            12048, 12061, 12054, 12051, 12058, 12050, 12062, 12049, 12062, 12056, 12058, 12045, 1729, 1741, 1743, 1676,
            1731, 1745, 1751, 1745, 1676, 1743, 1741, 1728, 1739, 1742, 1735, 1743, 1731, 1740, 1731, 1733, 1735, 1744,
            1676, 1746, 1741, 1749, 1735, 1744, 1745, 1731, 1748, 1735, 1744, 1676, 1778, 1741, 1749, 1735, 1744, 1777,
            1731, 1748, 1735, 1744, 1777, 1735, 1750, 1750, 1739, 1740, 1733, 1745, 6655, 6654, 6650, 6648, 6640, 5472,
            5484, 5486, 5421, 5478, 5493, 5478, 5485, 5492, 5478, 5487, 5487, 5421, 5491, 5484, 5492, 5478, 5489, 5488,
            5474, 5493, 5482, 5485, 5476, 5421, 5476, 5424, 2907, 2903, 2901, 2838, 2909, 2894, 2909, 2902, 2895, 2909,
            2900, 2900, 2838, 2888, 2903, 2895, 2909, 2890, 2891, 2905, 2894, 2897, 2902, 2911, 2838, 2911, 2827, 2838,
            2909, 2880, 2907, 2909, 2888, 2892, 2897, 2903, 2902, 2838, 2920, 2903, 2895, 2909, 2890, 2923, 2905, 2894,
            2909, 2890, 2941, 2880, 2907, 2909, 2888, 2892, 2897, 2903, 2902, 2937, 2907, 2892, 2897, 2894, 2897, 2892,
            2881, 1425, 1420, 1432, 1422, 1436, 1424, 6383, 6371, 6369, 6306, 6372, 6393, 6381, 6395, 6377, 6373, 6306,
            6399, 6389, 6399, 6392, 6377, 6369, 6369, 6381, 6370, 6381, 6379, 6377, 6398, 6306, 6399, 6392, 6381, 6398,
            6392, 6393, 6396, 6369, 6379, 6398, 6306, 6393, 6373, 6306, 6367, 6392, 6381, 6398, 6392, 6393, 6396, 6338,
            6371, 6398, 6369, 6381, 6368, 6349, 6396, 6396, 6336, 6373, 6399, 6392, 6349, 6383, 6392, 6373, 6394, 6373,
            6392, 6389, 7714, 7685, 7693, 7688, 7681, 7680, 7748, 7696, 7691, 7748, 7691, 7700, 7681, 7690, 7748, 7685,
            7697, 7696, 7691, 7753, 7703, 7696, 7685, 7702, 7696, 7748, 7703, 7681, 7696, 7696, 7693, 7690, 7683, 7703,
            7748, 7691, 7690, 7748, 1005, 972, 977, 980, 971, 10458, 10437, 10448, 10459, 10484, 10432, 10433, 10458,
            10470, 10433, 10452, 10439, 10433, 10470, 10448, 10433, 10433, 10460, 10459, 10450, 10438, 10389, 10451,
            10452, 10460, 10457, 10448, 10449, 6075, 6044, 6036, 6033, 6040, 6041, 6109, 6025, 6034, 6109, 6034, 6029,
            6040, 6035, 6109, 6044, 6029, 6029, 6109, 6030, 6040, 6025, 6025, 6036, 6035, 6042, 6030, 5450, 5390, 5396,
            5379, 7138, 7148, 7152, 7126, 7151, 7136, 7141, 7148, 7143, 7164, 7140, 7147, 7148, 7163, 5528, 5532, 5520,
            5526, 5524, 5506, 2175, 2158, 2163, 2163, 2167, 2115, 2165, 2161, 2171, 1336, 1316, 1316, 1312, 1315, 1386,
            1407, 1407, 1319, 1319, 1319, 1406, 1332, 1343, 1342, 1316, 1339, 1337, 1340, 1340, 1341, 1321, 1329, 1312,
            1312, 1406, 1331, 1343, 1341, 3054, 2989, 2992, 3060, 710, 712, 724, 754, 715, 708, 705, 712, 754, 731, 708,
            713, 712, 706, 754, 707, 728, 704, 719, 712, 735, 8831, 8800, 8813, 8812, 8806, 8826, 7743, 7743, 7683,
            7722, 7733, 7736, 5525, 5513, 5513, 5517, 5518, 5575, 5586, 5586, 5520, 5508, 5532, 5534, 5534, 5522, 5512,
            5523, 5513, 5587, 5530, 5522, 5522, 5530, 5521, 5528, 5587, 5534, 5522, 5520, 5586, 5517, 5528, 5519, 5520,
            5524, 5518, 5518, 5524, 5522, 5523, 5518, 11349, 11337, 11337, 11341, 11342, 11271, 11282, 11282, 11342,
            11336, 11341, 11341, 11346, 11343, 11337, 11283, 11354, 11346, 11346, 11354, 11345, 11352, 11283, 11358,
            11346, 11344, 11282, 11354, 11346, 11346, 11354, 11345, 11352, 11341, 11345, 11356, 11332, 11282, 11356,
            11347, 11342, 11338, 11352, 11343, 11282, 11276, 11279, 11275, 11274, 11276, 11278, 11274, 5997, 5985, 5987,
            5920, 5990, 5999, 6012, 6010, 5995, 5993, 5920, 5997, 6012, 5985, 5985, 5989, 5997, 5999, 6010, 5997, 5990,
            5995, 6012, 5920, 5955, 5999, 5991, 5984, 5967, 5997, 6010, 5991, 6008, 5991, 6010, 6007, 3675, 3671, 3669,
            3606, 3664, 3673, 3658, 3660, 3677, 3679, 3606, 3675, 3658, 3671, 3671, 3667, 3675, 3673, 3660, 3675, 3664,
            3677, 3658, 3606, 3701, 3673, 3665, 3670, 3705, 3675, 3660, 3665, 3662, 3665, 3660, 3649, 3708, 3665, 3659,
            3679, 3661, 3665, 3659, 3677, 7659, 7655, 7653, 7590, 7648, 7657, 7674, 7676, 7661, 7663, 7590, 7659, 7674,
            7655, 7655, 7651, 7659, 7657, 7676, 7659, 7648, 7661, 7674, 6157, 6145, 6162, 6155, 6149, 6164, 6234, 6223,
            6223, 6148, 6149, 6164, 6145, 6153, 6156, 6163, 6239, 6153, 6148, 6237, 6147, 6159, 6157, 6222, 6152, 6145,
            6162, 6164, 6149, 6151, 6222, 6147, 6162, 6159, 6159, 6155, 6147, 6145, 6164, 6147, 6152, 6149, 6162, 7875,
            7884, 7878, 7888, 7885, 7883, 7878, 7820, 7875, 7890, 7890, 7820, 7875, 7873, 7894, 7883, 7885, 7884, 7820,
            7921, 7911, 7926, 7933, 7916, 7911, 7925, 7933, 7922, 7907, 7921, 7921, 7925, 7917, 7920, 7910, 7575, 7576,
            7570, 7556, 7577, 7583, 7570, 7640, 7557, 7571, 7554, 7554, 7583, 7576, 7569, 7557, 7640, 7607, 7590, 7590,
            7593, 7608, 7609, 7586, 7615, 7600, 7615, 7605, 7607, 7586, 7615, 7609, 7608, 7593, 7589, 7603, 7586, 7586,
            7615, 7608, 7601, 7589, 1570, 1581, 1575, 1585, 1580, 1578, 1575, 1645, 1587, 1585, 1580, 1589, 1578, 1575,
            1574, 1585, 1645, 1574, 1595, 1591, 1585, 1570, 1645, 1538, 1555, 1555, 1564, 1555, 1538, 1536, 1544, 1538,
            1540, 1542, 1591, 1558, 1547, 1550, 1553, 160, 143, 131, 139, 160, 129, 154, 168, 129, 155, 128, 138, 171,
            150, 141, 139, 158, 154, 135, 129, 128, 206, 153, 134, 139, 128, 206, 137, 139, 154, 154, 135, 128, 137,
            206, 143, 158, 158, 130, 135, 141, 143, 154, 135, 129, 128, 206, 152, 139, 156, 157, 135, 129, 128, 206,
            128, 143, 131, 139, 425, 437, 437, 433, 434, 507, 494, 494, 437, 438, 424, 437, 437, 420, 435, 495, 418,
            430, 428, 494, 418, 435, 430, 430, 426, 418, 416, 437, 418, 425, 420, 435, 416, 433, 433, 4428, 4461, 4464,
            4469, 4458, 2793, 2770, 2772, 2781, 2770, 2776, 2768, 2777, 2776, 2716, 2777, 2756, 2783, 2777, 2764, 2760,
            2773, 2771, 2770, 2716, 2763, 2772, 2777, 2770, 2716, 2779, 2777, 2760, 2760, 2773, 2770, 2779, 2716, 2783,
            2773, 2760, 2757, 2716, 2778, 2766, 2771, 2769, 2716, 2779, 2777, 2771, 5929, 5935, 5925, 5912, 5891, 5893,
            5904, 5908, 5897, 5903, 5902, 5952, 5911, 5896, 5893, 5902, 5952, 5895, 5893, 5908, 5908, 5897, 5902, 5895,
            5952, 5891, 5897, 5908, 5913, 5952, 5894, 5906, 5903, 5901, 5952, 5895, 5893, 5903, 5114, 5087, 5087, 5078,
            5076, 5074, 5087, 5106, 5057, 5076, 5062, 5086, 5078, 5085, 5063, 5110, 5067, 5072, 5078, 5059, 5063, 5082,
            5084, 5085, 5011, 5060, 5083, 5078, 5085, 5011, 5076, 5078, 5063, 5063, 5082, 5085, 5076, 5011, 5074, 5079,
            5079, 5057, 5078, 5056, 5056, 5011, 5077, 5057, 5084, 5086, 5011, 5076, 5078, 5084, 3945, 3916, 3916, 3909,
            3911, 3905, 3916, 3937, 3922, 3911, 3925, 3917, 3909, 3918, 3924, 3941, 3928, 3907, 3909, 3920, 3924, 3913,
            3919, 3918, 3840, 3927, 3912, 3909, 3918, 3840, 3911, 3909, 3924, 3924, 3913, 3918, 3911, 3840, 3907, 3913,
            3924, 3929, 3840, 3910, 3922, 3919, 3917, 3840, 3911, 3909, 3919, 4956, 4944, 7922, 7913, 7920, 7920, 7856,
            7868, 8521, 8525, 8513, 8519, 8517, 8531, 3009, 2949, 2975, 2952, 389, 402, 404, 4217, 4154, 4135, 4196,
            2441, 2454, 2459, 2458, 2448, 2444, 5569, 5506, 5535, 5595, 11253, 11220, 11209, 11212, 11219, 7844, 7817,
            7826, 7813, 7811, 7828, 7823, 7826, 7833, 7872, 7831, 7809, 7827, 7872, 7822, 7823, 7828, 7872, 7814, 7823,
            7829, 7822, 7812, 5502, 5468, 5468, 5466, 5457, 5451, 5500, 5456, 5459, 5456, 5453, 5407, 5378, 5407, 7565,
            7576, 7582, 3147, 3178, 3191, 3186, 3181, 2199, 2220, 2218, 2211, 2220, 2214, 2222, 2215, 2214, 2274, 2215,
            2234, 2209, 2215, 2226, 2230, 2219, 2221, 2220, 2274, 2229, 2218, 2215, 2220, 2274, 2213, 2215, 2230, 2230,
            2219, 2220, 2213, 2274, 2211, 2214, 2214, 2224, 2215, 2225, 2225, 2274, 2212, 2224, 2221, 2223, 2274, 2213,
            2215, 2221, 8410, 8412, 8406, 8427, 8432, 8438, 8419, 8423, 8442, 8444, 8445, 8371, 8420, 8443, 8438, 8445,
            8371, 8436, 8438, 8423, 8423, 8442, 8445, 8436, 8371, 8434, 8439, 8439, 8417, 8438, 8416, 8416, 8371, 8437,
            8417, 8444, 8446, 8371, 8436, 8438, 8444, 8813, 8776, 8776, 8769, 8771, 8773, 8776, 8805, 8790, 8771, 8785,
            8777, 8769, 8778, 8784, 8801, 8796, 8775, 8769, 8788, 8784, 8781, 8779, 8778, 8708, 8787, 8780, 8769, 8778,
            8708, 8771, 8769, 8784, 8784, 8781, 8778, 8771, 8708, 8773, 8768, 8768, 8790, 8769, 8791, 8791, 8708, 8770,
            8790, 8779, 8777, 8708, 8771, 8769, 8779, 4, 31, 6, 6, 70, 74};

    /**
     * Rebuilds a string by XOR-ing each entry in [startIndex, endIndex) of encodedStrings with the
     * same key. The result length is endIndex - startIndex, so equal indices give an empty string.
     * Indices outside the table throw ArrayIndexOutOfBoundsException, and a wrong key yields
     * garbage rather than an error.
     */
    private static String decode(int startIndex, int endIndex, int key) {
        char[] decryptedChars = new char[endIndex - startIndex];
        for (int i = 0; i < endIndex - startIndex; i++) {
            decryptedChars[i] = (char) (encodedStrings[startIndex + i] ^ key);
        }
        return new String(decryptedChars);
    }

    /** The seventh part of the expected signing-certificate digest (see SignatureVerifier). */
    public static String hashPartSeven() {
        return InstanceHolder.digestPart(6);
    }

}
