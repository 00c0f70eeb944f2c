package info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import app.ui.subscription.HomeFragment;

import com.google.android.material.tabs.TabLayout;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.AdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** About and Help as the home screen's cards open them. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Setup counts as done, so MainActivity opens the home screen rather than the onboarding.
        app.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("key_setup_complete", true).apply();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Runs what the clicks posted, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void aboutCardOpensTheAboutTabsAndBackReturnsHome() {
        activity.findViewById(R.id.home_card_about).performClick();
        idle();

        assertTrue(shown() instanceof AboutFragment);
        assertEquals("v3.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Three tabs, with Help second.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Help", tabs.getTabAt(1).getText().toString());
        assertEquals(app.getString(R.string.about), activity.getSupportActionBar().getTitle().toString());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertTrue(((ViewGroup) activity.findViewById(R.id.about_credits_code_holder)).getChildCount() > 0);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown() instanceof HomeFragment);
        // Back also takes the About title away.
        assertFalse(app.getString(R.string.about).equals(activity.getSupportActionBar().getTitle().toString()));
    }

    @Test
    public void helpCardListsTheTopicsAndItsUninstallRemovesTheAdmin() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);

        activity.findViewById(R.id.home_card_help).performClick();
        idle();

        assertTrue(shown() instanceof HelpFragment);
        ViewGroup topics = activity.findViewById(R.id.layout);
        // Five help topics. The first topic's button is the uninstall.
        assertEquals(5, topics.getChildCount());

        // Clears earlier starts, so the next started activity is the one the click opens.
        shadowOf(activity).clearNextStartedActivities();
        topics.getChildAt(0).findViewById(R.id.button).performClick();
        // The admin is removed as soon as the button is tapped, before the uninstall screen opens.
        assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
        // The uninstall screen is started only after a delay, so 3 s of main looper time is run
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
    }
}
