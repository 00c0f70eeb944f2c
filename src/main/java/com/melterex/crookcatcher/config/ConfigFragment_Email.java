package com.melterex.crookcatcher.config;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.f;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.b.DeviceUtils;
import com.melterex.crookcatcher.preferences.DisableAppearanceSwitchPreference;
import com.melterex.crookcatcher.preferences.EmailPreference;
import com.melterex.crookcatcher.setup.SetupEmailFragment;

/**
 * Settings screen for the email alert options, plus the SIM change detection toggle that needs
 * READ_PHONE_STATE.
 */
public class ConfigFragment_Email extends ConfigFragmentSubScreen {

    /**
     * Set when a permission request is started from the SIM toggle; onResume reads it once to sync
     * the switch with the result.
     */
    private boolean awaitingPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_email);

        DisableAppearanceSwitchPreference simChange = (DisableAppearanceSwitchPreference) findPreference("key_detect_sim_card_change");
        DisableAppearanceSwitchPreference enableRetry = (DisableAppearanceSwitchPreference) findPreference("key_enable_retry_email");
        Preference emailSubject = findPreference("key_email_subject");

        applyAppearance(simChange);
        applyAppearance(enableRetry);
        applyAppearance(emailSubject);

        // The email toggle and subject edits are read from and written to this file directly,
        // using keys that differ from the preference keys in the XML.
        final SharedPreferences keyValues = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

        final SwitchPreference toggleEmail = (SwitchPreference) findPreference("toggleSendEmail");
        // The switch shows "key_send_email", not its own "toggleSendEmail" key, so it reflects
        // whether setup actually finished.
        toggleEmail.setChecked(keyValues.getBoolean("key_send_email", false));
        toggleEmail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch on starts setup instead of saving. Returning true lets the
                // switch show checked, and setup failure or cancel unchecks it again.
                if ((Boolean) newValue) {
                    final SetupEmailFragment setup = new SetupEmailFragment();
                    getFragmentManager().a().a(setup, "email_setup_fragment").b();

                    // The listeners are attached after a 250 ms delay, giving the fragment
                    // transaction time to run before showAuthDialog is called.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setup.setResultListener(new SetupEmailFragment.ResultListener() {
                                @Override
                                public void onSetupResult(boolean success) {
                                    Log.v("ConfigFragment_Email", "onResult " + success);
                                    if (success) {
                                        Toast.makeText(getActivity(), getString(R.string.setup_email_success_title), Toast.LENGTH_SHORT).show();
                                        EmailPreference senderRecipient = (EmailPreference) findPreference("key_email_sender_recipient");
                                        SharedPreferences keyValues = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
                                        senderRecipient.setRecipient(keyValues.getString("key_email_sender_recipient", "-"));
                                    } else {
                                        // Failed setup must undo the optimistic check made by
                                        // returning true below.
                                        toggleEmail.setChecked(false);
                                        Toast.makeText(getActivity(), getString(R.string.dialog_setup_email_fail_title), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            setup.showAuthDialog();
                            setup.setCancelListener(new SetupEmailFragment.DoneCallback() {
                                @Override
                                public void onCancel() {
                                    // On cancel the switch is left on only if setup had already
                                    // stored "key_send_email" as true.
                                    if (!keyValues.getBoolean("key_send_email", false)) {
                                        toggleEmail.setChecked(false);
                                    }
                                }
                            });
                        }
                    }, 250);

                } else {
                    // Turning off writes the flag straight away. No setup is needed to disable.
                    keyValues.edit().putBoolean("key_send_email", false).apply();
                }
                return true;
            }
        });

        emailSubject.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Dialog with Save, Cancel and Reset. Reset only refills the text box with the
                // default subject and saves nothing. Only Save writes "key_email_subject".
                final f dialog = new f.a_2(getActivity())
                        .a(R.layout.dialog_edittext, true)
                        .a(false)
                        .g(R.string.action_save)
                        .j(R.string.action_cancel)
                        .i(getResources().getColor(R.color.secondary_text_dark))
                        .h(R.string.action_reset)
                        .k(getResources().getColor(R.color.primary_text_dark))
                        .c(new f.j() {
                            @Override
                            public void a(f dialog, b_2 which) {
                                EditText editText = (EditText) dialog.findViewById(R.id.editText);
                                editText.setText(getString(R.string.email_subject));
                            }
                        })
                        .a(new f.j() {
                            @Override
                            public void a(f dialog, b_2 which) {
                                EditText editText = (EditText) dialog.findViewById(R.id.editText);
                                keyValues.edit().putString("key_email_subject", editText.getText().toString()).apply();
                                dialog.dismiss();
                            }
                        })
                        .b(new f.j() {
                            @Override
                            public void a(f dialog, b_2 which) {
                                dialog.dismiss();
                            }
                        }).c();

                // set content of  dialog
                TextView content = (TextView) dialog.findViewById(R.id.content);
                content.setText(getString(R.string.config_change_email_subject_dialog));
                EditText editText = (EditText) dialog.findViewById(R.id.editText);
                // With no saved subject, the field shows the default from the email_subject
                // string.
                editText.setText(keyValues.getString("key_email_subject", getString(R.string.email_subject)));

                // Returning false leaves the click to the default handling as well.
                return false;
            }
        });


        // If user has previously set the phone detect option, but permission is not granted; reset the option
        if (keyValues.getBoolean("key_detect_sim_card_change", false)) {
            // Only checked on devices with telephony. Elsewhere a stored true value is left alone.
            if (DeviceUtils.hasTelephony()) {
                if (android.support.v4.app.a_2.b(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    SwitchPreference detectPhoneChange = (SwitchPreference) findPreference("key_detect_sim_card_change");
                    detectPhoneChange.setChecked(false);
                    keyValues.edit().putBoolean("key_detect_sim_card_change", false).apply();
                }
            }
        }

        findPreference("key_detect_sim_card_change").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // To get subscriberID we need read_phone_access
                if ((Boolean) newValue) {

                    if (DeviceUtils.hasTelephony()) {

                        // Without the permission, a request is made and false is returned so the
                        // switch stays off. onResume checks the outcome.
                        if (android.support.v4.app.a_2.b(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);

                            awaitingPermission = true;
                            return false;
                        }
                    }

                    // Reached with permission granted, or on devices without telephony. The
                    // subscriber ID saved here is the value later SIM checks compare against.
                    TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit()
                            .putString("key_subscriber_id", tMgr.getSubscriberId()).apply();

                }

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs once after a permission request. The switch is set to match the grant, because the
        // change listener returned false earlier; on a grant the subscriber ID is saved here, as
        // the listener does when the permission is already there.
        if (awaitingPermission) {
            awaitingPermission = false;

            boolean approved = false;

            if (android.support.v4.app.a_2.b(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                approved = true;
                TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit()
                        .putString("key_subscriber_id", tMgr.getSubscriberId()).apply();
            }

            SwitchPreference detectPhoneChange = (SwitchPreference) findPreference("key_detect_sim_card_change");
            if (detectPhoneChange != null) {
                detectPhoneChange.setChecked(approved);
            }
        }
    }

}
