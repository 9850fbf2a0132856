/*
 * Drives MainActivity and UserActivity under Robolectric against the test server from AppTest.
 * Each test seeds users and docs, signs in either through the Facebook button or directly through
 * signIn, taps views, and then checks the token, the Profile state and what the content frame
 * shows. The static helpers all poll the main looper through waitFor, because fragments, list
 * cards and server answers arrive asynchronously.
 */
package com.norvenia.neuro;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.events.FeedRefreshEvent;
import com.norvenia.neuro.fragment.FeedTabsFragment;
import com.norvenia.neuro.fragment.UserFeedFragment;
import com.norvenia.neuro.utils.Constants;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static host.server.NeuroServer.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, forced login, sign out, own profile and another user's feed, from MainActivity. */
public class AccountTest extends AppTest {

    /** The content frame's view once a fragment of that class shows it. */
    private static View shown(FragmentActivity activity, Class<?> cls) {
        // Polls until the frame holds a fragment of that class whose view exists; a fragment
        // commit or view creation may still be pending right after a click.
        waitFor(() -> {
            final Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return cls.isInstance(f) && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static View card(View root, int position) {
        final RecyclerView list = root.findViewById(android.R.id.list);
        // Scrolling first makes the list bind a holder for that position; until layout runs,
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitForText(View root, int id, String text) {
        waitFor(() -> text.equals(((TextView) root.findViewById(id)).getText().toString()));
    }

    private static boolean checked(View root, int id) {
        // Checked is read from the image drawable's state set, so this sees state_checked only
        // when the view passes it down to its drawable.
        return Arrays.stream(((ImageView) root.findViewById(id)).getDrawable().getState())
                .anyMatch(s -> s == android.R.attr.state_checked);
    }

    private void doc(int user, boolean isPublic, boolean ready) {
        // Adds one doc owned by user with two 8x8 images; the profile test later sees isPublic
        // false as the private mark and ready false as the pending container.
        server.addDoc(user, png(8, 8, 0x2080C0), png(8, 8, 0xE0A020), isPublic, ready);
    }

    private static void assertLoggedInBar(MainActivity activity, boolean in) {
        // Exactly one of the login and logout containers is visible: login when signed out, logout
        // when signed in.
        assertEquals(in ? View.GONE : View.VISIBLE, activity.findViewById(R.id.containerLogin).getVisibility());
        assertEquals(in ? View.VISIBLE : View.GONE, activity.findViewById(R.id.containerLogout).getVisibility());
    }

    @Test
    public void facebookButtonSignsInAndOpensProfile() {
        // launch() starts from the fresh state that AppTest sets up, so no user is signed in
        // before the tap.
        final MainActivity activity = launch().get();
        activity.findViewById(R.id.btnLoginWithFb).performClick();
        final View profile = shown(activity, UserFeedFragment.class);
        assertTrue(UserToken.hasToken());
        // The profile toolbar is titled with the signed-in user's stored name.
        assertEquals(Profile.getUserName(), ((Toolbar) profile.findViewById(R.id.toolbar)).getTitle().toString());
        waitForText(profile, R.id.balance, "Credits: 0");
        assertLoggedInBar(activity, true);
    }

    @Test
    public void signInAnsweredAfterTheScreenIsGoneKeepsTheUserSignedIn() {
        final ActivityController<MainActivity> controller = launch();
        synchronized (server) { // the server answers once the screen is gone
            controller.get().findViewById(R.id.btnLoginWithFb).performClick();
            idle();
            controller.pause().stop().destroy();
        }
        // Passes only if the sign-in answer is stored into UserToken even though the activity that
        // asked for it was already destroyed.
        waitFor(UserToken::hasToken);
    }

    @Test
    public void signInFailureOffersRetryThatSignsIn() throws Exception {
        final MainActivity activity = launch().get();
        // With the server stopped the sign-in request fails; ErrorHandler.show adds a snackbar
        // action only when a retry listener is given, so the presence of that action shows that a
        // retry is offered.
        server.stop();
        activity.findViewById(R.id.btnLoginWithFb).performClick();
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        // Restarted on the same port that startHost used, so the retried request reaches it.
        server.start(8089);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shown(activity, UserFeedFragment.class);
        assertTrue(UserToken.hasToken());
    }

    @Test
    public void likeWhileSignedOutOpensMainActivityThatSignsInAtOnce() {
        doc(server.addUser("Anna"), true, true);
        final MainActivity activity = launch().get();
        // Tapping likes while no token exists starts a new activity instead of liking.
        card(activity.findViewById(R.id.content_frame), 0).findViewById(R.id.text_likes).performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_FORCE_LOGIN, false));
        // Building MainActivity from that intent signs in without any button tap, because of the
        // forced-login extra.
        final MainActivity forced = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shown(forced, UserFeedFragment.class);
        assertTrue(UserToken.hasToken());
        assertLoggedInBar(forced, true);
    }

    @Test
    public void logoutFromProfileMenuShowsHomeAndLoginWorksAgain() throws Exception {
        signIn("fb-anna");
        final MainActivity activity = launch().get();
        activity.findViewById(R.id.btnProfile).performClick();
        final Toolbar toolbar = shown(activity, UserFeedFragment.class).findViewById(R.id.toolbar);
        // The screens' own requests for the user answer first, as they do before a person taps.
        waitForAnswers();
        // Triggers the toolbar menu item whose id is android.R.id.button1, which here is the
        // logout action.
        toolbar.getMenu().performIdentifierAction(android.R.id.button1, 0);
        shown(activity, FeedTabsFragment.class);
        assertFalse(UserToken.hasToken());
        // Logout clears both the token and the stored user id, and the home tabs replace the
        // profile.
        assertEquals(Profile.INVALID_USER_ID, Profile.getUserId());
        assertLoggedInBar(activity, false);

        activity.findViewById(R.id.btnLoginWithFb).performClick();
        shown(activity, UserFeedFragment.class);
        assertTrue(UserToken.hasToken());
    }

    @Test
    public void profileButtonShowsOwnDocsBalanceAndCheckedButton() throws Exception {
        final NeuroAPI.SelfUser me = signIn("fb-anna");
        doc(me.uid, false, true);
        // A private finished doc and a public pending doc; the checks below expect the pending one
        // at position 0 and the private one at position 1.
        doc(me.uid, true, false);
        final MainActivity activity = launch().get();
        final View bar = activity.findViewById(R.id.bottom_panel);
        assertTrue(checked(bar, R.id.btnHome));
        activity.findViewById(R.id.btnProfile).performClick();
        final View profile = shown(activity, UserFeedFragment.class);
        assertTrue(checked(bar, R.id.btnProfile));
        assertFalse(checked(bar, R.id.btnHome));
        waitForText(profile, R.id.balance, "Credits: 0");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnBuy).getVisibility());

        final View pending = card(profile, 0);
        assertEquals(View.VISIBLE, pending.findViewById(R.id.container_pending).getVisibility());
        // The pending doc is public, so its private mark is unchecked.
        assertFalse(checked(pending, R.id.image_private));
        final View privateDoc = card(profile, 1);
        // On the own profile the private card hides the user name and checks the private mark.
        assertEquals(View.GONE, privateDoc.findViewById(R.id.text_user_name).getVisibility());
        assertTrue(checked(privateDoc, R.id.image_private));
    }

