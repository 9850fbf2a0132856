/*
 * Runs MainActivity with its FeedTabsFragment under Robolectric and checks how feeds load. The
 * tests cover paging by scrolling until an empty page, the empty view, pull to refresh, the error
 * snackbar whose Retry reloads after the server is restarted, the controls of ready docs, and the
 * estimated time of pending docs. start stores the launched activity in a field that every helper
 * reads; list(tab) reaches a tab's RecyclerView through the child fragments; pull calls the
 * refresh listener directly by reflection. A restarted server is put on port 8089 and assigned to
 * the inherited server field.
 */
package com.norvenia.neuro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.neuro.AppTest;
import com.norvenia.neuro.MainActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;

import host.server.NeuroServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

public class FeedTabsFragmentTest extends AppTest {
    /**
     * Set by start, read by every helper below.
     */
    private MainActivity activity;

    /**
     * Each doc gets two different 8 by 8 PNGs, and ready decides whether it is finished or
     * pending.
     */
    private void addDocs(int user, int count, boolean ready) {
        for (int i = 0; i < count; i++) {
            server.addDoc(user, NeuroServer.png(8, 8, 0x2080C0), NeuroServer.png(8, 8, 0xE0A020), true, ready);
        }
    }

    private void start(Intent intent) {
        // setup carries the activity through to resumed, so both tabs begin loading at once.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private TextView snackbarAction() {
        // Null until a snackbar with an action is shown, which is why tests poll it.
        return activity.findViewById(android.support.design.R.id.snackbar_action);
    }

    /** The feed list of a tab: 0 Best, 1 Recent. */
    private RecyclerView list(int tab) {
        return activity.getSupportFragmentManager().findFragmentByTag(FeedTabsFragment.TAG)
                .getChildFragmentManager().getFragments().get(tab).getView().findViewById(android.R.id.list);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static View item(RecyclerView list, int id) {
        // The first laid-out child, which after scrolling need not be adapter position 0.
        return list.getChildAt(0).findViewById(id);
    }

    /** Pull to refresh: what SwipeRefreshLayout calls once the user has pulled the list down. */
    private static void pull(RecyclerView list) throws Exception {
        // Depends on the private field name mListener in the support library class; the list's
        // parent is the SwipeRefreshLayout holding it.
        final Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(list.getParent())).onRefresh();
    }

    @Test
    public void bothTabsFillAndScrollingToTheEndLoadsPagesUntilAnEmptyOne() {
        addDocs(server.addUser("Anna"), 25, true);
        start(null);
        // With 25 docs, each tab's first page is 10. Each scroll to the end shows progress and
        // loads the next page: 20, then 25 from a page of 5, then an empty page that leaves 25.
        waitFor(() -> count(list(0)) == 10 && count(list(1)) == 10);
        final View progress = activity.findViewById(R.id.toolbar_progress);
        for (int expected : new int[]{20, 25, 25}) {
            list(0).scrollBy(0, 100000);
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals(expected, count(list(0)));
        }
        // Scrolling up and back to the end after the empty page starts no further load, so
        // progress stays hidden.
        list(0).scrollBy(0, -100);
        list(0).scrollBy(0, 100000);
        assertEquals(View.GONE, progress.getVisibility());
        for (int i = 0; i < 25; i++) {
            // With ids 1 to 25, the list is newest first: position i holds id 25 - i.
            assertEquals(25 - i, list(0).getAdapter().getItemId(i));
        }
    }

    @Test
    public void emptyFeedShowsEmptyViewUntilPullToRefreshBringsDocs() throws Exception {
        start(null);
        // The empty view sits two levels above the list, beside its refresh layout.
        final View empty = ((View) list(1).getParent().getParent()).findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(1).getVisibility());

