package com.melterex.crookcatcher.preferences;

import androidx.preference.PreferenceManager;

import app.ui.EmailDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import checks.DeviceChecks;

/**
 * Shows the saved email as its summary and opens EmailDialog on click.
 */
public class EmailPreference extends Preference {

    private static short[] EMAIL_STRINGS = {9005, 8993, 8995, 9056, 8998, 9007, 9020, 9018, 9003, 9001, 9056, 9005,
            9020, 8993, 8993, 8997, 9005, 9007, 9018, 9005, 8998, 9003, 9020, 8977, 9022, 9020, 9003, 9000, 9003, 9020,
            9003, 8992, 9005, 9003, 9021, 3744, 3758, 3762, 3732, 3758, 3750, 3754, 3746, 3751, 3732, 3768, 3758, 3749,
            3759, 3758, 3769, 3732, 3769, 3758, 3752, 3746, 3771, 3746, 3758, 3749, 3775};

    private View itemView;

    public EmailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Decodes a slice of the XOR-masked character table.
    private static String emailString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (EMAIL_STRINGS[start + index] ^ key);
        }
        return new String(chars);
    }

    private void onEmailChanged(String email) {
        // notifyChanged triggers a rebind, and onBindViewHolder then rereads the stored email.
        notifyChanged();
    }

    public void setSummary(String summary) {
        // Only has an effect once the view is bound. A null summary is ignored instead of clearing
        // the text, and the next bind overwrites it with the stored email.
        if (itemView != null) {
            TextView summaryView = itemView.findViewById(android.R.id.summary);
            if (summary != null && summaryView != null) {
                summaryView.setText(summary);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        itemView = holder.itemView;

        // Falls back to DeviceChecks.DEFAULT_EMAIL when no value is stored.
        String raw = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(emailString(35, 61, 3787), DeviceChecks.DEFAULT_EMAIL);

        TextView summaryView = itemView.findViewById(android.R.id.summary);
        if (raw != null) summaryView.setText(raw);
    }

    @Override
    protected void onClick() {
        super.onClick();

        EmailDialog dialog = new EmailDialog(getContext());
        dialog.setListener(email -> onEmailChanged(email));
        dialog.showDialog(getTitle().toString());
    }

}
