/*
 * Shows a user's feed screen and hosts a child FeedFragment for either the signed-in user or
 * another user id taken from the fragment arguments. When that id equals the stored profile id, it
 * adds a logout menu, a buy button and a credits balance. The balance is drawn at once from
 * Profile, then redrawn after the me call returns and its result is passed to UserToken. While
 * started, the fragment listens on the default EventBus: sticky feed-refresh events repeat the me
 * call, and profile-change events redraw the balance. Each event is removed once handled. Build
 * the fragment with newInstance so that onViewCreated finds its arguments.
 */
package com.norvenia.neuro.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.neuro.BillableActivity;
import com.norvenia.neuro.MainActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.events.FeedRefreshEvent;
import com.norvenia.neuro.events.ProfileChangedEvent;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserFeedFragment extends ToolbarFragment {
    public static final String TAG = Utils.getTag(UserFeedFragment.class);
    /**
     * The argument keys reuse platform extras: the name goes under Intent.EXTRA_TITLE and the id
     * under Intent.EXTRA_UID.
     */
    public static final String USER_NAME_EXTRA = Intent.EXTRA_TITLE;

    /**
     * Set only on the user's own feed; for other users it stays null, and refreshProCredits then
     * does nothing.
     */
    private TextView meCredits;

    public static UserFeedFragment newInstance(int userId, @Nullable String userName) {
        UserFeedFragment fragment = new UserFeedFragment();
        Bundle args = new Bundle();
        args.putInt(Intent.EXTRA_UID, userId);
        args.putString(UserFeedFragment.USER_NAME_EXTRA, userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arguments = getArguments();
        // getInt yields 0 when the key is absent, so a fragment built without newInstance compares
        // 0 against the profile id.
        final int userId = arguments.getInt(Intent.EXTRA_UID);
        String userName = arguments.getString(UserFeedFragment.USER_NAME_EXTRA);

        final boolean isMe = userId == Profile.getUserId();

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (isMe) {
            toolbar.inflateMenu(R.menu.user_feed);
            toolbar.setOnMenuItemClickListener((item) -> {
                // Only the menu item with id android.R.id.button1 logs out, and the listener
                // returns false for every item.
                if (item.getItemId() == android.R.id.button1) {
                    ((MainActivity) getActivity()).logout();
                }
                return false;
            });

            view.findViewById(R.id.btnBuy).setOnClickListener(v -> {
                // The click is ignored unless the host activity is a BillableActivity.
                if (getActivity() instanceof BillableActivity) {
                    ((BillableActivity) getActivity()).buy();
                }
            });
            view.findViewById(R.id.meContainer).setVisibility(View.VISIBLE);
            meCredits = (TextView) view.findViewById(R.id.balance);
            // The cached count shows immediately, and enqueueMe updates it once the server
            // answers.
            refreshProCredits();
            enqueueMe();

        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener((v) -> onNavigationClick());
        }

        toolbar.setTitle(userName);

        FragmentManager fm = getChildFragmentManager();
        // After recreation the child manager restores the existing feed fragment, so adding only
        // into an empty container avoids stacking a second one.
        if (fm.findFragmentById(R.id.feed_container) == null) {
            final FeedFragment fragment = isMe ? FeedFragment.newInstance(FeedFragment.FeedType.ME) : FeedFragment.newUserInstance(userId);
            fm.beginTransaction()
                    .add(R.id.feed_container, fragment, FeedFragment.TAG)
                    .commit();
        }
    }

    private void refreshProCredits() {
        if (meCredits != null) {
            meCredits.setText(getString(R.string.me_credits_count, Profile.getProCredits()));
        }
    }

    private void enqueueMe() {
        RestClient.getClient().me()
                .enqueue(new Callback<NeuroAPI.AuthResult>() {
                    @Override
                    public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                        // The reply can arrive after the fragment has gone, so it is dropped then
                        // rather than touching views.
                        if (Utils.isDeadFragment(UserFeedFragment.this)) {
                            return;
                        }
                        // Only a response that ErrorHandler accepts is stored through UserToken,
                        // and the balance is redrawn afterwards.
                        if (ErrorHandler.isSuccessful(getActivity(), response)) {
                            NeuroAPI.AuthResult body = response.body();
                            UserToken.setToken(body);
                            refreshProCredits();
                        }
                    }

                    @Override
                    public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable t) {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced, and sticky
        // events posted while stopped arrive on the next start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(FeedRefreshEvent event) {
        if (Utils.isDeadFragment(this)) {
            return;
        }

        enqueueMe();

        // Removing the sticky event stops it being delivered again at the next onStart.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProfileChangedEvent event) {
        if (Utils.isDeadFragment(this)) {
            return;
        }

        refreshProCredits();

        EventBus.getDefault().removeStickyEvent(event);
    }
}
