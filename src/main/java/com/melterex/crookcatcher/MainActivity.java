package com.melterex.crookcatcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melterex.crookcatcher.config.MySetPatternActivity;
import com.melterex.crookcatcher.utilities.AdManager;
import com.melterex.crookcatcher.utilities.BillingHelper;
import com.melterex.crookcatcher.utilities.BillingManager;
import com.melterex.crookcatcher.utilities.ErrorReporter;
import com.melterex.crookcatcher.utilities.TrialPrefsMigration;

import onboarding.OnboardingFragment;
import onboarding.OnboardingViewModel;

/**
 * The start: shows the onboarding until setup is finished, then the main screen (home, captures
 * and settings in a bottom navigation). It owns what its fragments share: the billing helper, the
 * onboarding view model and the ad manager.
 */
public class MainActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "com.melterex.crookcatcher_preferences";

    private SharedPreferences prefs;
    private BillingHelper billingHelper;
    private OnboardingViewModel onboardingViewModel;
    private BottomNavigationView bottomNavigation;
    private AdManager adManager;
    private com.melterex.crookcatcher.alert.CameraService cameraService;
    private boolean cameraServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which re-creates the fragments after a configuration change
        // (a new app language, for one), and the settings screen reads it there.
        billingHelper = new BillingHelper(this);
        billingHelper.setActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A factory is needed because the view model takes the billing helper. create runs only
        // when no view model is stored for this activity yet; after a recreation the stored one is
        // returned.
        onboardingViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new OnboardingViewModel(getApplication(), billingHelper);
            }
        }).get(OnboardingViewModel.class);
        // LiveData hands its latest value to every new observer, a recreated activity included.
        // Resetting the request to null before opening keeps the paywall from opening twice, and
        // the null check skips that reset value.
        onboardingViewModel.getPaywallRequest().observe(this, source -> {
            if (source == null) return;
            onboardingViewModel.getPaywallRequest().setValue(null);
            openUpgradeScreen(source);
        });
        TrialPrefsMigration.Companion.migrate(this);
        new BillingManager().checkPurchases(this);
        adManager = new AdManager(this);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });

        // Only on a fresh start. After a recreation the fragment manager restores the shown
        // fragment itself, so only the bar's visibility is set.
        if (savedInstanceState == null) {
            // The app lock applies only after setup. The main screen stays hidden until the
            // pattern result comes back.
            if (prefs.getBoolean("key_setup_complete", false) && prefs.getBoolean("key_app_lock", false)) {
                setMainScreenVisible(false);
                appLock.launch(new Intent(this, MySetPatternActivity.class).putExtra(MySetPatternActivity.EXTRA_CHECK, true));
            } else if (prefs.getBoolean("key_setup_complete", false)) {
                showMainScreen();
            } else {
                showOnboarding();
            }
        } else {
            setMainScreenVisible(prefs.getBoolean("key_setup_complete", false));
        }
    }

    /** The app lock (a Pro setting): the main screen shows once the stored pattern is tapped; back leaves the app. */
    private final ActivityResultLauncher<Intent> appLock = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Registration has to happen before the activity starts, which the field
                // initializer ensures. Any result but RESULT_OK ends the activity, back included.
                if (result.getResultCode() == RESULT_OK) showMainScreen();
                else finish();
            });

    private void showMainScreen() {
        openMainScreen();
        // This runs after openMainScreen because openMainScreen pops the back stack, which would
        // remove a capture detail opened earlier.
        openNotifiedCapture(getIntent());
        if (!WelcomeTo3Activity.wasShown(this)) startActivity(new Intent(this, WelcomeTo3Activity.class));
    }

    private void showOnboarding() {
        setMainScreenVisible(false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new OnboardingFragment())
                .commit();
    }

    /** Leaves the onboarding (or any screen) for the main screen's home tab. */
    public void openMainScreen() {
        setMainScreenVisible(true);
        adManager.initMobileAds();
        adManager.requestConsent(false);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Either branch ends in showTab(nav_home): directly, or through the item listener.
        if (bottomNavigation.getSelectedItemId() == R.id.nav_home) {
            showTab(R.id.nav_home);
        } else {
            bottomNavigation.setSelectedItemId(R.id.nav_home);
        }
    }

    private void setMainScreenVisible(boolean visible) {
        bottomNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Null when the theme has no action bar.
        if (getSupportActionBar() != null) {
            if (visible) getSupportActionBar().show();
            else getSupportActionBar().hide();
        }
    }

    /**
     * Each tab gets a fresh fragment tagged with its id as a string, and
     * NotificationHelper.getNavigator finds the settings by that tag. An unknown id changes
     * nothing.
     */
    private void showTab(int itemId) {
        Fragment fragment = null;
        if (itemId == R.id.nav_home) fragment = new app.ui.subscription.HomeFragment();
        if (itemId == R.id.nav_crooks) {
            fragment = new app.ui.subscription.CrooksFragment();
            // The binding starts with the first visit to the captures tab and lasts until
            // onDestroy.
            bindCameraService();
        }
        if (itemId == R.id.nav_settings) fragment = new app.settings.ConfigFragment();
        if (fragment == null) return;
        // Screens opened over a tab with openFragment are dropped, so they never reappear over
        // another tab.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(itemId))
                .commit();
    }

    /**
     * A tap on the new-captures notification starts this activity with the capture's path in an
     * extra (NotificationHelper.notifyNewCrooks): the captures tab opens with that capture.
     */
    private void openNotifiedCapture(Intent intent) {
        // Any String extra equal to a stored capture path counts, whatever its key, and the first
        // match wins.
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // A path that is no longer among the captures, deleted since the notification, opens
        // nothing.
        java.util.List<String> captures = com.melterex.crookcatcher.utilities.AppUtils.getAllFiles(this, true, true, true, false, false);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && captures.contains(value)) {
                // Selecting the tab commits the captures list first. The detail is then committed
                // after it on the back stack, so back returns to the list.
                bottomNavigation.setSelectedItemId(R.id.nav_crooks);
                Bundle args = new Bundle();
                args.putString("file", (String) value);
                app.belrimex.BelriMexFragment detail = new app.belrimex.BelriMexFragment();
                detail.setArguments(args);
                openFragment(detail, "BelriMexFragment");
                return;
            }
        }
    }

    /** Shows a screen over the current one; back returns to it. */
    public void openFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public Configuration getCurrentConfiguration() {
        return getResources().getConfiguration();
    }

    public SharedPreferences getSharedPrefs() {
        return prefs;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /** Opens the paywall; source names the place that asked for it. */
    public void openUpgradeScreen(String source) {
        // The event name carries the source, so a source of "settings" logs
        // "open_upgrade_screen_settings".
        ErrorReporter.logEvent(this, "open_upgrade_screen_" + source);
        openFragment(new PaywallFragment(), "upgrade");
    }

    public AdManager getAdManager() {
        return adManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resumeBanner();
    }

    @Override
    protected void onPause() {
        adManager.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adManager.release();
        // cameraConnection serves both bindings made in bindCameraService. cameraServiceBound is
        // set once either is requested.
        if (cameraServiceBound) unbindService(cameraConnection);
        super.onDestroy();
    }

    public OnboardingViewModel getOnboardingViewModel() {
        return onboardingViewModel;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location-settings dialog that the settings' geotagging opened (requests 1004/1005).
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A result that arrives while another screen is showing is dropped.
        if ((requestCode == 1004 || requestCode == 1005) && current instanceof app.settings.ConfigFragment) {
            ((app.settings.ConfigFragment) current).onLocationSettingsResult(resultCode);
        }
    }

    /** Leads to the settings and their alert sub-screens (ConfigFragment.showDeviceNotification). */
    public app.ui.subscription.NotificationHelper getNotificationHelper() {
        // A new helper is made on each call. It holds only the activity, so nothing carries over
        // between calls.
        return new app.ui.subscription.NotificationHelper(this);
    }

    /** The capture service while it is bound (it knows which captures still wait for a location), else null. */
    public com.melterex.crookcatcher.alert.CameraService getCameraService() {
        return cameraService;
    }

    /** Connects to the capture service (either kind) while it runs; binding doesn't start it. */
    private final android.content.ServiceConnection cameraConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
            // A binder of another type leaves cameraService as it was. With both services bound,
            // the one connected last is kept.
            if (service instanceof com.melterex.crookcatcher.alert.CameraService.CameraBinder) {
                cameraService = ((com.melterex.crookcatcher.alert.CameraService.CameraBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            // Callers of getCameraService must expect null here and before the first connection.
            cameraService = null;
        }
    };

    /** Once the captures tab is shown: the capture detail reads the geo queue of a running capture. */
    private void bindCameraService() {
        // The flag is set before binding, so later visits to the captures tab bind nothing more,
        // even if no service ever connects.
        if (cameraServiceBound) return;
        cameraServiceBound = true;
        // Flags 0, without BIND_AUTO_CREATE: onServiceConnected comes only for a service that is
        // already running or starts later.
        bindService(new Intent(this, com.melterex.crookcatcher.alert.CameraService.class), cameraConnection, 0);
        bindService(new Intent(this, com.melterex.crookcatcher.alert.CameraServiceWithMic.class), cameraConnection, 0);
    }

    /** Turns the device's location on: the system dialog of the location settings. */
    public class LocationHandler {
        public void enableLocation() {
            // 1004 is one of the request codes that onActivityResult passes to ConfigFragment.
            com.melterex.crookcatcher.alert.LocationService.checkLocationSettings(MainActivity.this, MainActivity.this, 1004);
        }
    }

    public LocationHandler getLocationHandler() {
        return new LocationHandler();
    }
}
