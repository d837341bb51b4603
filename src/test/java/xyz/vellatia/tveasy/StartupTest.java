package xyz.vellatia.tveasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestBase {
    @Test public void startsOnPhone() {
        assertStartsLoading();
    }

    @Config(qualifiers = "television")
    @Test public void startsOnTv() {
        assertStartsLoading();
    }

    private void assertStartsLoading() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.player_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_panel).getVisibility());
        idleUntil(() -> !server.requests("/api/tv/start").isEmpty());
    }
}
