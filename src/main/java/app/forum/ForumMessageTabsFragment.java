/*
 * Shows a forum module's message boxes as swipeable tabs, with one page per box. onViewCreated
 * reads the module arguments and styles the tab strip and pager. onActivityCreated then either
 * starts LoadMessagesTask or reattaches an adapter kept from an earlier view. The task fetches the
 * box list off the main thread, stores it in messages and builds TabPagerAdapter, whose pages are
 * ForumMessageBoxFragment instances keyed by box id. The empty view, pager and tab strip are
 * switched together, so either the tabs or the empty view is shown.
 */
package app.forum;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.forza.sasol.R;

import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import model.ForumBoxItem;
import model.ForumSession;
import app.home.TabPageTransformer;
import util.ColorUtils;
import util.DisplayUtils;
import util.ErrorLogger;
import app.ads.ForumApi;

public class ForumMessageTabsFragment extends Fragment {
 
    /**
     * ARG_MODULE_ID is also reused as the key for the module id handed to each box page.
     */
    private static final String ARG_MODULE_ID  = "ARG_MODULE_ID";
    private static final String ARG_USER_NAME  = "ARG_USER_NAME";
    private static final String ARG_USER_ID    = "ARG_USER_ID";

    public ApplicationContext appContext;
    public ForumSession session;
    public long moduleId;
    public String userName;
    public String userId;

    public PagerSlidingTabStrip tabStrip;
    public RtlViewPager         viewPager;
    public TextView             emptyView;
    /**
     * Raw list of ForumBoxItem objects, set only after a successful, non-empty load;
     * TabPagerAdapter reads it for its count, titles and pages, so it must be set before the
     * adapter is built.
     */
    public List                 messages;
    public LoadMessagesTask     loadTask;
    /**
     * The field outlives the fragment's view, so a recreated view can reattach it in
     * onActivityCreated instead of loading again.
     */
    public TabPagerAdapter      adapter;

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Runs after onViewCreated, so emptyView is already bound here; its text color follows the
        // dark or light theme.
        if (appContext.themeManager.isDarkTheme()) {
            emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
        } else {
            emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
        }

