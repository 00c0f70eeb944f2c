// Stand-in for com.google.android.gms.location.LocationServices where the fused location client is
// asked for: that client lives in the Play services app, absent here. The stand-in client hands on
// to the platform's LocationManager (see FusedLocationProviderClient beside this file), and so
// does the settings client (LocationSettingsClient).
package standin.google;

import android.content.Context;

import com.google.android.gms.location.SettingsClient;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new LocationSettingsClient(context);
    }
}
