package com.norvenia.neuro;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.client.ApiHelper;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.model.ActivityChooserModel;

import host.media.MediaStoreProvider;
import host.server.NeuroServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the API server stand-in on the port that api_base_url names, the media store
 * stand-in registered as a device has it, fresh process-wide state, and no user signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected NeuroServer server;

    @Before
    public void startHost() throws Exception {
        server = new NeuroServer();
        server.start(8089);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        EventBus.getDefault().removeAllStickyEvents();
        UserToken.clear();
        // The app's link database is a process-wide singleton: each test starts with the new app's own.
        final Field db = Class.forName("com.norvenia.neuro.data.DbImpl").getDeclaredField("_instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((SQLiteOpenHelper) db.get(null)).close();
        }
        db.set(null, null);
        clearStatic(FileProvider.class, "sCache");
        clearStatic(ActivityChooserModel.class, "sDataModelRegistry");
        // Glide outlives a test; a load still running when one ends would never complete in the next.
        final Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
    }

    /** Empties a static map that outlives the app between tests, as a new process would have it. */
    protected static void clearStatic(Class<?> owner, String name) throws Exception {
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Starts the app as the launcher does: MainActivity from its launcher intent. */
    protected static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.norvenia.neuro")).setup();
    }

    /**
     * Runs the main looper until the condition holds, as the device would while the app waits;
     * gives up after 30 seconds, however many rounds a busy machine allowed in them.
     */
    protected static void waitFor(BooleanSupplier condition) {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Waits until the app's requests to its server have answered and their callbacks have run, as a
     * person waits for a screen's own answers before tapping.
     */
    protected static void waitForAnswers() throws Exception {
        final InvocationHandler api = Proxy.getInvocationHandler(RestClient.getClient());
        final Field retrofit = api.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        final Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(api)).callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs in as the login screen does after Facebook answers, and returns the user. */
    protected static NeuroAPI.SelfUser signIn(String providerToken) throws Exception {
        final NeuroAPI.AuthResult result = ApiHelper.auth(RuntimeEnvironment.getApplication(), "facebook",
                providerToken).execute().body();
        UserToken.setToken(result);
        return result.me;
    }
}