    @Test
    public void balanceFollowsServerOnFeedRefreshAndProfileChange() throws Exception {
        signIn("fb-anna");
        final MainActivity activity = launch().get();
        activity.findViewById(R.id.btnProfile).performClick();
        final View profile = shown(activity, UserFeedFragment.class);
        waitForText(profile, R.id.balance, "Credits: 0");
        // Lets the profile's own first requests finish, so the later balances come only from the
        // refreshes this test triggers.
        waitForAnswers();

        // Balance goes 0, then 5 after credits_5, then 5 + 3 = 8 after credits_3, each shown only
        // after the matching refresh.
        RestClient.getClient().purchase("{\"orderId\":\"o1\",\"productId\":\"credits_5\"}", "s", "google").execute();
        EventBus.getDefault().postSticky(new FeedRefreshEvent());
        waitForText(profile, R.id.balance, "Credits: 5");

        // A change of the own feed, as a push reports it: MainActivity reloads the user.
        RestClient.getClient().purchase("{\"orderId\":\"o2\",\"productId\":\"credits_3\"}", "s", "google").execute();
        activity.getContentResolver().notifyChange(Constants.FEED_ME_URI, null, false);
        waitForText(profile, R.id.balance, "Credits: 8");
    }

    @Test
    public void userNameOpensThatUsersPublicFeedWithBackArrow() {
        final int anna = server.addUser("Anna");
        doc(anna, true, true);
        doc(anna, false, true);
        doc(server.addUser("Bob"), true, true);
        final MainActivity activity = launch().get();
        // Card 1 carries Anna's name; tapping it starts UserActivity, built here from the recorded
        // intent.
        card(activity.findViewById(R.id.content_frame), 1).findViewById(R.id.text_user_name).performClick();
        final UserActivity user = Robolectric.buildActivity(UserActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final View feed = shown(user, UserFeedFragment.class);
        final Toolbar toolbar = feed.findViewById(R.id.toolbar);
        assertEquals("Anna", toolbar.getTitle().toString());
        // meContainer is hidden on another user's feed.
        assertEquals(View.GONE, feed.findViewById(R.id.meContainer).getVisibility());
        final View only = card(feed, 0);
        // Only one card: Anna's second doc is not public, and Bob's doc belongs to another user.
        assertEquals(1, ((RecyclerView) feed.findViewById(android.R.id.list)).getAdapter().getItemCount());
        assertEquals("Anna", ((TextView) only.findViewById(R.id.text_user_name)).getText().toString());
        // Within that user's own feed the name is no longer a link.
        assertFalse(only.findViewById(R.id.text_user_name).isClickable());
        // The toolbar's first child is taken to be the back arrow; tapping it finishes
        // UserActivity.
        toolbar.getChildAt(0).performClick();
        assertTrue(user.isFinishing());
    }

    @Test
    public void anotherUserOpenedOverAUsersFeedReplacesIt() {
        final int anna = server.addUser("Anna"), bob = server.addUser("Bob");
        doc(anna, true, true);
        doc(bob, true, true);
        final ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class,
                UserActivity.create(RuntimeEnvironment.getApplication(), anna, "Anna")).setup();
        shown(controller.get(), UserFeedFragment.class);
        // Delivers Bob's intent to the running UserActivity; the assertions show the feed is
        // replaced with Bob's rather than kept.
        controller.newIntent(UserActivity.create(controller.get(), bob, "Bob"));
        idle();
        final View feed = shown(controller.get(), UserFeedFragment.class);
        assertEquals("Bob", ((Toolbar) feed.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Bob", ((TextView) card(feed, 0).findViewById(R.id.text_user_name)).getText().toString());
    }

    @Test
    public void ownNameOpensOwnProfileInPlace() throws Exception {
        final NeuroAPI.SelfUser me = signIn("fb-anna");
        doc(me.uid, true, true);
        final ActivityController<MainActivity> controller = launch();
        card(controller.get().findViewById(R.id.content_frame), 0).findViewById(R.id.text_user_name).performClick();
        final Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Tapping one's own name targets MainActivity, not UserActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Delivered as a new intent to the running activity, which then shows the profile and
        // checks the profile button.
        controller.newIntent(next);
        shown(controller.get(), UserFeedFragment.class);
        assertTrue(checked(controller.get().findViewById(R.id.bottom_panel), R.id.btnProfile));
    }
}
