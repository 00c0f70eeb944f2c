package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each settings sub-screen opens from its row, stores its switches and updates the row's summary
 * on return.
 */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {

    /** Opens the row, checks the sub-screen, taps one of its switches, goes back and reads the row's summary. */
    private void openToggleAndBack(SettingsRobot robot, String row, Class<? extends Fragment> screen, String switchKey, String summary) {
        robot.tap(row);
        Fragment sub = robot.current();
        assertEquals(screen, sub.getClass());
        robot.tap(switchKey);
        // Assumes the switch starts off, so one tap stores true.
        assertTrue(switchKey, SettingsRobot.prefs().getBoolean(switchKey, false));
        robot.back();
        Preference pref = robot.config().findPreference(row);
        // A null summary skips the summary check.
        if (summary != null) assertEquals(summary, String.valueOf(pref.getSummary()));
    }

    @Test
    public void eachSubScreenOpensAndStores() {
        SettingsRobot robot = new SettingsRobot(true);
        openToggleAndBack(robot, "action_exp", ExperimentalActionFragment.class, "key_block_notif_shade", null);
        openToggleAndBack(robot, "action_video", VideoActionFragment.class, "key_record_video", "On");
        openToggleAndBack(robot, "action_alarm", AlarmActionFragment.class, "key_alarm_sound_enabled", "On");
        openToggleAndBack(robot, "action_message", MessageActionFragment.class, "key_show_alert_dialog", "On");
        openToggleAndBack(robot, "action_fake_home_screen", FakeHomeActionFragment.class, "key_fake_home_screen_enabled", "On");
        openToggleAndBack(robot, "notification_device", DeviceNotificationFragment.class, "key_show_alert_notification", "On");
        openToggleAndBack(robot, "action_picture", PictureActionFragment.class, "key_blur_images", "2 pictures");
    }

    private static RecyclerView soundList() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = findList(dialog.getWindow().getDecorView());
        // The dialog's list is measured and laid out by hand so its rows get view holders. Rows
        // that fall outside the 800 × 1600 box get none.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 1600);
        return list;
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null when there is none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when there is
     * none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void alarmSoundIsChosenAndAdded() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("action_alarm");
        robot.tap("alarm_sound");
        RecyclerView list = soundList();
        int rows = list.getAdapter().getItemCount();
        // The last row adds a sound from the files.
        list.findViewHolderForAdapterPosition(rows - 1).itemView.performClick();
        // The add row asks for a file for a result, and the test answers with a content URI.
        Intent picker = shadowOf(robot.activity).getNextStartedActivityForResult().intent;
        Uri sound = Uri.parse("content://media/external/audio/media/42");
        shadowOf(robot.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(sound));
        SettingsRobot.idle();
        // The added sound gets one new row.
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        assertEquals(sound.toString(), com.melterex.crookcatcher.preferences.AlarmPreference.getSelectedSound(robot.activity));

        // Opened again, the list holds the added sound, chosen.
        robot.tap("alarm_sound");
        list = soundList();
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        // The added sound takes position rows - 1, where the add row was, and the add row moves
        // below it.
        View tick = list.findViewHolderForAdapterPosition(rows - 1).itemView.findViewById(com.melterex.crookcatcher.R.id.ic_tick);
        assertEquals(View.VISIBLE, tick.getVisibility());
    }

    @Test
    public void deletingAnAddedSoundAboveTheChosenOneKeepsTheChoice() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("action_alarm");
        robot.tap("alarm_sound");
        RecyclerView list = soundList();
        int rows = list.getAdapter().getItemCount();
        Uri second = Uri.parse("content://media/external/audio/media/43");
        for (Uri sound : new Uri[] {Uri.parse("content://media/external/audio/media/42"), second}) {
            // Always taps the current last row, the add row, whose position grows by one after
            // each sound.
            list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
            Intent picker = shadowOf(robot.activity).getNextStartedActivityForResult().intent;
            shadowOf(robot.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(sound));
            SettingsRobot.idle();
            // The list is fetched and laid out again so the new last row has a holder.
            list = soundList();
        }
        // The first added sound is deleted from its row's menu; the second, below it, stays chosen.
        list.findViewHolderForAdapterPosition(rows - 1).itemView.findViewById(com.melterex.crookcatcher.R.id.btnMenu).performClick();
        // The row menu is its own window rather than a child of the activity. The most recently
        // added window is taken as the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(robot.activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = findView(windows.get(windows.size() - 1), ListView.class);
        // Item 0 is clicked with a view made from the adapter, and a confirmation dialog follows.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        SettingsRobot.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        // After the delete, the second sound moves up one position, so the choice must follow the
        // sound rather than its position.
        assertEquals(second.toString(), com.melterex.crookcatcher.preferences.AlarmPreference.getSelectedSound(robot.activity));
    }

    @Test
    public void recordingSoundAsksForTheMicrophone() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("action_video");
        robot.tap("key_record_sound");
        SwitchPreferenceCompat sound = (SwitchPreferenceCompat) ((VideoActionFragment) robot.current()).findPreference("key_record_sound");
        // Tapping the switch does not turn it on; it first asks for RECORD_AUDIO.
        assertFalse(sound.isChecked());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(robot.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The permission is granted before the result is delivered, so a later permission check
        // agrees with it. The result is delivered by a direct call.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        robot.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        SettingsRobot.idle();
        assertTrue(sound.isChecked());
        assertTrue(SettingsRobot.prefs().getBoolean("key_record_sound", false));
    }

    @Test
    public void lockScreenMessageTextIsStored() {
        SettingsRobot robot = new SettingsRobot(true);
        robot.tap("action_message");
        robot.tap("key_lock_dialog_message");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(android.R.id.edit)).setText("Call 555 0100 to return it");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsRobot.idle();
        assertEquals("Call 555 0100 to return it", SettingsRobot.prefs().getString("key_lock_dialog_message", null));
        // The row's summary shows the stored text.
        assertEquals("Call 555 0100 to return it", String.valueOf(((MessageActionFragment) robot.current()).findPreference("key_lock_dialog_message").getSummary()));
    }

    @Test
    public void proRowsOfSubScreensNeedPro() {
        SettingsRobot robot = new SettingsRobot(false);
        robot.tap("action_fake_home_screen");
        robot.tap("key_fake_home_screen_enabled");
        // Without pro, the tap stores nothing and the content is replaced by the fragment tagged
        // "upgrade".
        assertFalse(SettingsRobot.prefs().getBoolean("key_fake_home_screen_enabled", false));
        assertEquals("upgrade", robot.activity.getSupportFragmentManager().findFragmentById(com.melterex.crookcatcher.R.id.content_frame).getTag());
    }
}
