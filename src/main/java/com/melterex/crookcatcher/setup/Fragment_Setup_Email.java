package com.melterex.crookcatcher.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.Utilities;
import com.melterex.crookcatcher.helpers.Helper_EmailSender;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Setup page that picks a Google account, checks that it can get a Gmail OAuth token, stores a
 * recipient address and lets the user send a test email. Request codes: 1000 account picker, 1002
 * recovery or Play services dialog; 1001 is handled but never started here.
 */
public class Fragment_Setup_Email extends Fragment {

    private SharedPreferences prefs;

    private ViewGroup rootView;
    /**
     * True until the first valid recipient is saved; after that, saving again does not replay the
     * layout1-to-layout2 swap.
     */
    private boolean onFirstLayout = true;
    /**
     * Once set, every later onResume shows the "set it up again" button, even if the test mail
     * succeeded.
     */
    private boolean sendTestEmailClicked = false;
    private Animation anim_fadeIn, anim_fadeOut, anim_slideInFromTop;
    private LinearLayout layout1, layout2;
    private LinearLayout d_layout1, d_layout2, d_layout_load, d_layout_failure;
    private Button btn_setItUpAgain;

    /**
     * Held so the crouton's cancel button can cancel the running send; it is null until the first
     * test send starts.
     */
    private AsyncTask sendEmailTask;

    private TextView tv_layout_failure_text;
    private AutoCompleteTextView et_email;
    private Dialog dialog;

    private Crouton crouton;
    private LinearLayout crouton_cancelled, crouton_load, crouton_success, crouton_failure;
    private TextView crouton_tv_loadtext;

