/*
 * Drives the order screen hosted by an OrderActivity: it shows the chosen photo and style, the
 * credit balance, and either an apply button or ways to get credits. refresh picks the visible
 * controls from the Profile credits, the free-processing flag and videoWatched, and runs again
 * after the me request, a profile event or a watched video. A rewarded ad's callbacks post a
 * sticky RewardedEvent tagged with mSessionId, so the unlock reaches a recreated instance that
 * restored the same id. createDoc sends the order to the server and, on success, finishes the
 * activity and starts the user screen.
 */
package com.norvenia.neuro.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.norvenia.neuro.BaseActivity;
import com.norvenia.neuro.BillableActivity;
import com.norvenia.neuro.MainActivity;
import com.norvenia.neuro.OrderActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.UserActivity;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.events.BaseEvent;
import com.norvenia.neuro.events.ProfileChangedEvent;
import com.norvenia.neuro.events.RewardedEvent;
import com.norvenia.neuro.model.ContentType;
import com.norvenia.neuro.model.Order;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.norvenia.neuro.utils.Utils;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderFragment extends ToolbarFragment implements RewardedVideoAdListener {
    public static final String TAG = Utils.getTag(OrderFragment.class);
    /**
     * Kept in the saved state so a RewardedEvent posted before a recreation still matches;
     * onViewCreated assigns a new id only while it is undefined, and handle(RewardedEvent) resets
     * it once an event is consumed.
     */
    @State
    double mSessionId = BaseEvent.UNDEFINED_SESSION_ID;
    /**
     * Once true, lets refresh show the apply button without credits, provided free processing is
     * allowed; it survives recreation through the saved state.
     */
    @State
    boolean videoWatched;
    private SwitchCompat switchPrivate;
    private TextView txtStatus;
    private TextView balanceTextView;
    private View btnBuy;
    private View btnInvite;
    private View btnWatchVideo;
    @Nullable
    private RewardedVideoAd mAd;
    /**
     * Guards mIsRewardedVideoLoading, which is set just before loadAd and cleared by the loaded or
     * failed-to-load callback.
     */
    private final Object mLock = new Object();
    private boolean mIsRewardedVideoLoading;
    View btnApply;
    ImageView imgPhoto;
    private ImageView imgStyle;
    private View noCreditsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the balance view never exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.order, menu);
        // The balance item's action view also opens the purchase flow; its text1 view is kept so
        // refresh can write the credit count, and until then balanceTextView stays null, which
        // refresh checks.
        MenuItem item = menu.findItem(R.id.balance);
        if (item != null) {
            View view = MenuItemCompat.getActionView(item);
            view.setOnClickListener(v -> ((BillableActivity) getActivity()).buy());
            balanceTextView = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored id is kept so a pending RewardedEvent for it can still match; only a fragment
        // with no saved id gets a new one.
        if (mSessionId == BaseEvent.UNDEFINED_SESSION_ID) {
            mSessionId = BaseEvent.getNewSessionId();
        }
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null) {
                // A resource id of 0 restores the theme's default up indicator.
                ab.setHomeAsUpIndicator(0);
            }
        }
        getActivity().setTitle(R.string.order);

        imgPhoto = (ImageView) view.findViewById(R.id.image_photo);
        imgStyle = (ImageView) view.findViewById(R.id.image_style);
        txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        btnApply = view.findViewById(R.id.btnApply);
        btnBuy = view.findViewById(R.id.btnBuy);
        btnWatchVideo = view.findViewById(R.id.btnWatchVideo);
        btnInvite = view.findViewById(R.id.btnInvite);
        noCreditsText = view.findViewById(R.id.noCreditsText);

        switchPrivate = (SwitchCompat) view.findViewById(R.id.switchPrivate);
        // The switch means private, so checking it makes the order non-public; refresh sets the
        // switch back from the order.
        switchPrivate.setOnCheckedChangeListener((compoundButton, value) -> {
            getOrder().setPublic(!value);
        });

        imgPhoto.setOnClickListener(v -> {
            GoogleAnalyticsHelper.trackUiEvent(getContext(), "change_photo");
            ((OrderActivity) getActivity()).showPhoto(ContentType.PHOTO);
        });

        imgStyle.setOnClickListener(v -> {
            GoogleAnalyticsHelper.trackUiEvent(getContext(), "change_style");
            ((OrderActivity) getActivity()).showStyles();
        });

        btnApply.setOnClickListener(v -> {
            GoogleAnalyticsHelper.trackUiEvent(getContext(), "create_doc");
            createDoc(getOrder());
        });

        btnBuy.setOnClickListener(v -> {
            if (getActivity() instanceof BillableActivity) {
                ((BillableActivity) getActivity()).buy();
            }
        });

        // Acts only when free processing is allowed. If no ad has loaded yet, the video counts as
        // watched at once, so a missing ad does not block processing.
        btnWatchVideo.setOnClickListener(v -> {
            if (Profile.isAllowFreeProcessing()) {
                if (mAd != null && mAd.isLoaded()) {
                    GoogleAnalyticsHelper.trackUiEvent(getContext(), "video_click_to_watch");
                    mAd.show();
                } else {
                    GoogleAnalyticsHelper.trackUiEvent(getContext(), "video_not_ready");
                    videoWatched();
                }
            }
        });

        btnInvite.setOnClickListener(v ->
                InviteDialogFragment.showDialog(getActivity())
        );

        // refresh draws from the cached profile first; enqueueMe then fetches the current one and
        // redraws on success.
        refresh();
        enqueueMe();
    }

    @Override
    public void onResume() {
        super.onResume();
        setImages();
    }

    /**
     * Fetches the current user, stores the result through UserToken.setToken and redraws if the
     * fragment is still alive. The progress indicator keyed "me" is turned on before the call and
     * off in both callbacks, including after an unsuccessful response.
     */
    final void enqueueMe() {
        BaseActivity.safeSetProgress(getActivity(), true, "me");
        RestClient.getClient().me().enqueue(new Callback<NeuroAPI.AuthResult>() {
            @Override
            public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                if (ErrorHandler.isSuccessful(OrderFragment.this.getActivity(), response)) {
                    NeuroAPI.AuthResult auth = response.body();
                    UserToken.setToken(auth);
                    if (!Utils.isDeadFragment(OrderFragment.this)) {
                        refresh();
                    }
                }
                BaseActivity.safeSetProgress(OrderFragment.this.getActivity(), false, "me");
            }

            @Override
            public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable t) {
                BaseActivity.safeSetProgress(OrderFragment.this.getActivity(), false, "me");
            }
        });
    }


    /**
     * Example: with 0 credits, free processing on and videoWatched false, showApply is false, so
     * the no-credits status and text, buy, video and invite show, apply and the private switch
     * hide, and an ad load starts. The uploading message wins over both other statuses while
     * either remote URI is missing.
     */
    public void refresh() {
        int credits = Profile.getProCredits();
        if (balanceTextView != null) {
            balanceTextView.setText(String.valueOf(credits));
        }
        boolean uploadingPhoto = isInUploading();
        boolean hasCredits = credits > 0;
        // Processing is allowed with credits or, if free processing is enabled, after a watched video
        boolean showApply = hasCredits || (Profile.isAllowFreeProcessing() && videoWatched);

        txtStatus.setText(uploadingPhoto ? R.string.order_state_uploading_photo :
                showApply ? R.string.order_state_ready : R.string.order_state_no_credits);
        noCreditsText.setVisibility(showApply ? View.GONE : View.VISIBLE);
        btnBuy.setVisibility(showApply ? View.GONE : View.VISIBLE);
        btnWatchVideo.setVisibility(showApply ? View.GONE : View.VISIBLE);
        btnInvite.setVisibility(showApply ? View.GONE : View.VISIBLE);
        btnApply.setVisibility(showApply ? View.VISIBLE : View.GONE);

        switchPrivate.setVisibility(showApply ? View.VISIBLE : View.GONE);
        switchPrivate.setChecked(!getOrder().isPublic());

        // Skipped while credits remain; loadRewardedVideoAd returns early once an ad object
        // exists, so repeated refreshes create only one.
        if (!hasCredits) {
            loadRewardedVideoAd();
        }
    }

    /**
     * The order counts as uploading until both the remote photo and the remote style URI are set.
     */
    private boolean isInUploading() {
        Order order = getOrder();

        return Utils.isNullOrEmpty(order.getRemotePhotoUri()) || Utils.isNullOrEmpty(order.getRemoteStyleUri());
    }

    /**
     * Runs on each onResume, so changes to the order's URIs appear when the fragment comes back
     * into view.
     */
    public void setImages() {
        Order order = getOrder();
        Uri photo = order.getLocalPhotoUri();
        // The local style URI is preferred, with the remote one used when no local one is set.
        Uri style = Utils.isNullOrEmpty(order.getLocalStyleUri()) ? order.getRemoteStyleUri() : order.getLocalStyleUri();

        Glide.with(getContext()).load(photo).into(imgPhoto);
        Glide.with(getContext()).load(style).into(imgStyle);
    }

    /**
     * Assumes the host is an OrderActivity; any other host makes this cast throw, and refresh, the
     * listeners and createDoc all go through it.
     */
    private Order getOrder() {
        return ((OrderActivity) getActivity()).getOrder();
    }



    /**
     * Refuses to send until both remote URIs exist, showing the uploading message instead. The
     * public flag travels as 1 or 0.
     */
    final void createDoc(final Order order) {
        if (order == null || Utils.isNullOrEmpty(order.getRemotePhotoUri()) ||
                Utils.isNullOrEmpty(order.getRemoteStyleUri())) {
            Snackbar.make(btnApply, R.string.order_state_uploading_photo, Snackbar.LENGTH_SHORT).show();
            return;
        }

        Call<NeuroAPI.Doc> call = RestClient.getClient().createDoc(order.isPublic() ? 1 : 0,
                order.getRemotePhotoUri().toString(), order.getRemoteStyleUri().toString());
        call.enqueue(new Callback<NeuroAPI.Doc>() {
            @Override
            public void onResponse(Call<NeuroAPI.Doc> call, Response<NeuroAPI.Doc> response) {
                // The fragment may have left its activity while the call ran, so nothing below may
                // touch it then.
                if (Utils.isDeadFragment(OrderFragment.this)) {
                    return;
                }

                // On success the user screen is started with EXTRA_ORDER_CREATED set. An
                // unsuccessful response is shown as a no-credits-pending message and the profile
                // is reloaded so the balance redraws.
                if (ErrorHandler.isSuccessful(getActivity(), response)) {
                    getActivity().finish();
                    Intent intent = UserActivity.create(getActivity(), Profile.getUserId(), Profile.getUserName());
                    intent.putExtra(MainActivity.EXTRA_ORDER_CREATED, true);
                    startActivity(intent);
                } else {
                    Snackbar.make(imgPhoto, R.string.order_no_credits_pending_title, Snackbar.LENGTH_SHORT).show();
                    enqueueMe();
                }
            }

            @Override
            public void onFailure(Call<NeuroAPI.Doc> call, Throwable t) {
                if (Utils.isDeadFragment(OrderFragment.this)) {
                    return;
                }

                // The retry action resends the same order through createDoc.
                ErrorHandler.show(getActivity(), t, btnApply, view -> createDoc(order));
            }
        });
    }

    /**
     * Marks the free unlock and redraws at once.
     */
    private void videoWatched() {
        videoWatched = true;
        refresh();
    }

    /**
     * Unlocks this instance directly when it is alive, and also posts a sticky RewardedEvent with
     * the current session id so a recreated instance with the same restored id picks up the unlock
     * on registering. reward is null for the closed and failed-to-load callbacks.
     */
    private void postVideoWatched(@Nullable RewardItem reward) {
        if (!Utils.isDeadFragment(this)) {
            videoWatched();
        }
        EventBus.getDefault().postSticky(new RewardedEvent(mSessionId, reward));
    }

    /**
     * Creates the ad once per fragment and sets this as its listener before loading. Any error
     * while getting or loading the ad counts as a watched video, so the apply button appears.
     */
    private void loadRewardedVideoAd() {
        if (mAd != null) {
            return;
        }

        try {
            mAd = MobileAds.getRewardedVideoAdInstance(getActivity());
            mAd.setRewardedVideoAdListener(this);
            synchronized (mLock) {
                if (!mIsRewardedVideoLoading) {
                    mIsRewardedVideoLoading = true;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAd.loadAd(getString(R.string.banner_ad_unit_id), adRequest);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            videoWatched();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here delivers any sticky ProfileChangedEvent or RewardedEvent posted while
        // the fragment was stopped; unregistering in onStop keeps handlers from running until the
        // next start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProfileChangedEvent event) {
        if (!Utils.isDeadFragment(this)) {
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad would otherwise keep this fragment, and its activity, as its listener.
        if (mAd != null) {
            mAd.setRewardedVideoAdListener(null);
            mAd.destroy(getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(RewardedEvent event) {
        // Consumes only an event whose session id equals this fragment's defined id. Resetting
        // mSessionId and removing the sticky event keep the same reward from being consumed again,
        // for example at the next onStart.
        if (mSessionId != BaseEvent.UNDEFINED_SESSION_ID && event.getSessionId() == mSessionId
                && !Utils.isDeadFragment(this)) {
            mSessionId = BaseEvent.UNDEFINED_SESSION_ID;
            videoWatched();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        GoogleAnalyticsHelper.trackUiEvent(getContext(), "video_watched");
        Log.d(TAG, "onRewarded");
        postVideoWatched(rewardItem);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        postVideoWatched(null);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        GoogleAnalyticsHelper.trackUiEvent(getContext(), "video_failed_to_load");
        Log.d(TAG, "onRewardedVideoAdFailedToLoad");
        synchronized (mLock) {
            mIsRewardedVideoLoading = false;
        }
        postVideoWatched(null);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded");
        synchronized (mLock) {
            mIsRewardedVideoLoading = false;
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "onRewardedVideoStarted");
    }
}
