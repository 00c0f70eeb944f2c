package app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app on its main screen, opens the settings tab and taps rows as a user would. */
class SettingsRobot {

    /**
     * The file the preference screens read and write by default, named after the package.
     */
    static SharedPreferences prefs() {
        return ApplicationProvider.<Context>getApplicationContext()
                .getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** pro: the test's own paid state (the store itself answers unpaid). */
    SettingsRobot(boolean pro) {
        // Committed synchronously before the activity is built, so the main screen starts with
        // setup done and with this paid state.
        prefs().edit().putBoolean("key_setup_complete", true).putBoolean("key_pro", pro).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment current() {
        // Runs any committed but pending transaction so that findFragmentById sees the screen just
        // opened.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    ConfigFragment config() {
        return (ConfigFragment) current();
    }

    /** Taps the row of the preference with this key on the screen now showing. */
    void tap(String key) {
        row(key).performClick();
        idle();
    }

    /** The view of the row of the preference with this key on the screen now showing. */
    View row(String key) {
        idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) current();
        RecyclerView list = screen.getListView();
        // The position is negative when the key is not on the screen now showing, and that fails
        // with the key named.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (position < 0) throw new AssertionError("no row " + key);
        // RecyclerView binds only rows that are laid out. The list scrolls and idles first, so the
        // holder exists. When it does not, the message gives the list's size and state.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("row " + key + " at " + position + " not laid out; list " + list.getWidth() + "x" + list.getHeight() + " children " + list.getChildCount() + " attached " + list.isAttachedToWindow());
        return holder.itemView;
    }

    void back() {
        // Goes through the dispatcher, so the activity's own back handling runs and pops the
        // sub-screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }
}
