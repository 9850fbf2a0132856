/*
 * Adds in-app billing to an activity. When useBilling allows it, a BillingWrapper is created in
 * onCreate and then receives activity results and the destroy call, and buy logs an analytics
 * screen before starting a purchase.
 */
package com.norvenia.neuro;

import android.content.Intent;
import android.os.Bundle;

import com.norvenia.neuro.inapp.BillingWrapper;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;

public abstract class BillableActivity extends BaseActivity {
    protected BillingWrapper billingWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (useBilling()) {
            billingWrapper = new BillingWrapper(this);
            billingWrapper.onCreate();
        }
    }

    /**
     * Subclasses return false to turn billing off. billingWrapper then stays null, and every
     * billing call in this class is skipped.
     */
    protected boolean useBilling() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingWrapper != null) {
            billingWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingWrapper != null) {
            billingWrapper.onDestroy();
        }
    }

    public void buy() {
        if (billingWrapper != null) {
            GoogleAnalyticsHelper.trackScreenName(this, "Buy dialog");
            billingWrapper.buy();
        }
    }
}
