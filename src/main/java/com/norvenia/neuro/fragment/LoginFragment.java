/*
 * Shows the login screen and its bottom navigation buttons, and signs the user in with Facebook,
 * then exchanges the Facebook token with the app's API for a user token and opens the profile. A
 * login starts from the button or from the forced-login argument and goes through onLoginClick.
 * There it either starts a full Facebook login, whose result comes back through onActivityResult,
 * callbackManager and the registered callback, or it refreshes an existing Facebook token and
 * passes it straight to auth. refresh switches between the login and logout containers and creates
 * callbackManager at most once.
 */
package com.norvenia.neuro.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.norvenia.neuro.MainActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.ApiHelper;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.controls.ViewUtils;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.Utils;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class LoginFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(LoginFragment.class);

    /**
     * Created by the first refresh that runs while logged out and then kept, so later refresh
     * calls never register a second Facebook callback; while it is null, onActivityResult forwards
     * nothing.
     */
    private CallbackManager callbackManager;

    private ImageView btnCreate;
    private ImageView btnHome;
    private ImageView btnProfile;

    /**
     * Also used as the anchor view for the error messages shown by the Facebook callback and by
     * auth.
     */
    View containerLogin;
    private View containerLogout;

    private View btnLoginWithFb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnLoginWithFb = view.findViewById(R.id.btnLoginWithFb);

        containerLogin = view.findViewById(R.id.containerLogin);
        containerLogout = view.findViewById(R.id.containerLogout);

        btnHome = (ImageView) view.findViewById(R.id.btnHome);
        btnCreate = (ImageView) view.findViewById(R.id.btnCreate);
        btnProfile = (ImageView) view.findViewById(R.id.btnProfile);

        ViewUtils.compatTintList(btnHome);
        ViewUtils.compatTintList(btnCreate);
        ViewUtils.compatTintList(btnProfile);

        initAuth();

        // This must run before the forced-login argument check, because it registers the Facebook
        // callback while logged out. A login started before that registration would have no
        // callback to deliver its result to.
        this.refresh();

        // A true forced-login argument starts the Facebook flow as soon as the view exists.
        if(getArguments() != null && getArguments().getBoolean(MainActivity.EXTRA_FORCE_LOGIN, false)) {
            onLoginClick();
        }
    }

    private void initAuth() {

        // Each navigation action casts the host to MainActivity, so this fragment only works
        // inside that activity; any other host throws ClassCastException on click.
        btnHome.setOnClickListener(v -> ((MainActivity) getActivity()).goHome());
        btnCreate.setOnClickListener(v -> ((MainActivity) getActivity()).create());
        btnProfile.setOnClickListener(v -> ((MainActivity) getActivity()).goProfile());

        btnLoginWithFb.setOnClickListener(v -> onLoginClick());
    }

    /**
     * Without a usable Facebook token it starts a full login, whose result arrives through the
     * callback registered in refresh. With one, it refreshes the token first and sends the fresh
     * token to auth, falling back to a full login if the refresh fails.
     */
    final void onLoginClick() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // A token counts as unusable when there is none, when it has expired, or when it holds no
        // token string.
        if (accessToken == null || accessToken.isExpired() || accessToken.getToken() == null) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else {
            AccessToken.refreshCurrentAccessTokenAsync(
                    new AccessToken.AccessTokenRefreshCallback() {

                        @Override
                        public void OnTokenRefreshed(AccessToken accessToken) {
                            auth(accessToken.getToken());
                        }

                        @Override
                        public void OnTokenRefreshFailed(FacebookException exception) {
                            LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, Arrays.asList("public_profile"));
                        }
                    });
        }
    }

    /**
     * Exactly one of home and profile is shown checked, depending on whether the activity is at
     * home. Being logged in shows the logout container and hides the login one; being logged out
     * does the reverse.
     */
    public void refresh() {
        boolean isHome = ((MainActivity) getActivity()).isAtHome();

        ViewUtils.setChecked(btnHome, isHome);
        ViewUtils.setChecked(btnProfile, !isHome);

        boolean isLogged = UserToken.hasToken();
        containerLogin.setVisibility(isLogged ? View.GONE : View.VISIBLE);
        containerLogout.setVisibility(isLogged ? View.VISIBLE : View.GONE);

        // Both conditions are needed: a logged-in user gets no registration, and a second call
        // while logged out does not register again.
        if (!isLogged && callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "onSuccess: "+ loginResult);
                            auth(loginResult.getAccessToken().getToken());
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // The error view offers a retry action that restarts the whole login
                            // through onLoginClick.
                            ErrorHandler.show(getActivity(), exception, containerLogin,
                                    v -> onLoginClick());
                        }
                    });
        }
    }

    /**
     * Shortcut for Facebook logins that sends "facebook" as the provider name.
     */
    final void auth(String fbToken) {
        auth("facebook", fbToken);
    }

    /**
     * Sends the provider token to the API. On success it stores the user token and, while the
     * screen is still there, opens the profile. sentTokenToServer is set true only when a
     * non-empty gcmToken is saved, and false otherwise.
     */
    final void auth(final String provider, final String providerToken) {
        // Taken before the call because the fragment may be detached when the answer arrives.
        final Context context = getContext();
        retrofit2.Callback<NeuroAPI.AuthResult> callback = new retrofit2.Callback<NeuroAPI.AuthResult>() {
            @Override
            public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                // Nothing below runs unless the response is judged successful; on failure no token
                // is stored.
                if (ErrorHandler.isSuccessful(getActivity(), response)) {
                    UserToken.setToken(response.body());
                    // The user token is stored even when the fragment is gone, and only the
                    // navigation to the profile is skipped.
                    if (!Utils.isDeadFragment(LoginFragment.this)) {
                        ((MainActivity) getActivity()).goProfile();
                    }
                    // Uses the context captured before the request, because getActivity may
                    // already return null by the time the response arrives.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String token = preferences.getString("gcmToken", null);
                    preferences.edit().putBoolean("sentTokenToServer",
                            !Utils.isEmpty(token)
                    ).apply();

                }
            }

            @Override
            public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable t) {
                // The retry action resends the same provider and token instead of starting a new
                // Facebook login.
                ErrorHandler.show(getActivity(), t, containerLogin, v -> auth(provider, providerToken));
            }
        };

        // enqueue returns at once and the callback runs after the request finishes, so the
        // fragment may have changed state by then.
        ApiHelper.auth(context, provider, providerToken).enqueue(callback);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook login results are only forwarded after refresh has created the manager, which
        // happens while logged out; when the user is logged in, results are not passed on.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
