/*
 * Drives MainActivity, UserActivity and FullscreenActivity under Robolectric against the test
 * server, and checks what a feed card's controls do. Those controls are likes kept in step across
 * both tabs, the privacy toggle, the more-menu items, copying the link, reporting a doc or user,
 * and the full-screen toolbar. The helpers wait for each feed list to bind its first card, then
 * reach views on that card. They read the latest popup's ListView so that menu items can be picked
 * by id, and they fake a tap with touch events. A typical test seeds the server, signs in,
 * launches, acts, then waits with waitFor because answers arrive asynchronously.
 */
package com.norvenia.neuro.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvenia.neuro.AppTest;
import com.norvenia.neuro.FullscreenActivity;
import com.norvenia.neuro.MainActivity;
import com.norvenia.neuro.OrderActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.UserActivity;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;

import host.server.NeuroServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions on a feed card: like, privacy, the more menu and full screen. */
public class DocActionsTest extends AppTest {
    /**
     * One 8 by 8 PNG used as both images of every doc these tests add.
     */
    private static final byte[] PNG = NeuroServer.png(8, 8, 0x2080C0);

    /**
     * Adds a user named Bob and one doc of his that other users see in both tabs, and returns the
     * doc's id.
     */
    private long bobDoc() {
        return server.addDoc(server.addUser("Bob"), PNG, PNG, true, true);
    }

    /** The feed lists of the screen's content, in tab order, once each shows a card. */
    private static List<RecyclerView> lists(FragmentActivity activity, int count) {
        // The list is rebuilt on every poll because fragments and their views may appear late;
        // only lists whose first card is bound are counted, and waiting ends once exactly count
        // are found.
        final List<RecyclerView> lists = new ArrayList<>();
        waitFor(() -> {
            lists.clear();
            final Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            for (Fragment f : content.getChildFragmentManager().getFragments()) {
                // Each child fragment of the content fragment is expected to hold its RecyclerView
                // under android.R.id.list.
                final RecyclerView list = f.getView().findViewById(android.R.id.list);
                if (list.findViewHolderForAdapterPosition(0) != null) lists.add(list);
            }
            return lists.size() == count;
        });
        return lists;
    }

    private static <T extends View> T card(RecyclerView list, int id) {
        // Always reads the card at adapter position 0, which must already be bound.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    private static String likes(RecyclerView list) {
        final TextView likes = card(list, R.id.text_likes);
        // Count text with "+" when the view is checked, so "1+" means one like that includes the
        // signed-in user's.
        return likes.getText() + (((Checkable) likes).isChecked() ? "+" : "");
    }

    private static ListView popupList() {
        // Idling first lets the popup opened by the preceding click be shown before its content is
        // read.
        idle();
        View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        return (ListView) v;
    }

    private static List<Integer> popupItems() {
        final List<Integer> ids = new ArrayList<>();
        final ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter entry is a MenuItem, so the ids show which items are offered and in
            // what order.
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private static void choose(View anchor, int item) {
        anchor.performClick();
        // The item is clicked by its position among the menu ids, which is looked up in a freshly
        // read popup.
        popupList().performItemClick(null, popupItems().indexOf(item), 0);
        // Idling lets whatever the chosen item starts run before the test goes on.
        idle();
    }

    private static void tap(View view) {
        final long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap; idling one second lets
        // delayed work such as toolbar animations finish.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void likeAndUnlikeChangeTheCardInBothTabs() throws Exception {
        bobDoc();
        signIn("me");
        // A like from the first tab must show as "1+" in the second, and an unlike from the second
        // must take both back to "0".
        final List<RecyclerView> tabs = lists(launch().get(), 2);
        card(tabs.get(0), R.id.text_likes).performClick();
        waitFor(() -> likes(tabs.get(1)).equals("1+"));
        assertEquals("1+", likes(tabs.get(0)));
        card(tabs.get(1), R.id.text_likes).performClick();
        waitFor(() -> likes(tabs.get(0)).equals("0"));
        assertEquals("0", likes(tabs.get(1)));
    }

    @Test
    public void likeRefusedByServerLeavesTheCount() throws Exception {
        final int bob = signIn("bob").uid;
        final long doc = server.addDoc(bob, PNG, PNG, true, true);
        signIn("me");
        final RecyclerView best = lists(launch().get(), 2).get(0);
        waitForAnswers(); // the app's own request for the user answers as "me" first
        // Bob makes the doc private after the card is shown, so the like sent as "me" fails with a
        // "not found" toast and the count stays 0.
        signIn("bob");
        RestClient.getClient().make_private(doc).execute();
        signIn("me");
        card(best, R.id.text_likes).performClick();
        waitFor(() -> "not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", likes(best));
    }

    @Test
    public void ownFeedMakesDocPrivateAndPublicWithoutAbuseItems() throws Exception {
        final long doc = server.addDoc(signIn("me").uid, PNG, PNG, true, true);
        final MainActivity activity = launch().get();
        // The profile button swaps the content to UserFeedFragment, whose single list holds the
        // user's own doc.
        activity.findViewById(R.id.btnProfile).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UserFeedFragment);
        final RecyclerView own = lists(activity, 1).get(0);
        card(own, R.id.image_more).performClick();
        // On the user's own doc the more menu offers only use style and copy link, with no report
        // items.
        assertEquals(Arrays.asList(R.id.use_style, R.id.copy_doc_url), popupItems());

        // The privacy control opens a popup whose item with id android.R.id.button1 applies the
        // change; each time the checked state is compared with the server's isPublic.
        choose(card(own, R.id.image_private), android.R.id.button1);
        waitFor(() -> ((Checkable) card(own, R.id.image_private)).isChecked());
        assertFalse(RestClient.getClient().fetchDoc(doc).execute().body().isPublic());
        choose(card(own, R.id.image_private), android.R.id.button1);
        waitFor(() -> !((Checkable) card(own, R.id.image_private)).isChecked());
        assertTrue(RestClient.getClient().fetchDoc(doc).execute().body().isPublic());
    }

