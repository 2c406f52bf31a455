/*
 * Runs the app end to end as a console program through one JUnit entry point: it starts the forum
 * server, builds MainActivity under Robolectric, drives the main looper until the home screen has
 * loaded, then prints the action bar title, the tabs, the drawer entries, any toast, the visible
 * texts of the content frame and what the ad slot holds. Every wait goes through idle, which runs
 * the work queued on the main looper and then sleeps so background loads can post their results.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.forza.sasol.R;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (not a test): runs the forum server stand-in, launches MainActivity under Robolectric,
 * lets it load the forum and prints what the screen shows. Native graphics: Fresco loads the house banner only
 * with real bitmaps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The returned URL is only printed here.
        String url = forumserver.ForumServer.startForTests();
        System.out.println("Forum server stand-in at " + url);

        // setup() takes the activity through create, start, resume and visible, so its first forum
        // load is already queued before the waits below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Waits up to 15 seconds for either tabs or a toast, as a failed load shows; the clock
        // check ends the loop if neither arrives.
        long end = System.currentTimeMillis() + 15000;
        while (tabs.getTabCount() == 0 && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            idle(50);
        }
        // Let the page in front load its list
        for (int i = 0; i < 40; i++) {
            idle(50);
        }

        // Printing starts only after both waits, so the output reflects the loaded state.
        System.out.println("==== MainActivity ====");
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        StringBuilder tabTexts = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The selected tab is wrapped in brackets, for example "Account [Browse] Timeline".
            tabTexts.append(tab.isSelected() ? "[" + tab.getText() + "] " : tab.getText() + " ");
        }
        System.out.println("Tabs: " + tabTexts.toString().trim());
        ListView nav = activity.findViewById(R.id.nav_list);
        StringBuilder modules = new StringBuilder();
        // Each drawer item prints through its toString, joined with commas.
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            modules.append(i > 0 ? ", " : "").append(nav.getAdapter().getItem(i));
        }
        System.out.println("Navigation drawer: " + modules);
        // ShadowToast keeps the last toast shown, so any toast from the waits above is reported
        // here.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Screen:");
        // Only the content frame is walked, so toolbar and drawer texts do not repeat in this
        // list.
        print(activity.findViewById(R.id.content_frame));

        View label = activity.adContainer.findViewById(R.id.ad_label);
        // Gives the ad label up to 100 rounds of at least 50 ms, about five seconds, to turn
        // visible before the slot is read.
        for (int i = 0; i < 100 && label.getVisibility() != View.VISIBLE; i++) {
            idle(50);
        }
        // The banner, if one was placed, is the first child of the ad layout; null prints as
        // empty.
        View banner = ((ViewGroup) activity.adContainer.findViewById(R.id.ad_view_layout)).getChildAt(0);
        // The size comes from the layout params in pixels, and only the image house banner also
        // prints the URI a click opens.
        System.out.println("Ad slot: " + (banner == null ? "empty" : banner.getClass().getName()
                + " " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height + " px"
                + (banner instanceof SimpleDraweeView ? ", the house banner, opens "
                + activity.appContext.metadataAppSync.VendorWellaRenAdClickUri : "")));
    }

    private static void idle(long millis) throws InterruptedException {
        // idle() runs every task due on the paused main looper; the sleep then gives worker
        // threads real time to post back.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    /** Prints the texts of the views that are on screen. */
    private static void print(View view) {
        // Skips hidden views and laid-out views wholly off screen; a zero-width view has not been
        // measured, so it is kept rather than dropped.
        if (!view.isShown() || (view.getWidth() > 0 && !view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped, and line breaks become " / " so each view prints on one
            // line.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace("\n", " / "));
            }
        }
        // Children are visited depth first in child order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
