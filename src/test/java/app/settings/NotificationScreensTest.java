package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;

import com.melterex.crookcatcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The alert e-mail screen, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    @Test
    public void recipientIsSavedWhereTheSenderReadsIt() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("notification_email");
        robot.tap("key_email_sender_recipient");
        // The recipient row opens a dialog whose field is R.id.editText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("owner@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        assertFalse(dialog.isShowing());
        assertEquals("owner@example.org", SettingsRobot.prefs().getString("key_email_sender_recipient", null));
        // the row shows the saved address
        android.widget.TextView summary = robot.row("key_email_sender_recipient").findViewById(android.R.id.summary);
        assertEquals(android.view.View.VISIBLE, summary.getVisibility());
        assertEquals("owner@example.org", summary.getText().toString());
    }

    @Test
    public void invalidRecipientKeepsTheDialogOpen() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("notification_email");
        robot.tap("key_email_sender_recipient");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("a@x.org, b@x.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(null, SettingsRobot.prefs().getString("key_email_sender_recipient", null));
    }

    @Test
    public void severalRecipientsLogOnlyTheFirstProvider() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("notification_email");
        robot.tap("key_email_sender_recipient");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("a@x.org,owner@y.org");
        // Cleared just before the save, so only this save's log lines are checked.
        ShadowLog.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("a@x.org,owner@y.org", SettingsRobot.prefs().getString("key_email_sender_recipient", null));
        String logged = ShadowLog.getLogsForTag("ErrorReporter").toString();
        // Only the provider of the first address is logged. No part of the second address may
        // appear.
        assertTrue(logged, logged.contains("Email provider = @x.org"));
        assertFalse(logged, logged.contains("owner"));
    }

    @Test
    public void alertEmailNeedsAGmailAccountFirst() {
        // The Google account is added before the activity is built, so the account chooser can
        // offer it.
        shadowOf(AccountManager.get(ApplicationProvider.getApplicationContext())).addAccount(new Account("owner@gmail.com", "com.google"));
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("notification_email");
        // Tapping the switch does not turn it on; it first opens an account chooser.
        robot.tap("key_send_email");
        SwitchPreferenceCompat send = (SwitchPreferenceCompat) ((EmailNotificationFragment) robot.current()).findPreference("key_send_email");
        assertFalse(send.isChecked());

        Intent chooser = shadowOf(robot.activity).getNextStartedActivityForResult().intent;
        shadowOf(robot.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@gmail.com"));
        // The switch turns on some time after the chosen account is returned. The loop idles the
        // main looper between sleeps, for at most 100 × 20 ms = 2 s, and an interrupt fails the
        // test.
        for (int i = 0; i < 100 && !send.isChecked(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            SettingsRobot.idle();
        }
        assertTrue(send.isChecked());
        assertEquals("owner@gmail.com", SettingsRobot.prefs().getString("key_email_sender_account", null));
        assertTrue(SettingsRobot.prefs().getBoolean("key_send_email", false));
    }
}
