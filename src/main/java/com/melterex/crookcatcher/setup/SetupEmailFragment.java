package com.melterex.crookcatcher.setup;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.preferences.EmailPreference;
import com.melterex.crookcatcher.util.AccountsLister;
import com.melterex.crookcatcher.util.DeviceUtils;
import com.melterex.crookcatcher.util.PermissionChecker;

import java.util.Arrays;

/**
 * Setup page that enables email reports. It authorizes Gmail compose access through a Google
 * account and saves the sender account and recipient.
 */
public class SetupEmailFragment extends BaseSetupFragment {

    private ResultListener resultListener;
    private DoneCallback cancelListener;

    public void setResultListener(ResultListener resultListener) {
        // A null argument is ignored, so an existing listener cannot be cleared this way.
        if (resultListener != null) {
            this.resultListener = resultListener;
        }
    }

    public void setCancelListener(DoneCallback cancelListener) {
        if (cancelListener != null) {
            this.cancelListener = cancelListener;
        }
    }

    private GoogleAccountCredential credential;
    private MaterialDialog setupDialog;
    private ProgressDialog progressDialog;

    private static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.compose"};

    private Button activateButton;

    private CardView emailToggleCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.setup_5_email, container, false);

        emailToggleCard = (CardView) rootView.findViewById(R.id.setup_email_toggle_card);

        ((TextView) rootView.findViewById(R.id.tv_nav_button_next)).setText(i().getResources().getString(R.string.action_skip));

        activateButton = (Button) rootView.findViewById(R.id.btn_activate_email);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtils.isNetworkAvailable(i())) {
                    showAuthDialog();
                } else {
                    new MaterialDialog.Builder(i())
                            .b(a(R.string.error_noNetwork))
                            .g(R.string.action_ok)
                            .c();
                }
            }
        });

        SharedPreferences preferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        boolean emailIsEnabled = preferences.getBoolean("key_send_email", false);
        // Email counts as enabled only with the preference set and permissions held; otherwise
        // neither visibility branch runs and the layout defaults remain.
        if (emailIsEnabled) {
            if (PermissionChecker.hasPermissions(i())) {
                markEmailEnabled();
            }
        } else {
            activateButton.setVisibility(View.VISIBLE);
            emailToggleCard.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.setup_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupActivity) i()).goToPreviousPage();
            }
        });

        rootView.findViewById(R.id.setup_nav_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupActivity) i()).goToNextPage();
            }
        });

        // The stored sender account, if any, is preselected; null leaves the credential with no
        // account.
        SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        // Initialize credentials.
        credential = GoogleAccountCredential.usingOAuth2(
                i().getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(sharedPreferences.getString("key_email_sender_account", null));

        return rootView;
    }

    /**
     * Switches the UI to the enabled state and persists key_send_email. The i() checks cover calls
     * that arrive after detach.
     */
    private void markEmailEnabled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        emailToggleCard.setVisibility(View.VISIBLE);

        activateButton.setVisibility(View.GONE);

        if (i() != null) {
            ((TextView) rootView.findViewById(R.id.tv_nav_button_next)).setText(a(R.string.action_next));
        }

        if (i() != null) {
            SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("key_send_email", true);
            editor.apply();
        }
    }

    public void showAuthDialog() {
        setupDialog = new MaterialDialog.Builder(i())
                .a(R.layout.dialog_setup_email_message, true)
                .a(R.string.config_enable_email_title)
                .g(R.string.authenticate)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void b(MaterialDialog dialog) {
                        // On runtime-permission systems GET_ACCOUNTS must be granted before the
                        // account picker. Request code 200 resumes in onRequestPermissionsResult.
                        if (DeviceUtils.usesRuntimePermissions()) {
                            if (android.support.v4.content.b_2.b(SetupEmailFragment.this.i(),
                                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 200);
                                return;
                            }
                        }
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(SetupEmailFragment.this.i());
                        }
                        progressDialog.setMessage(SetupEmailFragment.this.a(R.string.contactingGoogle));
                        progressDialog.show();
                        chooseAccount();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancelListener != null) {
                            cancelListener.onDone();
                        }
                    }
                })
                .b();

        TextView tvContent = (TextView) setupDialog.findViewById(R.id.content);
        if (DeviceUtils.usesRuntimePermissions()) {
            tvContent.setText(a(R.string.dialog_setup_email_message) + "\n\n" + a(R.string.dialog_setup_email_message_permission));

            // With no accounts visible, which can mean the permission is missing, an expandable
            // hint is offered behind a button.
            if (AccountsLister.getAccounts(i()).length == 0) {
                final TextView contentExtra = (TextView) setupDialog.findViewById(R.id.content_extra);
                contentExtra.setText(R.string.dialog_setup_email_message_permission_extra);
                contentExtra.setVisibility(View.GONE);

                final Button extraButton = (Button) setupDialog.findViewById(R.id.btnShowExtra);
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentExtra.setAlpha(0);
                        contentExtra.setVisibility(View.VISIBLE);
                        contentExtra.animate().alpha(1.0f);

                        extraButton.animate().alpha(0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                extraButton.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }

        } else {
            tvContent.setText(R.string.dialog_setup_email_message);
        }

        setupDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // The result is re-checked after a 100 ms delay instead of reading grantResults,
                // and the picker is opened only if the permission is now held.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (android.support.v4.app.a_2.b(i(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                            chooseAccount();
                        } else {
                            Toast.makeText(i(), a(R.string.permission_not_granted), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 100);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("SetupEmailFragment", "onActivityResult: ");
        switch (requestCode) {
            // 1000 is the account picker. A cancel reports failure; RESULT_OK without an account
            // name does nothing.
            case 1000:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The credential must have the chosen account before the access check
                        // runs.
                        credential.setSelectedAccountName(accountName);
                        new GmailAccessTask(credential).execute();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w("SetupEmailFragment", "onActivityResult: Account unspecified");
                    onAuthFailed();

                }
                break;

            // 1001 is the consent screen started from onCancelled. Anything but OK sends the user
            // back to pick an account.
            case 1001:
                Log.i("SetupEmailFragment", "onActivityResult: REQUEST_AUTHORIZATION");
                if (resultCode != Activity.RESULT_OK) {
                    Log.i("SetupEmailFragment", "onActivityResult: Choose new account");
                    chooseAccount();
                } else {
                    new GmailAccessTask(credential).execute();
                }
                break;
        }

        // This is the second call to super in this method, so super runs twice for each result.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Verifies that the credential can reach Gmail. Success goes to onPostExecute; any failure
     * cancels, so onCancelled handles the error instead.
     */
    private class GmailAccessTask extends AsyncTask<Void, Void, Boolean> {
        private Exception lastError = null;
        private Gmail gmailService = null;

        public GmailAccessTask(GoogleAccountCredential credential) {
            SetupEmailFragment.this.credential = credential;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            gmailService = new Gmail.Builder(transport, jsonFactory, credential).setApplicationName("CrookCatcher").build();
        }

        protected Boolean doInBackground(Void... params) {
            try {
                // A HEAD request on the user's profile is enough to trigger authorization errors
                // without reading any data.
                gmailService.users().getProfile("me").executeUsingHead();
                return true;
            } catch (Exception e) {
                lastError = e;
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the false
                // return value is never delivered.
                cancel(true);
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            onAccessChecked(result);
        }

        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (lastError != null) {
                if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                    Toast.makeText(i(), "Google play services not found", Toast.LENGTH_SHORT).show();
                    onAuthFailed();
                } else if (lastError instanceof UserRecoverableAuthIOException) {
                    Log.i("SetupEmailFragment", "onCancelled: UserRecoverableAuthIOException");
                    // A recoverable error launches the consent intent; its result comes back under
                    // request code 1001.
                    startActivityForResult(((UserRecoverableAuthIOException) lastError).getIntent(), 1001);
                } else {
                    Log.i("SetupEmailFragment", "onCancelled: the following error occurred:\n" + lastError.getMessage());
                    lastError.printStackTrace();
                    onAuthFailed();
                }
            } else {
                Log.i("SetupEmailFragment", "onCancelled: Request cancelled");
                onAuthFailed();
            }
        }
    }

    protected void onAccessChecked(Boolean result) {
        if (result) {
            saveSenderAccount();
        }
    }

    private void saveSenderAccount() {
        if (i() != null) {
            String accountName = credential.getSelectedAccountName();

            SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("key_email_sender_account", accountName);
            editor.putBoolean("key_send_email", true);

            // The recipient is set to the sender account when it is missing or not a valid
            // address. A valid existing recipient is kept.
            String recipient = sharedPreferences.getString("key_email_sender_recipient", null);
            if (recipient != null) {
                if (!EmailPreference.isValidEmail(recipient)) {
                    editor.putString("key_email_sender_recipient", accountName);
                }
            } else {
                editor.putString("key_email_sender_recipient", accountName);
            }

            editor.apply();

            // With a result listener, the caller owns the UI outcome. Without one, this page marks
            // itself enabled.
            if (resultListener != null) {
                resultListener.onSetupResult(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else {
                markEmailEnabled();

                Toast.makeText(i(), a(R.string.setup_email_success_title), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void chooseAccount() {
        Log.i("SetupEmailFragment", "chooseAccount");
        startActivityForResult(credential.newChooseAccountIntent(), 1000);
    }

    /**
     * Dismisses any open dialogs so they do not outlive the fragment's window.
     */
    @Override
    public void e() {
        super.e();

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        if (setupDialog != null && setupDialog.isShowing()) {
            setupDialog.dismiss();
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);

        outState.putBoolean("isSetupDialogShowing", setupDialog != null && setupDialog.isShowing());
    }

    private void onAuthFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (resultListener != null) {
            resultListener.onSetupResult(false);
        } else {
            Toast.makeText(i(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    public interface ResultListener {
        void onSetupResult(boolean success);
    }

    public interface DoneCallback {
        void onDone();
    }
}
