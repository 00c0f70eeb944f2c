package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;

import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.MainActivityDisguise;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.config.MySetPatternActivity;
import com.melterex.crookcatcher.utilities.ErrorReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The main settings screen, opened from the main screen's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {

    /**
     * Shadow changes on this context, such as granted permissions, apply to the robot's activity
     * too.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Returns whichever dialog was shown last, so call it right after the action that opens the
     * expected one.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void recurringAlertsAreStoredWithADataWarning() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_recurring_alerts");
        assertTrue(SettingsRobot.prefs().getBoolean("key_recurring_alerts", false));
        // The stored flag alone is not enough; the data warning dialog must also be showing.
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void attemptCountIsStoredAndShownInTheBreakInSummary() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_failsnum");
        ListView choices = latestDialog().getListView();
        // Item index 2 is the third choice, stored as "3".
        shadowOf(choices).performItemClick(2);
        SettingsRobot.idle();
        assertEquals("3", SettingsRobot.prefs().getString("key_failsnum", null));
        Preference breakIn = robot.config().findPreference("key_detect_break_in");
        // Compares against English text, so it relies on the default locale.
        assertEquals("Take a picture after 3 failed attempts", String.valueOf(breakIn.getSummary()));
    }

    @Test
    public void freePlanRefusesProSwitchesAndShowsTheFreePlan() {
        SettingsRobot robot = new SettingsRobot(false);
        Preference plan = robot.config().findPreference("pref_current_plan");
        assertEquals("CrookCatcher Free", String.valueOf(plan.getSummary()));
        android.view.View row = robot.row("pref_current_plan");
        // On the free plan the spinner is hidden and the refresh button is shown.
        assertEquals(android.view.View.GONE, row.findViewById(com.melterex.crookcatcher.R.id.progressIndicator).getVisibility());
        assertEquals(android.view.View.VISIBLE, row.findViewById(com.melterex.crookcatcher.R.id.btnCurrentPlanRefresh).getVisibility());
        assertFalse(robot.config().findPreference("pref_manage_subscription").isEnabled());

        robot.tap("key_disguise_app");
        // The pro switch stays off and the upgrade screen opens instead.
        assertFalse(SettingsRobot.prefs().getBoolean("key_disguise_app", false));
        assertNotNull(robot.activity.getSupportFragmentManager().findFragmentByTag("upgrade"));
    }

    @Test
    public void restoreWithoutAStoreSaysSo() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("pref_restore_purchase");
        assertEquals(app.getString(com.melterex.crookcatcher.R.string.no_purchase_to_restore), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // offline, the device's network is what is missing
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        // Saved so the network can be restored before the next tap in this test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network means offline; restore then shows a dialog instead of a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        robot.tap("pref_restore_purchase");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        robot.tap("pref_upgrade_options");
        assertNotNull(robot.activity.getSupportFragmentManager().findFragmentByTag("upgrade"));
    }

    @Test
    public void analyticsOffStopsTheLog() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_analytics");
        assertFalse(SettingsRobot.prefs().getBoolean("key_analytics", true));
        // Cleared first, so only logs written after the opt-out are checked.
        ShadowLog.clear();
        ErrorReporter.logEvent(app, "after_opt_out");
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());
        // Turns analytics back on, its default.
        robot.tap("key_analytics");
    }

    @Test
    public void languageIsAppliedToTheApp() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_change_language");
        // Item index 2 selects Spanish, "es".
        shadowOf(latestDialog().getListView()).performItemClick(2);
        SettingsRobot.idle();
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // Android 13+ applies it as a configuration change, which makes the settings screen again.
        RuntimeEnvironment.setQualifiers("+es");
        // The qualifier change plus configurationChange rebuilds the activity with Spanish
        // resources, hence the title "Idioma".
        MainActivity recreated = robot.controller.configurationChange().get();
        ConfigFragment config = (ConfigFragment) recreated.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Idioma", String.valueOf(config.findPreference("key_change_language").getTitle()));
        // AppCompatDelegate holds the app locales statically, so they are cleared here for later
        // tests.
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void geotagOnWithPermissionAndLocation() {
        // Permission and location are set before the screen is built, so the tap switches geotag
        // on without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_geotag");
        assertTrue(((SwitchPreferenceCompat) robot.config().findPreference("key_geotag")).isChecked());
        assertTrue(SettingsRobot.prefs().getBoolean("key_geotag", false));
    }

    @Test
    public void geotagAsksForLocationAllTheTime() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_geotag");
        SwitchPreferenceCompat geotag = robot.config().findPreference("key_geotag");

        // The system asks; the user allows precise location, then "all the time".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow grant and the delivered result agree, so any later check of the permission
        // also passes.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(robot.activity).getLastRequestedPermission();
        robot.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        SettingsRobot.idle();
        // Confirming this dialog leads to the separate background-location request.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        request = shadowOf(robot.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
        robot.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        SettingsRobot.idle();
        assertTrue(geotag.isChecked());
    }

    @Test
    public void deniedLocationLeavesGeotagOff() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_geotag");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(robot.activity).getLastRequestedPermission();
        robot.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        SettingsRobot.idle();
        assertFalse(((SwitchPreferenceCompat) robot.config().findPreference("key_geotag")).isChecked());
        // The default of true means this passes only if false was actually stored.
        assertFalse(SettingsRobot.prefs().getBoolean("key_geotag", true));
    }

    @Test
    public void locationWarningCardsFollowTheirCause() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // commit writes synchronously, so the value is present before the screen is built.
        SettingsRobot.prefs().edit().putBoolean("key_geotag", true).commit();
        SettingsRobot robot = new SettingsRobot(false);
        assertNotNull(robot.config().findPreference("perm_error_pref"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the screen recheck which warning card applies.
        robot.controller.pause().resume();
        assertNull(robot.config().findPreference("perm_error_pref"));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        robot.controller.pause().resume();
        assertNotNull(robot.config().findPreference("perm_error_pref"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        robot.controller.pause().resume();
        // With permission granted but location off, the location card shows instead of the
        // permission card.
        assertNotNull(robot.config().findPreference("error_pref"));

        // The card opens the location settings; the user turns location on and comes back.
        robot.row("error_pref").findViewById(com.melterex.crookcatcher.R.id.card).performClick();
        SettingsRobot.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(robot.activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Location is turned on before the result arrives, as if the user did it in the settings
        // screen.
        shadowOf(robot.activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        SettingsRobot.idle();
        assertNull(robot.config().findPreference("error_pref"));
        assertTrue(((SwitchPreferenceCompat) robot.config().findPreference("key_geotag")).isChecked());
    }

    @Test
    public void disguiseSwapsTheLauncherEntry() {
        // With true the disguise switch opens a confirmation dialog; with false it opens the
        // upgrade screen.
        SettingsRobot robot = new SettingsRobot(true);
        PackageManager pm = app.getPackageManager();
        robot.tap("key_disguise_app");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        assertTrue(SettingsRobot.prefs().getBoolean("key_disguise_app", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, MainActivityDisguise.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
        // the app's own links (notifications, welcome screen) open the entry that is enabled
        assertEquals(MainActivityDisguise.class, com.melterex.crookcatcher.utilities.AppUtils.getMainActivityClass(app));

        // Turning it off needs no confirmation and swaps the entries back.
        robot.tap("key_disguise_app");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, MainActivityDisguise.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
    }

    @Test
    public void cancelledDisguiseLeavesTheAppAsItIs() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("key_disguise_app");
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SettingsRobot.idle();
        assertFalse(((SwitchPreferenceCompat) robot.config().findPreference("key_disguise_app")).isChecked());
        // The default of true means this passes only if false was actually stored.
        assertFalse(SettingsRobot.prefs().getBoolean("key_disguise_app", true));
    }

    @Test
    public void privacyOptionsShowOnlyWhereGdprApplies() {
        // No SIM country hides the option; a "de" SIM shows it on a newly built screen.
        assertFalse(new SettingsRobot(false).config().findPreference("pref_GDPR_settings").isVisible());
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("de");
        SettingsRobot robot = new SettingsRobot(false);
        assertTrue(robot.config().findPreference("pref_GDPR_settings").isVisible());
        robot.tap("pref_GDPR_settings");
    }

    @Test
    public void appLockOpensThePatternScreen() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("key_app_lock");
        Intent started = shadowOf(robot.activity).getNextStartedActivity();
        assertEquals(MySetPatternActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void uninstallOpensTheSystemUninstaller() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("pref_uninstall");
        // With analytics on (the default), the reasons are asked first
        android.widget.LinearLayout reasons = latestDialog().findViewById(com.melterex.crookcatcher.R.id.checkbox_container);
        ((android.widget.CheckBox) reasons.getChildAt(0)).setChecked(true);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        // Started from the application, with data whose scheme-specific part is the package name.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getData().getSchemeSpecificPart());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void proBadgeTallerThanTheTextMakesTheLineAsTallAsTheBadge() {
        app.ui.CenteredImageSpan badge = new app.ui.CenteredImageSpan(app, com.melterex.crookcatcher.R.drawable.pro_badge_16dp);
        android.graphics.Paint paint = new android.graphics.Paint();
        // At text size 8 the 16 dp badge is taller than the text, so the line height must match
        // the badge.
        paint.setTextSize(8);
        android.graphics.Paint.FontMetricsInt line = new android.graphics.Paint.FontMetricsInt();
        badge.getSize(paint, " ", 0, 1, line);
        assertEquals(badge.getDrawable().getBounds().height(), line.bottom - line.top);
    }

    @Test
    public void deviceNotificationOpensFromElsewhere() {
        SettingsRobot robot = new SettingsRobot(false);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) robot.activity.findViewById(com.melterex.crookcatcher.R.id.bottom_navigation))
                .setSelectedItemId(com.melterex.crookcatcher.R.id.nav_home);
        SettingsRobot.idle();
        ConfigFragment.showDeviceNotification(robot.activity);
        SettingsRobot.idle();
        assertEquals(DeviceNotificationFragment.class, robot.current().getClass());
        // Compares against English text, so it relies on the default locale.
        assertEquals("Notification", robot.activity.getTitle().toString());
    }
}
