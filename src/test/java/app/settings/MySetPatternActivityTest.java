package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.preference.SwitchPreferenceCompat;

import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.config.MySetPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app-lock pattern, set from the settings' app-lock switch and asked for at the start. */
@RunWith(RobolectricTestRunner.class)
public class MySetPatternActivityTest {

    /**
     * Taps the grid children by index, then pattern_next, then drains the main looper so the
     * step's outcome is shown before the test asserts.
     */
    private static void draw(MySetPatternActivity activity, int... cells) {
        GridLayout grid = activity.findViewById(R.id.pattern_grid);
        for (int cell : cells) grid.getChildAt(cell).performClick();
        activity.findViewById(R.id.pattern_next).performClick();
        SettingsRobot.idle();
    }

    /**
     * Tapping the app-lock row starts the pattern screen. Its started intent is reused, so the
     * activity gets the same extras the settings screen sent. If no activity was started, the
     * intent is null.
     */
    private static ActivityController<MySetPatternActivity> openFromSettings(SettingsRobot robot) {
        robot.tap("key_app_lock");
        Intent intent = shadowOf(robot.activity).getNextStartedActivity();
        return Robolectric.buildActivity(MySetPatternActivity.class, intent).setup();
    }

    private static boolean lockSwitch(SettingsRobot robot) {
        // Pauses and resumes the settings activity before reading the switch, as happens on
        // returning from the pattern screen.
        robot.controller.pause().resume();
        return ((SwitchPreferenceCompat) robot.config().findPreference("key_app_lock")).isChecked();
    }

    @Test
    public void patternIsSetAndConfirmed() {
        SettingsRobot robot = new SettingsRobot(true);
        MySetPatternActivity pattern = openFromSettings(robot).get();
        // The same four cells are drawn twice: the first draw sets the pattern and the second
        // confirms it.
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 5);
        assertTrue(pattern.isFinishing());
        assertNotNull(SettingsRobot.prefs().getString("key_app_lock_pattern", null));
        assertTrue(lockSwitch(robot));
    }

    @Test
    public void wrongConfirmationOrShortPatternIsNotStored() {
        SettingsRobot robot = new SettingsRobot(true);
        MySetPatternActivity pattern = openFromSettings(robot).get();
        TextView message = pattern.findViewById(R.id.pattern_message);
        // Three cells give pattern_too_short, while four are accepted below.
        draw(pattern, 0, 1, 2);
        assertEquals(pattern.getString(R.string.pattern_too_short), message.getText().toString());
        draw(pattern, 0, 1, 2, 5);
        // Differs from the first draw only in its last cell, so the confirmation fails and nothing
        // is stored.
        draw(pattern, 0, 1, 2, 6);
        assertEquals(pattern.getString(R.string.pattern_mismatch), message.getText().toString());
        assertFalse(pattern.isFinishing());
        assertNull(SettingsRobot.prefs().getString("key_app_lock_pattern", null));
    }

    @Test
    public void withTheLockOnTheStartOpensOnlyWithThePattern() {
        SettingsRobot robot = new SettingsRobot(true);
        MySetPatternActivity set = openFromSettings(robot).get();
        draw(set, 0, 4, 8, 5);
        draw(set, 0, 4, 8, 5);

        // back on the pattern leaves the app
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // With a pattern stored, the main screen asks for it for a result and shows no fragment
        // until it is answered.
        Intent ask = shadowOf(start.get()).getNextStartedActivityForResult().intent;
        assertNull(start.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // The result is handed back by hand because each activity here is built on its own.
        shadowOf(start.get()).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(start.get().isFinishing());

        start = Robolectric.buildActivity(MainActivity.class).setup();
        ask = shadowOf(start.get()).getNextStartedActivityForResult().intent;
        // Built from the main screen's intent, so this instance checks the pattern instead of
        // setting it.
        MySetPatternActivity check = Robolectric.buildActivity(MySetPatternActivity.class, ask).setup().get();
        draw(check, 0, 4, 8, 6);
        assertEquals(check.getString(R.string.pattern_wrong), ((TextView) check.findViewById(R.id.pattern_message)).getText().toString());
        assertFalse(check.isFinishing());
        draw(check, 0, 4, 8, 5);
        assertTrue(check.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(check).getResultCode());
        shadowOf(start.get()).receiveResult(ask, android.app.Activity.RESULT_OK, null);
        SettingsRobot.idle();
        assertTrue(start.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof app.ui.subscription.HomeFragment);
        assertTrue(SettingsRobot.prefs().getBoolean("key_app_lock", false));
    }

    @Test
    public void leavingWithoutAPatternTurnsTheLockOff() {
        SettingsRobot robot = new SettingsRobot(true);
        ActivityController<MySetPatternActivity> pattern = openFromSettings(robot);
        // Back is pressed and then the activity is paused, so the lock is expected to be off only
        // after the pause.
        pattern.get().getOnBackPressedDispatcher().onBackPressed();
        pattern.pause();
        assertFalse(SettingsRobot.prefs().getBoolean("key_app_lock", true));
        assertFalse(lockSwitch(robot));
    }
}