    @Test
    public void useStyleOpensOrderWithTheDocStyle() throws Exception {
        // The doc is fetched first so that the test knows which style URL the order must carry.
        final NeuroAPI.Doc doc = RestClient.getClient().fetchDoc(bobDoc()).execute().body();
        signIn("me");
        final MainActivity activity = launch().get();
        choose(card(lists(activity, 2).get(0), R.id.image_more), R.id.use_style);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds OrderActivity from it by
        // hand.
        final OrderActivity order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        assertEquals(doc.style.url, order.getOrder().getRemoteStyleUri().toString());
        assertTrue(order.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SelectPhotoFragment);
    }

    @Test
    public void useStyleAsksForLoginThenForCredits() throws Exception {
        bobDoc();
        MainActivity activity = launch().get();
        choose(card(lists(activity, 2).get(0), R.id.image_more), R.id.use_style);
        // Signed out, use style starts an activity with EXTRA_FORCE_LOGIN instead of an order.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(MainActivity.EXTRA_FORCE_LOGIN, false));

        signIn("me");
        // This createDoc uses up the account's free processing; with no credits, the next use
        // style is expected to show NoCreditsDialogFragment and start nothing.
        RestClient.getClient().createDoc(1, "a", "b").execute();
        // Signing in again before launch gives the app the user's state after that doc.
        signIn("me");
        activity = launch().get();
        choose(card(lists(activity, 2).get(0), R.id.image_more), R.id.use_style);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NoCreditsDialogFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void copyLinkOfOwnDocWithoutAbuseItems() throws Exception {
        final long doc = server.addDoc(signIn("me").uid, PNG, PNG, true, true);
        final MainActivity activity = launch().get();
        final RecyclerView best = lists(activity, 2).get(0);
        card(best, R.id.image_more).performClick();
        assertEquals(Arrays.asList(R.id.use_style, R.id.copy_doc_url), popupItems());
        choose(card(best, R.id.image_more), R.id.copy_doc_url);
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the doc's url as a URI item.
        assertEquals(RestClient.getClient().fetchDoc(doc).execute().body().url,
                clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
    }

    /** Two of Bob's docs in both tabs, signed in as another user, the report of the first one open. */
    private ActivityController<MainActivity> openDocReport() throws Exception {
        final int bob = server.addUser("Bob");
        server.addDoc(bob, PNG, PNG, true, true);
        server.addDoc(bob, PNG, PNG, true, true);
        signIn("me");
        final ActivityController<MainActivity> controller = launch();
        // Reports the first card of the best tab and leaves the report dialog open for the caller.
        choose(card(lists(controller.get(), 2).get(0), R.id.image_more), R.id.doc_abuse);
        return controller;
    }

    @Test
    public void reportDocWithTypedReasonReloadsBothTabs() throws Exception {
        final List<RecyclerView> tabs = lists(openDocReport().get(), 2);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final EditText input = dialog.findViewById(android.R.id.input);
        // The reason input stays hidden until the neutral button beside it (button3) is clicked;
        // the typed text is sent with the positive button.
        assertEquals(View.GONE, input.getVisibility());
        ((ViewGroup) input.getParent()).findViewById(android.R.id.button3).performClick();
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Stolen picture");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After one of Bob's two docs is reported, both tabs reload down to one card.
        waitFor(() -> tabs.get(0).getAdapter().getItemCount() == 1 && tabs.get(1).getAdapter().getItemCount() == 1);
    }

    @Test
    public void reportConfirmedAfterRotationIsStillSent() throws Exception {
        final ActivityController<MainActivity> controller = openDocReport();
        // recreate stands for a rotation; the dialog shown afterwards must still send the report
        // when confirmed.
        controller.recreate();
        final List<RecyclerView> tabs = lists(controller.get(), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabs.get(0).getAdapter().getItemCount() == 1 && tabs.get(1).getAdapter().getItemCount() == 1);
    }

    @Test
    public void reportUserFromHisFeedGoesBackToMainScreen() throws Exception {
        bobDoc();
        signIn("me");
        final MainActivity main = launch().get();
        final RecyclerView best = lists(main, 2).get(0);
        // Tapping the author's name starts UserActivity for Bob, which is built from the recorded
        // intent.
        card(best, R.id.text_user_name).performClick();
        final UserActivity user = Robolectric.buildActivity(UserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        choose(card(lists(user, 1).get(0), R.id.image_more), R.id.user_abuse);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the user report, UserActivity starts MainActivity, and the best tab of the first
        // MainActivity loses Bob's only doc.
        waitFor(() -> shadowOf(user).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> best.getAdapter().getItemCount() == 0);
    }

    @Test
    public void fullScreenShowsResultAndTapTogglesToolbar() throws Exception {
        bobDoc();
        final MainActivity main = launch().get();
        // Tapping the collage starts FullscreenActivity, built by hand from the recorded intent.
        card(lists(main, 2).get(0), R.id.image_collage).performClick();
        final FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ImageView image = full.findViewById(android.R.id.primary);
        waitFor(() -> image.getDrawable() != null);
        // Once the image has loaded, the progress view is hidden.
        assertEquals(View.GONE, full.findViewById(R.id.toolbar_progress).getVisibility());
        final View toolbar = full.findViewById(R.id.toolbar);
        // The first tap hides the toolbar; the second shows it again at full alpha.
        tap(image);
        assertEquals(View.GONE, toolbar.getVisibility());
        tap(image);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(1f, toolbar.getAlpha(), 0);
    }
}