    /**
     * Reset to null before each authenticate attempt so getUsername() always opens the account
     * picker again.
     */
    private String mEmail; // Received from newChooseAccountIntent(); passed to getToken()


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_email, container, false);

        // Mode 0 is MODE_PRIVATE. This file name is the one PreferenceManager uses by default, so
        // the settings screens can read the same keys.
        prefs = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", 0);

        loadAnimations();

        layout1 = (LinearLayout) rootView.findViewById(R.id.layout1);
        layout2 = (LinearLayout) rootView.findViewById(R.id.layout2);

        Button btn_setItUp = (Button) rootView.findViewById(R.id.btn_setItUp);
        Button btn_sendTestEmail = (Button) rootView.findViewById(R.id.btn_sendTestEmail);
        btn_setItUpAgain = (Button)rootView.findViewById(R.id.btn_setItUpAgain);

        btn_setItUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetupDialog();
            }
        });

        btn_sendTestEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTestEmailClicked = true;
                // The field takes the AsyncTask returned by execute(), and the inner class shares
                // the field's name.
                sendEmailTask = new sendEmailTask().execute();
            }
        });

        btn_setItUpAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetupDialog();
            }
        });


        return rootView;
    }

    private void loadAnimations(){
        anim_fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        anim_fadeIn.setDuration(250);
        anim_fadeIn.setFillAfter(false);

        anim_fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        anim_fadeOut.setDuration(250);
        anim_fadeOut.setFillAfter(false);

        anim_slideInFromTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
        anim_slideInFromTop.setDuration(500);
        // Fill-after keeps the slid-in view at its end position; the fade animations leave no
        // lingering transform.
        anim_slideInFromTop.setFillAfter(true);
    }

    /**
     * Builds a new crouton view for each send. The field references are replaced, so the success,
     * failure and cancel helpers act on the latest crouton only.
     */
    private void initCrouton(){
        crouton = null;

        LayoutInflater mInflater = getActivity().getLayoutInflater();
        View view = mInflater.inflate(R.layout.crouton, null);

        ImageButton btn = (ImageButton) view.findViewById(R.id.crouton_btn_cancel);
        btn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                crouton_tv_loadtext.setText(getActivity().getString(R.string.winterboard_ad_disk_read_cancelling));
                // cancel(true) interrupts the worker thread. onCancelled runs instead of
                // onPostExecute, so the cancelled state replaces success or failure.
                sendEmailTask.cancel(true);
            }
        });

        crouton_load = (LinearLayout) view.findViewById(R.id.crouton_load);
        crouton_success = (LinearLayout) view.findViewById(R.id.crouton_success);
        crouton_failure = (LinearLayout) view.findViewById(R.id.crouton_failure);
        crouton_cancelled = (LinearLayout) view.findViewById(R.id.crouton_cancelled);

        crouton_tv_loadtext = (TextView) view.findViewById(R.id.crouton_tv_loadtext);

        crouton_success.setVisibility(View.GONE);
        crouton_failure.setVisibility(View.GONE);
        crouton_cancelled.setVisibility(View.GONE);

        crouton_tv_loadtext.setText(getActivity().getString(R.string.res_page_email_sending_test ));

        Configuration croutonConfiguration = new Configuration.Builder()
                .setDuration(Configuration.DURATION_INFINITE)
                .build();
        // DURATION_INFINITE keeps the crouton on screen until croutonFinish hides it.
        crouton = Crouton.make(getActivity(), view, 0, croutonConfiguration);

        crouton.show();

    }

    private void croutonShowSuccess() {
        crouton_success.startAnimation(anim_slideInFromTop);
        crouton_success.setVisibility(View.VISIBLE);
        // The result stays visible for 3000 ms before the crouton is hidden.
        croutonFinish(3000);
    }

    private void croutonShowFailure() {
        crouton_failure.startAnimation(anim_slideInFromTop);
        crouton_failure.setVisibility(View.VISIBLE);
        croutonFinish(3000);
    }

    private void croutonShowCancelled() {
        crouton_cancelled.startAnimation(anim_fadeIn);
        crouton_cancelled.setVisibility(View.VISIBLE);
        croutonFinish(3000);
    }

    /**
     * The Handler is bound to the calling thread's looper. Callers must be on the UI thread, which
     * holds for AsyncTask callbacks.
     */
    private void croutonFinish(int delay) {
        final Crouton shown = crouton;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.hide();
            }
        }, delay);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the page comes back after a test send, show the button to redo the setup.
        if(sendTestEmailClicked){
            btn_setItUpAgain.startAnimation(anim_fadeIn);
            btn_setItUpAgain.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Builds a new dialog on every call and rebinds the d_layout fields, so later auth callbacks
     * act on the most recent dialog.
     */
    private void showSetupDialog() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_account);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        d_layout1 = (LinearLayout) dialog.findViewById(R.id.d_layout1);
        d_layout2 = (LinearLayout) dialog.findViewById(R.id.d_layout2);
        d_layout_load = (LinearLayout) dialog.findViewById(R.id.d_layout_load);
        d_layout_failure = (LinearLayout) dialog.findViewById(R.id.d_layout_failure);
        tv_layout_failure_text = (TextView) dialog.findViewById(R.id.tv_layout_failure_text);

        Button btn_authenticate = (Button) dialog.findViewById(R.id.btn_authenticate);
        btn_authenticate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the account is being checked, a tap outside the dialog no longer closes
                // it. The back key still can.
                dialog.setCanceledOnTouchOutside(false);
                d_layout1.setVisibility(View.GONE);
                d_layout_load.setVisibility(View.VISIBLE);

                // The 1000 ms delay lets the loading view show before the account picker opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEmail = null;
                        getUsername();
                    }
                }, 1000);
            }
        });


        // Try again button in failure view
        dialog.findViewById(R.id.btn_failure_tryagain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d_layout_load.setVisibility(View.VISIBLE);
                d_layout_failure.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEmail = null;
                        getUsername();
                    }
                }, 1000);
            }
        });

        et_email = (AutoCompleteTextView) dialog.findViewById(R.id.et_email);

        // Create a set of possible email-addresses on device, and add these
        // as possible dropdown-options for the edittext-field
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        // A set removes duplicate names when several account types share one address. Names that
        // are not email addresses are skipped.
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }

        List<String> emails = new ArrayList<String>(emailSet);
        et_email.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.autocompletetextview_item, emails));

        // Colours the field for its starting text; an empty field shows as invalid.
        if(isValidEmail(et_email.getText().toString())){
            et_email.setBackgroundResource(R.drawable.edittext_valid);
        }else{
            et_email.setBackgroundResource(R.drawable.edittext_invalid);
        }

        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isValidEmail(s.toString())){
                    et_email.setBackgroundResource(R.drawable.edittext_valid);
                }else{
                    et_email.setBackgroundResource(R.drawable.edittext_invalid);
                }
            }
        });

        Button btn_continue = (Button) dialog.findViewById(R.id.btn_d_continue);
        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text = et_email.getText().toString();

                if(!isValidEmail(text)){
                    Toast.makeText(getActivity(), getActivity().getString(R.string.res_page_email_invalid_input), Toast.LENGTH_SHORT).show();
                }else{
                    // Saves the text as typed. isValidEmail allows a comma-separated list, so the
                    // recipient key may hold several addresses.
                    prefs.edit().putString("key_email_sender_recipient", et_email.getText().toString()).putBoolean("key_send_email", true).apply();
                    dialog.dismiss();

                    // Allow animation time to complete before returning
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The second layout swap happens only once.
                            if (onFirstLayout) {
                                layout2.startAnimation(anim_slideInFromTop);
                                layout2.setVisibility(View.VISIBLE);
                                onFirstLayout = false;

                                // layout1 is hidden only after the slide-in has run, here 500 ms.
                                setVisibility(layout1, View.GONE, anim_slideInFromTop.getDuration());
                            }
                        }
                    }, 100);
                }
            }
        });

    }

    private boolean isValidEmail(String text){
        boolean isValid = false;

        String[] emailArr = text.split("[,]"); // Split string on ',' (if more than one)

        for (int i=0; i < emailArr.length; i++){
            isValid = Patterns.EMAIL_ADDRESS.matcher(emailArr[i].trim()).matches();
            if(!isValid){
                // Ends the loop early on the first invalid part, so isValid stays false.
                i = emailArr.length;
            }
        }

        return isValid;
    }


    /**
     * Attempt to retrieve the token for the account
     * referenced by mEmail. If it succeeds, then
     * the account is valid.
     */
    protected boolean fetchToken() {
        // Runs on the AsyncTask worker thread. Any UI change must go through runOnUiThread.
        try {
            // If the user has authorized this app
            // then you are good to go.
            String token = GoogleAuthUtil.getToken(getActivity(), mEmail, "oauth2:https://mail.google.com/");
            // Only success or failure is used; the token itself is not kept.
            if (token != null) {
                return true;
            }
        } catch (UserRecoverableAuthException userRecoverableException) {
            // The user can resolve this problem; handled on the UI thread.
            handleException(userRecoverableException);

        } catch (GoogleAuthException fatalException) {
            // There was a serious, unrecoverable error.
            Log.v("myTag", "Unrecoverable error "+ fatalException.getMessage());
            final String message = getActivity().getString(R.string.res_auth_google_rejected_connection);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailureLayout(message);
                }
            });
        } catch (IOException e) {
            // The fetchToken() method handles Google-specific exceptions,
            // so this indicates something went wrong at a higher level,
            // such as a bad network connection.
            Log.v("myTag", "IOException error "+ e.getMessage());
            final String message = getActivity().getString(R.string.res_auth_google_connection_interrupted);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailureLayout(message);
                }
            });
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                // Receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK) {
                    // A null data here would throw, since only resultCode is checked.
                    mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    // With the account name acquired, go get the auth token.
                    getUsername();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // The account picker dialog closed without selecting an account.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.res_auth_google_no_account_selected), Toast.LENGTH_SHORT).show();
                    // Other result codes fall through and leave the dialog in its loading state.
                    dialog.dismiss();
                }
                break;
            case 1001: {
                if (resultCode == Activity.RESULT_OK) {
                    handleAuthorizeResult(resultCode, data);
                    // Returns early, skipping the super call, for an OK result.
                    return;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.res_auth_google_connect_rejected), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
                break;
            }
            case 1002:
                // Receiving a result from the recovery activity or the Play services dialog
                if (resultCode == Activity.RESULT_OK) {
                    handleAuthorizeResult(resultCode, data);
                    return;

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.res_auth_google_connect_rejected), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void handleAuthorizeResult(int resultCode, Intent data) {
        if (data == null) {
            Log.v("tag", "Unknown error in handleAuthorizeResult");
            showFailureLayout(getActivity().getString(R.string.res_auth_an_error_occured));
            return;
        }

        // After the user grants access, fetch the token again with the same mEmail.
        if (resultCode == Activity.RESULT_OK) {
            Log.i("tag", "Retrying");
            new tokenTask().execute();
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            Log.v("tag", "authorization rejected");
            showFailureLayout(getActivity().getString(R.string.res_auth_google_rejected));
            return;
        }

        showFailureLayout(getActivity().getString(R.string.res_auth_an_error_occured));
        Log.v("tag", "Unknown error in handleAuthorizeResult");
    }

    /**
     * Swaps the loading view for the failure view after the 250 ms fade. It must run on the UI
     * thread.
     */
    private void showFailureLayout(String errormessage){
        tv_layout_failure_text.setText(errormessage);
        d_layout_load.startAnimation(anim_fadeOut);
        setVisibility(d_layout_load, View.GONE, anim_fadeOut.getDuration());
        setVisibility(d_layout_failure, View.VISIBLE, anim_fadeOut.getDuration());
    }


    /**
     * Initiates the fetch of an OAuth token, which is done
     * in a separate thread.
     */
    private void getUsername() {

        // Network is checked before the picker opens, so an offline attempt shows the failure view
        // without starting any activity.
        if(!Utilities.isNetworkAvailable(getActivity())){
            showFailureLayout(getActivity().getString(R.string.res_network_not_available_message));

        }else{
            if (mEmail == null) {
                pickUserAccount();
            } else {
                if (Utilities.isNetworkAvailable(getActivity())) {
                    new tokenTask().execute();
                } else {
                    showFailureLayout(getActivity().getString(R.string.res_network_not_available_message));
                }
            }
        }
    }

    /**
     * Starts an activity in Google Play Services so the user can pick an
     * account.
     */
    private void pickUserAccount() {
        // Limits the picker to Google accounts, which the Gmail OAuth scope requires.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);
        startActivityForResult(intent, 1000);
    }

    // Changes the visibility of a view after the given delay
    private void setVisibility(final View view, final int visiblity, long delay){
        // Delayed so a running animation can finish before the view changes state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visiblity);
            }
        }, delay);
    }

    private class tokenTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return fetchToken();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result shows nothing here; fetchToken has already shown the failure view or
            // started recovery.
            if (result) {
                Log.v("myTag", "Authenticated with: " + mEmail);

                // The sender account is stored only after a token was obtained.
                prefs.edit().putString("key_email_sender_account", mEmail).apply();

                d_layout_load.startAnimation(anim_fadeOut);
                setVisibility(d_layout_load, View.GONE, anim_fadeOut.getDuration());
                setVisibility(d_layout2, View.VISIBLE, anim_fadeOut.getDuration());
            }


        }
    }

    private class sendEmailTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The crouton must exist before the background work starts, because the cancel button
            // and the result callbacks use its views.
            initCrouton();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // getActivity() can be null if the fragment is detached during the send.
            Helper_EmailSender mailSender = new Helper_EmailSender(getActivity());
            return mailSender.sendTestMail();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result){
                Log.v("myTag", "Test email was sent");
                croutonShowSuccess();

            }else{
                Log.v("myTag", "Test email failed");
                croutonShowFailure();

                btn_setItUpAgain.startAnimation(anim_fadeIn);
                btn_setItUpAgain.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.v("myTag", "Test email was cancelled");
            croutonShowCancelled();
        }
    }


    /**
     * Lets the user resolve a recoverable authentication or
     * Google Play services error.
     */
    public void handleException(final Exception e) {
        // Because this call comes from the AsyncTask, we must ensure
        // that the following
        // code instead executes on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e)
                            .getConnectionStatusCode();
                    // The dialog's result comes back through onActivityResult with code 1002.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            getActivity(), 1002);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    // Started from the fragment so the result reaches this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, 1002);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ((Activity_Setup)getActivity()).setPagePadding(newConfig, rootView);

        // If on a Phone rather than a tablet
        if(getActivity().getResources().getString(R.string.crook_screen_type).equals("phone")){

            // Hides the intro text in landscape on phones to save vertical space.
            if(newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
                rootView.findViewById(R.id.tv_intro).setVisibility(View.VISIBLE);

            }else{
                rootView.findViewById(R.id.tv_intro).setVisibility(View.GONE);
            }

        }

    }

}
