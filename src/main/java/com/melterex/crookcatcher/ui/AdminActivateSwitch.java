package com.melterex.crookcatcher.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.AdminReceiver;
import com.melterex.crookcatcher.utilities.DeviceAdminHelper;
import com.melterex.crookcatcher.utilities.ErrorReporter;

/**
 * The protection switch: on asks the system to make the app a device admin (which lets it see
 * failed unlocks), off removes the device admin. The switch follows the real admin state, which
 * refresh() reads again when the screen comes back from the system screen.
 */
public class AdminActivateSwitch extends MaterialSwitch {

    public interface OnUpdatedListener {
        void onUpdated(boolean active);
    }

    /**
     * Must be set before the user turns the switch on; it is passed to requestAdmin.
     */
    public Activity activity;
    public boolean isOnHomeScreen = false;
    /** The admin state that the switch shows. */
    public boolean isAdminActive = false;

    private OnUpdatedListener listener;

    public AdminActivateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        isAdminActive = isDeviceAdminActive();
        // Set before the listener, so the first state asks for nothing
        setChecked(isAdminActive);
        updateText();
        setOnCheckedChangeListener(this::onSwitchChanged);
    }

    public void setOnUpdatedListener(OnUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isDeviceAdminActive() {
        return DeviceAdminHelper.Companion.isAdminActive(getContext());
    }

    /** Brings the switch in line with the real admin state; tells the listener of a change. */
    public void refresh() {
        boolean active = isDeviceAdminActive();
        // Enables the switch again after onSwitchChanged disabled it while the system screen was
        // open.
        setEnabled(true);
        // The change this makes reaches onSwitchChanged, which returns because it matches the real
        // state.
        setChecked(active);
        if (active != isAdminActive) {
            isAdminActive = active;
            updateText();
            if (listener != null) listener.onUpdated(active);
        }
    }

    private void onSwitchChanged(CompoundButton button, boolean checked) {
        // Skips the changes made by init and refresh, which always match the real state. Only a
        // change by the user asks for or removes the admin.
        if (checked == isDeviceAdminActive()) return;

        String screen = isOnHomeScreen ? "home" : "other";
        if (checked) {
            ErrorReporter.INSTANCE.logEvent(getContext(), "admin_switch_on_" + screen);
            // The switch waits, disabled, until refresh() reads the answer of the system screen
            setEnabled(false);
            DeviceAdminHelper.Companion.requestAdmin(activity);
        } else {
            ErrorReporter.INSTANCE.logEvent(getContext(), "admin_switch_off_" + screen);
            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The device admin is removed directly, with no system screen to confirm.
            dpm.removeActiveAdmin(new ComponentName(getContext(), AdminReceiver.class));
            // The removal can take a moment on the device; the switch shows it at once
            isAdminActive = false;
            updateText();
            if (listener != null) listener.onUpdated(false);
        }
    }

    private void updateText() {
        setText(isAdminActive ? R.string.home_protection_on : R.string.home_protection_off);
    }
}
