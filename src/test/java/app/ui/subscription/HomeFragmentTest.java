package app.ui.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.AdminReceiver;
import com.melterex.crookcatcher.ui.AdminActivateSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.time.Duration;
import java.util.Arrays;

/** The home screen as the user reaches it: MainActivity after the onboarding, with no network. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private Application app;
    private SharedPreferences prefs;
    private ComponentName admin;
    private ShadowDevicePolicyManager dpm;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = app.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        // apply updates the in-memory values at once, so the activity started afterwards sees
        // setup as complete.
        prefs.edit().putBoolean("key_setup_complete", true).apply();
        // No network: the remote message and the update card stay hidden, nothing is fetched
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        admin = new ComponentName(app, AdminReceiver.class);
        dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void comeBack() {
        // Pausing and resuming stands in for returning from a system screen. The screen rechecks
        // its state on resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void homeIsTheFirstTabAndShowsOnlyWhatTheStateCallsFor() {
        MainActivity activity = start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        AdminActivateSwitch sw = (AdminActivateSwitch) view(R.id.adminActivateSwitch);
        assertFalse(sw.isChecked());
        assertEquals(View.VISIBLE, view(R.id.home_card_about).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.home_card_help).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.home_card_uninstall).getVisibility());
        // None of the conditions behind these cards holds in the default state.
        for (int id : new int[]{R.id.home_card_website_message, R.id.home_card_update, R.id.home_card_permissions_missing,
                R.id.home_card_email, R.id.home_card_location, R.id.home_card_drive_settings, R.id.home_card_billing_issue,
                R.id.home_card_uninstall_notice, R.id.home_card_pro_offer}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void protectionSwitchAddsAndRemovesTheDeviceAdmin() {
        MainActivity activity = start();
        AdminActivateSwitch sw = (AdminActivateSwitch) view(R.id.adminActivateSwitch);

        sw.performClick();
        // With no admin active, the switch asks the system to add one, and the answer is seen only
        // after the resume.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user accepts on the system screen and comes back
        dpm.setActiveAdmin(admin);
        comeBack();
        assertTrue(sw.isChecked());
        assertTrue(sw.isEnabled());
        // One second of looper time lets the uninstall notice appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.home_card_uninstall_notice).getVisibility());

        // With the admin active, the switch removes it directly, with no system screen.
        sw.performClick();
        assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
        assertFalse(sw.isChecked());
    }

    @Test
    public void refusingOnTheSystemScreenLeavesProtectionOff() {
        start();
        AdminActivateSwitch sw = (AdminActivateSwitch) view(R.id.adminActivateSwitch);

        // No admin is set before coming back, which stands for the user refusing.
        sw.performClick();
        comeBack();

        assertFalse(sw.isChecked());
        assertTrue(sw.isEnabled());
        assertEquals(View.GONE, view(R.id.home_card_uninstall_notice).getVisibility());
    }

    @Test
    public void missingCameraPermissionCardAsksForItAndHidesOnceGranted() {
        // Pictures enabled without the camera permission is what shows the card.
        prefs.edit().putBoolean("key_picture_enabled", true).apply();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, view(R.id.home_card_permissions_missing).getVisibility());

        view(R.id.home_card_permissions_missing).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The card is rechecked on resume.
        comeBack();
        assertEquals(View.GONE, view(R.id.home_card_permissions_missing).getVisibility());
    }

    @Test
    public void emailCardShowsForANonGmailSenderAndOpensTheEmailSettings() {
        // Email sending with a sender outside gmail.com shows the card at once.
        prefs.edit().putBoolean("key_send_email", true).putString("key_email_sender_account", "me@example.com").apply();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, view(R.id.home_card_email).getVisibility());

        view(R.id.home_card_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notification_email", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
    }

    @Test
    public void emailCardStaysHiddenForAGmailSenderUntilAnIssueIsRecorded() {
        prefs.edit().putBoolean("key_send_email", true).putString("key_email_sender_account", "me@gmail.com").apply();
        start();
        assertEquals(View.GONE, view(R.id.home_card_email).getVisibility());

        // For a gmail sender, only a recorded issue shows the card.
        prefs.edit().putBoolean("key_email_issue_present", true).apply();
        comeBack();
        assertEquals(View.VISIBLE, view(R.id.home_card_email).getVisibility());
    }

    @Test
    public void locationOffCardOpensTheLocationSettingsAndHidesOnceLocationIsOn() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        prefs.edit().putBoolean("key_geotag", true).apply();
        // The location permission is granted, so only the location-off card can show and not the
        // permission card.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, view(R.id.home_card_location).getVisibility());
        assertEquals(View.GONE, view(R.id.home_card_location_permission_missing).getVisibility());

        view(R.id.home_card_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notification_device", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());

        // The device settings are a screen of the settings tab; the user turns location on and
        // goes back to the home tab
        shadowOf(lm).setLocationEnabled(true);
        // Selecting the home tab again brings the home screen back, which rechecks location.
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.home_card_location).getVisibility());
    }

    @Test
    public void uninstallCardRemovesTheAdminThenOpensTheSystemUninstall() {
        dpm.setActiveAdmin(admin);
        MainActivity activity = start();
        // Drops activities started on launch, so the next one found is the uninstall.
        shadowOf(activity).clearNextStartedActivities();

        view(R.id.home_card_uninstall).performClick();
        // One second of looper time covers the admin removal and the uninstall request after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertNotNull(uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // ACTION_DELETE on a package: URI opens the system uninstall for this app.
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
