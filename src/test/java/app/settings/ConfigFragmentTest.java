package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {

    @Test
    public void recurringAlertsSwitchIsStored() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("key_recurring_alerts");
        SwitchPreferenceCompat sw = robot.config().findPreference("key_recurring_alerts");
        assertTrue(sw.isChecked());
        assertTrue(SettingsRobot.prefs().getBoolean("key_recurring_alerts", false));
    }
}
