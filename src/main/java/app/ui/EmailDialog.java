package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.BillingHelper;
import com.melterex.crookcatcher.utilities.ErrorReporter;

/**
 * Dialog for entering and saving the alert email address or addresses.
 */
public class EmailDialog {

    private Context context;
    EmailListener listener;
    private boolean emailValid = false;
    private EditText emailField;
    private TextInputLayout emailLayout;

    public EmailDialog(Context context) {
        this.context = context;
    }

    public void setListener(EmailListener listener) {
        this.listener = listener;
    }

    public void showDialog(String title)
    {
        // Buttons get null listeners so the positive one can be replaced and the dialog stays open
        // on invalid input.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setCancelable(false)
                .setView(R.layout.dialog_edittext)
                .setPositiveButton(R.string.action_ok, null)
                .setNegativeButton(R.string.action_cancel, null)
                .show();

        // Views exist only after show(), so lookups must come after it.
        dialog.findViewById(R.id.content).setVisibility(View.GONE);

        emailLayout = dialog.findViewById(R.id.filledTextField);
        emailField = dialog.findViewById(R.id.editText);
        emailField.clearFocus();
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailLayout.setHint(context.getString(R.string.dialog_email_hint));

        // A failure to read the stored value leaves the field empty rather than stopping the
        // dialog.
        try {
            String storedEmail = AppUtils.getRecipientEmail(context);
            emailField.setText(storedEmail);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Whether several addresses are allowed is read once and reused by validation and saving.
        final boolean multipleEmails = BillingHelper.supportsMultipleEmails(context);

        final View multipleEmailsTip = dialog.findViewById(R.id.mutipleEmailsTip);
        multipleEmailsTip.setVisibility(multipleEmails ? View.VISIBLE : View.GONE);

        emailField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                boolean emailIsValid = AppUtils.isValidEmail(editable.toString(), multipleEmails);

                // Updates the colour and error only when validity changes, not on every keystroke.
                if (isEmailValid() == emailIsValid) {
                    return;
                }

                if (emailIsValid) {
                    int accentColor = new AppUtils().getAccentColor(getContext());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
                    getEmailLayout().setError(null);
                } else {
                    int gray = getContext().getResources().getColor(R.color.material_grey_500);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(gray);
                    getEmailLayout().setError(getContext().getString(R.string.dialog_email_toast_not_valid));
                }

                // The flag starts false, so a valid prefilled value turns the button accent only
                // after the first edit.
                setEmailValid(emailIsValid);
            }
        });

        // Set after show(), because the button does not exist before it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onSaveClicked(multipleEmails, dialog, v));

        dialog.show();
    }

    private void onSaveClicked(boolean multipleEmails, AlertDialog dialog, View v) {

        String emailList = emailField.getText().toString();

        // Checked again on save because the button stays clickable while input is invalid.
        if (!AppUtils.isValidEmail(emailList, multipleEmails)) {
            Toast.makeText(context, context.getString(R.string.dialog_email_toast_not_valid), Toast.LENGTH_SHORT).show();
            return;
        }

        // apply() writes in the background, so the listener may run before the value reaches disk.
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).edit();
        prefs.putString("key_email_sender_recipient", emailList);
        prefs.apply();

        if (listener != null) {
            listener.onEmailSaved(emailList);
        }

        // Only the first address's part from its "@" on is logged, e.g. "@example.org".
        if (emailList.contains("@")) {
            String emailProvider = emailList.substring(emailList.indexOf("@")).split(",")[0].trim();
            ErrorReporter.INSTANCE.log(context, "Email provider = " + emailProvider);
        }

        dialog.dismiss();
    }

    private Context getContext() {
        return context;
    }

    private boolean isEmailValid() {
        return emailValid;
    }

    private TextInputLayout getEmailLayout() {
        return emailLayout;
    }

    private void setEmailValid(boolean emailValid) {
        this.emailValid = emailValid;
    }

    public interface EmailListener
    {
         void onEmailSaved(String emailAddress);
    }
}
