/*
 * Runs the order flow as a chain of screens in one content frame: choose a style, then a photo,
 * then the order screen, with goNext picking the step from the Uris the Order already holds.
 * Chosen or captured images are stored as local Uris on the Order and uploaded one at a time
 * through the Uploader service, with mSessionId marking the running upload. Results come back as
 * sticky EventBus events, which are received only between onStart and onStop. A matching
 * ResultEvent sets the remote Uri, refreshes the order screen and starts any upload that is still
 * missing.
 */
package com.norvenia.neuro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norvenia.neuro.events.BaseEvent;
import com.norvenia.neuro.events.ErrorEvent;
import com.norvenia.neuro.events.ResultEvent;
import com.norvenia.neuro.fragment.ImageSourceFragment;
import com.norvenia.neuro.fragment.OrderFragment;
import com.norvenia.neuro.fragment.SelectPhotoFragment;
import com.norvenia.neuro.fragment.StyleTabsFragment;
import com.norvenia.neuro.model.ContentType;
import com.norvenia.neuro.model.Order;
import com.norvenia.neuro.service.Uploader;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.norvenia.neuro.utils.Storage;
import com.norvenia.neuro.utils.Utils;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderActivity extends BillableActivity implements ImageSourceFragment.ImageSelector {

    public static final String TAG = Utils.getTag(OrderActivity.class);

    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    public static final int REQUEST_TAKE_PHOTO = 753;

    private Toolbar toolbar;

    // BaseEvent.UNDEFINED_SESSION_ID means no upload session is running
    @State
    double mSessionId = BaseEvent.UNDEFINED_SESSION_ID;

    @State
    Order mOrder;

    @State
    Uri takePhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only the first creation reads the order from the intent, or starts a blank one; after
        // recreation mOrder comes back from saved state, and reading the intent again would
        // discard the user's choices.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            mOrder = intent.hasExtra("extraOrder")
                    ? intent.<Order>getParcelableExtra("extraOrder") : new Order();
        }

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentById(R.id.content_frame);
        // A fragment already in the frame was restored by the FragmentManager, so the step is
        // chosen only on a fresh start.
        if (f == null) {
            goNext();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public Order getOrder() {
        return mOrder;
    }

    @Override
    public boolean onSupportNavigateUp() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentById(R.id.content_frame);
        boolean handled;
        // Up from the picker opened for STYLE acts as back, popping the entry that showPhoto
        // stacked, instead of the default up navigation.
        if (f instanceof SelectPhotoFragment
                && ((SelectPhotoFragment) f).getContentType() == ContentType.STYLE) {
            onBackPressed();
            handled = false;
        } else {
            handled = super.onSupportNavigateUp();
        }

        return handled;
    }

    /**
     * Picks the screen from the order: with no style Uri, local or remote, it shows the style
     * tabs; with a style but no local photo, the photo picker; with both, the order screen.
     * Example: remote style set and local photo null leads to showPhoto(PHOTO).
     */
    public void goNext() {
        if (Utils.isNullOrEmpty(mOrder.getRemoteStyleUri()) && Utils.isNullOrEmpty(mOrder.getLocalStyleUri())) {
            showStyles();
        } else if (Utils.isNullOrEmpty(mOrder.getLocalPhotoUri())) {
            showPhoto(ContentType.PHOTO);
        } else {
            GoogleAnalyticsHelper.trackScreenName(this, "Create screen");
            final FragmentManager fm = getSupportFragmentManager();
            // clear back stack
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Because the back stack was just emptied and this replace isn't stacked, the order
            // screen becomes the root and back leaves the activity.
            final OrderFragment fragment = new OrderFragment();
            fm.beginTransaction()
                    .replace(R.id.content_frame, fragment, OrderFragment.TAG)
                    .commit();
        }
    }

    public void showStyles() {
        GoogleAnalyticsHelper.trackScreenName(this, "Choose Style screen");
        final StyleTabsFragment fragment = new StyleTabsFragment();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, StyleTabsFragment.TAG);
        // The style list is stacked only when the order already has a remote style. goNext calls
        // this only when both style Uris are empty, so from there the list is never stacked.
        if (!Utils.isNullOrEmpty(mOrder.getRemoteStyleUri())) {
            transaction.addToBackStack("show_styles");
        }
        transaction.commit();
    }

    public void showPhoto(ContentType contentType) {
        GoogleAnalyticsHelper.trackScreenName(this, "Choose image as " + contentType);
        final FragmentManager fm = getSupportFragmentManager();
        final SelectPhotoFragment fragment = SelectPhotoFragment.newInstance(contentType);
        final FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.content_frame, fragment, SelectPhotoFragment.TAG);
        // The first fragment in an empty frame isn't stacked, so back from it doesn't pop to an
        // empty frame.
        if (fm.findFragmentById(R.id.content_frame) != null) {
            transaction.addToBackStack("show_photo");
        }
        transaction.commit();
    }

    public void refreshOrder() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_frame);
        if (f instanceof OrderFragment) {
            ((OrderFragment) f).refresh();
        }

        // Each refresh also starts any upload still pending, which is how the style and photo
        // uploads follow one after the other.
        uploadIfNeed();
    }

    public void onStyleSelected(Uri uri) {
        mOrder.setRemoteStyleUri(uri);
        goNext();
    }

    /**
     * Ignores null and the Uri already stored for that type, so picking the same image again
     * doesn't restart an upload. A new local image clears the matching remote Uri, which marks it
     * as not yet uploaded for uploadLocalPhoto and uploadIfNeed.
     */
    private void onPhotoSelected(ContentType contentType, Uri image) {
        if (image == null
                || image.equals(contentType == ContentType.PHOTO ? mOrder.getLocalPhotoUri() : mOrder.getLocalStyleUri())) {
            return;
        }

        if (contentType == ContentType.PHOTO) {
            mOrder.setLocalPhotoUri(image);
            mOrder.setRemotePhotoUri(null);

        } else {
            mOrder.setLocalStyleUri(image);
            mOrder.setRemoteStyleUri(null);
        }
        uploadLocalPhoto(contentType);
    }

    @Override
    public boolean isSelectedImage(Uri imageUri) {
        return false;
    }

    /**
     * The type comes from the picker currently in the frame. If another fragment is showing,
     * nothing is selected, but true is still returned.
     */
    @Override
    public boolean toggleImageUri(Uri imageUri) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentById(R.id.content_frame);
        if (f instanceof SelectPhotoFragment) {
            final ContentType contentType = ((SelectPhotoFragment) f).getContentType();
            onPhotoSelected(contentType, imageUri);
            goNext();
        }
        return true;
    }

    @Override
    public void onCaptureImage() {
        GoogleAnalyticsHelper.trackUiEvent(this, "capture_photo");
        // The Uri of the file the camera will write is kept, and saved across recreation, because
        // the result intent isn't used to find the image.
        takePhotoUri = Storage.dispatchTakePictureIntent(this, null, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A captured photo is added to the gallery, and the gallery Uri goes through the same path
        // as a picked image. takePhotoUri is cleared below for every request code and result, so a
        // cancelled capture leaves nothing stale behind.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TAKE_PHOTO && !Utils.isNullOrEmpty(takePhotoUri)) {
            final Uri galleryUri = Storage.galleryAddPic(this, takePhotoUri);
            toggleImageUri(galleryUri);
        }

        takePhotoUri = null;
    }

    /**
     * Starts an upload only when this type has a local Uri, has no remote Uri and no session is
     * running, so at most one upload runs at a time. The new session id is stored before the
     * service starts, so its result events can be matched.
     */
    public void uploadLocalPhoto(ContentType contentType) {
        final Uri local = contentType == ContentType.PHOTO
                ? mOrder.getLocalPhotoUri() : mOrder.getLocalStyleUri();
        final Uri remote = contentType == ContentType.PHOTO
                ? mOrder.getRemotePhotoUri() : mOrder.getRemoteStyleUri();
        if (local != null && remote == null && mSessionId == BaseEvent.UNDEFINED_SESSION_ID) {
            mSessionId = BaseEvent.getNewSessionId();
            final Intent intent = Uploader.makeIntent(this, mSessionId, local, contentType);
            startService(intent);
            safeSetProgress(this, true, "upload");
        }
    }

    /**
     * Style goes first when both are pending. Example: with style and photo both local-only, STYLE
     * is uploaded, and the ResultEvent handler calls this again afterwards to start PHOTO.
     */
    public void uploadIfNeed() {
        if (mSessionId == BaseEvent.UNDEFINED_SESSION_ID) {
            final boolean needStyle = Utils.isNullOrEmpty(mOrder.getRemoteStyleUri())
                    && !Utils.isNullOrEmpty(mOrder.getLocalStyleUri());
            final boolean needPhoto = Utils.isNullOrEmpty(mOrder.getRemotePhotoUri())
                    && !Utils.isNullOrEmpty(mOrder.getLocalPhotoUri());
            if (needStyle || needPhoto) {
                uploadLocalPhoto(needStyle ? ContentType.STYLE : ContentType.PHOTO);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are sticky, so a result posted while the activity was stopped is delivered here
        // on registering.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ResultEvent event) {
        // Events from another session, or those arriving once the activity is dead, are skipped
        // and stay posted.
        if (mSessionId != BaseEvent.UNDEFINED_SESSION_ID && event.getSessionId() == mSessionId && !Utils.isDeadActivity(this)) {
            if (event.contentType == ContentType.PHOTO) {
                mOrder.setRemotePhotoUri(event.sourceRemote);
                refreshOrder();
            } else {
                mOrder.setRemoteStyleUri(event.sourceRemote);
                refreshOrder();
            }

            // Cleared before uploadIfNeed, which starts nothing while a session id is set.
            mSessionId = BaseEvent.UNDEFINED_SESSION_ID;
            uploadIfNeed();

            // Removing the sticky event stops it from being delivered again at the next onStart
            // registration.
            EventBus.getDefault().removeStickyEvent(event);
            safeSetProgress(this, false, "upload");
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ErrorEvent event) {
        if (mSessionId != BaseEvent.UNDEFINED_SESSION_ID && event.getSessionId() == mSessionId && !Utils.isDeadActivity(this)) {
            // Clearing the session lets the retry action call uploadIfNeed, which chooses again
            // whichever image still lacks a remote Uri.
            mSessionId = BaseEvent.UNDEFINED_SESSION_ID;

            EventBus.getDefault().removeStickyEvent(event);
            ErrorHandler.show(this, event.error, findViewById(R.id.content_frame), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadIfNeed();
                }
            });
            safeSetProgress(this, false, "upload");
        }
    }
}
