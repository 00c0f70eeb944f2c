package com.melterex.crookcatcher.alert;

import androidx.preference.PreferenceManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.melterex.crookcatcher.utilities.AppUtils;

import standin.google.FusedLocationProviderClient;
import standin.google.LocationServices;

/**
 * Bound and started foreground service that collects a location fix and broadcasts it once, then
 * stops itself.
 */
public class LocationService extends Service {

    /**
     * Asks for updates every 1000 ms, at most every 500 ms, with high accuracy. The same static
     * request is used by checkLocationSettings.
     */
    private static final LocationRequest locationRequest = LocationRequest
            .create().setInterval(1000).setFastestInterval(500)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private final IBinder binder = new LocationBinder();
    /**
     * True from onCreate until onDestroy, readable without binding.
     */
    public static boolean running = false;
    private Location latestLocation = null;
    /**
     * Most recent fix from update callbacks. It is preferred over the last known location when
     * finishing.
     */
    private Location bestLocation = null;
    private Handler handler = new Handler();

    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private static short[] charTable = {7912, 7915, 7911, 7909, 7920, 7917, 7915, 7914, 7850, 7926, 7905, 7911, 7905, 7917, 7922, 7905, 7904, 8856, 8859, 8855, 8853, 8832, 8861, 8859, 8858, 3625, 3594, 3590, 3588, 3601, 3596, 3594, 3595, 3653, 3601, 3596, 3592, 3584, 3594, 3600, 3601, 3653, 3607, 3584, 3588, 3590, 3597, 3584, 3585, 3657, 3653, 3591, 3607, 3594, 3588, 3585, 3590, 3588, 3606, 3601, 3653, 3588, 3595, 3585, 3653, 3606, 3601, 3594, 3605, 3638, 3584, 3593, 3587, 8520, 8555, 8551, 8549, 8560, 8557, 8555, 8554, 8535, 8545, 8566, 8562, 8557, 8551, 8545, 8367, 8329, 8339, 8340, 8349, 8410, 8342, 8347, 8329, 8334, 8410, 8342, 8341, 8345, 8347, 8334, 8339, 8341, 8340, 8969, 8966, 8972, 8986, 8967, 8961, 8972, 9030, 8984, 8973, 8986, 8965, 8961, 8987, 8987, 8961, 8967, 8966, 9030, 9001, 9003, 9003, 9005, 9019, 9019, 9015, 9006, 8993, 8998, 9005, 9015, 8996, 8999, 9003, 9001, 9020, 8993, 8999, 8998, 3292, 3283, 3289, 3279, 3282, 3284, 3289, 3219, 3277, 3288, 3279, 3280, 3284, 3278, 3278, 3284, 3282, 3283, 3219, 3324, 3326, 3326, 3320, 3310, 3310, 3298, 3326, 3314, 3324, 3311, 3310, 3320, 3298, 3313, 3314, 3326, 3324, 3305, 3316, 3314, 3315, 6600, 6596, 6598, 6533, 6595, 6602, 6617, 6623, 6606, 6604, 6533, 6600, 6617, 6596, 6596, 6592, 6600, 6602, 6623, 6600, 6595, 6606, 6617, 6644, 6619, 6617, 6606, 6605, 6606, 6617, 6606, 6597, 6600, 6606, 6616, 2724, 2730, 2742, 2704, 2728, 2730, 2720, 2747, 2734, 2728, 28678, 28681, 28675, 28693, 28680, 28686, 28675, 28745, 28695, 28674, 28693, 28682, 28686, 28692, 28692, 28686, 28680, 28681, 28745, 28710, 28708, 28708, 28706, 28724, 28724, 28728, 28705, 28718, 28713, 28706, 28728, 28715, 28712, 28708, 28710, 28723, 28718, 28712, 28713, 24930, 24941, 24935, 24945, 24940, 24938, 24935, 24877, 24947, 24934, 24945, 24942, 24938, 24944, 24944, 24938, 24940, 24941, 24877, 24898, 24896, 24896, 24902, 24912, 24912, 24924, 24896, 24908, 24898, 24913, 24912, 24902, 24924, 24911, 24908, 24896, 24898, 24919, 24906, 24908, 24909, -18332, -18361, -18357, -18359, -18340, -18367, -18361, -18362, -18309, -18355, -18342, -18338, -18367, -18357, -18355, -18114, -18147, -18159, -18157, -18170, -18149, -18147, -18148, -18143, -18153, -18176, -18172, -18149, -18159, -18153, -18084, -18147, -18148, -18122, -18153, -18175, -18170, -18176, -18147, -18165, -18086, -18085};

