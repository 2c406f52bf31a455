package app.forum;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.forza.sasol.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServer;
import model.ForumSession;

/** Test helper: the forum stand-in, MainActivity on the forum module and its pages. */
final class Screens {
    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in, runs background tasks at once, and stores alice's sign-in when signedIn; returns its URL. */
    static String server(boolean signedIn) throws Exception {
        // A fresh server for each test, so changes made by one test do not reach the next.
        String url = ForumServer.startForTests();
        // Background work runs on the calling thread at once; results still reach the main looper,
        // so callers must idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (signedIn) {
            ForumSession session = app().forumManager.getSession(1);
            app().preferences.setForumUserName(session, "alice");
            app().preferences.setForumPassword(session, "secret");
        }
        return url;
    }

    static void idle() {
        // The main looper is paused, so posted work runs only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static ForumTabFragment home(MainActivity main) {
        return (ForumTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Brings the forum home's page with this title to the front and returns its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, String title) {
        ForumTabFragment home = home(main);
        // The title must be one of the pager's titles; indexOf gives -1 otherwise.
        int position = home.pagerAdapter.titles.indexOf(title);
        home.viewPager.setCurrentItem(position);
        idle();
        // Unchecked cast: the caller's type must match the fragment at that position.
        return (T) home.pagerAdapter.instantiateItem(home.viewPager, position);
    }

    /** The rows of a topic list: forum names and topic titles. */
    static List<String> titles(ForumTopicFragment list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // Rows without a title are forum rows and are shown by forum name.
            titles.add(list.adapter.getItem(i).title != null ? list.adapter.getItem(i).title : list.adapter.getItem(i).forumName);
        }
        return titles;
    }

    /** The visible toolbar item with this id, in the menu that the activity and its fragments build (one at most). */
    static MenuItem menuItem(FragmentActivity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Builds the options menu as the activity would, including the items its fragments add.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == id && menu.getItem(i).isVisible()) {
                // Two visible items with the same id fail the test; the result is null when none
                // is visible.
                assertNull("a second visible item", found);
                found = menu.getItem(i);
            }
        }
        return found;
    }

    static Intent next() {
        // Removes the started intent it returns, so each call gives the next one, or null when
        // none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity for module 1 with these extras (name, value, ...). */
    static <T extends Activity> T start(Class<T> type, String... extras) {
        // Module 1 is the module the sessions and manager calls in these tests use.
        Intent intent = new Intent(app(), type).putExtra("ARG_MODULE_ID", 1L);
        // Extras come as name/value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks the account card's entry and starts the activity it asks for. */
    static <T extends Activity> T fromAccountCard(String key, Class<T> type) {
        ForumHomeTest.click(page(main(), "Account"), key);
        T activity = Robolectric.buildActivity(type, next()).setup().get();
        idle();
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void submit(Activity activity) {
        activity.findViewById(R.id.submit).performClick();
        idle();
    }
}