        // A null adapter means this fragment instance has not had a successful load yet, so one is
        // started; otherwise the boxes already loaded are shown again without another request.
        if (adapter == null) {
            loadTask = new LoadMessagesTask();
            loadTask.execute();
        } else {
            viewPager.setAdapter(adapter);
            tabStrip.setViewPager(viewPager);

            // The same switch as in onMessagesLoaded: a pager with at least one box shows the
            // pager and tabs, otherwise only the empty view is shown.
            if (adapter != null && adapter.getCount() != 0) {
                emptyView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                tabStrip.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                tabStrip.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached application object gives access to themeManager and forumManager;
        // onViewCreated, onActivityCreated and the task all read it, so it must be set here first.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.forum_message_tab, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reading the arguments is wrapped so that a missing bundle is only logged; moduleId then
        // stays 0 and session stays null, and the load still runs with that id.
        try { 
            Bundle args = getArguments();
            moduleId        = args.getLong(ARG_MODULE_ID);
            userName        = args.getString(ARG_USER_NAME);
            userId          = args.getString(ARG_USER_ID);
            session         = appContext.forumManager.getSession(moduleId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The tab background matches the theme's action bar color, and the text below uses the
        // contrasting color computed from that same background so that titles stay readable.
        tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor));
        tabStrip.setIndicatorColor(0xFF96AA39);
        tabStrip.setIndicatorHeight(8);

        int foregroundColor = Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
        int textColor = ColorUtils.getContrastColor(foregroundColor);
        tabStrip.setTextColor(textColor);

        // Zero colors and heights remove the underline and dividers, leaving only the indicator
        // under the selected tab.
        tabStrip.setUnderlineColor(0);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(0);
        tabStrip.setDividerPadding(0);
        tabStrip.setTextSize(DisplayUtils.spToPixels(appContext, 15.0f));
        tabStrip.setAllCaps(false);
        // The pager and tabs start hidden and become visible only once at least one box has
        // loaded.
        tabStrip.setVisibility(View.GONE);

        viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new TabPageTransformer());
        viewPager.setOffscreenPageLimit(0);
        viewPager.setVisibility(View.GONE);

        // Converts 4 dp to pixels for the screen density, e.g. 4 × 2.0 = 8 px at density 2.0; the
        // cast drops any fraction.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(margin);
        // Selecting a tab invalidates the activity's options menu so it is rebuilt for the page
        // now showing; the scroll callbacks need no work.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state){
            }
        });
    }

    /**
     * Hides the bar once the fade ends. An Animation only changes how a view is drawn, so without
     * setting GONE the bar would reappear at full opacity afterwards.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;
        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }
        public void onAnimationStart(Animation animation) {
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void hideProgressAnimated() {
        try {
            // The task can finish after the view is gone, so the fade is skipped when there is no
            // view.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            } 
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void showProgressBar() {
        try {
            // Called from onPreExecute while the view exists; any lookup failure is logged instead
            // of thrown.
            ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /***************************************************************/
    // ASYNC TASKS
    /***************************************************************/
    public class LoadMessagesTask extends AsyncTask<Void, Void, ForumApi.ForumLoadResult> {

        /**
         * Runs on a worker thread. onPreExecute and onPostExecute, and through it
         * onMessagesLoaded, run on the main thread, which is why only they touch views.
         */
        @Override
        public ForumApi.ForumLoadResult doInBackground(Void... params) {
            return fetchMessages(params);
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
            reportProgress(progress);
        }

        @Override
        public void onPostExecute(ForumApi.ForumLoadResult result) {
            onMessagesLoaded(result);
        }

        public ForumApi.ForumLoadResult fetchMessages(Void... unused) {
            ForumApi.ForumLoadResult result = null;
            try {
                // Any exception yields null, which onMessagesLoaded treats the same as a failed
                // result.
                result = appContext.forumManager.loadMessages(moduleId);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return result;
        }

        public void onMessagesLoaded(ForumApi.ForumLoadResult result) {
            // The fragment may have been detached while the request ran; getString and
            // getChildFragmentManager cannot be used then, so the result is dropped.
            if (!isAdded()) return;

            // Only a successful result with at least one box builds the adapter. For example, a
            // success with an empty list takes the else branch: it shows the empty view and a
            // toast with the standard error text, unless the result carries its own message.
            if (result != null && result.success && ((List) result.data).size() > 0) {
                messages = (List) result.data;
                // The child fragment manager ties the box pages to this fragment rather than to
                // the activity.
                adapter = new TabPagerAdapter(getChildFragmentManager());
                viewPager.setAdapter(adapter);
                tabStrip.setViewPager(viewPager);

                if (adapter != null && adapter.getCount() != 0) {
                    emptyView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    tabStrip.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    tabStrip.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                tabStrip.setVisibility(View.GONE);
                
                String message = "";
                // A non-empty message from the result takes priority over the generic error
                // string.
                if (result != null 
                        && result.errorMessage != null
                        && result.errorMessage.length() > 0) 
                {
                    message = result.errorMessage;
                } else {
                    message = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // Reached on both branches once the fragment is added, so the progress bar fades
            // whether or not the load succeeded.
            hideProgressAnimated();
        }

        public void reportProgress(Void... progress) {
        }
    }

    /***************************************************************/
    // VIEW PAGER ADAPTER
    /***************************************************************/
    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * FragmentStatePagerAdapter creates pages lazily through getItem and saves the state of
         * pages it discards.
         */
        public TabPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position indexes messages directly, so each page and its title come from the same
            // box; the page receives the module id and that box's id.
            ForumBoxItem item = (ForumBoxItem) messages.get(position);

            Bundle args = new Bundle();
            args.putLong(ARG_MODULE_ID, moduleId);
            args.putString("ARG_BOX_ID", item.boxId);

            Fragment fragment = new ForumMessageBoxFragment();
            fragment.setArguments(args);
            // A retained box page keeps its instance across configuration changes.
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ForumBoxItem item = (ForumBoxItem) messages.get(position);
            return item.title;
        }
    }
}
