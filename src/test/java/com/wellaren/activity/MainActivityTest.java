/*
 * Checks MainActivity's start-up and module switching from the drawer. It starts on the forum
 * module (id 1) with the app context set up. When Downloads is chosen from the drawer, the
 * selected forum page is kept for a newly built MainActivity. Back from Downloads returns to the
 * forum at that page. setUp starts the test forum server and runs AsyncTask work inline before the
 * activity is built.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.forza.sasol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.forum.ForumTabFragment;
import app.home.DownloadTabsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The first module is the forum, so the server must be up before the activity loads it.
        forumserver.ForumServer.startForTests();
        // Runnable::run makes each AsyncTask run its background work on the calling thread, so
        // results are ready by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startsOnTheFirstModule() {
        assertTrue(shown() instanceof ForumTabFragment);
        assertEquals(1L, shown().getArguments().getLong("ModuleId"));
        assertTrue(activity.appContext.initialized);
    }

    @Test
    public void switchesModulesFromTheDrawerAndBackReturnsToTheForumPage() {
        ForumTabFragment forum = (ForumTabFragment) shown();
        // Uses the last forum page, so a restored page cannot match only because it is the default
        // first page.
        int page = forum.viewPager.getAdapter().getCount() - 1;
        forum.viewPager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        ListView nav = activity.findViewById(R.id.nav_list);
        assertEquals("Downloads", nav.getAdapter().getItem(1));
        shadowOf(nav).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof DownloadTabsFragment);
        // A second, freshly built MainActivity opens on the same page, so the chosen page outlives
        // the first activity instance.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ForumTabFragment restartedForum = (ForumTabFragment) restarted.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(page, restartedForum.viewPager.getCurrentItem());

        // Back undoes the switch to Downloads in the first activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, ((ForumTabFragment) shown()).viewPager.getCurrentItem());
    }
}
