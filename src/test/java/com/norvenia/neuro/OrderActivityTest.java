/*
 * Robolectric tests of the order screen once a style and a photo are picked. The Uploader service
 * sends both images; the screen then checks credits and lets the order be applied, retried, reused
 * or kept across recreation. openOrder walks from the main screen's create button, through the
 * gallery upload of a style, to the photo, and keeps the controller for recreation. runUpload runs
 * each queued Uploader by hand, and fetch reads uploaded bytes back from the server so they can be
 * compared with the originals.
 */
package com.norvenia.neuro;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.fragment.NoCreditsDialogFragment;
import com.norvenia.neuro.fragment.OrderFragment;
import com.norvenia.neuro.fragment.OrderCreatedDialogFragment;
import com.norvenia.neuro.service.Uploader;

import host.media.MediaStoreProvider;
import host.server.NeuroServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The two images differ in size and color, so their bytes differ and a swapped upload fails
     * the comparisons below.
     */
    private final byte[] photoPng = NeuroServer.png(16, 12, 0x336699);
    private final byte[] stylePng = NeuroServer.png(12, 16, 0x993366);
    /**
     * Set by each openOrder call, so recreate acts on the most recently opened order screen.
     */
    private ActivityController<OrderActivity> controller;

    @Test
    public void createButtonUploadsBothImagesThenVideoAndApplyOrderPendingDocAndNextOrderWaits() throws Exception {
        signIn("new");
        final OrderActivity order = openOrder(image(stylePng), image(photoPng));
        assertEquals(app.getString(R.string.order_state_uploading_photo), text(order, R.id.txtStatus));
        // Each run handles one started Uploader; two runs cover the photo and the style.
        runUpload();
        runUpload();
        waitFor(() -> order.getOrder().getRemotePhotoUri() != null && order.getOrder().getRemoteStyleUri() != null);
        assertArrayEquals(photoPng, fetch(order.getOrder().getRemotePhotoUri()));
        assertArrayEquals(stylePng, fetch(order.getOrder().getRemoteStyleUri()));
        // A new user's balance is 0, so the screen offers buying, a video and inviting instead of
        // the apply button.
        waitFor(() -> "0".equals(balance(order)));
        for (int id : new int[]{R.id.noCreditsText, R.id.btnBuy, R.id.btnWatchVideo, R.id.btnInvite}) {
            assertEquals(View.VISIBLE, order.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, order.findViewById(R.id.btnApply).getVisibility());

        // Watching the video, marking the order private and applying must end with the screen
        // finishing and starting the profile.
        order.findViewById(R.id.btnWatchVideo).performClick();
        order.findViewById(R.id.switchPrivate).performClick();
        order.findViewById(R.id.btnApply).performClick();
        waitFor(order::isFinishing);
        final MainActivity profile = Robolectric.buildActivity(MainActivity.class,
                shadowOf(order).getNextStartedActivity()).setup().get();
        final RecyclerView feed = profile.findViewById(android.R.id.list);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 1);
        assertTrue(profile.getSupportFragmentManager().findFragmentByTag("dialog") instanceof OrderCreatedDialogFragment);
        // The new doc shows in the profile feed as pending and as private.
        assertEquals(View.VISIBLE, feed.getChildAt(0).findViewById(R.id.container_pending).getVisibility());
        assertTrue(((Checkable) feed.getChildAt(0).findViewById(R.id.image_private)).isChecked());
        waitForAnswers(); // the profile's request for the user brings the used free credit

        // The free credit is used now, so create opens the no-credits dialog instead of starting
        // another order screen.
        profile.findViewById(R.id.btnCreate).performClick();
        idle();
        final DialogFragment wait = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(wait instanceof NoCreditsDialogFragment);
        final String message = ((TextView) wait.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the failure text, so a mismatch prints it.
        assertTrue(message, message.contains(" 23:59:"));
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void failedUploadOffersRetryThatUploadsOnceServerIsBack() throws Exception {
        signIn("retry");
        final OrderActivity order = openOrder(image(stylePng), image(photoPng));
        // With the server stopped, the upload fails and a snackbar with an action appears.
        server.stop();
        runUpload();
        waitFor(() -> order.findViewById(android.support.design.R.id.snackbar_action) != null);
        server.start(8089);
        // The action queues the Uploader again. Two runs then upload both images to the restarted
        // server, and with no credits the status ends at order_state_no_credits.
        order.findViewById(android.support.design.R.id.snackbar_action).performClick();
        runUpload();
        runUpload();
        waitFor(() -> app.getString(R.string.order_state_no_credits).equals(text(order, R.id.txtStatus)));
        assertArrayEquals(photoPng, fetch(order.getOrder().getRemotePhotoUri()));
    }

    @Test
    public void newOrderWithSamePhotoAndStyleReusesTheirUploads() throws Exception {
        signIn("again");
        // Both orders pick the same two media store URIs; the second must end with the first
        // order's remote URIs.
        final Uri style = image(stylePng), photo = image(photoPng);
        final OrderActivity first = openOrder(style, photo);
        runUpload();
        runUpload();
        waitFor(() -> first.getOrder().getRemotePhotoUri() != null);
        final OrderActivity second = openOrder(style, photo);
        runUpload();
        runUpload();
        waitFor(() -> second.getOrder().getRemotePhotoUri() != null);
        assertEquals(first.getOrder().getRemotePhotoUri(), second.getOrder().getRemotePhotoUri());
        assertEquals(first.getOrder().getRemoteStyleUri(), second.getOrder().getRemoteStyleUri());
    }

    @Test
    public void withCreditsApplyWhileUploadingOnlySaysUploading() throws Exception {
        signIn("rich");
        // A receipt posted straight to the server gives the user 10 credits before the screen
        // opens.
        RestClient.getClient().purchase("{\"orderId\":\"o1\",\"productId\":\"credits_10\"}", "s", "google").execute();
        final OrderActivity order = openOrder(image(stylePng), image(photoPng));
        waitFor(() -> "10".equals(balance(order)));
        assertEquals(View.GONE, order.findViewById(R.id.btnWatchVideo).getVisibility());
        // No runUpload has happened, so apply only shows the uploading-photo snackbar and the
        // screen stays open.
        order.findViewById(R.id.btnApply).performClick();
        idle();
        final TextView snackbar = order.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.order_state_uploading_photo), snackbar.getText().toString());
        assertFalse(order.isFinishing());
    }

    @Test
    public void uploadSessionAndWatchedVideoSurviveRecreation() throws Exception {
        signIn("turn");
        openOrder(image(stylePng), image(photoPng));
        // Kept from before recreation, so the old fragment can report the video's end afterwards.
        final OrderFragment before = (OrderFragment) controller.get().getSupportFragmentManager().findFragmentByTag(OrderFragment.TAG);
        controller.recreate();
        // the video the old screen started reports to the listener it was given
        before.onRewardedVideoAdClosed();
        runUpload();
        runUpload();
        // After both uploads, the recreated screen's status reads order_state_ready.
        waitFor(() -> app.getString(R.string.order_state_ready).equals(text(controller.get(), R.id.txtStatus)));
        // A second recreation must keep the watched video, seen as the apply button staying
        // visible.
        controller.recreate();
        idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btnApply).getVisibility());
    }

    @Test
    public void profileRequestRefusedStillHidesTheProgress() throws Exception {
        signIn("expired");
        server.stop();
        server = new NeuroServer(); // a server that no longer knows the token
        server.start(8089);
        // Uploads still reach the new server, while the profile request carrying the old token is
        // refused.
        final OrderActivity order = openOrder(image(stylePng), image(photoPng));
        runUpload();
        runUpload();
        waitFor(() -> order.getOrder().getRemotePhotoUri() != null && order.getOrder().getRemoteStyleUri() != null);
        // Lets the refused profile request come back; the toolbar progress must be hidden anyway.
        waitForAnswers();
        assertEquals(View.GONE, order.findViewById(R.id.toolbar_progress).getVisibility());
    }

    private Uri image(byte[] png) {
        return MediaStoreProvider.addImage(app, "Camera", png, "image/png");
    }

    /** From the app's create button: a style of my own uploaded from the gallery, then the photo. */
    private OrderActivity openOrder(Uri style, Uri photo) {
        // Reading the gallery needs this permission, granted before any screen asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCreate).performClick();
        idle();
        // The order screen is built from the intent the create button started.
        controller = Robolectric.buildActivity(OrderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final OrderActivity order = controller.get();
        order.findViewById(R.id.btnUpload).performClick();
        idle();
        // Style first, then photo, with idle after each toggle so the screen handles one before
        // the next.
        order.toggleImageUri(style);
        idle();
        order.toggleImageUri(photo);
        idle();
        return order;
    }

    /** Runs the next Uploader the app starts, as the system runs an IntentService. */
    private void runUpload() {
        waitFor(() -> {
            Intent next;
            // Services other than Uploader started meanwhile are dropped from the queue. The
            // peeked Uploader intent stays queued, so it is taken below.
            while ((next = shadowOf(app).peekNextStartedService()) != null
                    && !Uploader.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(app).getNextStartedService();
            }
            return next != null;
        });
        // startCommand(0, 1) passes flags 0 and start id 1 after create, as the system starts a
        // service.
        Robolectric.buildService(Uploader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static byte[] fetch(Uri uri) throws Exception {
        // A plain OkHttp request, apart from the app's own client; the whole body comes back as
        // bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(uri.toString()).build()).execute().body().bytes();
    }

    private static String text(OrderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String balance(OrderActivity a) {
        // The balance is a menu item action view whose text1 holds the number, e.g. "0" or "10".
        final View view = a.getToolbar().getMenu().findItem(R.id.balance).getActionView();
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }
}
