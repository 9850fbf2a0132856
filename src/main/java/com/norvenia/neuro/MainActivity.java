/*
 * Hosts the main screen: a login panel fragment at the bottom and a content area that switches
 * between the home feed tabs and the signed-in user's profile feed. On first creation it routes
 * the launch intent, handling notification extras and open-profile flags, and onNewIntent routes
 * later intents the same way. A content observer on the feed "me" URI, and several actions, reload
 * the user's data from the server. On a fresh start it also queries billing inventory, and it
 * starts GCM registration when Play Services are available and no token has been sent.
 */
package com.norvenia.neuro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.fragment.FeedTabsFragment;
import com.norvenia.neuro.fragment.LoginFragment;
import com.norvenia.neuro.fragment.NoCreditsDialogFragment;
import com.norvenia.neuro.fragment.OrderCreatedDialogFragment;
import com.norvenia.neuro.fragment.UserFeedFragment;
import com.norvenia.neuro.gcm.MyGcmListenerService;
import com.norvenia.neuro.gcm.RegistrationIntentService;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.neuro.utils.DisplayDimension;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.norvenia.neuro.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BillableActivity {
    /**
     * Boolean extra; when true, the login fragment is created with the same flag in its arguments.
     */
    public static final String EXTRA_FORCE_LOGIN = "login";
    public static final String EXTRA_OPEN_PROFILE = "open_profile";
    public static final String EXTRA_ORDER_CREATED = "order_created";

    /**
     * Whether the content area shows the home tabs. After recreation it is derived again from the
     * existing fragment, not from saved state.
     */
    private boolean mAtHome = true;
    private ContentObserver mContentObserver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";

    /**
     * NEW_TASK together with CLEAR_TASK clears any existing task for this activity and starts it
     * as the new root.
     */
    public static Intent create(Context context, boolean isRequired) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_FORCE_LOGIN, isRequired);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // AppLovin init errors are logged and ignored so the screen still opens.
        try{AppLovinSdk.initializeSdk(this);}catch(Throwable t){Log.e(TAG, "AppLovinSdk init", t);}
        DisplayDimension.calcDisplayDimension(this);
        setContentView(R.layout.activity_main);

        final FragmentManager fm = getSupportFragmentManager();

        // The fragment manager restores fragments after recreation, so the login panel is added
        // only when none exists yet, which avoids a duplicate.
        if (fm.findFragmentById(R.id.bottom_panel) == null) {
            final LoginFragment loginFragment = new LoginFragment();

            final Intent i = getIntent();
            if (i != null && i.getBooleanExtra(EXTRA_FORCE_LOGIN, false)) {
                final Bundle args = new Bundle();
                args.putBoolean(EXTRA_FORCE_LOGIN, true);
                loginFragment.setArguments(args);
            }

            fm.beginTransaction()
                    .add(R.id.bottom_panel, loginFragment, LoginFragment.TAG)
                    .commit();
        }

        final Fragment content = fm.findFragmentById(R.id.content_frame);
        // A restored content fragment means the activity was recreated. mAtHome is then derived
        // from the fragment's type, and the intent is not routed a second time.
        if(content != null) {
            mAtHome = content instanceof FeedTabsFragment;
        }else{ // first activity create only
            fromIntent(this.getIntent());
        }

        // A Handler created in onCreate is bound to the main thread, so onChange runs there.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                enqueueMe();
            }
        };

        // Passing true also reports changes to URIs below FEED_ME_URI. The observer is
        // unregistered in onDestroy.
        getContentResolver().registerContentObserver(Constants.FEED_ME_URI, true,
                mContentObserver);

        // Queried only on a fresh start, not on recreation, and only when billing is enabled.
        if (savedInstanceState == null && billingWrapper != null) {
            billingWrapper.queryInventory();
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (checkPlayServices()) {
            boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            final String gcmToken = sharedPreferences.getString("gcmToken", null);
            // Registration starts if the token was never marked as sent or the stored GCM token is
            // empty, so it is retried on each creation until both are in place.
            if(!sentToken || Utils.isEmpty(gcmToken)){
                // Start IntentService to register this application with GCM.
                final Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
     }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        fromIntent(intent);
    }

    private void fromIntent(Intent intent) {
        // An intent carrying both "a" and "type" extras is parsed as a notification, and its activity
        // is started if one results.
        if (intent != null && intent.hasExtra("a") && intent.hasExtra("type")) {
            Log.d(TAG, "from GCM Intent");
            final Intent startIntent = MyGcmListenerService.parseNotificationBundle(this, intent.getExtras());
            if(startIntent != null) {
                startActivity(startIntent);
            }
        }

        // The open-profile flag takes priority over the default route, and the order-created
        // dialog is shown only together with it.
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_PROFILE, false))
        {
            goProfile();
            if (intent.getBooleanExtra(EXTRA_ORDER_CREATED, false))
            {
                OrderCreatedDialogFragment.showDialog(this);
            }
        }
        else if (this.getSupportFragmentManager().findFragmentById(R.id.content_frame) == null)
        {
            // Home is loaded only when the content area is empty, so a later intent without flags
            // leaves the current screen as it is.
            goHome();
            enqueueMe();
        }
    }

    public boolean isAtHome() {
        return mAtHome;
    }

    private void refreshLogin() {
        final FragmentManager fm = getSupportFragmentManager();
        if(fm != null) {
            final Fragment f = fm.findFragmentById(R.id.bottom_panel);
            if (f instanceof LoginFragment) {
                ((LoginFragment) f).refresh();
            }
        }
    }

    public void logout() {
        GoogleAnalyticsHelper.trackUiEvent(getApplicationContext(), "Logout");
        LoginManager.getInstance().logOut();
        UserToken.clear();
        refreshLogin();
        goHome();
    }

    /**
     * When showIfNeed returns false, no dialog was needed and the order screen opens. When the
     * no-credits dialog is shown, the user data is reloaded from the server instead.
     */
    public void create() {
        if (!NoCreditsDialogFragment.showIfNeed(MainActivity.this))
        {
            final Intent i = new Intent(this, OrderActivity.class);
            startActivity(i);
        }
        else
        {
            enqueueMe();
        }
    }

    public void goHome() {
        GoogleAnalyticsHelper.trackScreenName(getApplicationContext(), "Home screen");
        mAtHome = true;
        final FragmentManager fm = getSupportFragmentManager();
        // Each call replaces the content area with a new FeedTabsFragment; no earlier instance is
        // reused.
        final FeedTabsFragment feedFragment = new FeedTabsFragment();
        fm.beginTransaction()
                .replace(R.id.content_frame, feedFragment, FeedTabsFragment.TAG)
                .commit();
        refreshLogin();
    }

    public void goProfile() {
        GoogleAnalyticsHelper.trackScreenName(getApplicationContext(), "Profile screen");
        mAtHome = false;
        final FragmentManager fm = getSupportFragmentManager();
        // The profile id and name are read at call time, so the feed shows whichever user is
        // stored at that moment.
        final UserFeedFragment feedFragment = UserFeedFragment.newInstance(Profile.getUserId(), Profile.getUserName());
        fm.beginTransaction()
                .replace(R.id.content_frame, feedFragment, UserFeedFragment.TAG)
                .commit();
        refreshLogin();
    }

    /**
     * Reloads the signed-in user from the server, and does nothing when there is no token. A
     * successful response is stored through UserToken.setToken. Network failures and unsuccessful
     * responses leave the stored data unchanged.
     */
    private void enqueueMe() {
        if(UserToken.hasToken()) {
            RestClient.getClient().me().enqueue(new Callback<NeuroAPI.AuthResult>() {
                @Override
                public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                    if(response.isSuccessful()) {
                        final NeuroAPI.AuthResult authResult = response.body();
                        UserToken.setToken(authResult);
                    }
                }

                @Override
                public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS. A problem the user can resolve shows
     * Google's error dialog with request code 9000; any other problem finishes the activity. Both
     * cases return false, which skips GCM registration.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