    private static String decode(int start, int end, int key) {
        char ac[] = new char[end - start];
        for (int i = 0; i < end - start; i++)
            ac[i] = (char) (charTable[start + i] ^ key);
        return new String(ac);
    }

    /**
     * Either of the two permissions is enough to request updates.
     */
    @SuppressLint("MissingPermission")
    protected void startLocationUpdates(Context context) {

        // Request location updates if already user have granted location runtime permissions...
        if (ContextCompat.checkSelfPermission(this,
                decode(107, 146, 9064)) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                decode(146, 187, 3261)) == PackageManager.PERMISSION_GRANTED) {

            // Callbacks are delivered on the calling thread's looper, which is the main looper
            // when called from onCreate.
            locationClient.requestLocationUpdates(locationRequest,
                    locationCallback, Looper.myLooper());

        } else {

            // Don't even try to request location if user has not granted access.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(decode(222, 232, 2767), false).apply();
            // A null location is still broadcast, so receivers are not left waiting before the
            // service stops.
            broadcastLocation(null);
            stopSelf();
        }
    }


    private void stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback);
    }

    /** The action of the location broadcast, for its receivers. */
    public static String getLocationAction() {
        return decode(0, 17, 7812);
    }

    /** The extra of the location broadcast that holds the fix. */
    public static String getLocationExtra() {
        return decode(17, 25, 8916);
    }

    /**
     * The extra may hold null when no fix is available.
     */
    private void broadcastLocation(Location location) {
        Intent intent = new Intent(decode(0, 17, 7812));
        intent.putExtra(decode(17, 25, 8916), location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Only RESOLUTION_REQUIRED leads to action, a dialog shown on activity. Success and other
     * status codes do nothing.
     */
    public static void checkLocationSettings(Context context, Activity activity, int requestCode) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context)
                .checkLocationSettings(builder.build());

        task.addOnCompleteListener(completedTask -> {
            try {
                LocationSettingsResponse response = completedTask.getResult(ApiException.class);
                // All location settings are satisfied. The client can initialize location
                // requests here.
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the
                        // user a dialog.
                        try {
                            // Cast to a resolvable exception.
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(activity, requestCode);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        } catch (ClassCastException e) {
                            // Ignore, should be an impossible error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * A null last known location is ignored, so an earlier value is kept.
     */
    private void updateLatestLocation(Location location) {
        if (location != null) {
            latestLocation = location;
        }
    }

    /**
     * Runs 15000 ms after creation when no fix was accurate enough. A last known location is the
     * fallback when updates gave nothing.
     */
    private void finishWithLocation() {
        final String msg = decode(25, 73, 3685);
        final String tag = decode(73, 88, 8452);
        Log.v(tag, msg);
        if (bestLocation == null && latestLocation != null) {
            Log.i(tag, decode(88, 107, 8442));
            bestLocation = latestLocation;
        }
        broadcastLocation(bestLocation);
        stopSelf();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.startAsForeground(this);

        running = true;
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            private static short[] callbackCharTable = {-25043, -25074, -25086, -25088, -25067, -25080, -25074, -25073, -25023, -25068,
                    -25071, -25083, -25088, -25067, -25084, -25023, -24997, -25023, -25088, -25086, -25086, -25068,
                    -25069, -25088, -25086, -25064, -25023, -24996, -25023, -26291, -26258, -26270, -26272, -26251,
                    -26264, -26258, -26257, -26286, -26268, -26253, -26249, -26264, -26270, -26268};

            private static String decodeCallback(int start, int end, int key) {
                char ac[] = new char[end - start];
                for (int i = 0; i < end - start; i++)
                    ac[i] = (char) (callbackCharTable[start + i] ^ key);
                return new String(ac);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each update replaces the previous fix, so the latest one wins even if it is less
                // accurate.
                bestLocation = locationResult.getLastLocation();
                String message = decodeCallback(0, 29, -24991) + bestLocation.getAccuracy();
                Log.i(decodeCallback(29, 44, -26367), message);
                // Accuracy is in metres. A fix within 8 m ends the search early.
                if (bestLocation.getAccuracy() <= 8) {
                    broadcastLocation(bestLocation);
                    stopSelf();
                }
            }
        };

        // Without either permission the method returns before the timer and updates are set up.
        if (ContextCompat.checkSelfPermission(this,
                decode(232, 271, 28775)) != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                        decode(271, 312, 24835)) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient.getLastLocation().addOnSuccessListener( location -> updateLatestLocation(location));


        // Upper bound on the search. This callback is cancelled in onDestroy.
        handler.postDelayed(() -> finishWithLocation(), 15000);

        startLocationUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.startAsForeground(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(decode(312, 327, -18392), decode(327, 354, -18062));
        running = false;
        // Removes the pending finish so nothing is broadcast after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        stopLocationUpdates();
    }

}
