package app.ui.subscription;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.ui.AdminActivateSwitch;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.BillingHelper;
import com.melterex.crookcatcher.utilities.DriveUploader;
import com.melterex.crookcatcher.utilities.ErrorReporter;

import com.melterex.crookcatcher.Constants;
import permissions.LocationPermissions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import onboarding.OnboardingViewModel;

import com.melterex.crookcatcher.BaseFragment;

import info.AboutFragment;
import info.HelpFragment;

import app.settings.ConfigFragment;

public class HomeFragment extends BaseFragment {

    private ViewGroup rootView;

    boolean billingWarningShown = false;
    private SharedPreferences prefs;
    private Handler countdownHandler;
    private AdminActivateSwitch adminSwitch;
    private boolean recheckBatteryOnResume = false;

    private ActivityResultLauncher<String[]> permissionLauncher;
    private List missingPermissions;

    private Runnable countdownRunnable;

    private void requestReviewPrompt() {
        if (getActivity() == null) return;

        // Log that rating prompt was displayed
        int numRatingPrompts = prefs.getInt("key_number_of_rate_prompts", 0);
        prefs.edit().putInt("key_number_of_rate_prompts", numRatingPrompts + 1).apply();

        ReviewManager reviewManager = ReviewManagerFactory.create(getActivity());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewTaskComplete(reviewManager, task));
    }

    private void showRevenueCatDelayToast() {
        if (getActivity() == null || ((MainActivity) getActivity()).getBillingHelper() == null) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_please_restart), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            BillingHelper billingHelper = ((MainActivity) getActivity()).getBillingHelper();
            billingHelper.openManageSubscriptions();

            Toast toast = Toast.makeText(getActivity(), getString(R.string.note_revenue_cat_delay), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void updateLogoImages() {
        Configuration config = getResources().getConfiguration();

        boolean tenInchTablet = getResources().getString(R.string.screen_type).equals("10-inch-tablet");

        boolean isPro = BillingHelper.Companion.isPro(getActivity());
        boolean isPartialPro = BillingHelper.Companion.isPartialPro(getActivity());

        // Check orientations
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Partial Pro users see the plain logo without the Pro badge.
        if (isPartialPro) {
            isPro = false;
        }

        int res = R.drawable.logo_large;
        // The one-line logo is used only in landscape on screens that are not 10-inch tablets.
        if (landscape && !tenInchTablet) {
            // use custom 1-line wide logo
            res = R.drawable.logo_one_line;
        }

        ((ImageView) rootView.findViewById(R.id.home_logo_large)).setImageResource(res);

        ImageView proIcon = rootView.findViewById(R.id.home_logo_large_pro);

        if (isPro) {
            if (landscape && !tenInchTablet) {
                // use custom 1-line wide logo
                proIcon.setImageResource(R.drawable.logo_one_line_pro);
            } else {
                proIcon.setImageResource(R.drawable.logo_large_pro);
            }
            proIcon.setVisibility(View.VISIBLE);
        } else {
            proIcon.setVisibility(View.GONE);
        }
    }

    private void applyConfigurationLayout(Configuration config) {
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.contentView), config);
    }

    private boolean needsBatteryOptimizationFix() {
        return !AppUtils.isIgnoringBatteryOptimizations(getActivity());
    }

    private boolean hasEmailIssue() {
        boolean sendEmailEnabled = prefs.getBoolean("key_send_email", false);
        if (!sendEmailEnabled) return false;

        String emailAddr = prefs.getString("key_email_sender_account", Constants.PREFS_EMAIL_SENDER_ACCOUNT_DEFAULT);

        if (emailAddr != null) {
            // Only Gmail sender addresses count as supported. Any other non-null address is
            // reported as an issue, even if no issue flag has been stored.
            boolean isGmail = emailAddr.contains("@gmail.com") || emailAddr.contains("@googlemail.com");

            if (!isGmail) return true;
        }

        boolean issuePresent = prefs.getBoolean("key_email_issue_present", false);
        if (issuePresent) return true;

        return false;
    }

    private boolean shouldShowRatePrompt() {
        if (getActivity() == null) return false;

        int maxRatingPrompts = 3;

        int numImages = prefs.getInt("key_filenumber", 0);
        int numRatingPrompts = prefs.getInt("key_number_of_rate_prompts", 0);

        // Show rating prompt if:
        // * More than 5 images are taken
        // * Rating has been prompted fewer than maxRatingPrompts times before
        return (numImages > 5 && numRatingPrompts < maxRatingPrompts);
    }

    private boolean shouldShowUnsubReminder() {
        return prefs.getBoolean("key_show_remember_to_unsub", false);
    }

    private void showBatteryOptimizationCard(ViewGroup rootView) {
        FrameLayout contentHolder = rootView.findViewById(R.id.contentHolder);

        MaterialCardView batteryOptimizationNotice = rootView.findViewById(R.id.home_card_battery_optimization);
        TextView batteryOptimizationNoticeMessage = rootView.findViewById(R.id.home_card_battery_optimization_message);
        Button batteryOptimizationButton = rootView.findViewById(R.id.btn_battery_optimization);

        String batteryNoticeText = getActivity().getString(R.string.home_card_battery_warning) + " " + getActivity().getString(R.string.setup_battery_optimization_message);
        batteryOptimizationNoticeMessage.setText(batteryNoticeText);
        batteryOptimizationNotice.setVisibility(View.VISIBLE);

        batteryOptimizationButton.setOnClickListener(this::onBatteryOptimizationClicked);
    }

    private void refreshBillingWarning() {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {
            BillingHelper billingHelper = activity.getBillingHelper();
            if (billingHelper != null) {
                BillingHelper.BillingIssue issue = billingHelper.getBillingIssue();
                showBillingIssueWarning(issue);
            }
        }
    }

    private void showDriveSettingsCard(ViewGroup rootView) {
        MaterialCardView driveSettingsNotice = rootView.findViewById(R.id.home_card_drive_settings);
        driveSettingsNotice.setVisibility(View.VISIBLE);
        driveSettingsNotice.setOnClickListener(this::onDriveSettingsClicked);
    }

    private void updateEmailCard() {
        MaterialCardView emailWarning = rootView.findViewById(R.id.home_card_email);

        if (hasEmailIssue()) {
            emailWarning.setVisibility(View.VISIBLE);
            emailWarning.setOnClickListener(this::onEmailCardClicked);
        } else {
            emailWarning.setVisibility(View.GONE);
        }
    }

    private void updateExperimentalAdminCard() {
        boolean experimentalEnabled = prefs.getBoolean("key_block_notif_shade", false) || prefs.getBoolean("key_block_power_menu", false);

        // Experimental features need the device admin, so warn when it is inactive
        boolean cardVisible = !adminSwitch.isAdminActive && experimentalEnabled;

        rootView.findViewById(R.id.home_card_experimental_admin_missing).setVisibility(cardVisible ? View.VISIBLE : View.GONE);
    }

    private void showLocationCard(ViewGroup rootView) {
        MaterialCardView locationNotice = rootView.findViewById(R.id.home_card_location);
        locationNotice.setVisibility(View.VISIBLE);
        locationNotice.setOnClickListener(this::onLocationCardClicked);
    }

    private void showLocationPermissionCard(ViewGroup rootView) {
        MaterialCardView locationPermissionNotice = rootView.findViewById(R.id.home_card_location_permission_missing);
        locationPermissionNotice.setVisibility(View.VISIBLE);
        locationPermissionNotice.setOnClickListener(this::onLocationPermissionClicked);
    }

    private void fetchHomeMessageAsync() {
        if (!AppUtils.isNetworkConnected(getActivity())) return;

        // The fetch runs off the main thread because Android forbids network access on it.
        Thread loadInfo = new Thread(this::loadHomeMessageFromWeb);
        loadInfo.start();
    }

    private void showProOfferCard() {
        Log.d("ProOffer", "showProOfferCard() called");
        
        View offerCard = rootView.findViewById(R.id.home_card_pro_offer);

        // If the card is already visible, the call returns so that onResume does not restart the
        // animation or start a second countdown.
        if (offerCard.getVisibility() == View.VISIBLE) {
            return;
        }

        if (getActivity() == null) {
            Log.d("ProOffer", "Activity is null, returning");
            return;
        }

        // stop a running countdown if active
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }

        // Don't show for Pro users
        if (BillingHelper.Companion.isPro(getActivity())) {
            Log.d("ProOffer", "User is Pro, hiding card");
            offerCard.setVisibility(View.GONE);
            rootView.findViewById(R.id.home_logo_large).setAlpha(1f);
            return;
        }

        // Check if user is new (has onboarding_finish_time set) or old (no onboarding_finish_time)
        long onboardingFinishTime = prefs.getLong("key_onboarding_finish_time", 0L);
        
        // If onboarding_finish_time is not set, it's an old user - don't show offer
        if (onboardingFinishTime == 0) {
            Log.d("ProOffer", "Onboarding finish time not set (old user), returning");
            return;
        }

        boolean offerExpired = prefs.getBoolean("key_pro_discount_expired", false);

        // Already shows expired, so end
        if (offerExpired) {
            Log.d("ProOffer", "Offer already expired, returning");
            return;
        }

        // Get offer data from RevenueCat
        OnboardingViewModel viewModel = ((MainActivity) getActivity()).getOnboardingViewModel();
        if (viewModel == null) {
            return;
        }

        viewModel.whenOffersLoaded(() -> onOffersLoaded(viewModel, onboardingFinishTime, offerCard));
    }

    public void showUnsubReminder() {
        MaterialCardView rememberToUnsubNotice = rootView.findViewById(R.id.home_card_remember_to_unsub);
        rememberToUnsubNotice.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.home_card_remember_to_unsub_btn_close).setOnClickListener(this::onUnsubCloseClicked);
        rootView.findViewById(R.id.home_card_remember_to_unsub_btn_manage_sub).setOnClickListener(this::onUnsubManageClicked);

        ErrorReporter.INSTANCE.logEvent(getActivity(), "showRememberToUnsubWarning");
    }

    public void hideUnsubReminder() {
        rootView.findViewById(R.id.home_card_remember_to_unsub).setVisibility(View.GONE);
    }

    private void showUninstallNotice() {
        boolean enabled = prefs.getBoolean("key_show_uninstall_notice", true);
        if (!enabled) return;

        boolean neverShow = prefs.getBoolean("key_never_show_uninstall_notice", false);
        if (neverShow) return;

        if (!adminSwitch.isDeviceAdminActive()) return;

        int counter = prefs.getInt("key_show_uninstall_notice_count", 0);

        View uninstallNoticeClose = rootView.findViewById(R.id.home_card_uninstall_notice_close);
        View uninstallNotice = rootView.findViewById(R.id.home_card_uninstall_notice);
        MaterialCardView uninstallCard = rootView.findViewById(R.id.home_card_uninstall);
        View uninstallNoticeNever = rootView.findViewById(R.id.home_card_uninstall_notice_never);

        // show "Never show this again" after more than 3 impressions
        if (counter > 3) {
            uninstallNoticeNever.setVisibility(View.VISIBLE);

            uninstallNoticeNever.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("key_never_show_uninstall_notice", true).apply();
                    uninstallNoticeClose.performClick();
                }
            });
        }

        final Handler handler = new Handler();
        // The notice slides in after a 500 ms delay instead of appearing during view creation.
        handler.postDelayed(() -> animateUninstallNoticeIn(uninstallNotice, uninstallCard), 500);

        uninstallNoticeClose.setOnClickListener(v -> dismissUninstallNotice(uninstallNotice, uninstallCard, counter, v));
    }

    private void checkMissingPermissions() {
        missingPermissions = buildMissingPermissionList();

        if (missingPermissions.size() != 0) {
            String[] permissionsArray = new String[missingPermissions.size()];
            // The raw list is copied into a String array because the launcher takes String[].
            permissionsArray = (String[]) missingPermissions.toArray(permissionsArray);

            permissionLauncher.launch(permissionsArray);

            Log.i("Fragment_Home", "checkAndAskForMissingPermissions: request permission: " + permissionsArray);
        }
    }

    private void showUpdateCard() {
        if (getActivity() == null || getActivity().getApplication() == null) return;

        ErrorReporter.INSTANCE.logEvent(getActivity(), "Update available shown");

        MaterialCardView updateCard = rootView.findViewById(R.id.home_card_update);
        updateCard.setVisibility(View.VISIBLE);
        updateCard.setOnClickListener(this::onUpdateCardClicked);
    }

    private List buildMissingPermissionList() {
        List permissions = new ArrayList();

        // Camera is needed for pictures or video, and audio is needed for video or sound
        // recording. Each permission is added at most once.
        if (prefs.getBoolean("key_picture_enabled", false) || prefs.getBoolean("key_record_video", false)) {
            if (!LocationPermissions.hasCameraPermission(getActivity())) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }

        if (prefs.getBoolean("key_record_video", false) || prefs.getBoolean("key_record_sound", false)) {
            if (!LocationPermissions.hasMicPermission(getActivity())) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }

        return permissions;
    }

    private void hideLocationCard() {
        rootView.findViewById(R.id.home_card_location).setVisibility(View.GONE);
    }

    private void hideLocationPermissionCard() {
        rootView.findViewById(R.id.home_card_location_permission_missing).setVisibility(View.GONE);
    }

    private void onReviewTaskComplete(ReviewManager reviewManager, Task<ReviewInfo> task) {
        Activity activity = getActivity();

        if (task.isSuccessful() && activity != null) {
            ReviewInfo reviewInfo = task.getResult();
            reviewManager.launchReviewFlow(activity, reviewInfo);
        }
    }

    private void onPermissionResult(Map<String, Boolean> results) {
        missingPermissions = buildMissingPermissionList();

        if (missingPermissions.size() == 0) {
            rootView.findViewById(R.id.home_card_permissions_missing).setVisibility(View.GONE);
        }
    }

    private void refreshNotificationCards() {
        updateExperimentalAdminCard();
    }

    private void onAdminSwitchChanged(boolean active) {
        if (active) {
            // reshow uninstall notice if admin has been activated
            prefs.edit().putBoolean("key_show_uninstall_notice", true).apply();
            showUninstallNotice();
        }

        Handler handler = new Handler();
        // The cards are refreshed after 250 ms. updateExperimentalAdminCard reads
        // adminSwitch.isAdminActive, which is expected to be updated by then.
        handler.postDelayed(this::refreshNotificationCards, 250);
    }

    private void onAboutClicked(View v) {
        ((MainActivity) getActivity()).openFragment(new AboutFragment(), "fragment_about");
    }

    private void onHelpClicked(View v) {
        ((MainActivity) getActivity()).openFragment(new HelpFragment(), "fragment_help");
    }

    private void onUninstallClicked(View v) {
        AppUtils.showUninstallDialog(getActivity(), "uninstalling_app_from_home");
    }

    private void onPermissionsCardClicked(View v) {
        checkMissingPermissions();
    }

    private void onNoUpdateAvailable() {
        if (shouldShowRatePrompt()) {
            requestReviewPrompt();
        }
    }

    private void onBatteryRecheckDone(Dialog dialog) {
        // Hide the battery card once optimization is no longer applied
        dialog.dismiss();
        if (!needsBatteryOptimizationFix()) {
            rootView.findViewById(R.id.home_card_battery_optimization).setVisibility(View.GONE);
        }
    }

    private void onBatteryOptimizationClicked(View v) {
        AppUtils.openPackageDetails(getActivity());

        // Re-check the battery optimization state when the user returns
        recheckBatteryOnResume = true;
    }

    private void onBillingFixClicked(View v) {
        ErrorReporter.INSTANCE.logEvent(getActivity(), "clicked_billing_fix_home");
        showRevenueCatDelayToast();
    }

    private void onDriveSettingsClicked(View v) {
        // Both failure and upload flags are cleared before the settings open, so the card hides on
        // the next resume.
        prefs.edit().putBoolean("key_drive_upload_failed", false).putBoolean("key_drive_upload", false).apply();
        DriveUploader.clearUploadFailed(getActivity());
        ConfigFragment.showDriveNotification((MainActivity) getActivity());
    }

    private void onEmailCardClicked(View v) {
        ConfigFragment.showEmailNotification((MainActivity) getActivity());
    }

    private void onLocationCardClicked(View v) {
        try {
            ((MainActivity) getActivity()).getLocationHandler().enableLocation();
            ConfigFragment.showDeviceNotification((MainActivity) getActivity());
        } catch (Exception e) {
        }
    }

    private void onLocationPermissionClicked(View v) {
        ConfigFragment.showDeviceNotification((MainActivity) getActivity());
    }

    private void openHomeMessageLink(String link, View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);

        ErrorReporter.INSTANCE.logEvent(getActivity(), "Clicked home_message from web");
    }

    private void dismissHomeMessage(int idx, View v) {
        rootView.findViewById(R.id.home_card_website_message).setVisibility(View.GONE);

        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The dismissal is keyed by message id, so each message is remembered separately.
        editor.putBoolean("key_home_message_displayed_" + idx, true).apply();
    }

    private void showHomeMessage(boolean dismissable, int idx, String message, String url) {
        if (getActivity() == null) return;

        boolean messageDisplayed = getActivity().getSharedPreferences(
                "com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getBoolean("key_home_message_displayed_" + idx, false);

        // A dismissable message is hidden once its id has been dismissed. Publishing a new id
        // shows it again; non-dismissable messages always show.
        if (dismissable && messageDisplayed) return;

        rootView.findViewById(R.id.home_card_website_message).setVisibility(View.VISIBLE);

        TextView textView = rootView.findViewById(R.id.home_message_text);
        textView.setText(message);

        // The literal "none" in the link line marks a message with no link. In that case the card
        // is made non-clickable.
        if (!url.equals("none")) {
            rootView.findViewById(R.id.home_message_arrow).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.home_card_website_message).setOnClickListener(v -> openHomeMessageLink(url, v));
        } else {
            rootView.findViewById(R.id.home_message_arrow).setVisibility(View.GONE);
            rootView.findViewById(R.id.home_card_website_message).setClickable(false);
            rootView.findViewById(R.id.home_card_website_message).setFocusable(false);
        }

        if (dismissable) {
            rootView.findViewById(R.id.home_message_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.home_message_button).setOnClickListener(v -> dismissHomeMessage(idx, v));
        }
    }

    private void loadHomeMessageFromWeb() {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedReader reader;

        ArrayList msgs = new ArrayList<>();

        try {
            url = new URL("https://www.messages.example/cc_home_message.txt");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(60000);
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;

            while ((line = reader.readLine()) != null) {
                // Lines starting with "#" and blank lines are skipped, so they do not shift the
                // positional fields.
                if (line.startsWith("#")) continue;
                if (line.isEmpty()) continue;
                msgs.add(line);
            }
            reader.close();
        } catch (Exception e) {
            // Don't report error about this
            return;
        } finally {
            // Disconnecting also closes the reader's stream when the read failed midway.
            if (urlConnection != null) urlConnection.disconnect();
        }

        // The file is expected to hold at least four non-comment lines: the message, the link (or
        // "none"), the dismissable flag, and an integer id. Fewer lines or a bad number throws
        // inside the try and is logged, not shown.
        if (!msgs.isEmpty()) {
            try {
                String message = (String) msgs.get(0);
                String link = (String) msgs.get(1);
                boolean dismissable = Boolean.parseBoolean((String) msgs.get(2));
                int idx = Integer.parseInt((String) msgs.get(3));

                if (getActivity() != null) {
                    // Views may only be changed on the UI thread. The activity is rechecked
                    // because the fetch can outlast the fragment.
                    getActivity().runOnUiThread(() -> showHomeMessage(dismissable, idx, message, link));
                }
            } catch (Exception e) {
                ErrorReporter.INSTANCE.logException("Exception when showing cc_home_message.txt from web", e);
                e.printStackTrace();
            }
        }
    }

    private void onProOfferClicked(View v) {
        if (getActivity() == null) return;

        Log.d("ProOffer", "Offer card clicked");

        ErrorReporter.INSTANCE.logEvent(getActivity(), "clicked_home_card_pro_offer");
        OnboardingViewModel viewModel =
                ((MainActivity) getActivity()).getOnboardingViewModel();
        viewModel.showPaywall("home_card_offer", false);
    }

    private void onUnsubCloseClicked(View v) {
        rootView.findViewById(R.id.home_card_remember_to_unsub).setVisibility(View.GONE);
    }

    private void onUnsubManageClicked(View v) {
        rootView.findViewById(R.id.home_card_remember_to_unsub).setVisibility(View.GONE);
        showRevenueCatDelayToast();
    }

    private void animateUninstallNoticeIn(View uninstallNotice, MaterialCardView uninstallCard) {
        uninstallNotice.setVisibility(View.VISIBLE);
        uninstallNotice.setAlpha(0f);
        uninstallNotice.setTranslationY(100f);

        uninstallNotice.animate().alpha(1f).translationY(0f);

        if (getActivity() != null) {
            uninstallCard.setStrokeWidth(AppUtils.dpToPx(getActivity(), 2.0F));
        }
    }

    private void onUpdateCardClicked(View v) {
        AppUtils.openFaqPage(getActivity());

        ErrorReporter.INSTANCE.logEvent(getActivity(), "Update available clicked");
    }

    private class OfferCountdownTask implements Runnable {
        final HomeFragment homeFragment;
        final long expirationTime;
        final TextView endsInView;
        final View card;

        OfferCountdownTask(HomeFragment homeFragment, long expirationTime, TextView endsInView, View card) {
            this.homeFragment = homeFragment;
            this.expirationTime = expirationTime;
            this.endsInView = endsInView;
            this.card = card;
        }

        @Override
        public void run() {
            // Ticks can still arrive after the fragment detaches. Touching views or resources at
            // that point would fail, so the tick returns early.
            if (homeFragment.getActivity() == null || !homeFragment.isAdded()) {
                return;
            }

            try {
                long now = System.currentTimeMillis();

                // Despite the name, this value is in milliseconds because expirationTime and now
                // are both epoch millis. It is passed straight to formatDuration as a millisecond
                // count.
                long secsRemaining = (expirationTime - now);

                if (secsRemaining <= 0) {
                    Log.d("ProOffer", "Offer expired, hiding card");
                    card.setVisibility(View.GONE);
                    homeFragment.rootView.findViewById(R.id.home_logo_large).setAlpha(1f);

                    // Persisting the expired flag makes showProOfferCard return early from now
                    // on, so the card never comes back.
                    homeFragment.prefs.edit().putBoolean("key_pro_discount_expired", true).apply();
                    return;
                }

                this.endsInView.setText(homeFragment.getActivity().getString(R.string.homecard_pro_offer_ends_in, AppUtils.formatDuration(secsRemaining)));
                homeFragment.rootView.findViewById(R.id.home_card_pro_offer_ends_in_card).setVisibility(View.VISIBLE);

                // The task reschedules itself every second while time remains. Nulling
                // countdownHandler in onDestroyView stops the chain after the current tick.
                if (homeFragment.countdownHandler != null) {
                    homeFragment.countdownHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                Log.e("ProOffer", "Error in runnable", e);
                if (homeFragment.countdownHandler != null) {
                    homeFragment.countdownHandler.removeCallbacks(this);
                }
            }
        }
    }

    /**
     * This returns Unit because it is invoked as a Kotlin lambda from whenOffersLoaded. The value
     * null stands in for Unit.INSTANCE.
     */
    private Unit onOffersLoaded(OnboardingViewModel viewModel, long onboardingFinishTime, View offerCard) {
        Log.d("ProOffer", "Offers loaded callback called");
        
        // Get offer data from RevenueCat
        long offerDurationMillis = viewModel.getOfferDurationHours();
        long offerStartDelayMillis = viewModel.getOfferStartDelayMinutes();

        if (offerDurationMillis > 0) {
            offerDurationMillis = TimeUnit.HOURS.toMillis(offerDurationMillis);
        } else {
            offerDurationMillis = TimeUnit.HOURS.toMillis(6);
        }

        if (offerStartDelayMillis > 0) {
            offerStartDelayMillis = TimeUnit.MINUTES.toMillis(offerStartDelayMillis);
        } else {
            offerStartDelayMillis = TimeUnit.MINUTES.toMillis(1);
        }
        
        Log.d("ProOffer", String.format("Offer data - duration: %d, startDelay: %d", 
            offerDurationMillis, offerStartDelayMillis));

        long now = System.currentTimeMillis();
        
        // Get stored offer expiration time
        long offerStartTime = prefs.getLong("key_pro_discount_expiration_time", 0L);
        boolean offerStarted = offerStartTime > 0;
        
        // Calculate when offer should start (after startDelay)
        long offerShouldStartAt = onboardingFinishTime + offerStartDelayMillis;
        boolean startDelayPassed = now > offerShouldStartAt;
        
        // Check if offer has expired
        boolean offerExpired = offerStarted && now > offerStartTime;
        
        // Enforce: show once, then stay shown (if started) OR show new card (if not started)
        boolean shouldShowCard = startDelayPassed && (!offerExpired || !offerStarted);

        // Check if discount offer is disabled from RevenueCat
        if (!offerStarted && !viewModel.isDiscountOfferEnabled()) {
            Log.d("ProOffer", "Discount offer disabled from RevCat and not started, hiding card");
            return null;
        }
        
        Log.d("ProOffer", String.format("Show card conditions - offerStarted: %b, startDelayPassed: %b, offerExpired: %b, showCard: %b",
            offerStarted, startDelayPassed, offerExpired, shouldShowCard));

        if (shouldShowCard) {
            // Set expiration time only on first show
            if (!offerStarted) {
                offerStartTime = now + offerDurationMillis;

                prefs.edit().putLong("key_pro_discount_expiration_time", offerStartTime).apply();
            }

            ErrorReporter.INSTANCE.logEvent(getActivity(), "show_home_discount_offer");

            offerCard.setTranslationY(-100f);
            offerCard.setAlpha(0f);
            offerCard.setVisibility(View.VISIBLE);
            offerCard.animate().translationY(0f).alpha(1f);
            rootView.findViewById(R.id.home_logo_large).animate().alpha(0.5f);

            offerCard.setOnClickListener(this::onProOfferClicked);

            TextView endsInView = offerCard.findViewById(R.id.home_card_pro_offer_ends_in);

            // A new Handler and runnable replace the fields here. showProOfferCard removes any
            // earlier runnable first, so only one countdown ticks at a time.
            countdownHandler = new Handler();
            countdownRunnable = new OfferCountdownTask(this, offerStartTime, endsInView, offerCard);
            countdownHandler.post(countdownRunnable);
        } else {
            Log.d("ProOffer", "Conditions not met, hiding card");
            offerCard.setVisibility(View.GONE);
            rootView.findViewById(R.id.home_logo_large).setAlpha(1f);

            if (offerExpired)
                prefs.edit().putBoolean("key_pro_discount_expired", true).apply();
        }
        return null;
    }

    private void dismissUninstallNotice(View uninstallNotice, MaterialCardView uninstallCard, int counter, View v) {
        uninstallNotice.animate().alpha(0f).translationY(100f).withEndAction(() -> {
            uninstallNotice.setVisibility(View.GONE);
        });

        uninstallCard.setStrokeWidth(0);

        // Dismissing hides the notice until admin is activated again, and the impression count is
        // incremented at the same time.
        prefs.edit().putBoolean("key_show_uninstall_notice", false).putInt("key_show_uninstall_notice_count", counter + 1).apply();
    }

    /**
     * Shows the billing-issue warning whenever the user is in grace-period or on-hold.
     */
    public void showBillingIssueWarning(BillingHelper.BillingIssue issue) {
        boolean shouldBeVisible = false;
        int messageRes = 0;

        // Any issue other than GRACE or ON_HOLD leaves the card hidden.
        switch (issue) {
            case GRACE:
                Log.v("Fragment_Home", "BillingIssueWarning: in grace");
                shouldBeVisible = true;
                messageRes = R.string.billing_issue_message_grace;
                break;
            case ON_HOLD:
                Log.v("Fragment_Home", "BillingIssueWarning: on hold");
                shouldBeVisible = true;
                messageRes = R.string.billing_issue_message_hold;
                break;
        }

        // The flag makes repeated calls cheap, and the event is logged only when the card first
        // appears. The card is hidden only if it was previously shown.
        if (shouldBeVisible == billingWarningShown) {
            if (shouldBeVisible) Log.v("Fragment_Home", "BillingIssueWarning already showing");
            return;
        }

        // show the card
        rootView.findViewById(R.id.home_card_billing_issue).setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);

        if (shouldBeVisible) {
            billingWarningShown = true;

            ((TextView) rootView.findViewById(R.id.home_card_billing_issue_tv)).setText(messageRes);

            rootView.findViewById(R.id.home_card_billing_issue_btn_fix)
                    .setOnClickListener(this::onBillingFixClicked);

            ErrorReporter.INSTANCE.logEvent(getActivity(), "showBillingIssuesWarning");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyConfigurationLayout(newConfig);
        updateLogoImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences(
                "com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

        // The launcher is registered in onCreate, since registerForActivityResult has to be called
        // before the fragment is started.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

        // missingPermissions must be set here because onCreateView reads its size without a null
        // check.
        checkMissingPermissions();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        applyConfigurationLayout(((MainActivity) getActivity()).getCurrentConfiguration());
        updateLogoImages();

        adminSwitch = rootView.findViewById(R.id.adminActivateSwitch);
        adminSwitch.activity = getActivity();
        adminSwitch.isOnHomeScreen = true;
        adminSwitch.init();
        adminSwitch.setOnUpdatedListener(this::onAdminSwitchChanged);

        rootView.findViewById(R.id.home_card_about).setOnClickListener(this::onAboutClicked);
        rootView.findViewById(R.id.home_card_help).setOnClickListener(this::onHelpClicked);
        rootView.findViewById(R.id.home_card_uninstall).setOnClickListener(this::onUninstallClicked);

        // Display homecard for in-grace/on-hold premium payments
        refreshBillingWarning();

        if (shouldShowUnsubReminder()) {
            showUnsubReminder();
        }

        showUninstallNotice();
        fetchHomeMessageAsync();

        if (missingPermissions.size() != 0) {
            rootView.findViewById(R.id.home_card_permissions_missing).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.home_card_permissions_missing).setOnClickListener(this::onPermissionsCardClicked);
        }

        if (prefs.getBoolean("key_geotag", false) && !LocationPermissions.hasLocationPermission(getActivity())) {
            showLocationPermissionCard(rootView);
        }

        if (prefs.getBoolean("key_geotag", false) && !AppUtils.isLocationEnabled(getActivity())) {
            showLocationCard(rootView);
        }

        updateEmailCard();

        updateExperimentalAdminCard();

        // The battery card is shown only on devices that isBrandDevice accepts, even when
        // optimization is not ignored.
        if (needsBatteryOptimizationFix()) {
            if (AppUtils.isBrandDevice()) {
                showBatteryOptimizationCard(rootView);
            }
        }

        AppUtils.checkForUpdate(getActivity(), this::showUpdateCard, this::onNoUpdateAvailable);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (countdownHandler != null) {
            // This stops the countdown so that no tick runs against a destroyed view.
            countdownHandler.removeCallbacks(countdownRunnable);
            countdownHandler = null;
            countdownRunnable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The switch is refreshed before updateExperimentalAdminCard, which reads its admin state.
        adminSwitch.refresh();

        updateEmailCard();

        showProOfferCard();

        // The list is rebuilt here because permissions may have been granted in system settings
        // while the fragment was paused.
        missingPermissions = buildMissingPermissionList();
        if (missingPermissions.size() == 0) {
            rootView.findViewById(R.id.home_card_permissions_missing).setVisibility(View.GONE);
        }

        if (prefs.getBoolean("key_geotag", false) && AppUtils.isLocationEnabled(getActivity())) {
            hideLocationCard();
        }

        if (prefs.getBoolean("key_geotag", false) && LocationPermissions.hasLocationPermission(getActivity())) {
            hideLocationPermissionCard();
        }

        updateExperimentalAdminCard();

        if (recheckBatteryOnResume) {
            // The flag is reset first so that the check runs once per return from settings.
            recheckBatteryOnResume = false;
            Dialog progressDialog = AppUtils.showProgressDialog(getActivity());

            android.os.Handler handler = new android.os.Handler();
            // After 2 s the progress dialog is dismissed, and the battery card is hidden only if
            // optimization is now ignored.
            handler.postDelayed(() -> onBatteryRecheckDone(progressDialog), 2000);
        }

        boolean driveUploadFailed = DriveUploader.hasUploadFailed(getActivity());
        if (driveUploadFailed) {
            showDriveSettingsCard(rootView);
        } else {
            rootView.findViewById(R.id.home_card_drive_settings).setVisibility(View.GONE);
        }
    }
}
