package com.melterex.crookcatcher.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Plain preference that hands each bound view holder to a LayoutListener, so callers can customise
 * the inflated layout.
 */
public class CustomLayoutPreference extends Preference {

    public interface LayoutListener {
        void onLayout(PreferenceViewHolder holder);
    }

    LayoutListener listener;


    public void setLayoutListener(LayoutListener listener) {
        this.listener = listener;
    }

    public CustomLayoutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomLayoutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLayoutPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after super has bound the title and summary, so the listener's changes win. With no
        // listener set, binding is left as is.
        if (listener != null) listener.onLayout(holder);
    }

}
