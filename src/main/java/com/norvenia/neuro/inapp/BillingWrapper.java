/*
 * Wraps an in-app billing helper for one activity so that a single product can be bought, reported
 * to the app's server, and then consumed. onCreate starts asynchronous helper setup.
 * queryInventory stores itself in pendingQuery until setup succeeds, and then checks owned
 * purchases on a background thread. A finished purchase flow and an owned purchase found in
 * inventory both go through sendToServerAsync. That method posts the purchase JSON and signature
 * through the REST client and calls consume when the server accepts the purchase or reports it as
 * already created. The activity must forward onActivityResult and onDestroy so the helper sees
 * purchase results and is released, and errors reach the user as alert dialogs through complain.
 */
package com.norvenia.neuro.inapp;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.neuro.R;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.inapp.util.IabHelper;
import com.norvenia.neuro.inapp.util.IabResult;
import com.norvenia.neuro.inapp.util.Inventory;
import com.norvenia.neuro.inapp.util.Purchase;
import com.norvenia.neuro.utils.ErrorHandler;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingWrapper {

    // Debug tag, for logging
    final static String TAG = "BillingWrapper";

    // (arbitrary) request code for the purchase flow
    final static int RC_REQUEST = 10001;

    /**
     * The only product this class buys or looks for in inventory; the developer payload sent with
     * it is the current user id.
     */
    public static final String REAL_SKU = "test_credits";

    // The helper object
    private IabHelper mHelper;

    FragmentActivity mActivity;
    /**
     * Holds at most one deferred inventory query while setup is incomplete; it is cleared when a
     * query actually runs, so the deferred one is not repeated.
     */
    private Runnable pendingQuery;
    /**
     * Set only by the setup listener on success; after a failed setup it stays false and queries
     * remain pending.
     */
    private boolean iabSetupFinishedSuccessful;

    public BillingWrapper(FragmentActivity activity) {
        mActivity = activity;
    }

    public void onCreate() {
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

            mHelper.enableDebugLogging(false);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            // The listener runs once setup completes; a failed result only logs and returns,
            // leaving iabSetupFinishedSuccessful false.
            mHelper.startSetup(result -> {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, result.toString());
                    return;
                } else {
                    iabSetupFinishedSuccessful = true;

                    // Run the inventory query requested before setup completed
                    if (pendingQuery != null) {
                        // The pending runnable calls queryInventory again, which now passes the
                        // setup check and clears pendingQuery before starting its thread.
                        pendingQuery.run();
                    }
                }
            });
        } catch (Exception e) {
            // Or just show the exception and proceed without the feature
            Log.e(TAG, "problem_setting_billing", e);
        }
    }

    public void queryInventory() {
        // Before setup finishes or after onDestroy, the call records itself and returns; repeated
        // early calls just overwrite the same pending runnable.
        if (!iabSetupFinishedSuccessful || mHelper == null) {
            pendingQuery = () -> queryInventory();
            return;
        }

        Log.d(TAG, "Querying inventory.");
        this.pendingQuery = null;

        // The inventory query runs off the UI thread; sendToServerAsync is posted back with
        // runOnUiThread because its callbacks may show dialogs.
        new Thread(() -> {
            try {
                final Inventory inventory = mHelper.queryInventory(false, null);
                // afterPurchaseFinished is false here, so server errors other than the
                // already-created case are not shown to the user.
                if (inventory != null && inventory.hasPurchase(REAL_SKU)) {
                    mActivity.runOnUiThread(() -> sendToServerAsync(inventory.getPurchase(REAL_SKU), false));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * afterPurchaseFinished marks calls from the purchase flow: those show server errors, and on
     * bad purchase data consume re-queries inventory instead of complaining.
     */
    final void sendToServerAsync(final Purchase purchase, final boolean afterPurchaseFinished) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        RestClient.getClient().purchase(signedData, signature, "google")
                .enqueue(new Callback<NeuroAPI.AuthResult>() {
                    @Override
                    public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                        final boolean purchaseIsConsumed;
                        if (response.isSuccessful()) {
                            NeuroAPI.AuthResult result = response.body();
                            // On success, the returned auth result replaces the stored user token
                            // and the purchase counts as recorded.
                            UserToken.setToken(result);
                            purchaseIsConsumed = true;
                        } else {

                            int code = response.code();
                            String error = null;
                            try {
                                // If reading the error body fails, error stays null and the
                                // purchase is not treated as recorded.
                                error = response.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // For order id "X1", a 400 whose body contains "X1 already created"
                            // means the server already has it, so it is still consumed; any other
                            // 400 body, or any other code, leaves it unconsumed.
                            purchaseIsConsumed = code == 400 && error != null
                                    && error.contains(purchase.getOrderId() + " already created");

                            // Inventory-triggered calls stay silent, and the unconsumed purchase
                            // is sent again by the next inventory query.
                            if (afterPurchaseFinished && !purchaseIsConsumed) {
                                complain(code + " : " + error);
                            }
                        }

                        if (purchaseIsConsumed) {
                            consume(purchase, afterPurchaseFinished);
                        }
                    }

                    @Override
                    public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable t) {
                        // A network failure shows an error with a retry action that repeats this
                        // call with the same purchase and flag.
                        ErrorHandler.show(mActivity, t,
                                mActivity.findViewById(R.id.content_frame),
                                v -> sendToServerAsync(purchase, afterPurchaseFinished));
                    }
                });
    }

    // Enters the purchase flow with a REAL_SKU
    public void buy() {
        // Buying needs a stored token and a known user id, where -1 means none; otherwise the
        // not-authorized dialog is shown.
        if (UserToken.hasToken()) {
            int userId = Profile.getUserId();

            if (userId != -1) {
                String domain = Integer.toString(userId);
                // The user id string becomes the developer payload that verifyDeveloperPayload
                // checks when the flow finishes.
                buy(BillingWrapper.REAL_SKU, domain);
                return;
            }
        }

        complain(mActivity.getString(R.string.error_not_authorized), false);

    }

    private void buy(@NonNull String sku, @NonNull String developerPayload) {

        try {
            Log.d(TAG, "Buy sku: " + sku);
            // launch the purchase flow
            mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        } catch (Exception e) {
            e.printStackTrace();
            complain(mActivity.getString(R.string.inapp_problem_setting_billing, e.getMessage()), true);
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The comparison uses the user id at completion time; for user 42 the payload must be
        // exactly "42".
        String domain = Integer.toString(Profile.getUserId());
        return domain.equals(payload);
    }

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Results arriving after onDestroy has released the helper are ignored.
            if (mHelper == null) return;


            if (result.isFailure()) {
                // 7: item already owned
                if (result.getResponse() == 7) {
                    Log.d(TAG, "Purchase failed ITEM_ALREADY_OWNED, but unlock item: " + purchase);
                    // The owned item is handled through the inventory path, which sends it to the
                    // server and consumes it if accepted.
                    queryInventory();
                } else if (result.getResponse() != -1005) { // -1005: user cancelled
                    complain(mActivity.getString(R.string.inapp_error_purchasing, result));

                }

                return;
            }

            // On a payload mismatch the purchase is neither sent to the server nor consumed.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful: " + purchase);

            // Passing true shows server errors to the user and makes consume re-query inventory on
            // bad purchase data.
            sendToServerAsync(purchase, true);
        }
    };

    // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroy() {
        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            try {
                mHelper.dispose();
                // Setting the field to null is what the null checks elsewhere rely on; if dispose
                // throws, the reference is kept.
                mHelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the helper handled the result, so the caller can fall back to its own
     * handling otherwise.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        boolean handled = false;
        if (mHelper != null) {
            try {
                if (requestCode == RC_REQUEST) {
                    mHelper.expectPurchaseFinished(requestCode, mPurchaseFinishedListener);
                }
                // Pass on the activity result to the helper for handling
                if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                complain(mActivity.getString(R.string.inapp_problem_setting_billing, e.getMessage()), true);
            }
        }
        return handled;
    }

    final void complain(String message) {
        complain(message, false);
    }

    /**
     * Logs the message and shows it in an alert whose single OK button only dismisses it, whatever
     * showToast is.
     */
    private void complain(String message, boolean showToast) {
        Log.e(TAG, "**** InApp Error: " + message);

        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        bld.setMessage(message);
        bld.setNeutralButton(android.R.string.ok, null);
        Log.d(TAG, "Showing alert dialog: " + message);
        AlertDialog dlg = bld.create();
        dlg.show();
    }

    /**
     * Purchases missing an item type, sku or token are not consumed; from the purchase flow,
     * inventory is re-queried to get a fresh purchase object, otherwise a dialog reports the
     * failure.
     */
    final void consume(Purchase pp, boolean afterPurchaseFinished) {
        // Validate important values to avoid NPE and RuntimeException
        if (pp == null
                || TextUtils.isEmpty(pp.getItemType())
                || TextUtils.isEmpty(pp.getSku())
                || TextUtils.isEmpty(pp.getToken())) {

            Log.e(TAG, "Consume was failed: bad Purchase obj: " + pp);

            if (afterPurchaseFinished) {
                queryInventory();
            } else {
                complain("Consume purchase was failed.");
            }
            return;
        }

        // The consume result is only logged; a failed consume leaves the item owned, so a later
        // inventory query sends it to the server again.
        mHelper.consumeAsync(pp, (purchase, result) -> {
            if (result.isFailure()) {
                Log.d(TAG, "Consume was failed: " + result.getMessage());
            } else {
                Log.d(TAG, "Consume was successful.");
            }
        });
    }
}
