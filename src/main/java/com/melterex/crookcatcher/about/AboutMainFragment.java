package com.melterex.crookcatcher.about;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

/**
 * About page with rate and share buttons, a card for another app, the change history card and the
 * version label.
 */
public class AboutMainFragment extends BaseFragment implements View.OnClickListener {

    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about_main, container, false);

        ErrorReporter.INSTANCE.setCurrentScreen(getActivity(), "About/Main");
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.content), ((MainActivity) getActivity()).getCurrentConfiguration());

        rootView.findViewById(R.id.btnRate).setOnClickListener(this);
        rootView.findViewById(R.id.btnShare).setOnClickListener(this);

        // All four click targets go to onClick below, which switches on the view id. An id not
        // listed there does nothing.
        rootView.findViewById(R.id.view_clickable_overlay_conjugator).setOnClickListener(this);
        rootView.findViewById(R.id.about_card_change_history).setOnClickListener(this);

        ((TextView)(rootView.findViewById(R.id.tv_version))).setText("v" + AppUtils.getVersionName(getActivity()));
        ((TextView)(rootView.findViewById(R.id.tv_about_madeBy))).setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;

    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.btnRate:
                openUrl("market://details?id=com.example.crookcatcher");
                ErrorReporter.INSTANCE.logEvent(getActivity(), "Clicked rate app from About_Main");
                break;

            case R.id.btnShare:
                shareApp();
                ErrorReporter.INSTANCE.logEvent(getActivity(), "Clicked share app from About_Main");
                break;

            case R.id.view_clickable_overlay_conjugator:
                openUrl("market://details?id=com.example.conjugatorforfrench.lite");
                ErrorReporter.INSTANCE.logEvent(getActivity(), "Clicked Conjugator for French from About_Main");
                break;

            case R.id.about_card_change_history:
                showChangeHistory(getActivity(), false);
                ErrorReporter.INSTANCE.logEvent(getActivity(), "Opened Change History from About_Main");
                break;

            default:
                break;
        }
    }

    /**
     * Static so it can be opened from any Context, not just this fragment. Each change_history
     * entry becomes its own HTML paragraph before Html.fromHtml parses the text. showWhatsNew only
     * changes the title.
     */
    public static void showChangeHistory(final Context context, final boolean showWhatsNew) {
        String[] changeHistory = context.getResources().getStringArray(R.array.change_history);
        StringBuilder changeHistorySB = new StringBuilder();
        for(String line : changeHistory) {
            changeHistorySB.append("<p>" + line + "<p/>");
        }

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context).setMessage(Html.fromHtml(changeHistorySB.toString()))
                .setBackground(new ColorDrawable(0xFFF3F3F3))
                .setPositiveButton(R.string.action_ok, null)
                .setIcon(R.drawable.ic_change_history_green_24dp);

        if(showWhatsNew) {
             dialog.setTitle("What's new");
        } else {
            dialog.setTitle("Change history");
        }

        dialog.show();
    }

    private void shareApp() {

        // Share link to app on Google Play via other apps

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.crookcatcher");
        // The chooser asks the user to pick the target app every time, under the title "Share".
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    private void openUrl(String link) {

        // Open link in other app
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout adjustment with the new configuration, as onCreateView did with the
        // one from MainActivity.
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.content), newConfig);
    }
}
