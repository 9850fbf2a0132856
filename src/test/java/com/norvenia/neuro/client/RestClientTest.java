/*
 * Runs the REST client from RestClient.getClient() against the inherited test server, with each
 * test signing in through signIn so that later requests carry that user's token. The tests check
 * several things: the token follows the latest sign-in and is gone after UserToken.clear(); the
 * first doc is processed free and later ones need pro credits bought once per order; docs added
 * with the fourth addDoc argument false stay hidden from other users until made public; and feeds
 * page by the id of the last doc shown, with the asker's likes and reports applied. Most requests
 * run synchronously with execute(); the one enqueued call is awaited through the toast its
 * callback raises.
 */
package com.norvenia.neuro.client;

import android.app.Application;

import com.norvenia.neuro.AppTest;
import com.norvenia.neuro.R;
import com.norvenia.neuro.utils.ErrorHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import host.server.NeuroServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The app's client against the API server stand-in: token, credits, privacy and feeds. */
public class RestClientTest extends AppTest {

    /**
     * A 6 by 4 PNG made by the server; the free doc's result URL is expected to serve these exact
     * bytes back.
     */
    private static final byte[] PHOTO = NeuroServer.png(6, 4, 0x2080C0);

    /**
     * One client for the whole test; each request acts as whoever signed in last, so the order of
     * signIn calls decides the user.
     */
    private final NeuroAPI api = RestClient.getClient();

