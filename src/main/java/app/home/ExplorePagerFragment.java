/*
 * Builds an explore screen with up to two pages, a channel list and a tab list, picked from app
 * config flags and shown in an RTL-aware ViewPager tied to the activity's TabLayout. onCreate
 * caches the application context and host activity. onViewCreated fills the parallel tabKeys and
 * tabTitles lists and wires the pager. onActivityCreated, which runs after onViewCreated, reads
 * tabKeys to show or hide the tab bar and styles the action bar title and up arrow against the
 * theme colour. onDestroy stops playback and the activity's service.
 */
package app.home;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ChannelFragment;
import com.wellaren.fragment.TabFragment;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.forza.sasol.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import util.ColorUtils;
import util.ErrorLogger;

public class ExplorePagerFragment extends Fragment {
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public RtlViewPager pager;
    public TabLayout tabLayout;
    public ExplorePagerAdapter pagerAdapter;
    /**
     * Parallel to tabTitles: the same index gives a page's key and its title, and the adapter
     * depends on both lists having the same order and length.
     */
    public List<String> tabKeys;
    public List<String> tabTitles;

    /**
     * Takes the page count from tabTitles and the page type from tabKeys at the same index, so the
     * two lists must stay in step.
     */
    public class ExplorePagerAdapter extends FragmentStatePagerAdapter {

        public ExplorePagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Any key other than KEY_TAB, in practice KEY_CHANNEL, yields a ChannelFragment; e.g.
            // with the feed allowed and tabs disabled, tabKeys is [Channel] and position 0 gives a
            // ChannelFragment.
            if (tabKeys.get(position).equals(KEY_TAB)) {
                TabFragment f = new TabFragment();
                f.setArguments(new Bundle());
                f.setRetainInstance(true);
                return f;
            } else {
                ChannelFragment f = new ChannelFragment();
                f.setArguments(new Bundle());
                f.setRetainInstance(true);
                return f;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

    }
    private static final String KEY_CHANNEL = "Channel";
    private static final String KEY_TAB = "Tab";

    public ExplorePagerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The tab bar is shown only when both pages exist; with one page or none it is hidden, and
        // the second argument is GONE in both branches.
        if (tabKeys.size() >= 2) {
            this.mainActivity.setTabLayoutVisibility(View.VISIBLE, View.GONE);
        } else {
            this.mainActivity.setTabLayoutVisibility(View.GONE, View.GONE);
        }
        this.mainActivity.setBottomBarVisibility(View.GONE);
        this.mainActivity.refreshToolbar();
        // The title is coloured with the contrast colour of the theme's action bar background,
        // spanning the whole string, so it stays readable on that background.
        SpannableString s = new SpannableString(getResources().getString(R.string.explore));
        s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(
                Color.parseColor(this.appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, s
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = this.mainActivity.getSupportActionBar();
        actionBar.setTitle(s);
        // Four arrow drawables cover the combinations: a white contrast colour picks the light
        // variant, and RTL layout picks the right-pointing arrow, e.g. dark background plus RTL
        // gives arrow_right_light.
        if (ColorUtils.getContrastColor(this.appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
            if (this.appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_light);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_light);
            }
        } else if (this.appContext.isRtl()) {
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_dark);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_dark);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout parameters are not resolved
        // against the container.
        return inflater.inflate(R.layout.viewpager, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onDestroy() {
        // Leaving this screen tears down playback: the player stops, the activity clears its
        // playback state, the sleep timer setting is stored as -1L and the activity's service is
        // stopped, all before the superclass call.
        this.appContext.playerManager.setPlaying(false);
        this.mainActivity.clearPlayback();
        this.appContext.appSettings.setSleepTimer(-1L);
        this.mainActivity.stopService();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getArguments();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // The TabLayout belongs to the activity's layout, not this fragment's view, so it is
        // looked up through getActivity().
        this.tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
        this.tabTitles = new ArrayList<>();
        this.tabKeys = new ArrayList<>();
        // The order of the adds fixes the page order: when both are allowed the channel page comes
        // first at index 0.
        if (this.appContext.appConfig.MetadataSetting.IsAllowExploreFeed) {
            this.tabTitles.add(getString(R.string.channel));
            this.tabKeys.add(KEY_CHANNEL);
        }
        // The tab page needs both the app-level tab switch and the config flag.
        if (this.appContext.isTabEnabled() && this.appContext.appConfig.MetadataSetting.IsAllowExploreTab) {
            this.tabTitles.add(getString(R.string.tab));
            this.tabKeys.add(KEY_TAB);
        }
        this.pager = (RtlViewPager) view.findViewById(R.id.pager);
        this.pager.setPageTransformer(true, new TabPageTransformer());
        // A limit of 5 is above the most pages this fragment can add (two), so every page stays
        // alive offscreen.
        this.pager.setOffscreenPageLimit(5);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED; other
        // pages are held at STARTED.
        this.pagerAdapter = new ExplorePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guards against the callback firing after the fragment is detached or under
                // another host type before clearing the selected item, notifying the page tracker
                // and rebuilding the options menu.
                if (getActivity() != null && (getActivity() instanceof MainActivity)) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.setSelectedItem(null);
                    appContext.pageTracker.onPageChanged();
                    activity.supportInvalidateOptionsMenu();
                }
            }
        });
        // Converts 4dp to pixels for the current density, e.g. 8 pixels at density 2.0, truncated
        // by the int cast.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics()));
        // setupWithViewPager reads titles through getPageTitle, so it must follow setAdapter.
        this.tabLayout.setupWithViewPager(this.pager);
    }
}
