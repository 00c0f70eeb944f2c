package com.melterex.crookcatcher;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.melterex.crookcatcher.preferences.DialogPreference_List;
import com.melterex.crookcatcher.receivers.AdminReceiver;
import com.melterex.crookcatcher.ui.MyDialog;

import java.io.IOException;

/**
 * Settings screen. Changes are mirrored into "key_..." entries that other code reads, separate
 * from the preference keys the screen itself uses.
 */
public class Preferences extends PreferenceActivity {

    protected DevicePolicyManager mDPM;
    protected ComponentName mDeviceAdminSample;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private ProgressDialog pDialog;
    private CheckBoxPreference toggleSendEmail;
    private Context mContext = this;
    private String mDeviceType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.layout_preferences);

        // Action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        // Shared preferences
        prefs = mContext.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        //Listview Padding
        mDeviceType = getResources().getString(R.string.device);

        setUpPreferences();
    }

    private void setUpPreferences() {

        CheckBoxPreference toggleAlertNotification = (CheckBoxPreference) findPreference("toggleAlertNotification");
        toggleSendEmail = (CheckBoxPreference) findPreference("toggleSendEmail");
        CheckBoxPreference toggleStoreLocation = (CheckBoxPreference) findPreference("storeLocation");
        Preference pref_uninstall = findPreference("pref_uninstall");
        Preference pref_setupLock = findPreference("setupLock");
        DialogPreference_List listPictureQuality = (DialogPreference_List) findPreference("picture_quality");
        DialogPreference_List listPictureRotation = (DialogPreference_List) findPreference("picture_rotation");

        pref_setupLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent myIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(myIntent, 0);

                return true;
            }
        });

        toggleAlertNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putBoolean("key_show_alert_notification", newValue.toString().equals("true")).apply();
                return true;
            }
        });

        // The checkbox is driven by key_send_email rather than by its own stored value, so it
        // shows only a state that was verified.
        toggleSendEmail.setChecked(prefs.getBoolean("key_send_email", false));

        toggleSendEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Turning email on returns true at once, so the box shows checked while the token
                // check runs. It is unchecked 500 ms after a failure. With no network the change
                // is rejected and the box stays unchecked. Turning email off is always accepted.
                boolean accept = false;

                if (newValue.toString().equals("true")) {

                    if (Utilities.isNetworkAvailable(Preferences.this)) {

                        new AsyncTask<Boolean, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                toggleSendEmail.setEnabled(false);
                                showProgressDialog(getString(R.string.verifying_email));

                            }

                            @Override
                            protected Boolean doInBackground(Boolean... params) {
                                // The token fetch runs in the background because it waits on the
                                // network.
                                return fetchToken();
                            }

                            @Override
                            protected void onPostExecute(Boolean fetched) {
                                super.onPostExecute(fetched);
                                pDialog.dismiss();
                                toggleSendEmail.setEnabled(true);

                                if (fetched) {

                                    toggleSendEmail.setChecked(true);
                                    editor.putBoolean("key_send_email", true).apply();

                                } else {

                                    Toast.makeText(Preferences.this, getString(R.string.verify_email_token_failed), Toast.LENGTH_SHORT).show();

                                    // open setup dialog
                                    Intent setupIntent = new Intent(Preferences.this, Activity_SetupEmailFragmentHolder.class);
                                    startActivity(setupIntent);
                                    // The second argument is the exit animation resource id.
                                    overridePendingTransition(R.anim.slide_in_from_bottom, 2130968576);

                                    //reset
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            toggleSendEmail.setChecked(false);
                                        }
                                    }, 500);
                                }
                            }
                        }.execute();
                        accept = true;

                    } else {
                        Toast.makeText(Preferences.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                    }

                } else {
                    editor.putBoolean("key_send_email", false).apply();
                    accept = true;
                }
                return accept;
            }

        });

        listPictureQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putString("key_picturequality", newValue.toString()).apply();
                return true;
            }
        });

        listPictureRotation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putString("key_picturerotation", newValue.toString()).apply();
                return true;
            }
        });

        toggleStoreLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putBoolean("key_geotag", newValue.toString().equals("true")).apply();
                return true;
            }
        });

        pref_uninstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                mDeviceAdminSample = new ComponentName(Preferences.this, AdminReceiver.class);

                // mDPM and mDeviceAdminSample are assigned only here, and uninstallApp uses them,
                // so both uninstall paths must pass through this listener.
                if (!mDPM.isAdminActive(mDeviceAdminSample)) {
                    uninstallApp();
                } else {
                    showDialogUninstall();
                }
                // Returning false means the click is not treated as handled by the listener.
                return false;
            }
        });

    }

    /**
     * Returns true only when a sender account exists and a non-null token is obtained for the
     * Gmail scope. A missing account, any auth error, or an IOException all give false. It must
     * run off the main thread because getToken blocks.
     */
    protected boolean fetchToken() {
        String mSenderAccount;
        Utilities utils = new Utilities();
        mSenderAccount = utils.getEmailSenderAccount(mContext);
        if (mSenderAccount == null) {
            Log.v("myTag", "Email SenderAccount is NULL");

            return false;

        } else {
            String token = null;
            boolean fetched = false;


            String scope = "oauth2:https://mail.google.com/";

            try {
                token = GoogleAuthUtil.getToken(this, mSenderAccount, scope);
                fetched = token != null;

            } catch (UserRecoverableAuthException userAuthEx) {
                return false;
            } catch (GoogleAuthException authEx) {
                return false;
            } catch (IOException ioEx) {
                return false;
            }

            return fetched;
        }
    }

    private void showDialogUninstall() {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getString(2131492968));
        dialog.setMessage(getString(R.string.uninstall_message));
        dialog.addNegativeButton(getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.addPositiveButton(getString(R.string.uninstall),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        uninstallApp();
                    }
                });
        dialog.show();
    }

    private void uninstallApp() {
        try {
            // An app with an active device admin cannot be uninstalled, so the admin is removed
            // first.
            if (mDPM.isAdminActive(mDeviceAdminSample)) {
                mDPM.removeActiveAdmin(mDeviceAdminSample);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block shows the uninstall prompt even when removing the admin throws.
            // The 2000 ms delay sits behind a progress dialog before the system uninstall screen
            // opens.
            showProgressDialog(getString(R.string.uninstalling));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:"
                            + getPackageName()));
                    startActivity(intent);
                }
            }, 2000);
        }
    }

    public void showProgressDialog(String message) {
        // Back can cancel the dialog but a touch outside cannot. pDialog holds only the latest
        // dialog, so the callers that dismiss it depend on this field.
        pDialog = ProgressDialog.show(Preferences.this, null, message, true);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(true);
        pDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            //Support home animation
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                // The fade is applied after navigating up so the system's default transition is
                // replaced.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setListPadding(newConfig);
    }

    /**
     * Horizontal list padding depends on device type and orientation. An unrecognised device type
     * gives 0 padding. It is applied only from onConfigurationChanged.
     */
    private void setListPadding(Configuration newConfig) {
        float padding = 0;
        ListView list = (ListView) findViewById(android.R.id.list);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            switch (mDeviceType) {
                case "phone":
                    padding = getResources().getDimension(
                            R.dimen.fragmentmenu_listitem_paddingPortraitPhone);
                    break;

                case "7-inch-tablet":
                    padding = getResources().getDimension(
                            R.dimen.fragmentmenu_listitem_paddingPortrait7inch);
                    break;

                case "10-inch-tablet":
                    padding = getResources().getDimension(
                            R.dimen.fragmentmenu_listitem_paddingPortrait10inch);
                    break;
            }

        } else {

            switch (mDeviceType) {
                case "phone":
                    padding = getResources().getDimension(
                            R.dimen.fragmentmenu_listitem_paddingLandscapePhone);
                    break;

                case "7-inch-tablet":
                    padding = getResources().getDimension(
                            R.dimen.fragmentmenu_listitem_paddingLandscape7inch);
                    break;

                case "10-inch-tablet":
                    padding = getResources().getDimension(
                            R.dimen.fragmentmenu_listitem_paddingLandscape10inch);
                    break;
            }
        }

        list.setPadding((int) padding, 0, (int) padding, 0);
    }
}
