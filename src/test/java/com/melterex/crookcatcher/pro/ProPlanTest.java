package com.melterex.crookcatcher.pro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.PaywallFragment;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.WelcomeTo3Activity;
import com.melterex.crookcatcher.utilities.BillingHelper;
import com.melterex.crookcatcher.utilities.TrialReminderWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The free/Pro split as the user meets it from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProPlanTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    private SharedPreferences prefs() {
        // This is the default preferences file of the package, the one the settings screen reads
        // and writes.
        return context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
    }

    private MainActivity startMain() {
        // commit writes synchronously, so the flag is in place before MainActivity is built.
        prefs().edit().putBoolean("key_setup_complete", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the fragment transactions and posts queued during setup.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private void openTab(MainActivity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        // The tab's fragment is committed through the main looper, so it exists only after the
        // idle.
        shadowOf(getMainLooper()).idle();
    }

    private boolean paywallShown(MainActivity activity) {
        // The paywall may still sit in a pending transaction; idling first avoids a false
        // negative.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("upgrade") instanceof PaywallFragment;
    }

    private SwitchPreferenceCompat breakInSwitch(MainActivity activity) {
        openTab(activity, R.id.nav_settings);
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null if the key is missing from the settings screen.
        return settings.findPreference("key_detect_break_in");
    }

    @Test
    public void freshInstallIsFreeWithAdsAndProOffers() {
        MainActivity activity = startMain();

        assertFalse(BillingHelper.hasProAccess(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView_container).getVisibility());
        TextView card = activity.findViewById(R.id.cardview_adView_premium_unlock_tv);
        assertEquals(activity.getString(R.string.pro_ad), card.getText().toString());

        activity.findViewById(R.id.cardview_adView_premium_unlock).performClick();
        assertTrue(paywallShown(activity));

        // A Pro row of the settings leads to the paywall and keeps its value
        activity.getSupportFragmentManager().popBackStack();
        SwitchPreferenceCompat breakIn = breakInSwitch(activity);
        boolean before = breakIn.isChecked();
        breakIn.performClick();
        // On the free plan the click must not toggle the switch.
        assertEquals(before, breakIn.isChecked());
        assertTrue(paywallShown(activity));
    }

    @Test
    public void proStateHidesAdsAndUnlocksProRows() {
        prefs().edit().putBoolean("key_pro", true).commit();
        MainActivity activity = startMain();

        assertEquals(View.GONE, activity.findViewById(R.id.adView_container).getVisibility());

        SwitchPreferenceCompat breakIn = breakInSwitch(activity);
        boolean before = breakIn.isChecked();
        breakIn.performClick();
        // With key_pro set before start, the click toggles the switch and no paywall appears.
        assertEquals(!before, breakIn.isChecked());
        assertFalse(paywallShown(activity));
    }

    @Test
    public void homeOfferOpensThePaywall() {
        MainActivity activity = startMain();

        activity.getOnboardingViewModel().showPaywall("home_card_offer", false);

        assertTrue(paywallShown(activity));
    }

    /**
     * Robolectric starts no WorkManager: it is started here in the app's own process, on a clock
     * that runs passed[0] ms ahead, so that days can pass.
     */
    private WorkManager startWorkManager(long[] passed) throws Exception {
        // A WorkManager of an earlier test (of this sandbox) is let go first
        WorkManagerImpl.setDelegate(null);
        // sDefaultInstance is private and static. It is cleared by reflection so that initialize
        // does not throw on an instance that already exists.
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        // WorkManager schedules only in its default process, so the process name must equal the
        // package name.
        ShadowApplication.setProcessName(context.getPackageName());
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(context.getPackageName())
                .setClock(() -> System.currentTimeMillis() + passed[0]).build());
        return WorkManager.getInstance(context);
    }

    private List<WorkInfo> pendingWork(WorkManager workManager) throws Exception {
        // get() blocks until the query has run.
        return workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
    }

    @Test
    public void trialReminderIsScheduledAndPostsItsNotification() throws Exception {
        long[] passed = {0};
        WorkManager workManager = startWorkManager(passed);
        // The trial ends in 3 days.
        long trialEnd = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);

        TrialReminderWorker.Companion.scheduleReminder(context, trialEnd);

        List<WorkInfo> pending = pendingWork(workManager);
        assertEquals(1, pending.size());
        // The reminder is due 2 days before the trial ends, i.e. 1 day from now, with a tolerance
        // of one minute.
        assertEquals(trialEnd - TimeUnit.DAYS.toMillis(2), pending.get(0).getNextScheduleTimeMillis(), 60_000);

        // 1 day and 1 minute: just past the due time.
        passed[0] = TimeUnit.DAYS.toMillis(1) + 60_000;
        // Also advances the looper clock, so delayed main-thread tasks become due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(passed[0]));
        WorkInfo.State state = null;
        // Waits up to 100 × 50 ms = 5 s for the worker thread to finish.
        for (int i = 0; i < 100 && state != WorkInfo.State.SUCCEEDED; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            state = workManager.getWorkInfoById(pending.get(0).getId()).get().getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1011);
        assertEquals(context.getString(R.string.notification_free_trial_reminder_title),
                shadowOf(reminder).getContentTitle().toString());
    }

    @Test
    public void trialReminderIsCancelledWhenTheTrialEndsAndSkippedWhenTooLate() throws Exception {
        WorkManager workManager = startWorkManager(new long[]{0});

        // A 7-day trial puts the reminder 5 days ahead, so it is queued.
        TrialReminderWorker.Companion.scheduleReminder(context, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7));
        assertEquals(1, pendingWork(workManager).size());
        TrialReminderWorker.Companion.cancel(context);
        assertTrue(pendingWork(workManager).isEmpty());

        // A 1-day trial puts the reminder 1 day in the past, so nothing is queued.
        TrialReminderWorker.Companion.scheduleReminder(context, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        assertTrue(pendingWork(workManager).isEmpty());
    }

    @Test
    public void welcomeScreenShowsOnceAndLeadsToTheMainScreen() {
        MainActivity first = startMain();
        // The welcome screen opens on the first start even though key_setup_complete is set.
        Intent welcomeIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeTo3Activity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeTo3Activity welcome = Robolectric.buildActivity(WelcomeTo3Activity.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.button).performClick();
        Intent mainIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // The welcome screen finishes itself, so Back does not return to it.
        assertTrue(welcome.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // The second start opens nothing further: the welcome screen shows only once.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void integrityCheckHidesTheScreenOnAForeignCertificate() {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // A certificate other than the app's own, set before the start so the check sees it from
        // the beginning.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        MainActivity activity = startMain();
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The screen stays visible at start; it is hidden only when the crooks tab opens.
        assertEquals(View.VISIBLE, screen.getVisibility());

        openTab(activity, R.id.nav_crooks);

        assertEquals(View.GONE, screen.getVisibility());
    }
}
