/*
 * Drives the push path under Robolectric in two halves. Registration: MainActivity starts a
 * registration service whose work the test runs by hand, and the results are read back from the
 * default shared preferences. Messages: each is delivered to MyGcmListenerService as the extras of
 * its starting Intent, and the notification it posts is followed by replaying its content intent
 * into a real activity, to check which screen it leads to. Nothing is left pending between the
 * steps of a test except where waitFor polls for work posted to the main looper.
 */
package com.norvenia.neuro.gcm;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.norvenia.neuro.*;
import com.norvenia.neuro.client.RestClient;

import host.server.NeuroServer;

import org.junit.Test;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Registration writes "gcmToken" and "sentTokenToServer" to these preferences, so the tests
     * check its outcome here rather than inside the service.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the app and runs the service it started, as the host would. */
    private MainActivity startAndRunRegistration() {
        // setup() runs the activity through create, start and resume, and MainActivity is expected
        // to ask for the registration service during that.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent started = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so onHandleIntent is called
        // directly; the test shares its package, and the work runs synchronously on this thread
        // rather than on an IntentService worker.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        return main;
    }

    @Test
    public void registrationSignedInSendsTokenOnce() throws Exception {
        signIn("fb-ann");
        startAndRunRegistration();
        assertNotNull(prefs.getString("gcmToken", null));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        // A second launch that starts no service shows that once the token has been sent,
        // MainActivity skips registration.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedService());
    }

    @Test
    public void registrationSignedOutKeepsTokenUnsentUntilLogin() {
        startAndRunRegistration();
        assertNotNull(prefs.getString("gcmToken", null));
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
        // The token is still unsent, so the second launch starts registration again; the login
        // click then has to send it.
        startAndRunRegistration().findViewById(R.id.btnLoginWithFb).performClick();
        // The sign-in result arrives through a callback posted to the main looper, so the flag is
        // polled rather than checked at once.
        waitFor(() -> prefs.getBoolean("sentTokenToServer", false));
    }

    /** Delivers a message as the push service does and returns the notification it posted, or null. */
    private Notification deliver(String... extras) {
        // Extras come as key, value pairs, e.g. deliver("type", "1", "title", "Paid") puts two
        // extras; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        final Intent message = new Intent(app, MyGcmListenerService.class).putExtra("from", "sender");
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        // Gives null when nothing was posted under id 0, which is how the negative cases are
        // detected.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void docMessageNotificationOpensDocShareScreen() throws Exception {
        final long id = server.addDoc(server.addUser("Anna"), NeuroServer.png(8, 8, 0x2080C0), NeuroServer.png(8, 8, 0xE0A020), true, true);
        final Notification n = deliver("type", "0", "a", server.baseUrl() + "d/" + id, "title", "Ready", "body", "Your picture");
        assertEquals(R.mipmap.ic_notification, n.getSmallIcon().getResId());
        final DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        // DocumentActivity fetches the doc named in the URL and finishes itself when done, whether
        // or not it forwards.
        waitFor(doc::isFinishing);
        final Intent share = shadowOf(doc).getNextStartedActivity();
        assertEquals(SaveShareActivity.class.getName(), share.getComponent().getClassName());
        // The photo handed on must be the URL the API reports for the same doc.
        assertEquals(RestClient.getClient().fetchDoc(id).execute().body().result.url, share.getParcelableExtra("photo").toString());
    }

    @Test
    public void docMessageForADocThatCannotBeFetchedClosesItsScreen() {
        // No doc 99 is added, so the fetch fails.
        final Notification n = deliver("type", "0", "a", server.baseUrl() + "d/99", "title", "Ready", "body", "Gone");
        final DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        waitFor(doc::isFinishing);
        assertNull(shadowOf(doc).getNextStartedActivity());
    }

    @Test
    public void payMessageNotificationOpensOwnProfile() throws Exception {
        // A type 1 message carries no "a" URL; its target is the signed-in user's own profile.
        final int me = signIn("fb-ann").uid;
        final Notification n = deliver("type", "1", "title", "Paid", "body", "Credits");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        final Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(me, shown.getArguments().getInt(Intent.EXTRA_UID));
    }

    @Test
    public void incompleteUnknownOrMalformedMessagesPostNothing() {
        // Three rejects: no "body", an unknown type 5 with an empty URL, and a URL whose id "x" is
        // not a number.
        assertNull(deliver("type", "0", "a", server.baseUrl() + "d/1", "title", "No body"));
        assertNull(deliver("type", "5", "a", "", "title", "Unknown", "body", "type"));
        assertNull(deliver("type", "0", "a", server.baseUrl() + "d/x", "title", "Bad", "body", "url"));
    }
}