    @Test
    public void signInTokenIsCarriedUntilSignOut() throws Exception {
        // A new account starts with 0 proCredits and 0 ttFreeCredit.
        final NeuroAPI.SelfUser anna = signIn("fb-anna");
        assertEquals(0, anna.proCredits);
        assertEquals(0, anna.ttFreeCredit);
        assertEquals(anna.uid, api.me().execute().body().me.uid);
        final NeuroAPI.SelfUser ben = signIn("fb-ben");
        assertNotEquals(anna.uid, ben.uid);
        assertEquals(ben.uid, api.me().execute().body().me.uid);
        // Signing in again with the same id returns the same uid, so the account is found by that
        // id rather than created anew.
        assertEquals(anna.uid, signIn("fb-anna").uid);

        // With the token cleared, me answers 401, and ErrorHandler.isSuccessful is expected to
        // show the not-authorized text as a toast.
        UserToken.clear();
        final Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback store the code it received so the test
        // can assert on it afterwards.
        final int[] code = {0};
        api.me().enqueue(new Callback<NeuroAPI.AuthResult>() {
            @Override
            public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                code[0] = response.code();
                ErrorHandler.isSuccessful(app, response);
            }

            @Override
            public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable t) {
            }
        });
        // enqueue answers through a callback, so the test polls until the toast appears before
        // reading the code.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(401, code[0]);
        assertEquals(app.getString(R.string.error_not_authorized), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeProcessingThenWaitThenCreditsBoughtOncePerOrder() throws Exception {
        signIn("fb-anna");
        // The photo goes up as the multipart field "file", and the url in the answer becomes
        // createDoc's photo argument.
        final String photo = api.upload(MultipartBody.Part.createFormData("file", "p.png",
                RequestBody.create(MediaType.parse("image/png"), PHOTO))).execute().body().url;
        final String style = api.styleList().execute().body().styles.get(0).style.url;

        // The first doc is charged as free and comes back pending with a ready time in the future,
        // yet its result URL already serves the uploaded bytes.
        final NeuroAPI.Doc free = api.createDoc(1, photo, style).execute().body();
        assertEquals(NeuroAPI.Doc.CreditType.free, free.creditType);
        assertEquals(NeuroAPI.Doc.Status.pending, free.status);
        assertTrue(free.estimatedReadyAt.after(new Date()));
        try (InputStream in = new URL(free.result.url).openStream()) {
            assertArrayEquals(PHOTO, in.readAllBytes());
        }
        // Profile reads from the stored token, so the fresh me answer is stored first; after the
        // free doc, free processing is off and a positive wait remains.
        UserToken.setToken(api.me().execute().body());
        assertFalse(Profile.isAllowFreeProcessing());
        assertTrue(Profile.getWaitFreeMillis() > 0);
        final Response<NeuroAPI.Doc> refused = api.createDoc(1, photo, style).execute();
        assertEquals(400, refused.code());
        assertEquals("no credits", ErrorHandler.getErrorMessage(refused));

        // The same order is sent twice: the first grants 10 pro credits, and the second is refused
        // with 400 naming the order id.
        final String order = "{\"orderId\":\"GPA.7\",\"productId\":\"test_credits\"}";
        assertEquals(10, api.purchase(order, "sig", "google").execute().body().me.proCredits);
        final Response<NeuroAPI.AuthResult> again = api.purchase(order, "sig", "google").execute();
        assertEquals(400, again.code());
        assertEquals("GPA.7 already created", ErrorHandler.getErrorMessage(again));
        // With credits, the next doc is charged as pro, and the balance drops from 10 to 9.
        assertEquals(NeuroAPI.Doc.CreditType.pro, api.createDoc(1, photo, style).execute().body().creditType);
        assertEquals(9, api.me().execute().body().me.proCredits);
    }

    @Test
    public void privateDocsShowOnlyToTheirOwner() throws Exception {
        final int anna = signIn("fb-anna").uid;
        // The doc is added with the fourth argument false; the assertions below show other users
        // cannot see it until make_public.
        final long doc = server.addDoc(anna, PHOTO, PHOTO, false, true);
        final NeuroAPI.Doc own = api.meFeed().execute().body().get(0);
        assertEquals(doc, own.id);
        assertTrue(own.isMeOwner());

        signIn("fb-carl");
        // To another user the hidden doc answers 404 both to fetch and to make_public, and the
        // owner's feed shows them nothing.
        assertEquals(404, api.fetchDoc(doc).execute().code());
        assertEquals(404, api.make_public(doc).execute().code());
        assertTrue(api.userFeed(anna).execute().body().isEmpty());
        signIn("fb-anna");
        assertTrue(api.make_public(doc).execute().isSuccessful());
        signIn("fb-carl");
        assertFalse(api.fetchDoc(doc).execute().body().isMeOwner());
        assertEquals(1, api.userFeed(anna).execute().body().size());
        // Once public, the non-owner sees the doc, so make_private is refused with 403 rather than
        // 404.
        assertEquals(403, api.make_private(doc).execute().code());
    }

    @Test
    public void feedsPageByOffsetIdWithTheAskersLikes() throws Exception {
        // Twelve docs by Ben in creation order, which the recent feed lists newest first.
        final int ben = server.addUser("Ben");
        final Long[] docs = new Long[12];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = server.addDoc(ben, PHOTO, PHOTO, true, true);
        }
        signIn("fb-anna");
        final List<NeuroAPI.Doc> first = api.recentFeed().execute().body();
        // A page holds 10, docs[11] down to docs[2]; passing docs[2]'s id as the offset returns
        // the two older ones.
        assertEquals(10, first.size());
        assertEquals(docs[11].longValue(), first.get(0).id);
        assertEquals(asList(docs[1], docs[0]), ids(api.recentFeed(first.get(9).id).execute().body()));

        assertTrue(api.like(docs[3]).execute().isSuccessful());
        // One like puts docs[3] first in best with likes 1 and the asker's liked flag set. The
        // page after docs[4] is docs[2], docs[1], docs[0], because docs[3] was already listed
        // first.
        final NeuroAPI.Doc best = api.bestFeed().execute().body().get(0);
        assertEquals(docs[3].longValue(), best.id);
        assertEquals(1, best.likes);
        assertTrue(best.isMeLiked());
        assertEquals(asList(docs[2], docs[1], docs[0]), ids(api.bestFeed(docs[4]).execute().body()));
        assertTrue(api.unlike(docs[3]).execute().isSuccessful());
        assertEquals(0, api.fetchDoc(docs[3]).execute().body().likes);

        // Reporting a doc drops it from the reporter's recent feed; reporting its author drops all
        // of Ben's docs, leaving best empty.
        assertTrue(api.abuseDoc(docs[11], "spam").execute().isSuccessful());
        assertEquals(docs[10].longValue(), api.recentFeed().execute().body().get(0).id);
        assertTrue(api.abuseUser(ben, "spam").execute().isSuccessful());
        assertTrue(api.bestFeed().execute().body().isEmpty());
    }

    /**
     * The ids of a feed in its order, compared against expected lists of Long.
     */
    private static List<Long> ids(List<NeuroAPI.Doc> feed) {
        return feed.stream().map(d -> d.id).collect(Collectors.toList());
    }
}
