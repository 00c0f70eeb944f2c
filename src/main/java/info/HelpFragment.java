package info;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.AdminReceiver;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

/**
 * Help topics list: an uninstall entry with a button, then text entries built by addHelpItem.
 */
public class HelpFragment extends BaseFragment {

    // Layout elements
    private ViewGroup rootView;
    /**
     * Kept from onCreateView so addHelpItem and addUninstallItem can inflate items later.
     */
    private LayoutInflater inflater;

    // Progress dialog
    private ProgressDialog progressDialog;

    /**
     * Fields set here back the later clicks and configuration changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.inflater = inflater;
        rootView = (ViewGroup) this.inflater.inflate(R.layout.fragment_about_help, container, false);

        ErrorReporter.INSTANCE.setCurrentScreen(getActivity(), "About/Help");
        // The cast throws unless the host is MainActivity.
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.layout), ((MainActivity) getActivity()).getCurrentConfiguration());

        // List of help topics

        LinearLayout helpTopics = rootView.findViewById(R.id.layout);

        // Items appear in the order added, so uninstall stays at the top.
        addUninstallItem(helpTopics);
        // A null title hides the title view, leaving only the summary.
        addHelpItem(helpTopics, null, getString(R.string.help_4_digits), R.drawable.ic_number_4_outline_white_32dp);
        addHelpItem(helpTopics, getString(R.string.help_forgot_password_q), getString(R.string.help_forgot_password_a), R.drawable.ic_screen_lock_white_32dp);
        addHelpItem(helpTopics, getString(R.string.help_erase_data_q), getString(R.string.help_erase_data_a), R.drawable.ic_delete_forever_white_32dp);
        addHelpItem(helpTopics, getString(R.string.help_gmail_q), getString(R.string.help_gmail_a), R.drawable.ic_email_white_32dp);

        return rootView;
    }

    // Add a help item to the list
    private void addHelpItem(ViewGroup holder, String title, String summary, int icon) {

        // Inflate preference from layout
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.preference_help, holder, false);

        // Each part is optional. A null title or summary, or an icon of 0, hides that view instead
        // of setting it. 0 is never a valid resource id.
        TextView titleTV = item.findViewById(R.id.title);
        if (titleTV != null) {
            if(title != null) {
                titleTV.setText(title);
            } else {
                titleTV.setVisibility(View.GONE);
            }
        }

        TextView summaryTV = item.findViewById(R.id.summary);
        if (summaryTV != null) {
            if(summary != null) {
                summaryTV.setText(summary);
            } else {
                summaryTV.setVisibility(View.GONE);
            }
        }

        ImageView iconIV = item.findViewById(R.id.icon);
        if (iconIV != null) {
            if(icon != 0) {
                iconIV.setImageResource(icon);
            } else {
                iconIV.setVisibility(View.GONE);
            }
        }

        // Add item
        holder.addView(item);
    }

    // Add Uninstall item to the list
    private void addUninstallItem(ViewGroup holder) {

        // Inflate preference from layout
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.preference_help_uninstall, holder, false);

        TextView titleTV = item.findViewById(R.id.title);
        if (titleTV != null) {
            titleTV.setText(R.string.help_uninstall_q);
        }

        ImageView iconIV = item.findViewById(R.id.icon);
        if (iconIV != null) {
            iconIV.setImageResource(R.drawable.ic_action_delete_white_32px);
        }


        // Unlike title and icon, the button is not null-checked. The uninstall layout must contain
        // R.id.button.
        Button button = item.findViewById(R.id.button);
        button.setText(R.string.action_click_here);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at click time. A click after the fragment is detached
                // passes null and fails.
                uninstallApp(getActivity());
            }
        });

        // Add item
        holder.addView(item);
    }

    // Uninstalls the app (removes Device Admin first)
    private void uninstallApp(final Context context) {

        // Android will not uninstall an app that is an active device admin, so admin rights are
        // removed before the uninstall screen opens.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(context, AdminReceiver.class);

        // If removing the admin fails, a toast is shown and the uninstall screen is never opened.
        try {
            if (dpm.isAdminActive(adminComponent)) {
                // If admin rights are not active, this is skipped and the uninstall goes ahead.
                dpm.removeActiveAdmin(adminComponent);
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
            return;
        }

        // Logged only after the admin step succeeds, so a failed removal records no event.
        ErrorReporter.INSTANCE.logEvent(getActivity(), "User is uninstalling app from help");

        // Sets the progressDialog field that the delayed runnable dismisses.
        showProgressDialog(context, getString(R.string.loading_holdOn));

        // The handler posts to the calling thread's looper. The dialog stays up 2000 ms before the
        // system uninstall screen opens.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // The dialog can be cancelled with back, but this runnable still fires and opens
                // the uninstall screen.
                progressDialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_DELETE);
                // "package:" plus the package name, e.g. "package:com.example.app", names the app
                // to remove.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // The runnable keeps the context, so it fires even if the screen has closed in the
                // meantime.
                context.startActivity(intent);
            }
        }, 2000);
    }

    /**
     * Overwrites the progressDialog field, so uninstallApp's runnable dismisses only the latest
     * dialog. Back can cancel it, but a touch outside cannot.
     */
    public void showProgressDialog(Context context, String message) {
        // The trailing true makes the progress indeterminate.
        progressDialog = ProgressDialog.show(context, null, message, true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout adjustment to the topics list with the new configuration.
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.layout), newConfig);
    }
}
