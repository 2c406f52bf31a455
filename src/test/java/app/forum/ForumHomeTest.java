/*
 * Exercises the forum home inside MainActivity: which tabs a signed-out or signed-in session gets
 * and which page comes back, the empty view on a failed load, the account card's entries, the
 * sign-in, sign-up and sign-out flows, drilling from forums down to a leaf's topics and back, and
 * reaching settings. The helpers here find account-card entries by action key and call their
 * listeners directly, while the Screens helpers start the server, build the main screen and idle
 * the looper; server(false) and server(true) lead to the two tab sets below.
 */
package app.forum;

import static app.forum.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.forza.sasol.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumHomeTest {
    /**
     * Tab titles in pager order; signing in adds Subscribed, Participated and Unread at indices 3
     * to 5.
     */
    static final List<String> SIGNED_OUT = asList("Account", "Browse", "Timeline");
    static final List<String> SIGNED_IN = asList("Account", "Browse", "Timeline", "Subscribed", "Participated", "Unread");

    /**
     * Reaches the account card's entries through its card object rather than its views.
     */
    static List<ForumAccountFragment.AccountCard.AccountItem> items(ForumAccountFragment account) {
        return ((ForumAccountFragment.AccountCard) account.accountCard.getCard()).items;
    }

    static List<String> keys(ForumAccountFragment account) {
        List<String> keys = new ArrayList<>();
        for (ForumAccountFragment.AccountCard.AccountItem item : items(account)) {
            keys.add(item.actionKey);
        }
        return keys;
    }

    static void click(ForumAccountFragment account, String key) {
        // indexOf gives -1 for a key the card lacks, so get throws and the test fails at this
        // point.
        ForumAccountFragment.AccountCard.AccountItem item = items(account).get(keys(account).indexOf(key));
        // The entry's listener is called directly, then the looper is idled so what it starts or
        // shows takes effect.
        item.getOnItemClickListener().onItemClick(null, null, 0, item);
        idle();
    }

    /** Opens the account card's entry and starts the activity it asked for. */
    static <T extends Activity> T open(MainActivity main, String key, Class<T> type) {
        click(page(main, "Account"), key);
        // The activity is built from the intent the entry started for a result, so its result can
        // later go back to main by hand.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void homeShowsTheTabsTheSessionAllowsAndRemembersThePage() throws Exception {
        server(false);
        // A signed-out session gets only the three base tabs.
        assertEquals(SIGNED_OUT, home(main()).pagerAdapter.titles);
        server(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(SIGNED_IN, home(controller.get()).pagerAdapter.titles);
        // A fresh home opens on index 1, the Browse page.
        assertEquals(1, home(controller.get()).viewPager.getCurrentItem());
        // Selecting Unread moves the pager to index 5; pausing the activity then saves that page.
        page(controller.get(), "Unread");
        controller.pause();
        // A new main screen reopens on the saved index 5.
        assertEquals(5, home(main()).viewPager.getCurrentItem());
    }

    @Test
    public void aFailedLoadShowsTheEmptyViewAndTheMessage() throws Exception {
        server(false);
        // Port 1 on the loopback address refuses the connection, so the home load fails.
        app().forumManager.getSession(1).url = "http://127.0.0.1:1";
        assertEquals(View.VISIBLE, home(main()).emptyView.getVisibility());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountCardOffersWhatTheSessionAllowsRefreshesAndSearches() throws Exception {
        server(false);
        ForumAccountFragment account = page(main(), "Account");
        assertEquals(asList("SIGNIN", "SIGNUP"), keys(account));
        // A signed-out user gets two entries on the tools card.
        assertEquals(2, ((ForumAccountFragment.ForumToolsCard) account.forumCard.getCard()).items.size());
        app().forumManager.signIn("alice", "secret");
        // The card is rebuilt only on refresh, after the direct signIn, and then shows the
        // signed-in entries and alice's name.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(asList("MESSAGE", "CONVERSATION", "PROFILE", "SETTINGS", "SIGNOUT"), keys(account));
        assertEquals("alice", ((TextView) account.accountCard.findViewById(R.id.card_header_title)).getText().toString());
        assertTrue(account.searchItem.isVisible());
        // Submitting a query starts the search screen with the query as ARG_SEARCH_QUERY.
        account.onQueryTextSubmit("rules");
        assertEquals("rules", shadowOf(app()).getNextStartedActivity().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPasswordThenReloadsTheHome() throws Exception {
        server(false);
        MainActivity main = main();
        ForumSignInActivity signIn = open(main, "SIGNIN", ForumSignInActivity.class);
        type(signIn, R.id.user_name, "alice");
        // With only the name typed, the password field gets an error and nothing is sent.
        submit(signIn);
        assertNotNull(((EditText) signIn.findViewById(R.id.password)).getError());
        // A wrong password shows a toast and keeps the screen open.
        type(signIn, R.id.password, "wrong");
        submit(signIn);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        // The correct password sets RESULT_OK and stores the password in the app's preferences.
        type(signIn, R.id.password, "secret");
        submit(signIn);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("secret", app().preferences.getForumPassword(app().forumManager.getSession(1)));
        // Handing RESULT_OK back to main makes it reload the home with the signed-in tabs.
        shadowOf(main).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertEquals(SIGNED_IN, home(main).pagerAdapter.titles);
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        server(false);
        ForumSignUpActivity signUp = open(main(), "SIGNUP", ForumSignUpActivity.class);
        // Name, password and email are filled before submitting.
        type(signUp, R.id.user_name, "dave");
        type(signUp, R.id.password, "pw");
        type(signUp, R.id.email, "dave@example.org");
        // A successful sign-up also signs dave in and stores his user name.
        submit(signUp);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("dave", app().forumManager.getSession(1).user.userName);
        assertEquals("dave", app().preferences.getForumUserName(app().forumManager.getSession(1)));
    }

    @Test
    public void signOutClearsTheSignInAndReloadsTheModule() throws Exception {
        server(true);
        MainActivity main = main();
        // Sign-out asks for confirmation first; the positive button clears the stored user name
        // and the session, then the home reloads with the signed-out tabs.
        click(page(main, "Account"), "SIGNOUT");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app().preferences.getForumUserName(app().forumManager.getSession(1)));
        assertFalse(app().forumManager.isSignedIn());
        assertEquals(SIGNED_OUT, home(main).pagerAdapter.titles);
    }

    @Test
    public void browseOpensSubForumsThenTheTopicsOfALeaf() throws Exception {
        server(false);
        MainActivity main = main();
        ForumBrowseFragment browse = page(main, "Browse");
        // Top-level forums come in server order, Community then News.
        assertEquals(asList("Community", "News"), asList(browse.adapter.getItem(0).name, browse.adapter.getItem(1).name));
        // Each click on a forum with children opens a new browse fragment in the root frame for
        // that forum's sub-forums.
        browse.onItemClick(null, null, 0, 0);
        idle();
        ForumBrowseFragment community = (ForumBrowseFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        // The second level's item 0 opens the third level, whose item 1 is Help.
        community.onItemClick(null, null, 0, 0);
        idle();
        ForumBrowseFragment general = (ForumBrowseFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        assertEquals("Help", general.adapter.getItem(1).name);
        // The third level's item 0 is a leaf, so its topics open in place of another forum list.
        general.onItemClick(null, null, 0, 0);
        idle();
        ForumTopicFragment topics = (ForumTopicFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        assertEquals(asList("Forum rules", "Welcome to the forum", "Introduce yourself"), titles(topics));
        // Back pops the topic list and brings back the very same fragment instance, not a new one.
        main.onBackPressed();
        idle();
        assertSame(general, browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
    }

    @Test
    public void settingsAreReachedFromTheAccountCardAndShowTheForumsSignature() throws Exception {
        server(true);
        // The signature is written before the screen opens, so the settings screen must read it
        // from the default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("FORUM_SETTINGS_SIGNATURE_1", "-- alice").commit();
        click(page(main(), "Account"), "SETTINGS");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ForumSettingsActivity settings = Robolectric.buildActivity(ForumSettingsActivity.class, intent).setup().get();
        // The settings fragment is looked up in the framework fragment manager, not the support
        // one the other screens use.
        ForumSettingsFragment fragment = (ForumSettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("-- alice", ((EditTextPreference) fragment.findPreference("FORUM_SETTINGS_SIGNATURE_1")).getText());
    }
}
