/*
 * Robolectric tests of the picking steps of the order screen. They cover the server's styles, the
 * user's own styles, the photo grid with its album filter and storage permission, a photo taken
 * with a camera app across process death, and Up while a style image is picked. Helpers reach the
 * fragment shown in content_frame and the lists of its child fragments. tap sends a real touch to
 * a grid cell once the cell carries the expected tag. remake parcels saved state the way a killed
 * process does.
 */
package com.norvenia.neuro;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.neuro.adapters.CursorRecyclerViewAdapter;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.data.MediaStoreSource;
import com.norvenia.neuro.data.MyStylesSource;
import com.norvenia.neuro.fragment.ImageSourceFragment;
import com.norvenia.neuro.fragment.OrderFragment;
import com.norvenia.neuro.fragment.SelectPhotoFragment;
import com.norvenia.neuro.fragment.StyleTabsFragment;
import com.norvenia.neuro.model.ContentType;

import host.media.MediaStoreProvider;
import host.server.NeuroServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrderPickTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Uri picture(String album) throws InterruptedException {
        // The pause makes each picture's added time differ, so the newest-first order the tests
        // assert is fixed.
        Thread.sleep(5); // apart in time
        return MediaStoreProvider.addImage(app, album, NeuroServer.png(16, 16, 0x2080C0), "image/png");
    }

    private ActivityController<OrderActivity> openOrder() throws Exception {
        // Every opening signs in the same user before the main screen is built.
        signIn("fb-anna");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCreate).performClick();
        // The controller is returned, not the activity, so a test can save and destroy it.
        return Robolectric.buildActivity(OrderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static Fragment content(OrderActivity order) {
        // The fragment shown now; it changes as the steps move on, so callers fetch it again after
        // each step.
        return order.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static RecyclerView list(Fragment f) {
        // Throws NullPointerException if the fragment has no view yet.
        return f.getView().findViewById(android.R.id.list);
    }

    private static RecyclerView toPhotoStep(OrderActivity order) {
        final RecyclerView styles = list(content(order));
        // The shared server serves three styles; tapping the first moves on to the photo step.
        waitFor(() -> styles.getAdapter().getItemCount() == 3);
        styles.getChildAt(0).performClick();
        idle();
        return grid(order);
    }

    private static RecyclerView grid(OrderActivity order) {
        // The photo grid is the list of the content fragment's first child fragment.
        return list(content(order).getChildFragmentManager().getFragments().get(0));
    }

    private static View myStyles(OrderActivity order) {
        ((TabLayout) order.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        // After tab 1 is selected, the user's own styles are the view of the content fragment's
        // second child fragment.
        return content(order).getChildFragmentManager().getFragments().get(1).getView();
    }

    /** A finger's tap on a grid cell once its picture shows. */
    private static void tap(RecyclerView grid, int position, Object tag) {
        // Waiting on the tag ensures the cell is bound to its item before the touch. The tag is
        // compared with equals, so Integer 0 matches a tag of 0.
        waitFor(() -> grid.getChildCount() > position && tag.equals(grid.getChildAt(position).getTag()));
        final View cell = grid.getChildAt(position);
        // The center of the cell in the grid's coordinates, since getX and getY are relative to
        // the parent grid.
        final float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        // A down at time 0 and an up 50 ms later make a short tap, sent to the grid rather than
        // calling the cell's performClick.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Made again from its state, parcelled as when the app's process dies. */
    private static OrderActivity remake(ActivityController<OrderActivity> old) {
        final Bundle state = new Bundle();
        // The activity goes through pause and stop to destroy, saving its state into the bundle on
        // the way.
        old.pause().stop().saveInstanceState(state).destroy();
        final Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back keeps only what survives parcelling,
        // as when the process dies. setDataPosition(0) rewinds so the read starts at the bundle.
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // OrderActivity's class loader lets the app's own parcelable classes be found while the
        // bundle is read.
        return Robolectric.buildActivity(OrderActivity.class, old.getIntent())
                .setup(parcel.readBundle(OrderActivity.class.getClassLoader())).get();
    }

    private static String text(RecyclerView rows, int i) {
        final View row = rows.getChildAt(i);
        // The empty string turns + into String concatenation of the two CharSequences, e.g.
        // "Camera" and "2" give "Camera2".
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + "" + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void createShowsServerStylesAndOneTappedMovesToPhoto() throws Exception {
        final OrderActivity order = openOrder().get();
        final RecyclerView styles = list(content(order));
        waitFor(() -> styles.getAdapter().getItemCount() == 3 && styles.getChildCount() == 3
                && ((ImageView) styles.getChildAt(2).findViewById(android.R.id.primary)).getDrawable() != null);
        // Waiting until the third cell's image has loaded ensures the list is fully bound before
        // the second style is tapped.
        styles.getChildAt(1).performClick();
        idle();
        // The chosen style's remote URI must equal the second style the server lists, and the next
        // step picks a photo.
        assertEquals(RestClient.getClient().styleList().execute().body().styles.get(1).style.url,
                order.getOrder().getRemoteStyleUri().toString());
        assertEquals(ContentType.PHOTO, ((SelectPhotoFragment) content(order)).getContentType());
    }

    @Test
    public void ownStylesNewestFirstReloadWhenOneIsKept() throws Exception {
        final MyStylesSource mine = new MyStylesSource(app);
        // One own style is stored before the screen opens.
        mine.put(picture("Camera"), Uri.parse(server.baseUrl() + "old.png"));
        final OrderActivity order = openOrder().get();
        final RecyclerView list = myStyles(order).findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        final int before = list.getAdapter().getItemCount();
        Thread.sleep(1100); // the kept date counts seconds
        // Stored after opening and with a later date, this style must make the list reload and
        // come first.
        mine.put(picture("Camera"), Uri.parse(server.baseUrl() + "new.png"));
        waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        idle();
        // Child 0 is the newest own style, so its remote URI is new.png.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(server.baseUrl() + "new.png", order.getOrder().getRemoteStyleUri().toString());
        assertTrue(content(order) instanceof SelectPhotoFragment);
    }

    @Test
    public void photoGridSkipsArtbotAndGifsAlbumsLoadOnceGrantedAndFilter() throws Exception {
        // Five images are added: two in Camera, one in Trips, one in Artbot and a GIF in Trips.
        // The grid leaves out the Artbot one and the GIF, leaving 3.
        picture("Camera");
        final Uri trip = picture("Trips");
        final Uri newest = picture("Camera");
        picture("Artbot");
        MediaStoreProvider.addImage(app, "Trips", NeuroServer.png(8, 8, 0), "image/gif");
        final OrderActivity order = openOrder().get();
        final RecyclerView grid = toPhotoStep(order);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // The Artbot picture is newer but skipped, so the second Camera picture is first.
        assertEquals(newest, new MediaStoreSource().getImageUri(
                (Cursor) ((CursorRecyclerViewAdapter<?>) grid.getAdapter()).getItem(0)));

        final TextView album = order.findViewById(R.id.txtAlbum);
        album.performClick();
        // Without storage permission, the album button shows a toast and asks for the permission.
        assertEquals("Nothing here yet", ShadowToast.getTextOfLatestToast());
        final ShadowActivity.PermissionsRequest ask = shadowOf(order).getLastRequestedPermission();
        assertEquals(READ_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, forwarded by hand as the system would.
        order.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});
        waitFor(() -> {
            // Each poll clicks again until the album popup opens.
            album.performClick();
            return shadowOf(app).getLatestPopupWindow() != null;
        });
        final RecyclerView rows = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView();
        idle();
        // All counts 3 (Camera 2 and Trips 1) without the Artbot picture. Artbot, the newest,
        // lists right after All. Trips lists last although its GIF was added last of all, so GIFs
        // count neither in the numbers nor in the order.
        assertEquals( // albums by their newest picture
                "All3 Artbot1 Camera2 Trips1", text(rows, 0) + " " + text(rows, 1) + " " + text(rows, 2) + " " + text(rows, 3));
        // Row 3 is Trips; the grid then shows its single non-GIF picture.
        rows.getChildAt(3).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("Trips", album.getText().toString());
        // Choosing it sets the local photo and moves on to the order fragment.
        tap(grid, 0, 0);
        assertEquals(trip, order.getOrder().getLocalPhotoUri());
        assertTrue(content(order) instanceof OrderFragment);
    }

    @Test
    public void takenPhotoGoesToGalleryAndIsChosenAfterProcessDeath() throws Exception {
        picture("Trips");
        // A camera app is registered for ACTION_IMAGE_CAPTURE so the capture intent can resolve.
        final ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Shoot");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        final IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        final ActivityController<OrderActivity> controller = openOrder();
        OrderActivity order = controller.get();
        final RecyclerView grid = toPhotoStep(order);
        final Uri capture = ImageSourceFragment.ImageSelector.IMAGE_CAPTURE_ACTION;
        // The first cell carries the capture tag and shows the camera icon.
        tap(grid, 0, capture);
        assertEquals(R.drawable.ic_camera, shadowOf(((ImageView) grid.getChildAt(0)
                .findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
        Intent shot = shadowOf(order).getNextStartedActivityForResult().intent;
        // A cancelled capture chooses nothing.
        shadowOf(order).receiveResult(shot, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(order.getOrder().getLocalPhotoUri());

        tap(grid, 0, capture);
        shot = shadowOf(order).getNextStartedActivityForResult().intent;
        // The second capture is answered only after the activity is remade from parcelled state,
        // as when the process dies while the camera runs.
        order = remake(controller);
        final byte[] taken = NeuroServer.png(20, 20, 0x808080);
        // Plays the camera's part by writing the picture to the EXTRA_OUTPUT URI the capture
        // intent carries.
        try (OutputStream out = app.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(taken);
        }
        shadowOf(order).receiveResult(shot, Activity.RESULT_OK, null);
        idle();
        // The chosen photo must be a media store URI holding exactly the bytes written.
        final Uri chosen = order.getOrder().getLocalPhotoUri();
        assertEquals("media", chosen.getAuthority()); // in the gallery
        try (InputStream in = app.getContentResolver().openInputStream(chosen)) {
            assertArrayEquals(taken, in.readAllBytes());
        }
        assertTrue(content(order) instanceof OrderFragment);
    }

    @Test
    public void upIsBackWhilePickingStyleImageWhichBecomesLocalStyle() throws Exception {
        final Uri pic = picture("Trips");
        final OrderActivity order = openOrder().get();
        // The title and Up icon of the first opening are kept for comparison.
        final String title = order.getTitle().toString();
        final int up = shadowOf(order.getToolbar().getNavigationIcon()).getCreatedFromResId();
        // The upload button in the own styles opens the picker for a STYLE, with its own title and
        // a close icon.
        myStyles(order).findViewById(R.id.btnUpload).performClick();
        idle();
        assertEquals(ContentType.STYLE, ((SelectPhotoFragment) content(order)).getContentType());
        assertEquals("Upload a style", order.getTitle().toString());
        assertEquals(R.drawable.ic_close, shadowOf(order.getToolbar().getNavigationIcon()).getCreatedFromResId());
        // Up here acts as Back: it returns to the style tabs without finishing, and restores the
        // title and icon.
        shadowOf(order).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(content(order) instanceof StyleTabsFragment);
        assertFalse(order.isFinishing());
        assertEquals(title, order.getTitle().toString()); // the first opening's title and Up arrow
        assertEquals(up, shadowOf(order.getToolbar().getNavigationIcon()).getCreatedFromResId());

        myStyles(order).findViewById(R.id.btnUpload).performClick();
        idle();
        // Picking a picture makes it the local style and moves on to the photo step.
        tap(grid(order), 0, 0);
        assertEquals(pic, order.getOrder().getLocalStyleUri());
        assertEquals(ContentType.PHOTO, ((SelectPhotoFragment) content(order)).getContentType());
        shadowOf(order).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(content(order) instanceof SelectPhotoFragment); // Up leaves for the parent, not Back
    }
}
