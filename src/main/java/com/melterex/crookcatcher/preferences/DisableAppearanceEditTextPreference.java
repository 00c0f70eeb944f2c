package com.melterex.crookcatcher.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.utilities.BillingHelper;

/**
 * EditTextPreference that can be shown as disabled. While disabled,
 * a click opens the unlock prompt instead of the editor.
 */
public class DisableAppearanceEditTextPreference extends EditTextPreference {

    /**
     * Kept apart from isEnabled(). When false, the row looks disabled but a click still arrives
     * and opens the upgrade screen.
     */
    protected boolean appearanceEnabled = true;

    public DisableAppearanceEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Both flags must be true, otherwise every nested view of the row is disabled.
        setEnabledRecursive(view, isEnabled() && appearanceEnabled);

    }

    protected void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    protected void onClick() {
        if (appearanceEnabled) {
            super.onClick();
        } else {
            // The context must be an Activity, otherwise this cast throws.
            BillingHelper.showUpgradeScreen((Activity) getContext(), getKey());
        }
    }

}
