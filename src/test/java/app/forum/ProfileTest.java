/*
 * Robolectric tests of the forum profile, people list, statistics and unknown-user screens, each
 * run against the test server with alice's sign-in stored by setUp. Each screen is started through
 * the Screens helpers and checked by flattening its card into pipe-separated text, by reading
 * adapter counts, and by looking at the intents and toasts it produces. Data is changed through
 * the forum manager, and the screen's refresh menu item is then selected so it reloads.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.forza.sasol.R;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() throws Exception {
        // Stores alice's credentials, so every screen here loads as alice.
        Screens.server(true);
    }

    /** The texts of the view's TextViews, each followed by "|". */
    private static String texts(View view) {
        // Walks the view depth-first: a TextView yields its text plus "|", a ViewGroup joins its
        // children's results, and any other view yields "". A title "Statistics" followed by a row
        // "Total topics", "5" gives "Statistics|Total topics|5|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void profileShowsTheCardItsTopicTabsAndSearches() {
        ForumProfileActivity activity = Screens.fromAccountCard("PROFILE", ForumProfileActivity.class);
        ForumProfileTabsFragment tabs = (ForumProfileTabsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ForumProfileFragment profile = (ForumProfileFragment) tabs.viewPager.getAdapter().instantiateItem(tabs.viewPager, 0);
        View card = activity.findViewById(R.id.card_profile_stats);
        // The flattened text is passed as the assertion message, so a failure prints what the card
        // actually shows.
        assertTrue(texts(card), texts(card).startsWith("Alice Archer|Online|Yes|"));
        assertTrue(texts(card), texts(card).contains("|Posts|8|Following|1|Followers|1|Topics|3|"));
        assertNotNull(((SimpleDraweeView) card.findViewById(R.id.card_header_ico)).getController());

        // Adds one post to topic 3 and refreshes; tapping row 3 of the card then toasts 9, one
        // more than the 8 posts shown before.
        Screens.app().forumManager.replyPost(1, "3", "One more", null);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Screens.idle();
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1);
        rows.getChildAt(3).performClick();
        assertEquals("9", ShadowToast.getTextOfLatestToast());

        ((SearchView) Screens.menuItem(activity, R.id.menu_search).getActionView()).setQuery("rules", true);
        // Submitting "rules" in the toolbar search view starts the search activity with the query
        // as an extra.
        Intent search = Screens.next();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("rules", search.getStringExtra("ARG_SEARCH_QUERY"));

        // Tab 1 lists the 3 topics alice started, matching the Topics count; tab 2 lists the
        // topics she replied in.
        tabs.viewPager.setCurrentItem(1);
        Screens.idle();
        ForumTopicFragment startedBy = (ForumTopicFragment) tabs.viewPager.getAdapter().instantiateItem(tabs.viewPager, 1);
        assertEquals(3, startedBy.adapter.getCount());
        tabs.viewPager.setCurrentItem(2);
        Screens.idle();
        ForumTopicFragment repliedBy = (ForumTopicFragment) tabs.viewPager.getAdapter().instantiateItem(tabs.viewPager, 2);
        assertEquals(Arrays.asList("Introduce yourself", "Attaching images"), Screens.titles(repliedBy));
        // Clicking a topic in the started-by tab replaces the activity's content with the thread
        // pager.
        startedBy.onTopicClicked(0);
        Screens.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ForumPagerFragment);
    }

    @Test
    public void peopleLoadsMorePagesOnScrollAndOpensAProfile() {
        // Adds 20 members to the 3 the server already has: the first load shows 20, and scrolling
        // to row 19 loads the remaining 3, for 23 in total.
        for (int i = 0; i < 20; i++) {
            Screens.app().forumManager.signUp(1, "member" + i, "pw", "member" + i + "@example.org");
        }
        ForumPeopleActivity activity = Screens.start(ForumPeopleActivity.class);
        ForumPeopleFragment people = (ForumPeopleFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(20, people.adapter.getCount());
        people.listView.setSelection(19);
        Screens.idle();
        assertEquals(23, people.adapter.getCount());

        // A refresh goes back to the first load of 20.
        people.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Screens.idle();
        assertEquals(20, people.adapter.getCount());
        // Row 1 is bob, whose profile is opened with user id "2".
        people.listView.performItemClick(null, 1, 0);
        Intent profile = Screens.next();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("2", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void peopleLoadedWhileDetachedShowWhenTheListReturns() {
        ForumPeopleActivity activity = Screens.start(ForumPeopleActivity.class);
        ForumPeopleFragment people = (ForumPeopleFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The refresh starts, and the fragment is detached before idle() delivers the result;
        // after it is attached again, the list is visible and shows all 3 members.
        people.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        activity.getSupportFragmentManager().beginTransaction().detach(people).commitNow();
        Screens.idle();
        activity.getSupportFragmentManager().beginTransaction().attach(people).commitNow();
        Screens.idle();
        assertEquals(3, people.adapter.getCount());
        assertEquals(View.VISIBLE, people.listView.getVisibility());
    }

    @Test
    public void statisticsShowTheForumCountsAndRefresh() {
        ForumStatisticsActivity activity = Screens.start(ForumStatisticsActivity.class);
        View card = activity.findViewById(R.id.card_statistics_stats);
        // These are the totals the server starts with.
        assertTrue(texts(card), texts(card).startsWith("Statistics|Total topics|5|Total posts|17|Total members|3|Active members|3|"));

        // A post is added as alice, and after a refresh the total posts go from 17 to 18.
        Screens.app().forumManager.signIn("alice", "secret");
        Screens.app().forumManager.replyPost(1, "3", "One more", null);
        StatisticsFragment statistics = (StatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        statistics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Screens.idle();
        assertTrue(texts(card), texts(card).contains("|Total posts|18|"));
    }

    @Test
    public void anUnknownUserShowsTheEmptyViewAndTheError() {
        // For an unknown user, the profile card is hidden, the empty view is shown and the
        // server's error text appears as a toast.
        ForumProfileActivity activity = Screens.start(ForumProfileActivity.class, "ARG_USER_NAME", "nobody", "ARG_USER_ID", "99");
        assertEquals(View.GONE, activity.findViewById(R.id.card_profile_stats).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
    }
}
