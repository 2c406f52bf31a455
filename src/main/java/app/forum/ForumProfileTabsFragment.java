/*
 * Shows a user's forum profile as three swipeable tabs: the profile card, the topics the user
 * started, and the topics the user replied to. When the pager asks for a page, the module id, user
 * name and user id from this fragment's arguments are copied into that child fragment's arguments.
 * A display mode tells the two topic tabs apart. The tab strip is styled from the current theme's
 * action bar color, and each tab switch rebuilds the options menu.
 */
package app.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.home.TabPageTransformer;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ViewModes.DisplayMode;
import com.wellaren.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.forza.sasol.R;

import androidx.appcompat.app.AppCompatActivity;
import model.ForumSession;
import util.ColorUtils;
import util.DisplayUtils;
import util.ErrorLogger;

public class ForumProfileTabsFragment extends Fragment {
    ApplicationContext app;
    PagerSlidingTabStrip tabStrip;
    private TabsPagerAdapter pagerAdapter;
    private long moduleId;
    private String userName;
    private String userId;
    private ForumSession account;
    RtlViewPager viewPager;

    private class TabsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Titles are resolved when the adapter is built, so the adapter must be created while the
         * fragment is attached. Their order must match the positions handled in getItem.
         */
        private final String[] tabTitles = new String[]{ForumProfileTabsFragment.this.getString(R.string.profile), ForumProfileTabsFragment.this.getString(R.string.started_by), ForumProfileTabsFragment.this.getString(R.string.replies)};

        public TabsPagerAdapter(FragmentManager fm) {
            // Only the fragment of the current page is resumed. The other pages are held at most
            // in the started state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle;
            // Position 1 is the started-by list and position 2 the replied-by list. Any other
            // position, including 0, gives the profile tab.
            if (position == 1) {
                fragment = new ForumTopicFragment();
                bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", ForumProfileTabsFragment.this.moduleId);
                bundle.putString("ARG_USER_NAME", ForumProfileTabsFragment.this.userName);
                bundle.putString("ARG_USER_ID", ForumProfileTabsFragment.this.userId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
                fragment.setArguments(bundle);
                // A retained child keeps its instance across configuration changes instead of
                // being recreated.
                fragment.setRetainInstance(true);
                return fragment;
            } else if (position == 2) {
                fragment = new ForumTopicFragment();
                bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", ForumProfileTabsFragment.this.moduleId);
                bundle.putString("ARG_USER_NAME", ForumProfileTabsFragment.this.userName);
                bundle.putString("ARG_USER_ID", ForumProfileTabsFragment.this.userId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.RepliedBy);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            } else {
                // The profile tab gets the same ids but no display mode.
                Fragment fragment2 = new ForumProfileFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putLong("ARG_MODULE_ID", ForumProfileTabsFragment.this.moduleId);
                bundle2.putString("ARG_USER_NAME", ForumProfileTabsFragment.this.userName);
                bundle2.putString("ARG_USER_ID", ForumProfileTabsFragment.this.userId);
                fragment2.setArguments(bundle2);
                fragment2.setRetainInstance(true);
                return fragment2;
            }
        }

        @Override
        public int getCount() {
            return this.tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.tabTitles[position];
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app must be set before onViewCreated, which reads the theme and the forum manager from
        // it.
        this.app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_profile_tab, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the arguments are missing, the failure is logged and the fields keep their defaults:
        // module id 0 and null user name and id.
        try {
            Bundle args = getArguments();
            this.moduleId = args.getLong("ARG_MODULE_ID");
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.account = this.app.forumManager.getSession(this.moduleId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        this.tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The background uses the theme's action bar color. The text uses the contrast color of
        // that same background.
        this.tabStrip.setBackgroundColor(Color.parseColor(this.app.themeManager.getCurrentTheme().ActionBarBgColor));
        this.tabStrip.setIndicatorColor(-6903239);
        this.tabStrip.setIndicatorHeight(8);
        this.tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(this.app.themeManager.getCurrentTheme().ActionBarBgColor)));
        // Underline and dividers are zeroed so that only the indicator marks the selected tab.
        this.tabStrip.setUnderlineColor(0);
        this.tabStrip.setUnderlineHeight(0);
        this.tabStrip.setDividerColor(0);
        this.tabStrip.setDividerPadding(0);
        // 15sp is converted to pixels for the current display.
        this.tabStrip.setTextSize(DisplayUtils.spToPixels(this.app, 15.0f));
        this.tabStrip.setAllCaps(false);
        this.viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        this.viewPager.setPageTransformer(true, new TabPageTransformer());
        this.viewPager.setOffscreenPageLimit(0);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle.
        this.pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        // Sets a 4dp gap between pages, converted to pixels. At a density of 2.0 this is 8 pixels.
        this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics()));
        this.tabStrip.setViewPager(this.viewPager);
        // Page changes come through the strip's listener. On each selection the host activity,
        // which must be an AppCompatActivity, rebuilds its options menu so the items match the
        // visible tab.
        this.tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((AppCompatActivity) ForumProfileTabsFragment.this.getActivity()).supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
