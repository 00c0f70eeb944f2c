package com.melterex.crookcatcher.utilities;

import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;

/**
 * Owns the ad UI for MainActivity: the "Pro" upgrade card, the adaptive banner, one interstitial
 * at a time, and the consent flow. All ad work stops once activity is null, either because the
 * constructor got null or because release() ran.
 */
public class AdManager {

    // Encoded string data, read through decode()
    private static short[] encoded = {1579, 1550, 1561, 1599, 1566, 1539, 1542, 1561, 4886, 4909, 4906, 4914, 4965, 4903,
            4900, 4907, 4907, 4896, 4919, 4965, 4900, 4897, 4965, 4909, 4906, 4905, 4897, 4896, 4919, 4829, 4842, 4842,
            4855, 4842, 4792, 4847, 4848, 4861, 4854, 4792, 4843, 4848, 4855, 4847, 4849, 4854, 4863, 4792, 4831, 4828,
            4808, 4810, 4792, 4862, 4855, 4842, 4853, 4792, 4862, 4842, 4855, 4853, 4792, 4859, 4855, 4854, 4862, 4849,
            4863, 4770, 4792, 2007, 2040, 2045, 2039, 2047, 2033, 2032, 1972, 2017, 2042, 2040, 2043, 2039, 2047, 1972,
            2034, 2022, 2043, 2041, 1972, 2020, 2022, 2033, 2041, 2045, 2017, 2041, 1972, 2037, 2032, 1972, 2038, 2037,
            2042, 2042, 2033, 2022, 9523, 9521, 9510, 9518, 9514, 9526, 9518, 9500, 9506, 9511, 9574, 9520, 9593, 9571,
            9574, 9520, 4813, 4840, 4863, 4825, 4856, 4837, 4832, 4863, 418, 391, 400, 438, 407, 394, 399, 400, 5103,
            5070, 5059, 5058, 4999, 5061, 5062, 5065, 5065, 5058, 5077, 4999, 5062, 5059, 4999, 5071, 5064, 5067, 5059,
            5058, 5077, 5263, 5337, 5264, 5258, 5263, 5337, 8299, 8270, 8281, 8319, 8286, 8259, 8262, 8281, 3281, 3302,
            3302, 3323, 3302, 3252, 3325, 3322, 3252, 3319, 3324, 3313, 3319, 3327, 3282, 3323, 3302, 3283, 3280, 3268,
            3270, 3287, 3323, 3322, 3303, 3313, 3322, 3296, 3260, 3261, 3246, 3252, 5892, 5921, 5942, 5904, 5937, 5932,
            5929, 5942, 5969, 5994, 5997, 6005, 5922, 5984, 5987, 5996, 5996, 5991, 6000, 5922, 5987, 5990, 5922, 5985,
            5997, 5996, 6006, 5987, 5995, 5996, 5991, 6000, 1760, 1764, 1762, 1680, 1764, 1767, 1773, 1687, 1761, 1766,
            1681, 1764, 1682, 1762, 1763, 1685, 1767, 1685, 1764, 1763, 1762, 1687, 1686, 1686, 1764, 1686, 1685, 1763,
            1687, 1682, 1765, 1765, 5417, 5413, 5415, 5476, 5410, 5419, 5432, 5438, 5423, 5421, 5476, 5417, 5432, 5413,
            5413, 5409, 5417, 5419, 5438, 5417, 5410, 5423, 5432, 5397, 5434, 5432, 5423, 5420, 5423, 5432, 5423, 5412,
            5417, 5423, 5433, 8698, 8692, 8680, 8654, 8675, 8690, 8654, 8700, 8692, 8677, 8688, 8654, 8697, 8696, 8693,
            8692, 8654, 8691, 8688, 8703, 8703, 8692, 8675, 8654, 8688, 8693, 8674, 5550, 5515, 5532, 5562, 5531, 5510,
            5507, 5532, 304, 273, 284, 285, 344, 282, 281, 278, 278, 285, 266, 344, 281, 284, 344, 286, 266, 279, 277,
            344, 298, 315, 344, 277, 285, 268, 281, 344, 268, 281, 287, 4203, 4197, 4217, 4191, 4201, 4211, 4191, 4208,
            4193, 4217, 4205, 4197, 4206, 4212, 4191, 4208, 4197, 4206, 4196, 4201, 4206, 4199, 2635, 2670, 2681, 2655,
            2686, 2659, 2662, 2681, 8662, 8695, 8698, 8699, 8638, 8700, 8703, 8688, 8688, 8699, 8684, 8638, 8703, 8698,
            8638, 8701, 8689, 8688, 8682, 8703, 8695, 8688, 8699, 8684};

