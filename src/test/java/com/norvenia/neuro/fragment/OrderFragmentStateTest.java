package com.norvenia.neuro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norvenia.neuro.AppTest;
import com.norvenia.neuro.OrderActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.model.Order;

import host.media.MediaStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static host.server.NeuroServer.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** ToolbarFragment's Icepick save and restore, seen on OrderFragment's @State fields. */
public class OrderFragmentStateTest extends AppTest {

    private static OrderFragment shown(ActivityController<OrderActivity> c) {
        return (OrderFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void sessionAndWatchedVideoSurviveRecreation() throws Exception {
        signIn("fb-anna");
        final Order order = new Order();
        order.setRemoteStyleUri(Uri.parse("http://127.0.0.1:8089/files/style.png"));
        order.setLocalPhotoUri(MediaStoreProvider.addImage(RuntimeEnvironment.getApplication(), "Camera",
                png(8, 8, 0x2080C0), "image/png"));
        final ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("extraOrder", order)).setup();
        final OrderFragment first = shown(c);
        c.recreate();
        assertNotSame(first, shown(c));
        assertEquals(first.mSessionId, shown(c).mSessionId, 0);

        shown(c).getView().findViewById(R.id.btnWatchVideo).performClick();
        waitFor(() -> shown(c).getView().findViewById(R.id.btnApply).getVisibility() == View.VISIBLE);
        c.recreate();
        assertEquals(View.VISIBLE, shown(c).getView().findViewById(R.id.btnApply).getVisibility());
    }
}
