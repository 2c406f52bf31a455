/*
 * Shows a downloads screen as swipeable tabs: a podcast feed tab when the app config allows
 * podcast downloads, then a local downloads tab. onCreate caches the application context, host
 * activity and module id, which the later lifecycle callbacks and the pager adapter rely on.
 * onViewCreated builds two parallel lists of tab titles and keys, and the adapter reads them to
 * count, label and create each page. onActivityCreated styles the action bar title and back arrow
 * from the current theme. Scroll callbacks hide or show the toolbar and mini player together.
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
import com.wellaren.fragment.FeedItemFragment;
import com.wellaren.fragment.LocalDownloadsFragment;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.forza.sasol.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import util.ColorUtils;
import util.ErrorLogger;

public class DownloadTabsFragment extends Fragment implements ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    public RtlViewPager viewPager;
    public DownloadPagerAdapter pagerAdapter;
    /**
     * Parallel to tabKeys: the entry at index i is the label of the tab whose key is at the same
     * index.
     */
    public List<String> titles;
    /**
     * Keys choose the page type in getItem, so they must stay in the same order as titles.
     */
    public List<String> tabKeys;
    public TabLayout tabLayout;
    public MainActivity activity;
    /**
     * Forwarded to the podcast feed tab as its ModuleId argument.
     */
    public Long moduleId;

    public DownloadTabsFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager, null);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();
        // If the arguments lack "ModuleId", Bundle.getLong returns 0 and that value is forwarded
        // to the feed tab.
        moduleId = getArguments().getLong("ModuleId");
        appContext.analytics.trackPageView("Download");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTabLayoutVisibility(View.VISIBLE, View.GONE);
        activity.setSpinnerVisibility(View.GONE);
        activity.refreshToolbar();
        SpannableString s = new SpannableString(getResources().getString(R.string.download));
        // The span covers the whole title, from 0 to length, so all of the text takes the contrast
        // color of the themed action bar background.
        s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar mActionBar = activity.getSupportActionBar();
        mActionBar.setTitle(s);

        // A white contrast color means a dark action bar, so the light arrows are used
        if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
            // In right-to-left layouts "back" points right, so the right-facing arrow is chosen.
            if (appContext.isRtl())
                mActionBar.setHomeAsUpIndicator(R.drawable.arrow_right_light);
            else
                mActionBar.setHomeAsUpIndicator(R.drawable.arrow_left_light);
        } else {
            if (appContext.isRtl())
                mActionBar.setHomeAsUpIndicator(R.drawable.arrow_right_dark);
            else
                mActionBar.setHomeAsUpIndicator(R.drawable.arrow_left_dark);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getArguments();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        //******* TAB PAGER
        tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
        titles = new ArrayList<>();
        tabKeys = new ArrayList<>();
        // When allowed, the podcast tab is added first, so it sits at index 0 and Local at index
        // 1; otherwise Local is the only tab at index 0. The FAB is hidden only in the podcast
        // case.
        if (appContext.appConfig.MetadataSetting.IsAllowPodcastDownload) {
            titles.add(getString(R.string.podcasts));
            tabKeys.add("Exo");
            activity.setFabVisibility(View.GONE);
        }
        titles.add(getResources().getString(R.string.local));
        tabKeys.add("Local");
        viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        // A limit of 5 exceeds the one or two tabs, so every tab page stays alive while the user
        // swipes.
        viewPager.setOffscreenPageLimit(5);
        // With this behavior only the visible page's fragment reaches the resumed state;
        // off-screen pages stay started.
        pagerAdapter = new DownloadPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setPageTransformer(true, new TabPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guards against the listener firing when the fragment is detached or hosted by
                // another activity type.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    // Selecting a tab always brings the toolbar and mini player back and rebuilds
                    // the options menu for the new page.
                    activity.showToolbar(null);

                    appContext.miniPlayerController.show();

                    activity.supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Converts 4dp to pixels for the current screen, e.g. 8px at a density of 2.0.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        // The tab strip belongs to the activity layout, not this fragment's view; it takes its tab
        // labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-applies the tab and spinner visibility, so the activity chrome matches
        // this screen when it is shown again.
        setMenuVisibility(true);
        activity.setSpinnerVisibility(View.GONE);
        activity.setTabLayoutVisibility(View.VISIBLE, View.GONE);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Only UP and DOWN change anything; any other scroll state leaves the toolbar and mini
        // player as they are.
        if (scrollState == ScrollState.UP) {
            activity.hideToolbar(null);
            appContext.miniPlayerController.hide();
        } else if (scrollState == ScrollState.DOWN) {
            activity.showToolbar(null);
            appContext.miniPlayerController.show();
        }
    }

    public class DownloadPagerAdapter extends FragmentStatePagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);

        }

        @Override
        public int getCount() {
            // The page count follows titles, so both lists must be filled before the adapter is
            // attached.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles.get(position);
        }

        @Override
        public Fragment getItem(int i) {

            // Any key other than "Local" (here only "Exo") gets a feed fragment in download
            // display mode.
            if (tabKeys.get(i).equals("Local")) {
                Fragment newFragment = new LocalDownloadsFragment();
                newFragment.setRetainInstance(true);
                return newFragment;
            } else {
                Fragment newFragment = new FeedItemFragment();
                Bundle args = new Bundle();
                args.putString("DisplayType", "Download");
                args.putLong("ModuleId", moduleId);
                args.putBoolean("HideTabStrip", false);
                newFragment.setArguments(args);
                newFragment.setRetainInstance(true);
                return newFragment;
            }
        }
    }
}