    private MainActivity activity; // hold a reference to the main activity
    private View premiumAdView; // card view for "Pro" upgrade button
    private FrameLayout adContainer; // wrapper for "Pro" card AND banner
    private FrameLayout bannerHolder; // ad banner holder
    private AdView bannerAd; // banner AdView
    private InterstitialAd interstitialAd; // interstitialAd
    private AdSize adSize; // for responsive ad
    private boolean premiumUser = false; // true if user bought "Pro" in-app purchase
    private ConsentInformation consentInfo;
    private int interstitialsShown = 0; // keep track of how many interstitials were shown
    private boolean mobileAdsInitialized = false;
    private static final int MAX_INTERSTITIALS = 3; // interstitials shown at most in one session

    /**
     * AdManager constructor - gets a reference to the activity and makes things ready for the ads
     *
     * @param activity the "home" activity
     */
    public AdManager(MainActivity activity) {
        // With a null activity every field stays unset, and each public method then returns early
        // on its activity check.
        if (activity != null) {
            this.activity = activity;

            // Get reference to the promoted "Pro" card
            premiumAdView = activity.findViewById(R.id.adView_premium);

            // Get reference to the "wrapper" (FrameLayout) that will be re-sized for ads
            adContainer = activity.findViewById(R.id.adView_container);

            // Get reference to the "holder" (FrameLayout) where the ad banner will be displayed
            bannerHolder = activity.findViewById(R.id.banner_ad_holder);

            // Compute adSize used for responsive add
            adSize = computeAdSize();

            // Adjust the wrapper height to match the intended banner size
            if (adSize != null && adContainer.getLayoutParams() != null)
                adContainer.getLayoutParams().height = adSize.getHeightInPixels(activity);

            // Assume that the user is not premium unless the premium status says otherwise
            premiumUser = BillingHelper.Companion.isPro(activity);

            // if the user is blocked, consider the user NOT premium
            // and continue using the app as free user
            if(BillingHelper.Companion.isBlocked(activity)) {
                premiumUser = false;
            }

            // If this turns out to be a premium user, we should hide anything ad-related
            if (premiumUser) hideAdContainer();

            // Make the "Pro" ad clickable
            premiumAdView.findViewById(R.id.cardview_adView_premium_unlock).setOnClickListener(v -> {
                ErrorReporter.INSTANCE.logEvent(activity.getApplication(), decode(71, 108, 1940));

                activity.openUpgradeScreen(decode(108, 118, 9539));
            });

            // Pick the text of the "Pro" card
            TextView premiumAdTextView = premiumAdView.findViewById(R.id.cardview_adView_premium_unlock_tv);
            // Any failure while reading the app config is swallowed, and the card keeps whatever
            // text the layout gives it.
            try {
                if (activity.getBillingHelper().isTrialAvailable()) {
                    premiumAdTextView.setText(R.string.try_pro_features_for_free);
                } else {
                    premiumAdTextView.setText(R.string.pro_ad);
                }
            } catch (Exception ex) {
                // do nothing
            }

        }
    }

    /**
     * Helper to show the banner holder
     */
    private void showBannerHolder() {
        if (bannerHolder != null) {
            bannerHolder.setVisibility(View.VISIBLE);
            Log.v(decode(0, 8, 1642), decode(8, 29, 4933));
        }
    }

    /**
     * Static method to show Google form to allow user to modify consent
     *
     * @param activity the activity to show the dialog in
     */
    public static void showPrivacyOptions(Activity activity) {
        if (activity == null) return;

        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            if (formError != null) {
                ErrorReporter.INSTANCE.logException(new Exception(decode(29, 71, 4760) + formError.getMessage()));
                Toast.makeText(activity, formError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Decodes the characters encoded[start..end) with the given key
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Helper that computes the appropriate size of an ad banner to display
     *
     * @return adaptive AdSize or null if unable to compute
     */
    private AdSize computeAdSize() {
        // The width is converted from pixels to dp, which the adaptive banner API expects. For
        // example, 1080 px at density 2.625 gives 411 dp.
        if (activity == null) return null;

        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display == null) return null;

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Helper to hide the banner holder
     */
    private void hideBannerHolder() {
        if (bannerHolder != null) {
            bannerHolder.setVisibility(View.GONE);
            Log.v(decode(132, 140, 483), decode(140, 161, 5031));
        }
    }

    /**
     * Helper - request an ad banner to be loaded when user has given consent to #requestConsent
     *
     * @param consentRequestError outcome of the consent form (or null)
     */
    private void onConsentResult(boolean allow, FormError consentRequestError) {
        // A form error is only reported. The code below still loads ads if the stored consent
        // state allows it.
        if (consentRequestError != null) {
            // Consent gathering failed.
            String s = String.format(decode(161, 167, 5290), consentRequestError.getErrorCode(), consentRequestError.getMessage());
            Log.w(decode(167, 175, 8234), s);
            ErrorReporter.INSTANCE.logException(new Exception(decode(175, 207, 3220) + consentRequestError.getMessage()));
        }

        // consentInfo is null here if destroyBanner ran while the form was open, and then nothing
        // is loaded.
        if (consentInfo != null) {
            if (consentInfo.canRequestAds()) {
                // load banner
                loadBanner();

                // if requested, show interstitial
                if (allow && interstitialAd != null) {
                    showInterstitial();
                }
            }
        }
    }

    /**
     * Helper that shows the appropriate Google form if needed to obtain user consent
     *
     * @param allow boolean that indicates whether an interstitial add will be shown after the
     *              user has given consent
     */
    private void loadConsentForm(boolean allow) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> onConsentResult(allow, error));

    }

    /**
     * Show the wrapper (FrameLayout), so the ad banner (or the premium upgrade) becomes visible
     */
    private void showAdContainer() {
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
            Log.i(decode(207, 215, 5957), decode(215, 239, 5890));
        }
    }

