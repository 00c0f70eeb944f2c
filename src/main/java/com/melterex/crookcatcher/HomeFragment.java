package com.melterex.crookcatcher;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melterex.crookcatcher.receivers.AdminReceiver;
import com.melterex.crookcatcher.ui.CardMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Home screen. It holds the device-admin on/off switch card, the navigation cards, the ads card,
 * and the rate and update prompt cards.
 */
public class HomeFragment extends BaseFragment {

    protected DevicePolicyManager mDPM;
    protected ComponentName mDeviceAdminSample;
    private SwitchCompat switchCompat;
    private ViewGroup rootView;
    private boolean billingDialogOpened = false;
    private SharedPreferences prefs;
    private HomeCardsHandler cardsHandler;

    private boolean isActiveAdmin() {
        return mDPM.isAdminActive(mDeviceAdminSample);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sets use_theme context for views within layout bundle
        ContextThemeWrapper use_theme = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // The inflater is cloned with an AppTheme wrapper so the inflated views get that theme
        // whatever the host activity's theme is.
        LayoutInflater layoutInflater = inflater.cloneInContext(use_theme);

        // Inflate layout bundle with theme context, passing ViewGroup as parent and 'false' AttachToRoot
        rootView = (ViewGroup) layoutInflater.inflate(R.layout.home, container, false);

        // This is the same file PreferenceManager's default preferences use, so these keys are
        // shared with the settings screen.
        prefs = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

        mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(getActivity(), AdminReceiver.class);

        ScrollView home_scrollView = (ScrollView) rootView.findViewById(R.id.home_scrollView);
        LinearLayout scrollViewContent = (LinearLayout) home_scrollView.getChildAt(0);

        // Init cards handler
        cardsHandler = new HomeCardsHandler(getActivity(), scrollViewContent, inflater);

        // Check for updates
        new AsyncUpdateChecker(getActivity()).execute();

        MainActivity mainActivity = (MainActivity) getActivity();
        // The license result can arrive after the view is built. It overrides the token-based
        // visibility set just below.
        mainActivity.setAdsHandlerCallback(new AdsHandler.OnLicenseReceivedListener() {
            @Override
            public void onLicenseReceived(boolean validLicense) {

                if (validLicense) {
                    rootView.findViewById(R.id.home_card_show_ads).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.home_card_show_ads).setVisibility(View.VISIBLE);
                }
            }
        });

        // The ads card is hidden only when the stored token equals the fixed value. The default
        // differs from it, so a missing preference shows the card.
        String tempToken = prefs.getString("key_ads_temp_token", "00325ac8y992p2118b39f");
        String tempToken2 = "00325ac8y993p2118b39f";

