/*
 * Launches the main screen with no user signed in and one doc on the shared server. It checks the
 * two feed tabs, that the feed fills from the server, and that the login panel and its button
 * show.
 */
package com.norvenia.neuro;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherIntentShowsFeedTabsFilledFromServerAndLoginPanel() {
        final int user = server.addUser("Anna");
        server.addDoc(user, host.server.NeuroServer.png(8, 8, 0x2080C0), host.server.NeuroServer.png(8, 8, 0xE0A020), true, true);

        final MainActivity activity = launch().get();

        final TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Best", tabs.getTabAt(0).getText().toString());
        assertEquals("Recent", tabs.getTabAt(1).getText().toString());
        final RecyclerView list = activity.findViewById(android.R.id.list);
        // The feed loads after launch, so this waits until the single doc added above is in the
        // adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoginWithFb).getVisibility());
    }
}
