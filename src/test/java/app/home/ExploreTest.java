/*
 * Opens the third navigation drawer entry while audio plays with a 30-minute sleep timer running.
 * It checks that the Explore page shows exactly the Channel and Tab tabs under the Explore title.
 * After back replaces the page, it checks that leaving Explore stopped the timer and released the
 * player.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.forza.sasol.R;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.ExoMediaPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void showsTheAllowedPagesAndStopsThePlayerWhenLeft() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoMediaPlayerFragment player = (ExoMediaPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("bottom_sheet_frame");
        Uri audio = Uri.parse("http://localhost/talk.mp3");
        // A 60000 ms duration with no preparation delay lets ShadowMediaPlayer play the http URI
        // without any network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity.appContext.mediaManager.playMedia(audio);
        // Playback and the timer are started before Explore opens, so leaving the page can be seen
        // to stop both.
        player.startTimer(30, false);

        // Clicks the third drawer entry, at index 2.
        shadowOf((ListView) activity.findViewById(R.id.nav_list)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Channel", tabs.getTabAt(0).getText().toString());
        assertEquals("Tab", tabs.getTabAt(1).getText().toString());
        assertEquals("Explore", activity.getSupportActionBar().getTitle().toString());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back leaves Explore, so content_frame holds some other fragment.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ExplorePagerFragment);
        assertFalse(player.isTimerRunning());
        assertNull(player.mediaPlayer);
    }
}
