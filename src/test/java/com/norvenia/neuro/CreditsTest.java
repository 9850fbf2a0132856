/*
 * Robolectric tests of how a user gets credits: the buy buttons on the profile and order screens,
 * the dialog shown when no credits are left, the invite sheet that shares a referral link, and a
 * purchase that is reported as paid. Each test builds real activities against the shared server,
 * taps views and reads the message of the dialog each tap opens. The tap helper clears the last
 * dialog first. PaidPlay takes the place of the billing helper inside the activity's
 * BillingWrapper, so a purchase completes at once and its consumptions can be counted.
 */
package com.norvenia.neuro;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvenia.neuro.client.*;
import com.norvenia.neuro.fragment.InviteBottomSheets;
import com.norvenia.neuro.inapp.BillingWrapper;
import com.norvenia.neuro.inapp.util.*;
import com.norvenia.neuro.model.Order;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreditsTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Start of every failed-purchase dialog message; the tests match only this start, with
     * startsWith.
     */
    private static final String UNPAID = "Error purchasing: ";

    /** Taps the view and returns the message of the dialog it opened, or null. */
    private static String tap(View view) {
        // Clearing the last dialog first means a dialog left over from an earlier tap is never
        // read as this tap's result.
        ShadowDialog.reset();
        view.performClick();
        // Lets the click's queued work run, so the dialog exists before it is looked up.
        idle();
        final Dialog d = ShadowDialog.getLatestDialog();
        // A dialog without an android.R.id.message view also gives null, the same as no dialog at
        // all.
        final TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private static MainActivity openProfile() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnProfile).performClick();
        // The profile's buy button is not there when the click returns, so this polls until it
        // appears.
        waitFor(() -> main.findViewById(R.id.btnBuy) != null);
        // The balance shows the stored credits at once: the profile's requests for the user answer before a tap.
        waitForAnswers();
        return main;
    }

    /** The order screen with style and photo picked, after the main screen. */
    private OrderActivity openOrderScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        final Order order = new Order();
        // The style points at a file on the shared server, while the photo is a new image in the
        // fake media store.
        order.setRemoteStyleUri(Uri.parse(server.baseUrl() + "files/f1.png"));
        order.setLocalPhotoUri(host.media.MediaStoreProvider.addImage(app, "Camera",
                host.server.NeuroServer.png(8, 8, 0x336699), "image/png"));
        final Intent intent = new Intent(app, OrderActivity.class).putExtra("extraOrder", order);
        final OrderActivity a = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.btnBuy) != null);
        return a;
    }

    /**
     * Tries three ways in turn: the profile's buy button, the order screen's buy button and the
     * balance view in its toolbar. Each must show the failed-purchase message, and the server must
     * still report 0 pro credits afterwards.
     */
    @Test
    public void buyOnProfileAndOrderScreenEndsUnpaid() throws Exception {
        signIn("fb-ann");
        assertTrue(tap(openProfile().findViewById(R.id.btnBuy)).startsWith(UNPAID));
        final OrderActivity order = openOrderScreen();
        assertTrue(tap(order.findViewById(R.id.btnBuy)).startsWith(UNPAID));
        // The balance is a menu item with an action view, reached through MenuItemCompat, and that
        // view is what gets tapped.
        assertTrue(tap(MenuItemCompat.getActionView(order.getToolbar().getMenu().findItem(R.id.balance))).startsWith(UNPAID));
        assertEquals(0, RestClient.getClient().me().execute().body().me.proCredits);
    }

    @Test
    public void buySignedOutOnProfileFromMessageTellsNotAuthorized() {
        // No signIn here, so there is no user. The first MainActivity, given the "type" and "a"
        // extras, starts another activity, and the intent it started is built as the profile
        // screen.
        final Intent tapped = new Intent(app, MainActivity.class).putExtra("type", "1").putExtra("a", "");
        final Activity first = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        final MainActivity profile = Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        waitFor(() -> profile.findViewById(R.id.btnBuy) != null);
        assertEquals("Please log in first", tap(profile.findViewById(R.id.btnBuy)));
    }

    @Test
    public void noCreditsDialogOffersBuyAndInvite() throws Exception {
        signIn("fb-ann");
        // Creating one doc uses the free processing, and the wait below lasts until Profile no
        // longer allows it, so create then opens the no-credits dialog.
        RestClient.getClient().createDoc(1, server.baseUrl() + "files/f1.png", server.baseUrl() + "files/f2.png").execute();
        addShareApp("com.chat.app");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !Profile.isAllowFreeProcessing());
        tap(main.findViewById(R.id.btnCreate));
        // The positive button buys, which ends in the failed-purchase message.
        assertTrue(tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE)).startsWith(UNPAID));
        // A second tap on create reopens the dialog, and its neutral button must add the invite
        // sheet under its tag.
        tap(main.findViewById(R.id.btnCreate));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(InviteBottomSheets.TAG));
    }

    private void addShareApp(String pkg) throws Exception {
        // Registers pkg + ".Share" as an activity taking a plain-text ACTION_SEND with the default
        // category, e.g. "com.chat.app" gives "com.chat.app.Share".
        final ComponentName share = new ComponentName(pkg, pkg + ".Share");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // The activity is added before its filter, because the shadow package manager attaches a
        // filter only to an activity it already knows.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    @Test
    public void inviteListsTextShareAppsAndLaunchesTappedOneWithReferralLink() throws Exception {
        // signIn returns the user, whose referral link the shared text must carry.
        final String link = signIn("fb-ann").referralLink;
        addShareApp("com.chat.app");
        addShareApp("com.mail.app");
        final OrderActivity order = openOrderScreen();
        tap(order.findViewById(R.id.btnInvite));
        final RecyclerView list = ((InviteBottomSheets) order.getSupportFragmentManager()
                .findFragmentByTag(InviteBottomSheets.TAG)).getDialog().findViewById(R.id.recyclerView);
        // The two registered apps give two rows, and the list fills after the sheet opens, hence
        // the wait.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        final Intent sent = shadowOf(order).getNextStartedActivity();
        // The row's label must equal the class name of the activity started by clicking it, so the
        // row launched is the one that was tapped.
        assertEquals(((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText(), sent.getComponent().getClassName());
        assertEquals(order.getString(R.string.invite_format, link), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Play answering paid for the same order each time, counting consumptions. */
    static class PaidPlay extends IabHelper {
        /**
         * Counts consumeAsync calls; the test polls it to know when the app has consumed a
         * purchase.
         */
        int consumed;

        PaidPlay(Activity activity) {
            super(activity, "key");
        }

        /**
         * Completes the purchase at once, on the caller's thread, with response 0. The purchase's
         * order id is always "GPA.1", its product is the requested sku, and its developer payload
         * echoes the one passed in. Every second purchase therefore repeats the same order, with
         * fixed token "t" and signature "s".
         */
        @Override
        public void launchPurchaseFlow(Activity a, String sku, int rc, OnIabPurchaseFinishedListener l, String payload) {
            try {
                l.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("inapp", "{\"orderId\":\"GPA.1\",\"productId\":\""
                        + sku + "\",\"purchaseToken\":\"t\",\"developerPayload\":\"" + payload + "\"}", "s"));
            } catch (Exception e) {
                // Any checked exception from building the purchase is rethrown unchecked, since
                // the override declares none.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Only counts; the listener is never called back.
            consumed++;
        }
    }

    @Test
    public void paidPurchaseIsCreditedOnceAndConsumedEvenWhenSentAgain() throws Exception {
        signIn("fb-ann");
        final MainActivity main = openProfile();
        final PaidPlay play = new PaidPlay(main);
        // Reflection swaps the private mHelper of the activity's BillingWrapper for PaidPlay, so a
        // tap on buy reaches the stub.
        final Field helper = BillingWrapper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(main.billingWrapper, play);
        final View buy = main.findViewById(R.id.btnBuy);
        // A paid purchase opens no dialog with a message.
        assertNull(tap(buy));
        waitFor(() -> play.consumed == 1);
        // The server credits 10 for the order, and the profile shows it as "Credits: 10".
        waitFor(() -> "Credits: 10".equals(((TextView) main.findViewById(R.id.balance)).getText().toString()));
        // Resent, the order the server already credited is consumed silently.
        assertNull(tap(buy));
        waitFor(() -> play.consumed == 2);
        // Checked after the second consumption, this sees no dialog of any kind, not just none
        // with a message as tap reports.
        assertNull(ShadowDialog.getLatestDialog());
        // The server still reports 10, so the repeated "GPA.1" order was not credited twice.
        assertEquals(10, RestClient.getClient().me().execute().body().me.proCredits);
    }
}
