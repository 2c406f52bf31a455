/*
 * Exercises the forum topic lists under Robolectric: the home pages (Timeline, Unread,
 * Participated, Subscribed), a forum opened from Browse, search results, paging and refresh,
 * composing a new topic, and the long-press row menu. Each test calls server(...) first and builds
 * a MainActivity through the static helpers from Screens. It then reaches each ForumTopicFragment
 * through the fragment managers and asserts on adapter contents, view states and started intents.
 * Actions whose result shows later are followed by idle() before their assertions. The helpers
 * below find the Subscribed list and the News list, and build context-menu items for a chosen row.
 */
package app.forum;

import static app.forum.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;

import com.forza.sasol.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;

import app.model.ForumPost;

@RunWith(RobolectricTestRunner.class)
public class TopicListTest {
    /**
     * The Subscribed page keeps its list in a child frame, so the list is looked up in the host's
     * child fragment manager rather than taken from page(). A later call returns whatever fragment
     * fills that frame at that moment.
     */
    static ForumTopicFragment subscribed(MainActivity main) {
        ForumTopicHostFragment host = page(main, "Subscribed");
        return (ForumTopicFragment) host.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    /** The topics of the forum News, opened from the Browse page. */
    static ForumTopicFragment news(MainActivity main) {
        ForumBrowseFragment browse = page(main, "Browse");
        // Calls the click handler directly with null parent and view and position 1. The handler
        // must therefore work from the position alone.
        browse.onItemClick(null, null, 1, 0);
        // The lookup comes after idle(), so it finds the fragment the click put into the Browse
        // child frame.
        idle();
        return (ForumTopicFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    /** A long-press menu item on the list row at this list position. */
    static RoboMenuItem rowItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // RoboMenuItem carries no menu info of its own, so a handler that reads
                // getMenuInfo() sees only this position. The tests pass position 1 and then check
                // adapter item 0, so a position counts one row ahead of the adapter's items.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void homeListsShowTheirTopicsAndSubscribedForums() throws Exception {
        server(true);
        MainActivity main = main();
        // Only opens the News forum; the returned fragment is not used.
        news(main);
        assertEquals(5, titles(page(main, "Timeline")).size());
        assertNotNull(menuItem(main, R.id.menu_search));
        // The home pages offer search but no new-thread item.
        assertNull(menuItem(main, R.id.menu_new_thread));
        assertEquals(asList("Attaching images", "Introduce yourself"), titles(page(main, "Unread")));
        assertEquals(5, titles(page(main, "Participated")).size());
        ForumTopicFragment subscribed = subscribed(main);
        assertEquals(asList("Help", "Introduce yourself"), titles(subscribed));
        // After clicking row position 1, the frame holds a different list, so subscribed(main) is
        // looked up again instead of reusing the fragment from before the click.
        subscribed.listView.performItemClick(null, 1, 0);
        idle();
        assertEquals(asList("Attaching images"), titles(subscribed(main)));
    }

    @Test
    public void aListPagesOnScrollRefreshesOnPullAndHidesTheToolbar() throws Exception {
        server(true);
        app().forumManager.getSession(1);
        app().forumManager.signIn("alice", "secret");
        // i runs from 0 to 20, so 21 topics are added to forum 1. That is more than the 20 rows
        // the first page shows.
        for (int i = 0; i < 21; i++) {
            app().forumManager.newTopic(1, "4", "Topic " + i, "Text", null);
        }
        MainActivity main = main();
        ForumTopicFragment timeline = page(main, "Timeline");
        assertEquals(20, timeline.adapter.getCount());
        // The arguments report rows 0 to 21 of 22 as visible, which reaches the end of the list.
        // The rise from 20 to 26 rows shows that the listener's end check, not the real view,
        // starts the next page. The value 26 is the 21 new topics plus the 5 that Timeline lists
        // in the first test.
        shadowOf(timeline.listView).getOnScrollListener().onScroll(timeline.listView, 0, 22, 22);
        idle();
        assertEquals(26, timeline.adapter.getCount());
        app().forumManager.newTopic(1, "4", "Newest", "Text", null);
        // The refresh puts "Newest" at item 0. The next end-of-list scroll then reaches 27, which
        // is 26 plus the one new topic.
        timeline.onRefresh();
        idle();
        assertEquals("Newest", timeline.adapter.getItem(0).title);
        shadowOf(timeline.listView).getOnScrollListener().onScroll(timeline.listView, 0, 22, 22);
        idle();
        assertEquals(27, timeline.adapter.getCount());
        // Scrolling UP hides the toolbar and scrolling DOWN shows it again.
        timeline.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(main.isToolbarShown());
        timeline.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(main.isToolbarShown());
    }

    @Test
    public void aFailedLoadShowsTheEmptyView() throws Exception {
        server(false);
        ForumTopicFragment timeline = page(main(), "Timeline");
        // The session URL is changed after the page has loaded, so only this refresh goes to an
        // address it cannot load from.
        app().forumManager.getSession(1).url = "http://127.0.0.1:1";
        timeline.onRefresh();
        idle();
        assertEquals(View.VISIBLE, timeline.emptyView.getVisibility());
        assertFalse(timeline.loading);
    }

    @Test
    public void searchListsTheResultsAndSearchesAgain() throws Exception {
        server(false);
        // The module id is put as a long (1L), so it is not stored as an int extra.
        Intent intent = new Intent(app(), ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L)
                .putExtra("ARG_SEARCH_QUERY", "carol");
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        idle();
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_frame);
        assertEquals(asList("Introduce yourself"), titles(results));
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("rules", true);
        assertEquals("rules", shadowOf(app()).getNextStartedActivity().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void aTopicClickOpensItsPagesAndBackReturnsToTheList() throws Exception {
        server(false);
        MainActivity main = main();
        ForumTopicFragment news = news(main);
        // Position 1 is adapter item 0. assertSame then proves that forumState.config holds that
        // same topic object.
        news.listView.performItemClick(null, 1, 0);
        idle();
        assertSame(news.adapter.getItem(0), app().forumState.config);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumPagerFragment);
        // Back removes the pager from content_frame and brings the same News fragment back to
        // resumed.
        main.onBackPressed();
        idle();
        assertNotNull(home(main));
        assertTrue(news.isResumed());
    }

    @Test
    public void newTopicRefusesAnEmptySubjectAndPostsWithTheSignatureAndAnImage() throws Exception {
        server(false);
        // The signature stored under this key ends the posted content, as the check on
        // post.content shows.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("FORUM_SETTINGS_SIGNATURE_1", "-- alice").commit();
        MainActivity main = main();
        ForumTopicFragment news = news(main);
        assertEquals(View.VISIBLE, news.fab.getVisibility());
        // Before sign-in, the floating button starts the sign-in activity. After signIn, the same
        // click starts the compose activity for a result.
        news.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        app().forumManager.signIn("alice", "secret");
        news.fab.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
        type(compose, R.id.body, "See the picture");
        // The first submit has a body but no subject. The subject field gets an error and no
        // result is set.
        submit(compose);
        assertNotNull(((EditText) compose.findViewById(R.id.subject)).getError());
        Uri image = Uri.parse("content://images/1");
        // Registers three bytes as the content of the image URI so the compose screen can read it
        // through its ContentResolver.
        shadowOf(compose.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        ((GridView) compose.findViewById(R.id.images)).performItemClick(null, 0, 0);
        // Grid item 0 starts a picker for a result. The image URI is handed back as RESULT_OK, as
        // a picker would return it.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image));
        type(compose, R.id.subject, "Picture");
        submit(compose);
        // A successful post finishes with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());
        // Robolectric does not pass results between separately built activities, so the compose
        // result is delivered to main by hand. The list then reloads with the new topic first.
        shadowOf(main).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        idle();
        assertEquals("Picture", news.adapter.getItem(0).title);
        // Reads the first post of the new topic, from offset 0 with a limit of 10, to check the
        // signature and the one attachment.
        ForumPost post = app().forumManager.getPosts(1L, news.adapter.getItem(0).topicId, 0, 10).get(0);
        assertTrue(post.content.startsWith("See the picture") && post.content.endsWith("-- alice"));
        assertEquals(1, post.attachments.size());
        news.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(news.fab.isHidden());
    }

    @Test
    public void longPressSubscribesTheRowAndShares() throws Exception {
        server(true);
        MainActivity main = main();
        ForumTopicFragment timeline = page(main, "Timeline");
        // Activity.onMenuItemSelected with FEATURE_CONTEXT_MENU dispatches to
        // onContextItemSelected, just as a long-press menu choice would.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowItem(R.id.menu_toggle_subscribe, 1));
        idle();
        assertTrue(timeline.adapter.getItem(0).isSubscribed);
        ForumTopicFragment subscribed = subscribed(main);
        subscribed.onRefresh();
        idle();
        assertTrue(titles(subscribed).contains("Version 2 released"));
        // Goes back to the Timeline page after the Subscribed list was used, before the share
        // action on row 1.
        page(main, "Timeline");
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowItem(R.id.menu_share, 1));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share is wrapped in a chooser, and the real share intent sits in its EXTRA_INTENT.
        // Its text holds the topic's link.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/topic/5"));
    }
}