        // Docs added after the empty first load appear only after the pull: a first page of 10 out
        // of 12, headed by id 12.
        addDocs(server.addUser("Anna"), 12, true);
        pull(list(1));
        waitFor(() -> count(list(1)) == 10);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list(1).getVisibility());
        assertEquals(12, list(1).getAdapter().getItemId(0));
    }

    @Test
    public void pullToRefreshAfterPagingReloadsFirstPage() throws Exception {
        final int user = server.addUser("Anna");
        addDocs(user, 15, true);
        start(null);
        waitFor(() -> count(list(1)) == 10);
        list(1).scrollBy(0, 100000);
        waitFor(() -> count(list(1)) == 15);

        // A 16th doc and a pull reset the list to a first page of 10 headed by id 16, dropping the
        // paged 15.
        addDocs(user, 1, true);
        pull(list(1));
        waitFor(() -> count(list(1)) == 10);
        assertEquals(16, list(1).getAdapter().getItemId(0));
    }

    @Test
    public void failedLoadShowsErrorWhoseRetryReloadsOnceServerIsBack() throws Exception {
        // Stopped before launch, the first loads fail and a snackbar with Retry appears.
        server.stop();
        start(null);
        waitFor(() -> snackbarAction() != null);
        assertEquals("Retry", snackbarAction().getText().toString());

        // A new server on port 8089 with three docs; Retry must load them, 3 cards across both
        // tabs.
        server = new NeuroServer();
        server.start(8089);
        addDocs(server.addUser("Anna"), 3, true);
        snackbarAction().performClick();
        waitFor(() -> count(list(0)) + count(list(1)) == 3);
    }

    @Test
    public void failedNextPageHidesProgressAndItsRetryStartsTheFeedOver() throws Exception {
        addDocs(server.addUser("Anna"), 12, true);
        start(null);
        waitFor(() -> count(list(0)) == 10);
        // Stopped after the first page, the next page fails and progress is hidden. The new server
        // holds only Bob's 2 docs, so Retry yields 2 rather than 12, showing it starts the feed
        // over.
        server.stop();
        list(0).scrollBy(0, 100000);
        waitFor(() -> snackbarAction() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_progress).getVisibility());

        server = new NeuroServer();
        server.start(8089);
        addDocs(server.addUser("Bob"), 2, true);
        snackbarAction().performClick();
        waitFor(() -> count(list(0)) == 2);
    }

    @Test
    public void finishedDocShowsItsButtonsAndALikeReachesTheOtherFeed() throws Exception {
        addDocs(server.addUser("Anna"), 1, true);
        signIn("token-of-bob");
        start(null);
        // Child counts confirm the card is laid out; a finished doc shows collage, likes, share
        // and more, with the pending container invisible.
        waitFor(() -> list(0).getChildCount() == 1 && list(1).getChildCount() == 1);
        for (int id : new int[]{R.id.image_collage, R.id.text_likes, R.id.image_share, R.id.image_more}) {
            assertEquals(View.VISIBLE, item(list(0), id).getVisibility());
        }
        assertEquals(View.INVISIBLE, item(list(0), R.id.container_pending).getVisibility());

        // A like in the best tab must make the same doc's count read "1" in the recent tab.
        item(list(0), R.id.text_likes).performClick();
        waitFor(() -> "1".contentEquals(((TextView) item(list(1), R.id.text_likes)).getText()));
    }

    @Test
    public void changedDocThatCannotBeFetchedLeavesTheFeedsWorking() throws Exception {
        // Bob owns both docs; Ann loads them, then Bob makes the gone doc private.
        final int bob = signIn("token-of-bob").uid;
        final long gone = server.addDoc(bob, NeuroServer.png(8, 8, 0x2080C0), NeuroServer.png(8, 8, 0xE0A020), true, true);
        addDocs(bob, 1, true);
        signIn("token-of-ann");
        start(null);
        waitFor(() -> count(list(0)) == 2 && count(list(1)) == 2);
        // Lets Ann's outstanding requests finish before the token switches to Bob.
        waitForAnswers();
        signIn("token-of-bob");
        RestClient.getClient().make_private(gone).execute();
        signIn("token-of-ann");
        // Announces a change to the gone doc, which Ann can no longer fetch; a like afterwards
        // must still reach the other tab.
        activity.getContentResolver().notifyChange(Uri.parse("http://app.example/d/" + gone), null);
        item(list(0), R.id.text_likes).performClick();
        waitFor(() -> "1".contentEquals(((TextView) item(list(1), R.id.text_likes)).getText()));
    }

    @Test
    public void pendingDocsShowPhotoStyleAndReadyEstimate() throws Exception {
        final NeuroAPI.SelfUser me = signIn("token-of-anna");
        // Ready delays of 3 hours 1 minute and 30 minutes 30 seconds are expected to read as
        // "about 3 hours" and "about 30 minutes". The second, newer doc comes first in the list.
        server.readyDelayMillis = 3 * 3600 * 1000L + 60000;
        addDocs(me.uid, 1, false);
        server.readyDelayMillis = 30 * 60000L + 30000;
        addDocs(me.uid, 1, false);
        // EXTRA_OPEN_PROFILE opens the user's own feed, whose single list is then found by id.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_PROFILE, true));
        final RecyclerView list = activity.findViewById(android.R.id.list);
        waitFor(() -> count(list) == 2 && ((ImageView) item(list, R.id.image_photo)).getDrawable() != null
                && ((ImageView) item(list, R.id.image_style)).getDrawable() != null);
        // A pending doc hides its share button.
        assertEquals(View.INVISIBLE, item(list, R.id.image_share).getVisibility());
        assertEquals("Ready in about 30 minutes", ((TextView) item(list, R.id.text_estimated)).getText().toString());
        list.scrollToPosition(1);
        // Waits until the first child is position 1, so item() reads the older doc's estimate.
        waitFor(() -> list.getChildAdapterPosition(list.getChildAt(0)) == 1);
        assertEquals("Ready in about 3 hours", ((TextView) item(list, R.id.text_estimated)).getText().toString());
    }
}