        if (tempToken.equals(tempToken2)) {
            rootView.findViewById(R.id.home_card_show_ads).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.home_card_show_ads).setVisibility(View.VISIBLE);
        }

        // Set up switch
        switchCompat = (SwitchCompat) rootView.findViewById(R.id.switch_compat);
        // The initial state is applied without animation. The listener is attached after this, so
        // setChecked here does not trigger it.
        switchCompat.setChecked(isActiveAdmin());
        updateSwitchStatus(isActiveAdmin(), false);

        // Set switch listener
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                if(checked)
                {
                    // Activate admin

                    if(!isActiveAdmin()) {
                        // The switch stays disabled while the system admin screen is open. It is
                        // re-enabled when the dialog is cancelled or on the next onResume.
                        showNewAdminDialog();
                        switchCompat.setEnabled(false);
                    }
                } else {
                    //Disable admin
                    mDPM.removeActiveAdmin(mDeviceAdminSample);

                    // The change was made by the user, so card colour and text are animated.
                    updateSwitchStatus(false, true);
                }
            }}
        );

        // Set card listener
        View switchCard = rootView.findViewById(R.id.home_switch_card);
        switchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the switch and fires its listener, so tapping the card
                // behaves exactly like tapping the switch.
                switchCompat.performClick();
            }
        });

        // Set settings card listener
        View settingsCard = rootView.findViewById(R.id.home_card_settings);
        settingsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).replaceFragment(new PreferencesFragment(), "fragment_preferences");
            }
        });

        // Set about card listener
        View aboutCard = rootView.findViewById(R.id.home_card_about);
        aboutCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).replaceFragment(new AboutFragment(), "fragment_about");
            }
        });

        // Set ad card listener
        View showAds = rootView.findViewById(R.id.home_card_show_ads);
        showAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show buy ads dialog
                Intent intent = new Intent(getActivity(), UnlockActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0,0);
                // This tells onResume to refresh the banner once the unlock screen closes, since
                // the purchase may have changed ad state.
                billingDialogOpened = true;

                AnalyticsUtils.trackScreen(getActivity().getApplication(), "Google Play unlock dialog");
            }
        });

        // Set version TextView
        TextView tv_version = (TextView) rootView.findViewById(R.id.home_cardTitle_version);
        tv_version.setText("CrookCatcher v" + new Utilities().getAppVersion(getActivity()));

        // Set terms card listener
        View aboutTerms = rootView.findViewById(R.id.home_card_terms);
        aboutTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new WebViewDialog().newInstance("http://app-vendor.example/crookcatcher/terms_plain.html")
                        .show(getChildFragmentManager(), "terms_dialog");
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This re-reads the real admin state, covering a return from the system activation screen
        // whether the user accepted or declined.
        updateSwitchPreference();
        handlePrompts();

		// The flag is cleared after use, so the banner refreshes once per unlock visit.
		if (billingDialogOpened) {
            ((MainActivity) getActivity()).refreshBannerAd();
            billingDialogOpened = false;
		}
	}

    /**
     * This runs on every resume. The prompt conditions themselves limit how often a card appears.
     */
    private void handlePrompts() {

        if (shouldShowRatePrompt()) {
            showRatePrompt();
        }
    }

    private boolean shouldShowRatePrompt() {
        int numberOfPhotos = prefs.getInt("key_filenumber",0);
        int numberOfPrompts =  prefs.getInt("key_number_of_rate_prompts",0);

        // The prompt is shown only after more than 5 photos and while fewer than 2 prompts are
        // recorded. For example, 6 photos and 0 prompts shows it.
        if (numberOfPhotos > 5 && numberOfPrompts < 2) {
            return true;
        } else {
            return false;
        }
    }

    private void showRatePrompt() {
        // No rate card is shown offline, because the store link would fail.
        if (Utilities.isNetworkAvailable(getActivity())) {

                View messageCard = cardsHandler.inflateMessage(new CardMessage()
                        .setTag("message_rate")
                        .setMessage(getString(R.string.card_rate_cc_message))
                        .setImageResource(R.drawable.ic_market_action_sentiment_very_satisfied_24dp)
                        .setCardBackgroundColor(getResources().getColor(R.color.blue_tint_strong))
                        .setLeftButton(getString(R.string.no_thanks),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        cardsHandler.dismissMessage("message_rate");
                                        // 100 is far above the limit of 2, so once dismissed the
                                        // prompt never returns.
                                        prefs.edit().putInt("key_number_of_rate_prompts", 100).apply();
                                        AnalyticsUtils.trackEvent(getActivity().getApplication(), "Default", "Clicked dismiss rate prompt in Fragment_Home");
                                    }
                                })
                        .setRightButton(getString(R.string.rate_card_positive_button_label),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Toast.makeText(getActivity(), getString(R.string.rate_toast_message), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=com.melterex.crookcatcher"));
                                        startActivity(intent);
                                        prefs.edit().putInt("key_number_of_rate_prompts", 100).apply();
                                        AnalyticsUtils.trackEvent(getActivity().getApplication(), "Default", "Clicked rate from home prompt");
                                        // The card is removed 3 s later, after the store has
                                        // opened over this screen.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                cardsHandler.dismissMessage("message_rate", false);
                                            }
                                        }, 3000);
                                    }
                                }));

                // inflateMessage can return null, so the icon tint is applied only to a card that
                // was actually added.
                if (messageCard != null) {
                    ImageView iv = (ImageView) messageCard.findViewById(R.id.cardAnimated_image);
                    iv.setColorFilter(Color.WHITE);
                }

        }
    }

    /**
     * This is called from AsyncUpdateChecker.onPostExecute on the main thread.
     */
    private void showUpdatePrompt() {

        cardsHandler.inflateMessage(new CardMessage()
                .setTag("message_update")
                .setMessage(getString(R.string.card_update_available_message))
                .setTextColor(getResources().getColor(android.support.v7.appcompat.R.color.secondary_text_default_material_light))
                .setCardBackgroundColor(getResources().getColor(android.support.v7.appcompat.R.color.material_grey_100))
                .setLeftButton(getString(R.string.card_update_available_dismiss),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                cardsHandler.dismissMessage("message_update");
                                if (getActivity()!=null)
                                    AnalyticsUtils.trackEvent(getActivity().getApplication(), "Default", "Clicked dismiss update prompt in Fragment_Home");
                            }
                        })
                .setRightButton(getString(R.string.card_update_available_show_play),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.melterex.crookcatcher"));
                                startActivity(intent);

                                if (getActivity()!=null)
                                    AnalyticsUtils.trackEvent(getActivity().getApplication(), "Default", "Clicked update app from home prompt");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardsHandler.dismissMessage("message_update", false);
                                    }
                                }, 1000);
                            }
                        }), true);

    }

    /**
     * This yields true only when the first line of the remote file names a version newer than the
     * installed one. Offline, errors and equal versions all yield false.
     */
    public class AsyncUpdateChecker extends AsyncTask<Boolean, Void, Boolean> {

        Context context;

        AsyncUpdateChecker(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Boolean doInBackground(Boolean... result) {

            if (!Utilities.isNetworkAvailable(context))
                return false;

            try {
                URL url = new URL("http://app-vendor.example/crookcatcher/versionname.txt");

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));
                // Only the first line is read, and it is compared verbatim, so stray whitespace
                // makes the equality check fail.
                String pageSource = in.readLine();
                in.close();

                // Check for null (page not available)
                if (pageSource == null)
                    return false;

                // Check for getActivity() null
                if (getActivity() == null)
                    return false;

                String currentVersion = new Utilities().getAppVersion(getActivity());

                // Check for null (installed version could not be read)
                if (currentVersion==null) {
                    Log.v("Fragment_Home", "Failed to get current app version for update comparison");
                    return false;
                }

                // Check for equality (if we have newest version)
                if (pageSource.equals(currentVersion)) {
                    Log.v("Fragment_Home", "CrookCatcher is up to date");
                    return false;
                }

                // Check if newer version number
                try {

                    int result2 = new Utilities().compareAppVersionNames(getActivity(), pageSource);

                    // Only a result of 1 counts as newer. Any other value means no prompt.
                    if (result2 == 1) {
                        return true;
                    }

                } catch (NumberFormatException e) {
                    Log.e("Fragment_Home", "NumberFormatException when comparing app versions (update)");
                    e.printStackTrace();

                    // Null-checked as in the IOException branch, since the fragment may have
                    // been detached meanwhile.
                    if (getActivity()!=null)
                        AnalyticsUtils.trackException(getActivity().getApplication(), false, "NumberFormatException when comparing app versions (update)", e);
                }

                return false;

            } catch (IOException e) {
                Log.e("Fragment_Home", "Failed to check for update");
                e.printStackTrace();
                if (getActivity()!=null)
                    AnalyticsUtils.trackException(getActivity().getApplication(), false, "Failed to check for update", e);

                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The null check guards against unboxing an absent result; a detached fragment
            // shows no prompt.
            if (result != null && result && isAdded()) {
                showUpdatePrompt();
            }
        }
    }

    private void updateSwitchPreference() {

        boolean activeAdmin = isActiveAdmin();

        switchCompat.setChecked(activeAdmin);
        // This undoes the disable set when the activation dialog was opened.
        switchCompat.setEnabled(true);
        updateSwitchStatus(activeAdmin, false);
    }

    private void updateSwitchStatus(boolean checked, boolean animate) {

        int cardColorChecked = getResources().getColor(R.color.lightgreen_tint_strong);
        int cardColorUnchecked = getResources().getColor(R.color.lightred_tint_strong);

        CardView card = (CardView) rootView.findViewById(R.id.home_switch_card);
        ViewSwitcher vs = (ViewSwitcher) rootView.findViewById(R.id.switch_textSwitcher);

        // If fragment has just been created (animation not needed)
        if (!animate) {
            if (checked) {
                card.setCardBackgroundColor(cardColorChecked);
                // Child 1 is the "active" text and child 0 the "inactive" text. Both branches
                // below must keep this mapping.
                vs.setDisplayedChild(1);
            } else {
                card.setCardBackgroundColor(cardColorUnchecked);
                vs.setDisplayedChild(0);
            }
        } else { // its a real switch

            // The slide animations are set only here, so the non-animated path switches text
            // instantly.
            vs.setInAnimation(getActivity(), R.anim.text_slide_up_in);
            vs.setOutAnimation(getActivity(), R.anim.text_slide_up_out);

            if (checked) {
                vs.setDisplayedChild(1);
                animateCardColorChange(card, cardColorUnchecked, cardColorChecked);
            } else {
                animateCardColorChange(card, cardColorChecked, cardColorUnchecked);
                vs.setDisplayedChild(0);
            }
        }
    }

    private void animateCardColorChange(final CardView card, int colorFrom, int colorTo) {
        // ArgbEvaluator blends each channel separately, giving a smooth green/red transition
        // instead of an integer ramp.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(320); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                card.setCardBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    private void showNewAdminDialog() {

        String message = getString(R.string.dialog_text_before_activation_message);
        message = message + "\n\n" + getString(R.string.dialog_text_after_activation_message);

        new MaterialDialog.Builder(getActivity())
                .content(message)
                .positiveText(R.string.dialog_activate)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.dialog_text_before_activation_message));
                        // The result is not read here. onResume syncs the switch to the actual
                        // admin state instead.
                        startActivityForResult(intent, 1);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling means no admin was added, so the switch is reverted and made
                        // usable again.
                        switchCompat.setChecked(false);
                        switchCompat.setEnabled(true);
                    }
                })
                .show();

    }

}
