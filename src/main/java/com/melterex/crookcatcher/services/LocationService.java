package com.melterex.crookcatcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Sends fused locations as "location.received" local broadcasts. It keeps a count of clients from
 * add (101) and remove (102) requests. It stops when the count is zero after a remove or a fix, or
 * when the timeout fires.
 */
public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    // location request params
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(1000)
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private Location mCurrentLocation;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Only the size is used. Each entry just counts one client.
     */
    private ArrayList<Integer> connectedClients = new ArrayList<>();

    private Handler timeoutHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v("LocationService", "LocationService.onCreate()");

        buildGoogleApiClient();

        mGoogleApiClient.connect();

        // set timeout to get a location
        SharedPreferences sp = getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        // The timeout preference is in seconds, stored as a string: the default "20" gives 20 *
        // 1000 = 20000 ms. A non-numeric value throws NumberFormatException. On timeout the last
        // location is sent with WAIT_FOR_BETTER false so clients stop waiting.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v("LocationService", "Location timeout reached, broadcast and stopSelf");

                broadcastLocationToClient(mCurrentLocation, false);

                stopSelf();
            }
        }, Integer.parseInt(sp.getString("key_locationTimeout", "20")) * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v("LocationService", "LocationService.onStartCommand()");

        if(intent.getExtras() != null)
        {
            // A missing "status" reads as 0, which matches neither code, so nothing changes.
            int state = intent.getExtras().getInt("status");

            if (state == 101) // 101 = add
            {
                connectedClients.add(1000);

                Log.v("LocationService", "Client added to list. Size = " + connectedClients.size());
            }
            else if (state == 102) // 102 = remove
            {
                // With no clients, remove(0) would throw IndexOutOfBoundsException, so extra
                // removes are only logged.
                if(connectedClients.size() > 0) {
                    connectedClients.remove(0);

                    Log.v("LocationService", "Client removed from list. Size = " + connectedClients.size());
                } else {
                    Log.v("LocationService", "Client requested to be removed from list, but list size is already 0");
                }

                // only stop through request if a client asks for it. otherwise we have no way of
                // resetting connectedClients if someone has omitted to decrement at some point
                stopIfNoClients();
            }

        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v("LocationService", "LocationService.onDestroy()");

        // Drops the pending timeout so it cannot broadcast or stop after destruction.
        timeoutHandler.removeCallbacksAndMessages(null);

        mGoogleApiClient.disconnect();
        Log.v("LocationService", "Disconnecting api client in onDestroy()");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("LocationService", "Location client connected");

        // getLastLocation can return null. The broadcast is sent anyway, with a null LOCATION
        // extra.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        // WAIT_FOR_BETTER true because a cached fix may be stale and live updates follow.
        broadcastLocationToClient(mCurrentLocation, true);

        startLocationUpdates();

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("LocationService", "Location client disconnected due to error");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.e("LocationService", "Location connection failed with error " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {

        mCurrentLocation = location;

        broadcastLocationToClient(mCurrentLocation, true);

        // A fix with no registered clients stops the service, for example when it was started
        // without an add request.
        stopIfNoClients();
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, LOCATION_REQUEST, this);
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    private void broadcastLocationToClient(Location location, boolean waitForBetter)
    {
        Intent intent = new Intent("location.received");
        intent.putExtra("LOCATION", location);
        intent.putExtra("WAIT_FOR_BETTER", waitForBetter);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void stopIfNoClients(){
        // stop when no clients remain
        if(connectedClients.size() == 0) {
            Log.v("LocationService", "LocationService has no more clients, stopping itself");
            stopSelf();
        }
    }

}