    /**
     * Request consent from user using the Google form if the user needs to see the form.
     *
     * @param allow true if an interstitial ad should be shown when the consent form is closed
     */
    public void requestConsent(boolean allow) {
        // Premium users skip consent entirely, so consentInfo stays null and no banner loads
        // through this path.
        if (activity == null) return;
        if (premiumUser) return; // premium users have no need to see ads

        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .addTestDeviceHashedId(decode(239, 271, 1748))
                .build();

        // Create consent request parameters
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .build();

        consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        // When the update fails, only a warning is logged. No form is shown and no ad is loaded.
        consentInfo.requestConsentInfoUpdate(activity, params, () -> {
            // The consent information state was updated. You are now ready to check if a form is available.
            loadConsentForm(allow);
        }, requestConsentError -> {
            // Handle the error.
            String s = String.format(decode(118, 124, 9539), requestConsentError.getErrorCode(), requestConsentError.getMessage());
            Log.w(decode(124, 132, 4748), s);
        });
    }

    /**
     * Prepare this class for disposal when hosting activity wants to be released (garbage collected)
     */
    public void release() {
        // The ads are torn down before the activity is dropped, because both destroy steps work
        // without the activity.
        destroyBanner();
        destroyInterstitial();
        activity = null;
    }

    /**
     * Load the interstitial ad if appropriate
     */
    public void loadInterstitial() {
        // abort if:
        // - there is no reference to the main activity
        // - if the interstitial ad is already loaded (but still not shown)
        // - if the limit of interstitial ads shown this session has been reached
        if (activity == null || interstitialAd != null || interstitialsShown >= MAX_INTERSTITIALS) {
            return;
        }

        // Define what should happen after the user has finished viewing the interstitial
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // remove reference to the ad after having viewed it
                interstitialAd = null;
            }
        };

        // build interstitial ad load request
        AdRequest adRequest = new AdRequest.Builder().build();

        // load ad
        InterstitialAd.load(activity, activity.getString(R.string.ad_unit_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            // Encoded string data, read through decode()
            private static short[] encoded = {367, 344, 344, 325, 344, 266, 323, 324, 266, 329, 344, 335, 331, 350, 335,
                    355, 324, 350, 335, 344, 345, 350, 323, 350, 323, 331, 326, 258, 259, 272, 266, 1170, 1171,
                    1204, 1171, 1161, 1176, 1167, 1166, 1161, 1172, 1161, 1172, 1180, 1169, 1212, 1177, 1211, 1180,
                    1172, 1169, 1176, 1177, 1193, 1170, 1201, 1170, 1180, 1177, 1223, 1245, 6136, 6109, 6090, 6124,
                    6093, 6096, 6101, 6090};

            // Decodes the characters encoded[start..end) with the given key
            private static String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }

            // what to do when interstitial ad is loaded
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Only the latest loaded ad is kept. The dismiss callback is attached so the field
                // clears after viewing.
                AdManager.this.interstitialAd = interstitialAd;
                AdManager.this.interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            }

            // what to do when interstitial ad failed to loaded
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // On failure interstitialAd stays null, so a later loadInterstitial() call can try
                // again.
                ErrorReporter.INSTANCE.logException(new Exception(decode(0, 31, 298) + loadAdError.getMessage()));
                Log.e(decode(61, 69, 6073), decode(31, 61, 1277) + loadAdError.getMessage());
            }
        });
    }

    /**
     * Dispose of the reference to the ad banner when we no longer need an ad banner.
     */
    public void destroyBanner() {
        if (bannerAd != null) {
            hideBannerHolder();
            bannerHolder.removeView(bannerAd);
            bannerAd.destroy();
            bannerAd = null;
        }
        // consentInfo is cleared as well, so a consent callback that arrives later will not load a
        // new banner.
        if (consentInfo != null) {
            consentInfo = null;
        }
    }

    /**
     * Dispose of the interstitial ad having been shown
     */
    public void destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    /**
     * Load ad banner unless a stored flag says otherwise.
     */
    public void loadBanner() {
        if (activity == null) return;

        // Only one banner exists at a time. Call destroyBanner() first to replace it.
        if (bannerAd != null) return;

        // Skip loading ads if the stored flag is set
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean adsDisabled = prefs.getBoolean(decode(306, 333, 8593), false);

        // When the stored flag is set, the container is neither shown nor created, and the banner
        // holder keeps its current state.
        if (adsDisabled) {
            Log.v(decode(333, 341, 5615), decode(341, 372, 376));
            return;
        }

        // as early as possible, show that we are waiting for an ad
        showAdContainer();

        // Create an ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        // create the actual bannerAd
        bannerAd = new AdView(this.activity);

        // assign it an ID
        bannerAd.setAdUnitId(activity.getResources().getString(R.string.ad_unit_banner_id));

        // flow the banner into its bannerHolder
        bannerHolder.addView(bannerAd);

        // set adSize if available
        if (adSize != null) bannerAd.setAdSize(adSize);

        // start loading an actual ad
        bannerAd.loadAd(adRequest);

        // define callback to show the ad banner on successful load
        bannerAd.setAdListener(new AdListener() {
            // Encoded string data, read through decode()
            private static short[] encoded = {4503, 4512, 4512, 4541, 4512, 4594, 4539, 4540, 4594, 4513, 4538, 4541, 4517,
                    4496, 4531, 4540, 4540, 4535, 4512, 4499, 4534, 4602, 4603, 4584, 4594, 4328, 4329, 4293, 4326,
                    4329, 4329, 4322, 4341, 4294, 4323, 4289, 4326, 4334, 4331, 4322, 4323, 4307, 4328, 4299, 4328,
                    4326, 4323, 4285, 4263, 6984, 7021, 7034, 7004, 7037, 7008, 7013, 7034};

            // Decodes the characters encoded[start..end) with the given key
            private static String decode(int start, int end, int key) {
                // Same scheme as the outer decode, but it reads this listener's own table.
                char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encoded[start + index] ^ key);
                }
                return new String(chars);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                ErrorReporter.INSTANCE.logException(new Exception(decode(0, 25, 4562) + loadAdError.getMessage()));
                Log.e(decode(49, 57, 6921), decode(25, 49, 4231) + loadAdError.getMessage());
            }

            // Code to be executed when an ad finishes loading.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // This check skips showing the holder when destroyBanner ran while the load was
                // still in flight.
                if (bannerAd != null) {
                    showBannerHolder();
                }
            }
        });
    }

    /**
     * Show interstitial ad if and only if the interstitial is loaded, this is not a pro user, etc.
     */
    public void showInterstitial() {
        if (activity == null) return; // no reference to main activity

        if (premiumUser) return; // premium user

        // The cap is checked here as well as in loadInterstitial, so an ad that is already loaded
        // is not shown past the limit.
        if (interstitialsShown >= MAX_INTERSTITIALS) return; // too many interstitials shown

        SharedPreferences prefs = activity.getSharedPrefs();
        boolean interstitialDisabled = prefs.getBoolean(decode(372, 394, 4096), false);
        if(interstitialDisabled) return;

        // The counter goes up only when an ad was actually present to show.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialsShown++; // count impressions for this session
        }
    }

    /**
     * The capture detail screen opened: an interstitial is made ready for when it closes
     */
    public void onDetailOpened() {
        loadInterstitial();
    }

    /**
     * The capture detail screen closed: the interstitial made ready is shown
     */
    public void onDetailClosed() {
        showInterstitial();
    }

    public void initMobileAds() {
        // The flag is set before initialize is called, so repeated calls on this instance never
        // initialize twice. The completion callback is left empty.
        if (activity != null && !mobileAdsInitialized) {
            mobileAdsInitialized = true;
            MobileAds.initialize(activity, initializationStatus -> {
            });
        }
    }

    public void pauseBanner() {
        if (bannerAd != null) bannerAd.pause();
    }

    /**
     * Make the wrapper (FrameLayout) around the ad banner (or premium upgrade banner) invisible.
     */
    public void hideAdContainer() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
            Log.i(decode(394, 402, 2570), decode(402, 426, 8606));
        }
    }

    /**
     * Let the ad banner know that we "resume" the app (e.g. after invisible state)
     */
    public void resumeBanner() {
        if (bannerAd != null) bannerAd.resume();
    }

}
