/*
 * Hosts a forum module's tabbed screen: a view pager of account, browse and optional topic-list
 * pages, plus an app bar that collapses under vertical drags. onViewCreated reads the module id
 * and forum session and wires the pager and touch interception. onActivityCreated styles the
 * action bar, then either starts ModuleLoadTask or reattaches an adapter already held. The load
 * task fetches the config, signs in with stored credentials and loads the user in the background,
 * then builds TabPagerAdapter from the resulting session state. The touch listener moves the
 * container and app bar together between 0 and minus the bar height, and applyScrollState snaps
 * them on release.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ads.ForumApi;
import app.common.ModuleNames;
import model.ForumSession;
import app.home.TabPageTransformer;
import util.ColorUtils;
import util.ErrorLogger;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ViewModes.DisplayMode;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.forza.sasol.R;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ForumTabFragment extends Fragment
	implements ObservableScrollViewCallbacks {

	/**
	 * Holds the app-wide managers (forum, data, theme, preferences) and page tracker. It is set in
	 * onCreate, and every later callback relies on it.
	 */
	public ApplicationContext app;
	
	public MainActivity mainActivity;
	/**
	 * Read from the "ModuleId" argument. It keys the forum session, the module, every tab page's
	 * arguments and the saved page preference.
	 */
	public long moduleId;
	public com.wellaren.data.Module module;
	/**
	 * Session for moduleId. Its config, sign-in state and feature flags decide which tabs
	 * TabPagerAdapter builds.
	 */
	public ForumSession forum;
	public RtlViewPager viewPager;
	public TextView emptyView;	
	public RelativeLayout homeTabFrame;
	public TabLayout tabLayout;
	public TouchInterceptionFrameLayout scrollContainer;
	/**
	 * Pixel distance a touch must travel before it counts as a drag. Used to let clearly
	 * horizontal swipes pass through to the pager.
	 */
	public int touchSlop;
	/**
	 * True while the touch listener has claimed the current gesture to move the header. Cleared on
	 * up or cancel, or when a move is not claimed.
	 */
	public boolean dragging;
	/**
	 * Direction of the last claimed drag, which applyScrollState reads on release.
	 */
	public ScrollState scrollState;
	/**
	 * Scrollable whose scroll position applyScrollState reads. While it is null, the listener
	 * claims no drag.
	 */
	public Scrollable scrollable;
	public ModuleLoadTask loadTask;
	/**
	 * Survives view recreation. When non-null, onActivityCreated reattaches it instead of loading
	 * again.
	 */
	public TabPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forum_tab, null);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forum_tab_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ApplicationContext)getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();

		// Set this to true to have this fragment's options menu shown in the
		// Toolbar.
		setHasOptionsMenu(false);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A missing argument bundle or a failed session lookup is logged, not thrown. moduleId
		// then keeps its prior value, which is 0 on first use.
		try {
			moduleId = getArguments().getLong("ModuleId");
			forum = app.forumManager.getSession(moduleId);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		scrollContainer = (TouchInterceptionFrameLayout) view.findViewById(R.id.container);
		scrollContainer.setScrollInterceptionListener(touchListener);
		module = app.dataManager.getModule(moduleId);		
		homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
		emptyView = (TextView) view.findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		((TextView) getActivity().findViewById(R.id.tablayout_add)).setVisibility(View.GONE);
		
		tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
		viewPager = (RtlViewPager) view.findViewById(R.id.pager);
		viewPager.setPageTransformer(true, new TabPageTransformer());
		viewPager.setOffscreenPageLimit(0);
		viewPager.setVisibility(View.GONE);
		// 4 dp converted to pixels for the screen density; for example, density 2.0 gives 8 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {

				// The callback can arrive after the fragment is detached, when getActivity() is
				// null.
				if (getActivity() == null) return;
				if (!(getActivity() instanceof MainActivity)) return;

				MainActivity activity = (MainActivity) getActivity();
				activity.setSelectedItem(null);
				app.pageTracker.onPageChanged();

				// Rebuild the options menu for the selected page
				activity.supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MainActivity activity = ((MainActivity) getActivity());

		// The title is tinted with the contrast color of the theme's action bar background so it
		// stays readable on it.
		SpannableString title = new SpannableString(module.getName());
		title.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(app.themeManager.getCurrentTheme().ActionBarBgColor))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(title);

		if (app.themeManager.isDarkTheme()) {
			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
		} else {
			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
		}

		// Show the back arrow when there is a back stack
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Light arrows are used when the contrast color is white, dark ones otherwise. In RTL
			// layouts the arrow points right.
			if (ColorUtils.getContrastColor(app.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				if (app.isRtl()) {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_light);
				} else {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_light);
				}
			} else {
				if (app.isRtl()) {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_right_dark);
				} else {
					actionBar.setHomeAsUpIndicator(R.drawable.arrow_left_dark);
				}
			}
		}

		activity.setDrawerVisibility(View.GONE);

		// On first creation the module is loaded. A rebuilt view with an adapter still held skips
		// the load and only reattaches the adapter and tabs.
		if (pagerAdapter == null) {		
			loadTask = new ModuleLoadTask();
			loadTask.execute(new Void[0]);
		} else if (viewPager.getAdapter() == null) {
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);
			if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);

				activity.setTabLayoutVisibility(View.VISIBLE, View.GONE);

				// Find the page we have selected last, if never selected, show default page
				int pageSelected = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("MF_" + moduleId + "_PAGE_SELECTED", -1);
				// -1 means no page has been saved for this module, so position 1 is shown. Browse
				// is always at position 1.
				if (pageSelected == -1) {
					viewPager.setCurrentItem(1);
				} else {
					if (viewPager.getCurrentItem() != pageSelected) {
						viewPager.setCurrentItem(pageSelected);
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// An overlay left open by the activity is closed when this screen comes back.
		if (mainActivity.isOverlayVisible()) {
			mainActivity.setOverlay(null, false);
		}

		TextView searchTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
		// Search mode 2 shows the app bar search field; any other value hides it.
		if (app.preferences.getSearchMode() == 2) {
			searchTextView.setVisibility(View.VISIBLE);
		} else {
			searchTextView.setVisibility(View.GONE);			
		}

		String actionBarTitle = ModuleNames.getDisplayName(app, module.getName());
		mainActivity.setActionBarTitle(actionBarTitle);

		setMenuVisibility(true);

		// Finishes the activity's start-up if the app is not yet marked initialized.
		if (!app.initialized) {
			mainActivity.completeInitialization();
		}
	}

	@Override
	public void onDownMotionEvent()
	{
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	/**
	 * Decides, for each move, whether a vertical drag should shift the header. Claimed moves then
	 * translate the container and app bar by the finger delta.
	 */
	public TouchInterceptionFrameLayout.TouchInterceptionListener touchListener = new TouchInterceptionFrameLayout.TouchInterceptionListener() {
		@Override
		public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
			// A move past touch slop that is more horizontal than vertical is left to the pager
			// unless a drag is already claimed. For example, with slop 16, diffX 30 and diffY 5,
			// the move is not intercepted.
			if (!dragging && touchSlop < Math.abs(diffX) && Math.abs(diffY) < Math.abs(diffX)) {
				return false;
			}

			if (scrollable == null) {
				dragging = false;
				return false;
			}

			// Translation runs from 0 (header fully shown) to -actionbarHeight (fully hidden).
			int actionbarHeight = getActivity().findViewById(R.id.app_bar).getHeight();
			int translationY = (int) ViewHelper.getTranslationY(scrollContainer);

			// Positive diffY claims the gesture only while the header is at least partly hidden
			// (translation below 0). Negative diffY claims it only while the header is not yet
			// fully hidden. For example, with bar height 56, translation -56 and diffY -10,
			// nothing is claimed.
			boolean scrollingUp = 0 < diffY;
			boolean scrollingDown = diffY < 0;
			if (scrollingUp) {
				if (translationY < 0) {
					dragging = true;
					scrollState = ScrollState.UP;
					return true;
				}
			} else if (scrollingDown) {
				if (-actionbarHeight < translationY) {
					dragging = true;
					scrollState = ScrollState.DOWN;
					return true;
				}
			}

			dragging = false;
			return false;
		}

		@Override
		public void onDownMotionEvent(MotionEvent ev) {
		}

		@Override
		public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
			View actionbar = getActivity().findViewById(R.id.app_bar);
			// The new translation is clamped to [-height, 0]. For example, with height 56, current
			// -50 and diffY -10, the result is -56, not -60.
			float translationY = ScrollUtils.getFloat(ViewHelper.getTranslationY(scrollContainer) + diffY, -actionbar.getHeight(), 0);
			ViewHelper.setTranslationY(scrollContainer, translationY);
			ViewHelper.setTranslationY(actionbar, translationY);
			// When shifted up, the container grows by the same amount so its bottom still reaches
			// the content area's bottom. For example, -40 with content height 1000 gives 1040.
			if (translationY < 0) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollContainer.getLayoutParams();
				lp.height = (int) (-translationY + getContentHeight());
				scrollContainer.requestLayout();
			}
		}

		@Override
		public void onUpOrCancelMotionEvent(MotionEvent ev) {
			// On release the header snaps fully shown or hidden, based on the last claimed
			// direction.
			dragging = false;
			applyScrollState(scrollState);
		}
	};

	private void hideProgress() {
		try {
			// The load task can finish after the view is destroyed, so a missing view is skipped.
			if (getView() != null) {
				((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	private void showProgress() {
		try {
			((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Height of the activity's content root, or 0 once detached. It is added to the header offset
	 * to size the container.
	 */
	public int getContentHeight() {
		Activity activity = getActivity();
		if (activity == null) return 0;
		View view = activity.findViewById(android.R.id.content);
		return view.getHeight();
	}

	/**
	 * DOWN always shows the header. UP hides it only once the scrollable has scrolled at least one
	 * bar height; for example, with height 56 and scrollY 40, the header is shown again. Any other
	 * state shows the header when it is stuck part way.
	 */
	public final void applyScrollState(ScrollState scrollState) {
		int actionbarHeight = getActivity().findViewById(R.id.app_bar).getHeight();

		if (scrollable == null) return;

		int currentScrollY = scrollable.getCurrentScrollY();

		if (scrollState == ScrollState.DOWN) {
			showHeader();
		} else if (scrollState == ScrollState.UP) {
			if (actionbarHeight <= currentScrollY) {
				hideHeader();
			} else {
				showHeader();
			}
		} else {
			// Header is partly moved: show it fully
			if (!isHeaderShown() && !isHeaderHidden()) {
				showHeader();
			}
		}
	}

	private boolean isHeaderShown() {
		return ViewHelper.getTranslationY(scrollContainer) == 0;
	}

	private boolean isHeaderHidden() {
		View view = getView();
		// Returns false once the view is gone.
		if (view == null) return false;
		View actionbar = getActivity().findViewById(R.id.app_bar);
		return ViewHelper.getTranslationY(scrollContainer) == -actionbar.getHeight();
	}

	/**
	 * Runs a 200 ms animation from the current translation to the target on both the container and
	 * the app bar. It applies the same height growth as manual drags. Nothing runs when the
	 * container is already at the target.
	 */
	public final void animateHeaderTo(float translationY) {
		if (ViewHelper.getTranslationY(scrollContainer) != translationY) {
			ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(scrollContainer), translationY).setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float translationY = (Float) animation.getAnimatedValue();
					View actionbar = getActivity().findViewById(R.id.app_bar);
					ViewHelper.setTranslationY(scrollContainer, translationY);
					ViewHelper.setTranslationY(actionbar, translationY);
					if (translationY < 0) {
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollContainer.getLayoutParams();
						lp.height = (int) (-translationY + getContentHeight());
						scrollContainer.requestLayout();
					}
				}
			});
			animator.start();
		}
	}

	public final void hideHeader() {
		// Minus the bar height moves the header fully off the top.
		float to = -getActivity().findViewById(R.id.app_bar).getHeight();
		animateHeaderTo(to);
	}

	public final void showHeader() {
		animateHeaderTo(0);
	}

	/**
	 * Raw AsyncTask whose Object values are cast back. doInBackground yields a
	 * ForumApi.ActionResult or null.
	 */
	public class ModuleLoadTask extends AsyncTask {

		@Override
		public Object doInBackground(Object[] params) {
			return loadModule((Void[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			handleLoadResult((ForumApi.ActionResult) result);
		}

		@Override
		public void onPreExecute() {
			// Runs on the main thread before the load. It hides the empty view and drawer and
			// shows the spinner.
			emptyView.setVisibility(View.GONE);
			mainActivity.setDrawerVisibility(View.GONE);
			showProgress();
		}

		@Override
		public void onProgressUpdate(Object[] values) {
			onLoadProgress((Void[]) values);
		}

		/**
		 * Runs off the main thread. Sign-in and the user load happen only after a successful
		 * config load, and their outcome is not part of the returned result. Any exception is
		 * logged and yields null, which handleLoadResult treats as failure.
		 */
		public ForumApi.ActionResult loadModule(Void... params) {
			try {
				ForumApi.ActionResult result = app.forumManager.loadConfig(moduleId);
				if (result.success) {
					String userName = app.preferences.getForumUserName(forum);
					String password = app.preferences.getForumPassword(forum);
					app.forumManager.signIn(userName, password);
					app.forumManager.loadUser(moduleId);
				}
				return result;
			} catch (Exception e) {
				ErrorLogger.logException(e);
				return null;
			}
		}

		public void onLoadProgress(Void... progress) {
		}

		public void handleLoadResult(ForumApi.ActionResult result) {
			// The result can arrive after the fragment is removed, when views and resources are no
			// longer usable.
			if (!isAdded()) return;

			if (result != null && result.success) {
				// A fresh adapter is built after each successful load from the session state just
				// loaded. Only the visible page is resumed.
				pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
				viewPager.setAdapter(pagerAdapter);
				tabLayout.setupWithViewPager(viewPager);

				if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					viewPager.setVisibility(View.GONE);
					mainActivity.setDrawerVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);

					mainActivity.setTabLayoutVisibility(View.VISIBLE, View.GONE);

					// Find the page we have selected last, if never selected, show default page
					int pageSelected = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("MF_" + moduleId + "_PAGE_SELECTED", -1);
					if (pageSelected == -1) {
						viewPager.setCurrentItem(1);
					} else {
						if (viewPager.getCurrentItem() != pageSelected) {
							viewPager.setCurrentItem(pageSelected);
						}
					}
				}
			} else {
				emptyView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				mainActivity.setDrawerVisibility(View.GONE);

				String message;
				// The server's message is shown when present and non-empty; otherwise the generic
				// error string is used.
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			// The spinner is hidden on both outcomes.
			hideProgress();
		}
	}

	/**
	 * The tab list is fixed at construction. titles and keys are parallel lists, so position i has
	 * title i and key i. Account and Browse are always at 0 and 1. Timeline needs a config with
	 * timeline enabled, Subscribed needs sign-in, and Participated and Unread need sign-in plus
	 * their own flags. For example, a signed-in session with only unread enabled gives Account,
	 * Browse, Subscribed, Unread.
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter {

		public final ArrayList<String> titles;
		public final ArrayList<String> keys;

		public TabPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
			titles = new ArrayList<String>();
			keys = new ArrayList<String>();

			// Account
			{
				titles.add(getString(R.string.account));
				keys.add("ACCOUNT");
			}

			// Browse
			{
				titles.add(getString(R.string.browse));
				keys.add("BROWSE");
			}

			// Timeline
			if (forum.config != null && forum.isTimelineEnabled()) {
				titles.add(getString(R.string.timeline));
				keys.add("TIMELINE");
			}

			// Subscribed
			if (forum.isSignedIn()) {
				titles.add(getString(R.string.subscribed));
				keys.add("SUBSCRIBED");
			}

			// Participated
			if (forum.isSignedIn() && forum.isParticipatedEnabled()) {
				titles.add(getString(R.string.participated));
				keys.add("PARTICIPATED");
			}

			// Unread
			if (forum.isSignedIn() && forum.isUnreadEnabled()) {
				titles.add(getString(R.string.unread));
				keys.add("UNREAD");
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new fragment for the position's key, and an unrecognised key
			// returns null. Every page gets the module id and is retained across configuration
			// changes.
			String key = keys.get(position);
			Fragment fragment = null;
			Bundle bundle = null;

			if (key.equals("ACCOUNT")) {
				fragment = new ForumAccountFragment();
				bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			} else if (key.equals("BROWSE")) {
				fragment = new ForumBrowseFragment();
				bundle = new Bundle();
				bundle.putLong("ModuleId", moduleId);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			} else if (key.equals("TIMELINE")) {
				fragment = new ForumTopicFragment();
				bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Timeline);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			} else if (key.equals("SUBSCRIBED")) {
				fragment = new ForumTopicHostFragment();
				bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Subscribed);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			} else if (key.equals("PARTICIPATED")) {
				fragment = new ForumTopicFragment();
				bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Participated);
				// Participated pages receive the signed-in user's name and id, so forum.user must
				// be loaded by the time this page is created.
				bundle.putString("ARG_USER_NAME", forum.user.userName);
				bundle.putString("ARG_USER_ID", forum.user.userId);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			} else if (key.equals("UNREAD")) {
				fragment = new ForumTopicFragment();
				bundle = new Bundle();
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Unread);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
}
