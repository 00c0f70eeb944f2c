package com.melterex.crookcatcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melterex.crookcatcher.utilities.Tracker;
import com.melterex.crookcatcher.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that lists the premium features and sells the "unlock_ads" in-app product through Play
 * Billing. A successful unlock is reported to the caller as result code 1002, not RESULT_OK.
 */
public class UnlockActivity extends Activity {

    private BillingClient billingClient;
    private ListView featuresListView;
    private SkuDetails premiumSkuDetails;
    private boolean resultOk = false;

    /**
     * Helper method to start the activity and return the result
     */
    public static void startForResult(Activity activity) {
        // Callers match request code 1001 in onActivityResult and check for result code 1002 to
        // detect the unlock.
        activity.startActivityForResult(new Intent(activity, UnlockActivity.class), 1001);
    }

    /**
     * Shared exit for the acknowledged-purchase and already-owned paths, so both end the billing
     * connection and report the same result.
     */
    private void finishUnlocked() {
        // close the billing connection
        billingClient.endConnection();

        // always return OK when unlocked
        setResult(1002);

        finish();
    }

    /**
     * Sets up the click handler of the unlock button
     */
    private void setupUnlockButton() {

        //  Unlock button
        final Button btnUnlock = findViewById(R.id.btnUnlock);

        btnUnlock.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // check internet connection
                if (!Utils.hasInternetConnection(UnlockActivity.this)) {
                    Utils.showNoInternetDialog(UnlockActivity.this);
                    return;
                }

                // The field stays null until the SKU query succeeds, so taps made before that, or
                // after a failed query, only show this toast.
                if (premiumSkuDetails == null) {
                    Toast.makeText(UnlockActivity.this, "Product not found", Toast.LENGTH_SHORT).show();
                    Log.e("UnlockActivity", "premiumSkuDetails is null");
                    return;
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(premiumSkuDetails)
                        .build();

                billingClient.launchBillingFlow(UnlockActivity.this, billingFlowParams);

                if (getApplication() != null)
                    Tracker.trackScreen(getApplication(), UnlockActivity.this, "Google Play unlock dialog");
            }
        });
    }

    /**
     * Sets up and initiates a connection to Google Play billing
     */
    private void startBillingConnection() {

        //  Google Play

        BillingClient.Builder builder = BillingClient.newBuilder(this);

        // Enable pending purchases
        builder.enablePendingPurchases();

        // Handle purchase updates
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                // Only the first purchase in the list is examined. A null list with an OK code
                // falls through to the final error branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    //  Purchases received

                    Log.i("UnlockActivity", "Purchase state is " + purchases.get(0).getPurchaseState());

                    // Pending and unspecified purchases return before acknowledging, so no
                    // preferences are written and the screen stays open.
                    if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {

                        Toast.makeText(UnlockActivity.this,
                                "The payment is pending. Please check back later.",
                                Toast.LENGTH_LONG).show();

                        return;

                    } else if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {

                        Toast.makeText(UnlockActivity.this,
                                "Payment failed.",
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Dismissed at the start of the acknowledge callback, whatever the response
                    // code.
                    final Dialog dialog = Utils.showProgressDialog(UnlockActivity.this);

                    // Google Play refunds purchases that are not acknowledged within a few days.
                    // The unlock preferences are written only after acknowledgement succeeds.
                    if (!purchases.get(0).isAcknowledged()) {

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchases.get(0).getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                dialog.dismiss();

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                    Log.i("UnlockActivity", "onAcknowledgePurchaseResponse: OK - Purchase acknowledged");

                                    // Store the ads token
                                    SharedPreferences prefs = getSharedPreferences("com.melterex.crookcatcher_preferences", MODE_PRIVATE);
                                    // This file name is the package name plus "_preferences",
                                    // which is the file PreferenceManager's default preferences
                                    // use. apply() updates the in-memory values at once, so both
                                    // keys are visible before the result is delivered.
                                    prefs.edit().putString("key_ads_temp_token", "00325ac8299212218b39f").apply();

                                    // Flag the "Welcome to Premium" dialog to be shown
                                    prefs = getSharedPreferences("com.melterex.crookcatcher_preferences", MODE_PRIVATE);
                                    prefs.edit().putBoolean("key_show_welcome_to_premium_dialog", true).apply();

                                    // Runs only after both preference writes.
                                    finishUnlocked();

                                } else {

                                    // On failure nothing is stored and the screen stays open.
                                    Toast.makeText(UnlockActivity.this, "2131821043: 3141", Toast.LENGTH_SHORT).show();

                                    Log.i("UnlockActivity", "onAcknowledgePurchaseResponse: failed " + billingResult.getResponseCode());

                                    Tracker.logException(new Exception("Purchase failed to be acknowledged : responseCode = " + billingResult.getResponseCode()));
                                }
                            }
                        });
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {

                    // Request timed out
                    Toast.makeText(UnlockActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    //  Network error or Google Play has problem
                    Toast.makeText(UnlockActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    // Item is not available
                    Toast.makeText(UnlockActivity.this, "Item is unavailable", Toast.LENGTH_LONG).show();

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    //  Request has been canceled by user

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                    // The premium unlock is already owned, so close this screen as unlocked
                    Toast.makeText(UnlockActivity.this, "Premium already unlocked. You have not been charged again.", Toast.LENGTH_LONG).show();
                    finishUnlocked();
                } else {

                    Log.e("UnlockActivity", "Error in purchase: " + billingResult.getResponseCode());
                    Log.e("UnlockActivity", billingResult.getDebugMessage());

                    Toast.makeText(UnlockActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });

        billingClient = builder.build();

        // The connection is asynchronous. Until the SKU query below returns, premiumSkuDetails is
        // null.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.

                    List<String> skuList = new ArrayList<>();
                    // Must match the id compared against when the button label is updated.
                    skuList.add("unlock_ads");

                    SkuDetailsParams.Builder params =
                            SkuDetailsParams.newBuilder()
                                    .setSkusList(skuList)
                                    .setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                                // Each entry overwrites premiumSkuDetails, so the last entry
                                // returned is the one purchased.
                                for (SkuDetails skuDetails : skuDetailsList) {

                                    // this will be used to start purchase
                                    premiumSkuDetails = skuDetails;

                                    //  Update the unlock button
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();

                                    if ("unlock_ads".equals(sku)) {
                                        final Button btnUnlock = findViewById(R.id.btnUnlock);
                                        // Appends to the current label, so this must run only once
                                        // per button or the price is repeated. For example,
                                        // "Unlock" becomes "Unlock / " followed by the localized
                                        // price string.
                                        btnUnlock.setText(btnUnlock.getText() + " / " + price);
                                    }
                                }
                            } else {

                                Log.e("UnlockActivity", "Error connecting to Google Play. Error code: " + billingResult.getResponseCode());
                                Log.e("UnlockActivity", billingResult.getDebugMessage());
                            }
                        }
                    });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnection is attempted. A later tap still uses the SkuDetails loaded
                // earlier.
                Log.i("UnlockActivity", "onBillingServiceDisconnected");
            }
        });
    }

    private void setupFeatureList() {

        // Premium features list
        String[] premiumFeatureTitles = getResources().getStringArray(R.array.premium_features);
        String[] premiumFeatureSubtitles = getResources().getStringArray(R.array.premium_features_sub);

        List<Map<String, String>> data = new ArrayList<>();
        Map<String, String> datum;
        // The subtitle array must have at least as many entries as the titles, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < premiumFeatureTitles.length; i++) {
            datum = new HashMap<>(2);
            datum.put("title", premiumFeatureTitles[i]);
            datum.put("subtitle", premiumFeatureSubtitles[i]);
            data.add(datum);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, data,
                R.layout.dialog_unlock_listitem,
                new String[]{"title", "subtitle"},
                new int[]{R.id.text, R.id.text2});

        // Create and set the adapter
        featuresListView = findViewById(R.id.listView);
        featuresListView.setAdapter(adapter);

        // Create and add the header
        View headerView = View.inflate(this, R.layout.activity_unlock_header_text, null);
        // The header occupies list position 0, so adapter item i appears at list position i + 1.
        featuresListView.addHeaderView(headerView);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(e.a.a.a.g_2.b(newBase));
    }

    @Override
    public void onBackPressed() {

        // Unless resultOk is set, the default result, RESULT_CANCELED, is returned on back.
        if (resultOk) {
            setResult(1002);
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same call as in onCreate, so the list layout tracks the current configuration.
        Utils.updateLayoutForConfiguration(this, findViewById(R.id.listView), newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        Utils.updateLayoutForConfiguration(this, findViewById(R.id.listView), getResources().getConfiguration());

        if (getApplication() != null) {
            Tracker.trackScreen(getApplication(), this, "UnlockActivity");
        }

        // startBillingConnection() assigns billingClient synchronously. It is therefore non-null
        // before the click listener set up next can run.
        setupFeatureList();
        startBillingConnection();
        setupUnlockButton();


    }

}
