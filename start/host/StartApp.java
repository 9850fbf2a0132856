/*
 * Launches the app by running its single test through JUnitCore, so the Robolectric runner builds
 * the Android environment before any app code runs. The test seeds the server with two users and
 * four docs and the media provider with four images, launches the activity, then pumps the main
 * looper for about two seconds so that replies from the server reach the screen. The server is
 * stopped in a finally block, so port 8089 is released even when a step throws.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.norvenia.neuro.MainActivity;

import host.media.MediaStoreProvider;
import host.server.NeuroServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as its host: the API server stand-in on this
 * machine, then NeuroApp and MainActivity from its launcher intent. Prints the texts the main
 * screen shows and saves a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Calling the test directly would skip the runner, and with it every Android class.
        final Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 0 means the test passed; each failure's stack trace goes to standard error
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final NeuroServer server = new NeuroServer();
        server.start(8089);
        try {
            final int anna = server.addUser("Anna");
            final int ben = server.addUser("Ben");
            for (int i = 0; i < 4; i++) {
                // Owners alternate: docs 0 and 2 go to Anna, 1 and 3 to Ben; the colours step by
                // 0x300000, from 0x2080C0 through 0x5080C0 and 0x8080C0 to 0xB080C0, so each doc
                // is told apart in the screenshot.
                server.addDoc(i % 2 == 0 ? anna : ben, NeuroServer.png(64, 64, 0x2080C0 + i * 0x300000),
                        NeuroServer.png(64, 64, 0xE0A020), true, true);
            }
            // The phone's gallery: a few pictures in two albums.
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            for (int i = 0; i < 4; i++) {
                // Images 0 to 2 go to "Camera", image 3 to "Trips".
                MediaStoreProvider.addImage(RuntimeEnvironment.getApplication(), i < 3 ? "Camera" : "Trips",
                        NeuroServer.png(64, 64, 0x30A050 + i * 0x400000), "image/png");
            }

            // Taken from the package manager, so the activity sees the same action and category a
            // home-screen tap gives.
            final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.norvenia.neuro");
            final Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // 100 rounds of idle plus 20 ms sleep: background work gets time to post its results,
            // and each idle runs whatever it posted.
            for (int i = 0; i < 100; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            final View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Bitmap.createBitmap throws IllegalArgumentException on a zero width or height, so
            // the decor view must have been laid out by now.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks depth first, skipping an invisible or gone view together with everything below it;
     * buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
