package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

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

    /** Starts the stand-in, runs background tasks at once, and stores alice's sign-in when signedIn. */
    static void server(boolean signedIn) throws Exception {
        ForumServer.startForTests();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (signedIn) {
            ForumSession session = app().forumManager.getSession(1);
            app().preferences.setForumUserName(session, "alice");
            app().preferences.setForumPassword(session, "secret");
        }
    }

    static void idle() {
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
        int position = home.pagerAdapter.titles.indexOf(title);
        home.viewPager.setCurrentItem(position);
        idle();
        return (T) home.pagerAdapter.instantiateItem(home.viewPager, position);
    }

    /** The rows of a topic list: forum names and topic titles. */
    static List<String> titles(ForumTopicFragment list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            titles.add(list.adapter.getItem(i).title != null ? list.adapter.getItem(i).title : list.adapter.getItem(i).forumName);
        }
        return titles;
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void submit(android.app.Activity activity) {
        activity.findViewById(R.id.submit).performClick();
        idle();
    }
}
