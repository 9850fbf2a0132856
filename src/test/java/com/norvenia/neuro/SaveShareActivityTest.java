/*
 * Robolectric tests, with real pixels, of the screen that saves or shares a finished doc's
 * pictures. The screen has a Collage and a Photo tab and a bottom panel of three rows: download,
 * then the two share targets registered before each test. The targets are ordered by past shares,
 * a history that must last across resume, recreation and a new process. Download asks for storage
 * permission, saves a JPEG into the Artbot album and offers to open it. Sharing sends the visible
 * tab's JPEG, and a picture that cannot load gives an error snackbar.
 */
package com.norvenia.neuro;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.model.ActivityChooserModel;

import host.server.NeuroServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.InputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Real pixels, so the watermark can be seen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareActivityTest extends AppTest {
    /**
     * Expected colors, compared by brightness in assertWatermarked; e.g. BLUE sums to 0x20 + 0x80
     * + 0xC0 = 352.
     */
    private static final int BLUE = 0x2080C0, ORANGE = 0xE0A020;
    private static final int SNACK_TEXT = android.support.design.R.id.snackbar_text,
            SNACK_ACTION = android.support.design.R.id.snackbar_action;
    /**
     * Share target activity names; the text before the last dot is taken as the package.
     */
    private static final String PREFERRED = "com.whatsapp.ShareActivity", OTHER = "com.example.notes.ShareActivity";

    /** Two apps that take an image/* send, as a device has them. */
    @Before
    public void registerShareTargets() throws Exception {
        // OTHER is registered before PREFERRED, yet the first panel lists PREFERRED first, so that
        // order comes from the app and not from registration.
        for (String activity : new String[]{OTHER, PREFERRED}) {
            register(activity);
        }
    }

    private static void register(String activity) throws Exception {
        // E.g. OTHER gives package "com.example.notes" and class
        // "com.example.notes.ShareActivity".
        final ComponentName c = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void shareButtonOfFeedOpensWatermarkedTabsAndSharingMovesTheAppFirst() throws Exception {
        // The result is a 200x100 BLUE picture, the style only 8x8 ORANGE; both tabs must show the
        // BLUE picture.
        server.addDoc(server.addUser("Anna"), NeuroServer.png(200, 100, BLUE), NeuroServer.png(8, 8, ORANGE), true, true);
        final MainActivity main = launch().get();
        final RecyclerView feed = main.findViewById(android.R.id.list);
        waitFor(() -> feed.getChildCount() == 1);
        // The feed row's share button starts the screen; its intent is kept to open the screen
        // again later.
        feed.getChildAt(0).findViewById(R.id.image_share).performClick();
        final Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SaveShareActivity> controller = Robolectric.buildActivity(SaveShareActivity.class, intent).setup();

        final TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals("Collage", tabs.getTabAt(0).getText().toString());
        assertEquals("Photo", tabs.getTabAt(1).getText().toString());
        final ViewPager pager = controller.get().findViewById(R.id.view_pager);
        waitFor(() -> pager.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            final ImageView image = pager.getChildAt(i).findViewById(android.R.id.primary);
            waitFor(() -> image.getDrawable() != null);
            // The drawable is a GlideBitmapDrawable, whose bitmap is checked pixel by pixel.
            assertWatermarked(((GlideBitmapDrawable) image.getDrawable()).getBitmap(), BLUE);
        }
        assertPanel(controller.get(), PREFERRED, OTHER);

        // Row 2 is OTHER, the last target.
        panel(controller.get()).getChildAt(2).performClick();
        final Intent sent = awaitStarted(shadowOf(controller.get()));
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(OTHER, sent.getComponent().getClassName());
        // This flag gives the receiving app read access to the shared stream URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertWatermarked(readJpeg(sent.getParcelableExtra(Intent.EXTRA_STREAM)), BLUE);

        // Having been used, OTHER now comes ahead of PREFERRED, and the order must hold after
        // resume and after recreation.
        controller.pause().resume();
        assertPanel(controller.get(), OTHER, PREFERRED);
        controller.recreate();
        assertPanel(controller.get(), OTHER, PREFERRED);
        // A new process reads the history back from its file.
        clearStatic(ActivityChooserModel.class, "sDataModelRegistry");
        assertPanel(Robolectric.buildActivity(SaveShareActivity.class, intent).setup().get(), OTHER, PREFERRED);
    }

    @Test
    public void downloadAsksForStoragePermissionThenSavesIntoArtbotAlbum() throws Exception {
        final SaveShareActivity activity = open(BLUE, ORANGE);
        // Row 0 is download; without the permission it asks for WRITE_EXTERNAL_STORAGE only.
        panel(activity).getChildAt(0).performClick();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result is forwarded by hand, as the system would after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> activity.findViewById(SNACK_TEXT) != null);
        assertEquals(activity.getString(R.string.image_saved), text(activity, SNACK_TEXT));
        assertEquals(activity.getString(R.string.download_open), text(activity, SNACK_ACTION));

        final ContentResolver resolver = activity.getContentResolver();
        // Exactly one image must end up in the Artbot album.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{"Artbot"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            final Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
            // The first tab is the collage, which open set to the style, so the saved picture is
            // ORANGE rather than the BLUE result.
            assertWatermarked(readJpeg(saved), ORANGE);
            // Robolectric resolves no content type, so the gallery is found by the very intent.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, saved),
                    ShadowResolveInfo.newResolveInfo("Gallery", "org.example.gallery", "org.example.gallery.ViewActivity"));
            activity.findViewById(SNACK_ACTION).performClick();
            // The snackbar action must view the very URI that was saved.
            final Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(saved, view.getData());
        }
    }

    @Test
    public void sharesThePictureOfTheVisibleTabAndReportsOneThatCannotBeLoaded() throws Exception {
        final SaveShareActivity activity = open(BLUE, ORANGE);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Tab 1 is the Photo tab and row 1 the first share target, so the sent picture is the BLUE
        // result.
        panel(activity).getChildAt(1).performClick();
        assertWatermarked(readJpeg(awaitStarted(shadowOf(activity)).getParcelableExtra(Intent.EXTRA_STREAM)), BLUE);

        final NeuroAPI.Doc gone = new NeuroAPI.Doc();
        // Collage and result share one Media pointing at missing.png on the server.
        gone.collage = gone.result = new NeuroAPI.Media();
        gone.result.url = server.baseUrl() + "missing.png";
        final SaveShareActivity broken = Robolectric.buildActivity(SaveShareActivity.class,
                SaveShareActivity.getIntent(activity, gone)).setup().get();
        panel(broken).getChildAt(1).performClick();
        waitFor(() -> broken.findViewById(SNACK_TEXT) != null);
        assertEquals(broken.getString(R.string.error_saving), text(broken, SNACK_TEXT));
        assertNull(shadowOf(broken).getNextStartedActivity());
        // After the failure no share starts and the toolbar progress is hidden.
        assertEquals(View.GONE, broken.findViewById(R.id.toolbar_progress).getVisibility());
    }

    /** The share screen of a finished doc whose collage shows the style picture and whose result the photo. */
    private SaveShareActivity open(int photo, int style) throws Exception {
        // Both pictures are 200x100, so the size check in assertWatermarked holds for either tab.
        server.addDoc(server.addUser("Anna"), NeuroServer.png(200, 100, photo), NeuroServer.png(200, 100, style), true, true);
        final NeuroAPI.Doc doc = RestClient.getClient().recentFeed().execute().body().get(0);
        // With the collage replaced by the style, the two tabs differ by color.
        doc.collage = doc.style;
        return Robolectric.buildActivity(SaveShareActivity.class,
                SaveShareActivity.getIntent(RuntimeEnvironment.getApplication(), doc)).setup().get();
    }

    private static RecyclerView panel(SaveShareActivity activity) {
        // The panel's list is the first child of the bottom panel.
        final RecyclerView panel = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.bottom_panel)).getChildAt(0);
        // Waits for the three rows: download and the two targets.
        waitFor(() -> panel.getChildCount() == 3);
        return panel;
    }

    private static void assertPanel(SaveShareActivity activity, String first, String second) {
        final RecyclerView panel = panel(activity);
        // idle lets the rows rebind after a reorder before their text is read.
        idle();
        final String[] expected = {activity.getString(R.string.download), first, second};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) panel.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    private static Intent awaitStarted(ShadowActivity activity) {
        // The share intent starts some time after the click, so this polls for it.
        waitFor(() -> activity.peekNextStartedActivity() != null);
        return activity.getNextStartedActivity();
    }

    private static String text(SaveShareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap readJpeg(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            final byte[] bytes = in.readAllBytes();
            // FF D8 is the JPEG start-of-image marker, so a stream of any other format fails here.
            assertEquals(0xFF, bytes[0] & 0xFF);
            assertEquals(0xD8, bytes[1] & 0xFF);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    /** The picture, of its own size, lighter only in the bottom right corner where the watermark lies. */
    private static void assertWatermarked(Bitmap bitmap, int rgb) {
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // w and h are the last column and row, 199 and 99 for a 200x100 picture.
        final int w = bitmap.getWidth() - 1, h = bitmap.getHeight() - 1;
        for (int[] p : new int[][]{{0, 0}, {w, 0}, {0, h}}) {
            // The top-left, top-right and bottom-left pixels must be within 20 of the expected
            // sum, e.g. for BLUE between 332 and 372.
            assertEquals(0, brightness(bitmap.getPixel(p[0], p[1])) - brightness(rgb), 20);
        }
        // The bottom-right pixel must be more than 120 brighter, e.g. above 472 for BLUE.
        assertTrue(brightness(bitmap.getPixel(w, h)) > brightness(rgb) + 120);
    }

    private static int brightness(int color) {
        // The sum of the three channels, from 0 to 765; alpha is ignored.
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }
}
