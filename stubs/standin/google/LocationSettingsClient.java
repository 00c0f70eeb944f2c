// Stand-in for Play services' location-settings check (com.google.android.gms.location.SettingsClient),
// which is answered by the Play services app, absent here. It answers from the platform's
// LocationManager: satisfied while location is on; otherwise "resolution required", whose
// resolution is the system's location settings screen (the app gets its result back as from the
// Play services dialog).
package standin.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

final class LocationSettingsClient implements SettingsClient {

    private final Context context;

    LocationSettingsClient(Context context) {
        this.context = context;
    }

    @Override
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored: only whether location is on is checked, where Play services also
        // weighs the requested priority.
        LocationManager manager = context.getSystemService(LocationManager.class);
        if (manager != null && manager.isLocationEnabled()) {
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)));
    }

    @Override
    public Task<Boolean> isGoogleLocationAccuracyEnabled() {
        // A fixed false here, unlike Play services, which reports the real setting.
        return Tasks.forResult(false);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }
}
