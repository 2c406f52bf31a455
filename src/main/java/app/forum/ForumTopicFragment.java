package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ViewModes;
import com.wellaren.data.Module;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.forza.sasol.R;
import com.github.clans.fab.FloatingActionButton;

import app.ads.ForumApi;
import app.model.ForumConfig;
import model.ForumSession;
import model.SubForum;
import model.TopicData;
import app.common.ColorAdjuster;
import helper.IconTinter;
import util.ColorUtils;
import util.DateUtils;
import util.DisplayUtils;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists topics, and in Subscribed mode also sub-forums, for the mode in ARG_DISPLAY_MODE. Later
 * pages load when the list is scrolled to its end.
 */
public class ForumTopicFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	public final Handler handler = new Handler();

	public long moduleId;
	public Module module;
	public MainActivity mainActivity;
	public ApplicationContext appContext;
	public TextView emptyView;
	public ObservableListView listView;
	public ForumSession forum;
	public TopicAdapter adapter;
	public MenuItem searchItem = null;
	public boolean hasMore = true;
	public boolean loading = false;
	public View footerView;
	public ViewModes.DisplayMode displayMode;
	/**
	 * Index of the last page loaded; -1 means none. A load asks for page + 1, and only a
	 * successful result advances this.
	 */
	public int page = -1;
	/**
	 * A load that returns fewer topics than this ends paging and removes the footer.
	 */
	public int pageSize = 20;
	public int offset = 0;
	public String userName;
	public String userId;
	public String searchQuery;
	public String forumId;
	public TopicSelectListener listener;
	public LoadTopicsTask loadTask;
	public FloatingActionButton fab;
	public SearchView searchView;
	public boolean browseMode = false;
	/**
	 * Header rows ahead of the adapter rows. List positions minus this give adapter indexes.
	 */
	public int headerCount;
	public MultiSwipeRefreshLayout swipeRefresh;
	public View headerSpacer;

	public interface TopicSelectListener {
		void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.forum_topic_card, null);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity)
		{
			mainActivity = (MainActivity)getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try
		{
			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");
			
			module = appContext.dataManager.getModule(moduleId);
			forum = appContext.forumManager.getSession(moduleId);
			displayMode = (ViewModes.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}

			View rootView = getView();
			emptyView = (TextView) rootView.findViewById(R.id.empty);
			listView = (ObservableListView) rootView.findViewById(R.id.list);

			headerCount = 0;
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity)
			{
				headerCount = 1;
				int actionBarHeight = 0;
				if (getActivity() instanceof MainActivity) {
					// In MainActivity the spacer is the action bar height plus 54dp (50 + 4);
					// elsewhere it is the action bar height plus 4dp.
					actionBarHeight = 50;

				}
				// Spacer so the first row is not hidden below the toolbar
				headerSpacer = new View(getActivity());
				headerSpacer.setLayoutParams(new ObservableListView.LayoutParams(
						ObservableListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
						+ DisplayUtils.dpToPx(appContext, actionBarHeight + 4)));
				headerSpacer.setMinimumHeight(getActionBarHeight());
				// A clickable header takes its own taps, so the item click listener never sees the
				// spacer row, which has no ForumConfig.
				headerSpacer.setClickable(true);

				listView.addHeaderView(headerSpacer);
			}
			listView.setScrollViewCallbacks(this);

			fab = (FloatingActionButton) rootView.findViewById(R.id.float_action_button);
			// A theme colour that fails to parse is only logged, and the button keeps its default
			// colours.
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorAdjuster.darken(
						Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// browseMode is set again from displayMode in onCreateOptionsMenu, which also shows or
			// hides the button there.
			if (browseMode)
			{
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			}
			else
			{
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}
			
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					if (!forum.isSignedIn())
					{
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", forumId);
						// Request code 4 is handled in onActivityResult, which reloads the list
						// from the first page.
						startActivityForResult(intent, 4);
					}
					
				}
			});

			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources()
						.getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					ForumConfig config = (ForumConfig) parent
							.getItemAtPosition(position);

					if (config.itemType == ForumConfig.ItemType.Forum)
					{
						// The header spacer shifts list positions, so headerCount is subtracted to
						// index the adapter.
						onForumClicked(position - headerCount);
					}
					else
					{
						onTopicClicked(position - headerCount);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// Fires when the last row, footer included, is on screen. A new task starts
					// only after an earlier one has finished, so the first load always comes from
					// below.
					if (hasMore) {
						if (visibleItemCount > 0 && totalItemCount > 0
								&& ((firstVisibleItem + visibleItemCount) == totalItemCount)
								&& !loading) {
							if (!loading) {
								// Begin loading data for next page
								if (loadTask != null
										&& loadTask.getStatus() == AsyncTask.Status.FINISHED) {
									loadTask = new LoadTopicsTask();
									loadTask.execute();
								}
							}

						}
					}
				}

			});

			// The footer is not selectable, and it is added before an adapter is set on the list.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// When the view is rebuilt, as on return from the back stack, the fields still hold
			// the earlier task and adapter. A finished load is reattached rather than fetched
			// again, and a running one attaches itself in onPostExecute.
			if (loadTask != null) {

				if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}

		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

		int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

		// Same height as the MainActivity spacer (action bar plus 50dp), so the refresh spinner
		// appears below the toolbar.
		int expandedToolbarHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);

		swipeRefresh.setProgressViewOffset(false, swipeStart + expandedToolbarHeight, expandedToolbarHeight + swipeEnd);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	public int getActionBarHeight() {
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		int[] attrs = new int[]{R.attr.actionBarSize};

		TypedArray arr = getActivity().obtainStyledAttributes(tv.data, attrs);
		// -1 when the theme lacks the attribute.
		int actionBarHeight = arr.getDimensionPixelSize(0, -1);
		arr.recycle();
		return actionBarHeight;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement TopicSelectListener; otherwise attaching throws.
			listener = (TopicSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext.viewModeManager.setCurrentView(ViewModes.FeedViewMode.FeedArticleView);

		TextView searchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
		if (searchView != null) {
			searchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// searchItem is assigned in onCreateOptionsMenu.
					searchItem.expandActionView();
				}
			});
			// Search mode 2 uses this app bar field, while mode 1 shows the menu search item.
			if (appContext.preferences.getSearchMode() == 2) {
				searchView.setVisibility(View.VISIBLE);
			} else {
				searchView.setVisibility(View.GONE);
			}
		}


		setMenuVisibility(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showProgress()
	{
		try
		{
			ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}
	
	private void fadeOutProgress()
	{
		try
		{
			if (getView() != null)
			{
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// The bar is hidden only when the fade ends, in FadeOutListener.
				fadeout.setAnimationListener(new FadeOutListener(progress));
				progress.startAnimation(fadeout);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}
	
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;
		
		public FadeOutListener(ProgressBar progressBar){
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	}
	
	/**
	 * Shared by both row types. Forum rows fill only forumIcon and forumTitle; topic rows fill the
	 * rest.
	 */
	public class ViewHolder {
		public ImageView forumIcon;
		public TextView forumTitle;
		
		public TextView topicTitle;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView replyBreaker;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView likeBreaker;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView viewBreaker;
		public ImageView subscribeIcon;
		public TextView topicAuthor;
		public TextView shortContent;
		public TextView topicTime;
		public SimpleDraweeView userIcon;
		public ImageView stickyIcon;
		public ImageView announceIcon;
		public ImageView closeIcon;
		public RelativeLayout forumNameLayout;
		public TextView forumName;
		
	}

	/**
	 * Opens the topic list for a forum that is not sub-only and has no child forums, otherwise the
	 * browse view. Both replace content in the parent fragment's child manager and go on the back
	 * stack. Does nothing when the forum is unknown.
	 */
	public void openForumFragment(Long moduleId, String forumId, String origForumId)
	{
		try
		{
			ForumSession forum = appContext.forumManager.getSession(moduleId);
			SubForum subForum = appContext.forumManager.getForum(moduleId, forumId);
			if (subForum == null)
			{
				return;
			}
			
			boolean hasChildForums = false;
			if (!subForum.isSubOnly)
			{
				// A child forum is any forum whose parentId equals this forumId.
				for (SubForum sf: forum.forums)
				{
					if (forumId.equals(sf.parentId))
					{
						hasChildForums = true;
						break;
					}
				}
			}
			
			// Forums without sub-forums list their topics, the others open in the browse view
			if ((!subForum.isSubOnly && !hasChildForums) || origForumId == forumId)
			{
				ForumTopicFragment newFragment = new ForumTopicFragment();
		        Bundle args = new Bundle();
		        args.putString("ARG_FORUM_ID", forumId);
		        args.putLong("ARG_MODULE_ID", moduleId);
		        args.putSerializable("ARG_DISPLAY_MODE", ViewModes.DisplayMode.Browse);
		        
		        newFragment.setArguments(args);
		        
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				// Allowing state loss keeps the commit from throwing after the state was saved, at
				// the cost that the transaction may be dropped.
				ft.commitAllowingStateLoss();
			}
			else
			{
				ForumBrowseFragment newFragment = new ForumBrowseFragment();
		        Bundle args = new Bundle();
		        args.putString("ForumId", forumId);
		        args.putLong("ModuleId", moduleId);
		        
		        newFragment.setArguments(args);
		        FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				ft.commitAllowingStateLoss();
			    
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}

	}
	
	private void onForumClicked(int position)
	{
		try 
		{
			ForumConfig item = adapter.getItem(position);
			openForumFragment(moduleId, item.forumId, "-1");
		}
		catch (Exception ex) 
		{
			ErrorLogger.logException(ex);
		}
	}
	
	public final void onTopicClicked(int position) {
		try 
		{
			ForumConfig item = adapter.getItem(position);
			if (item == null)
			{
				return;
			}
			if (item.itemType == ForumConfig.ItemType.Topic)
			{
				// Set before notifying the listener, because ForumPagerFragment reads the topic,
				// its title and counts from forumState.config.
				appContext.forumState.config = item;
				listener.onTopicSelected(moduleId, item.forumId, item.topicId);
			}
		}
		catch (Exception ex) 
		{
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_thread) {
			if (!forum.isSignedIn())
			{
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
		} else if (itemId == R.id.menu_refresh) {
			// Only when no load is running, so two tasks never append pages at once.
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				if (displayMode == ViewModes.DisplayMode.Subscribed)
				{
					appContext.forumManager.clearSubscribedTopics(moduleId);
				}
				
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				
				// Back to "nothing loaded", so the new task fetches page 0.
				page = -1;
				hasMore = true;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try
		{
			searchItem = menu.findItem(R.id.menu_search);
			if (appContext.preferences.getSearchMode() == 1)
			{	
				searchItem.setVisible(true);
			}

			// Guests see search only when the forum allows guest search, and only MainActivity
			// gets a working SearchView.
			if (!forum.isSignedIn() && !forum.isGuestSearchAllowed())
			{
				searchItem.setVisible(false);
			}
			else
			{
				searchItem.setVisible(true);
				if (getActivity() instanceof MainActivity)
				{
					searchView = (SearchView) searchItem.getActionView();
					setupSearchView();
					searchItem.setVisible(true);
				}
				else
				{
					searchItem.setVisible(false);
				}
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
			
			newThreadItem.setVisible(displayMode == ViewModes.DisplayMode.Browse);
			// browseMode follows displayMode here, and the fab and its scroll behaviour depend on
			// it.
			browseMode = (displayMode == ViewModes.DisplayMode.Browse);
			if (browseMode)
			{
				fab.show(false);
			}
			else
			{
				fab.hide(false);
			}
			// Icons are tinted white or grey600 by the action bar colour's contrast colour.
			if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.white);
				newThreadItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newThreadItem, R.color.white);
				searchItem.setIcon(R.drawable.magnify);
				IconTinter.tint(appContext, searchItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.grey600);
				newThreadItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newThreadItem, R.color.grey600);
				searchItem.setIcon(R.drawable.magnify);
				IconTinter.tint(appContext, searchItem, R.color.grey600);
			}

			MenuItem subscribeToggleItem = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscribing is offered in the long-press menu, not in the options menu.
			subscribeToggleItem.setVisible(false);

		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context item events are passed to each fragment until one returns true, so only the
		// resumed fragment acts.
		if (isResumed()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

			try {
				if (menuItem.getItemId() == R.id.menu_toggle_subscribe) {
					// Takes the raw list position, because it also finds the row view. shareTopic
					// takes the adapter index.
					toggleSubscribe(info.position);
					return true;
				} else if (menuItem.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (menuItem.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (menuItem.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (menuItem.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}

				return super.onContextItemSelected(menuItem);

			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			return super.onContextItemSelected(menuItem);
		} else {
			return false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Refresh stays enabled; the handler itself ignores taps while a load is running.
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Loads one page in the background. Results stay in the fields for onPostExecute, and each
	 * task is used once.
	 */
	public class LoadTopicsTask extends AsyncTask<Void, Void, Boolean> {
		public List<SubForum> forums;
		public List<TopicData> topics;
		public boolean success = true;
		public String errorMessage;
		public List<TopicData> stickyTopics;
		public List<TopicData> announcements;

		public LoadTopicsTask() {
		}

		@Override
		public void onPreExecute() {
			// Keeps onScroll from queuing another page while this one loads.
			loading = true;
			// The centre progress bar shows only for an empty list; later pages rely on the footer
			// row.
			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}

		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				int p = page + 1;
				
				// Forum config and user are loaded on first use. If the manager is not signed in,
				// the saved name and password are used first.
				if (forum.config == null)
				{
					appContext.forumManager.loadConfig(moduleId);
				}
					
				if (forum.user == null)
				{
					if (!appContext.forumManager.isSignedIn())
					{
						String name = appContext.preferences.getForumUserName(forum);
						String password = appContext.preferences.getForumPassword(forum);
						appContext.forumManager.signIn(name, password);
					}
					appContext.forumManager.loadUser(moduleId);
				}
					
				if (displayMode == ViewModes.DisplayMode.Browse) {
					// Page 0 also fetches the "TOP" and "ANN" lists, which onPostExecute puts
					// above the normal topics.
					if (p == 0)
					{
						stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, p, pageSize, "TOP");
						announcements = appContext.forumManager.getTopics(moduleId, forumId, p, pageSize, "ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId, p, pageSize, "");
					
				} else if (displayMode == ViewModes.DisplayMode.Subscribed)
				{
					topics = appContext.forumManager.getSubscribedTopics(moduleId, p, pageSize);
					if (p == 0)
					{
						appContext.forumManager.loadSubscribedForums(moduleId);
						forums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == ViewModes.DisplayMode.Participated)
				{
					topics = appContext.forumManager.getParticipatedTopics(moduleId, p, pageSize, userName, userId);
				} else if (displayMode == ViewModes.DisplayMode.Unread)
				{
					topics = appContext.forumManager.getUnreadTopics(moduleId, p, pageSize);
				} else if (displayMode == ViewModes.DisplayMode.Timeline)
				{
					topics = appContext.forumManager.getTimelineTopics(moduleId, p, pageSize);
				}  else if (displayMode == ViewModes.DisplayMode.StartedBy) 
				{
					// StartedBy and RepliedBy return all results at once and report their own
					// success and message, so paging ends after one load.
					ForumApi.ForumLoadResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
					if (result != null) {
						topics = (List) result.data;
						success = result.success;
						errorMessage = result.errorMessage;
					}
					hasMore = false;
				}  else if (displayMode == ViewModes.DisplayMode.RepliedBy)
				{
					ForumApi.ForumLoadResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
					if (result != null) {
						topics = (List) result.data;
						success = result.success;
						errorMessage = result.errorMessage;
					}
					hasMore = false;
				} else if (displayMode == ViewModes.DisplayMode.Search) 
				{
					topics = appContext.forumManager.searchTopics(moduleId, p, pageSize, searchQuery);
				}

				// Also true when no mode matched; topics and forums then stay null.
				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			return false;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try 
			{
				loading = false;
				if (!isAdded()) {
					return;
				}
				
				// success is cleared only by the StartedBy and RepliedBy results.
				if (!success)
				{
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgress();
				}
				else
				{
					if (result != null && result) {
						
						
						// Nothing loaded: shows the empty view and leaves page unchanged.
						if (topics == null && forums == null) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							fadeOutProgress();
							return;
						}
						
						page++;
						
						if (page == 0 && stickyTopics != null && stickyTopics.size() > 0)
						{
							// Reversing first and then inserting each at index 0 keeps their
							// order: [A, B] becomes [B, A], and the inserts give A, B, topics.
							// Deleted entries are skipped.
							Collections.reverse(stickyTopics);
							for (TopicData data : stickyTopics) {
								if (data.isDeleted) {
									continue;
								}
								data.isSticky = true;
								topics.add(0, data);
							}
						}
						

						// Inserted after the sticky topics, so announcements end up above them.
						if (page == 0 && announcements != null && announcements.size() > 0)
						{
							Collections.reverse(announcements);
							for (TopicData data : announcements) {
								if (data.isDeleted) {
									continue;
								}
								data.isAnnouncement = true;
								topics.add(0, data);
							}
						}
						
						List<ForumConfig> items = new ArrayList<ForumConfig>();
						
						// Forum rows go before topic rows.
						if (forums != null && forums.size() > 0)
						{
							for (SubForum data : forums) {
								ForumConfig item = new ForumConfig();
								item.itemType = ForumConfig.ItemType.Forum;
								item.forumId = data.id;
								item.forumName = data.name;
								item.forumDescription = data.description;
								item.hasNewPost = data.hasNewPost;
								item.forumIconUrl = data.iconUrl;
								items.add(item);
							}
						}

						for (TopicData data : topics) {
							ForumConfig item = new ForumConfig();
							item.itemType = ForumConfig.ItemType.Topic;
							item.forumId = data.forumId;
							item.topicId = data.topicId;
							item.title = data.title;
							
							item.isSticky = data.isSticky;
							item.isAnnouncement = data.isAnnouncement;
							item.isClosed = data.isClosed;
							item.isDeleted = data.isDeleted;
							
							item.replyCount = data.replyCount;
							item.hasNewPost = data.hasNewPost;
							item.viewCount = data.viewCount;
							item.authorName = data.authorName;
							item.authorUserName = data.authorUserName;
							item.lastReplyAuthor = data.lastReplyAuthor;
							item.likeCount = data.likeCount;
							item.lastReplyTime = data.lastReplyTime;
							item.postTime = data.postTime;
							item.shortContent = data.shortContent;
							item.avatarUrl = data.avatarUrl;
							item.isSubscribed = data.isSubscribed;

							item.authorId = data.authorId;
							item.prefix = data.prefix;
							item.isApproved = data.isApproved;
							item.canClose = data.canClose;
							item.canDelete = data.canDelete;
							item.canStick = data.canStick;
							item.canMove = data.canMove;
							item.canRename = data.canRename;
							items.add(item);		
							
						}

						
						// The first page creates the adapter, and later pages are appended to it.
						if (adapter == null) {
							if (appContext.themeManager.isDarkTheme()) {

								adapter = new TopicAdapter(appContext,
										R.layout.forum_topic, items,
										R.layout.forum_topic_item_card_dark);
							} else {
								adapter = new TopicAdapter(appContext,
										R.layout.forum_topic, items,
										R.layout.forum_topic_item_card_light);
							}
							listView.setAdapter(adapter);

						} else {
							adapter.addAll(items);
							// The adapter can outlive a rebuilt list view, so it is set again when
							// missing.
							if (listView.getAdapter() == null) {
								listView.setAdapter(adapter);
							}
						}
						
						// A short page means the last page was reached. With pageSize 20, a page
						// of 13 ends paging.
						if (topics.size() < pageSize) {
							hasMore = false;
						}

						if (!hasMore) {
							listView.removeFooterView(footerView);
						}

						if (adapter == null || adapter.getCount() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						} 
						else 
						{
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						// On the first page, scrolls to the first row below the header spacer.
						if (page == 0) {
							listView.setSelectionAfterHeaderView();
						}
						loading = false;
						fadeOutProgress();
					} else {
						Toast.makeText(getActivity(), getString(R.string.standard_error_message),
								Toast.LENGTH_LONG).show();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgress();
					}
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}


	/**
	 * Two row types, forum and topic, chosen by ForumConfig.ItemType ordinal.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumConfig> {
		public int itemLayout;
		public LayoutInflater inflater;
		public ApplicationContext appContext;

		public TopicAdapter(Context context, int textViewResourceId,
				List<ForumConfig> items, int itemLayout) {
			super(context, textViewResourceId, items);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.itemLayout = itemLayout;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// getItemViewType returns the ItemType ordinal, so every ItemType used here must have
			// an ordinal below 2.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			return adapter.getItem(position).itemType.ordinal();
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int rowType = getItemViewType(position);
			
			if (rowType == ForumConfig.ItemType.Forum.ordinal()) {
				try
				{
					ViewHolder holder = null;

					// Recycled views keep the layout chosen at inflation; only new views follow
					// the current theme.
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_light, null, false);
						}

						holder = new ViewHolder();
						holder.forumIcon = (ImageView) convertView.findViewById(R.id.icon);
						holder.forumTitle = (TextView) convertView.findViewById(R.id.title);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumConfig item = adapter.getItem(position);

					holder.forumTitle.setText(item.forumName);
					
					if (appContext.themeManager.isDarkTheme()) {
						// Titles are dimmed when the forum tracks reads, the user is signed in and
						// nothing new was posted.
						if (forum.hasReadTracking() && forum.isSignedIn() && !item.hasNewPost)
						{
							holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
						else 
						{
							holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						} 
					} else {
						if (forum.hasReadTracking() && forum.isSignedIn() && !item.hasNewPost)
						{
							holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						} 
						else 
						{
							holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						} 
					}
				}
				catch (Exception ex)
				{
					ErrorLogger.logException(ex);
				}

			} else {
				try
				{

					ViewHolder holder = null;

					if (convertView == null) {
						convertView = inflater.inflate(itemLayout, null, false);

						holder = new ViewHolder();
						holder.topicTitle = (TextView) convertView
								.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) convertView
								.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView
								.findViewById(R.id.reply_icon);
						holder.replyBreaker = (ImageView) convertView
								.findViewById(R.id.breaker);

						holder.likeCount = (TextView) convertView
								.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView
								.findViewById(R.id.like_icon);
						holder.likeBreaker = (ImageView) convertView
								.findViewById(R.id.breaker3);
						
						holder.viewCount = (TextView) convertView
								.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView
								.findViewById(R.id.view_icon);
						holder.viewBreaker = (ImageView) convertView
								.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView
								.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) convertView
								.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) convertView
								.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) convertView
								.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) convertView
								.findViewById(R.id.usericon);

						holder.stickyIcon = (ImageView) convertView
								.findViewById(R.id.topic_sticky);
						holder.announceIcon = (ImageView) convertView
								.findViewById(R.id.topic_ann);

						holder.closeIcon = (ImageView) convertView
								.findViewById(R.id.close);

						holder.forumNameLayout = (RelativeLayout) convertView
								.findViewById(R.id.forumtitle_lay);
						holder.forumName = (TextView) convertView
								.findViewById(R.id.forumtitle);

						

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumConfig item = adapter.getItem(position);

					if (appContext.themeManager.isDarkTheme()) {
						if (forum.hasReadTracking() && forum.isSignedIn() && !item.hasNewPost)
						{
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
						else 
						{
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} 
					} else {
						if (forum.hasReadTracking() && forum.isSignedIn() && !item.hasNewPost)
						{
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						}
						else 
						{
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						} 
					}

					// Set or cleared every time, because a recycled view keeps the paint flags of
					// its last row.
					if (item.isDeleted) {
						holder.topicTitle
								.setPaintFlags(holder.topicTitle.getPaintFlags()
										| Paint.STRIKE_THRU_TEXT_FLAG);
					} else
					{
						holder.topicTitle
								.setPaintFlags(holder.topicTitle.getPaintFlags()
										& ~Paint.STRIKE_THRU_TEXT_FLAG);

					}

					holder.topicTitle.setText(item.title);
					
					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					} 

					// Author falls back from authorName to authorUserName to lastReplyAuthor, and
					// is empty if all are null.
					String topicAuthor = item.authorName;
					if (topicAuthor == null) {
						topicAuthor = item.authorUserName;
					}

					if (topicAuthor == null) {
						topicAuthor = item.lastReplyAuthor;
					}

					if (topicAuthor == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(topicAuthor);
					}
					
					// Counts of zero or less hide both the number and its icon.
					if (item.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(item.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);

						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);

						holder.viewIcon.setVisibility(View.GONE);
					}

					if (item.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(item.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					if (item.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(item.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.likeBreaker.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.likeBreaker.setVisibility(View.GONE);
					}

					// Shows the last reply time, else the post time: time of day if it is today,
					// else the date. The time field is always visible.
					Date postDate = item.lastReplyTime;
					if (postDate == null) {
						postDate = item.postTime;
					}
					if (postDate != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(postDate, new Date())) {
							holder.topicTime.setText(DateUtils.formatTime(appContext, postDate, TimeZone.getDefault()));
						} else {
							holder.topicTime.setText(DateUtils.formatDate(appContext, postDate, TimeZone.getDefault()));
						}

					} else {
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
						Uri imageUri = Uri.parse(item.avatarUrl);
						holder.userIcon.setImageURI(imageUri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (item.isClosed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.isAnnouncement) {
						holder.announceIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announceIcon.setVisibility(View.GONE);
					}

					holder.replyBreaker.setVisibility(View.GONE);
					holder.viewBreaker.setVisibility(View.GONE);
					
					// Separators are shown only between the visible reply, view and time fields
					int count = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						count++;
					}
					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						count++;
					}
					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						count++;
					}
					if (count == 3) {
						holder.replyBreaker.setVisibility(View.VISIBLE);
						holder.viewBreaker.setVisibility(View.VISIBLE);
					} else if (count == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE
								&& holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE) {
							holder.replyBreaker.setVisibility(View.VISIBLE);
							holder.viewBreaker.setVisibility(View.GONE);
						} else {
							holder.replyBreaker.setVisibility(View.GONE);
							holder.viewBreaker.setVisibility(View.VISIBLE);
						}
					}

					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				}
				catch (Exception ex)
				{
					ErrorLogger.logException(ex);
				}
			}



			return convertView;
		}
	}

	@Override
	public void onRefresh() {
		
		// The swipe spinner is stopped after 1 s whether or not the load has ended.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		
		// Same reset as the menu refresh, and likewise ignored while a load is running.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			if (displayMode == ViewModes.DisplayMode.Subscribed)
			{
				appContext.forumManager.clearSubscribedTopics(moduleId);
			}
			
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			
			page = -1;
			hasMore = true;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
		
	}
	
	/**
	 * Takes a list position, headers included. Returns null when the row is off screen.
	 */
	public final View getChildViewAt(int position){
		try 
		{
			if (position < listView.getFirstVisiblePosition()
					|| position > listView.getLastVisiblePosition()) {
				return null;
			}

			return listView.getChildAt(position - listView.getFirstVisiblePosition());
		}
		catch (Exception ex) 
		{
			ErrorLogger.logException(ex);
		}
		return null;

	}

	/**
	 * position is the raw list position. The icon is flipped at once, before the request
	 * completes.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumConfig topic = adapter.getItem(position - headerCount);
			if (topic.isSubscribed)
			{
				((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
			}
			else
			{
				((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
			}
			
			new SubscribeToggleTask(position).execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error err) {
			ErrorLogger.logError(err);
		}
	}

	/**
	 * Changes a topic's subscription. isSubscribed is flipped before the request and flipped back
	 * in onPostExecute if the request fails.
	 */
	public class SubscribeToggleTask extends AsyncTask<Void, Void, ForumApi.ActionResult> {
		public ForumConfig topic;
		public int position;

		public SubscribeToggleTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();
			try
			{
				topic = adapter.getItem(position - headerCount);

				if (topic == null) {
					// Cancelling in onPreExecute keeps doInBackground and onPostExecute from
					// running.
					cancel(false);
					return;
				} else if (topic.itemType != ForumConfig.ItemType.Topic) {
					cancel(false);
					return;
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				ForumApi.ActionResult result = null;
				if (topic.isSubscribed) {
					topic.isSubscribed = false;
					result = appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
				} else {
					topic.isSubscribed = true;
					result = appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
				}

				return result;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			fadeOutProgress();
			if (result == null || !result.success) {
				// Undoes the early flip and redraws so the icon shows the real state.
				topic.isSubscribed = !topic.isSubscribed;
				adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(ForumTopicFragment.this.getActivity(), result.message,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							ForumTopicFragment.this.getActivity(),
							ForumTopicFragment.this.getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public final void shareTopic(int position) {
		try {

			ForumConfig topic = adapter
					.getItem(position);

			if (topic == null) {
				return;
			} else if (topic.itemType != ForumConfig.ItemType.Topic) {
				return;
			}

			String content = ForumApi.buildShareText(forum, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
			String shareBody = topic.title + "\n\n" + content;
			intent.putExtra(Intent.EXTRA_TEXT, shareBody);
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent,
					getString(R.string.share)));

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error err) {
			ErrorLogger.logError(err);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// info.position includes header rows, so headerCount is subtracted to index the
			// adapter.
			String headline = adapter.getItem(info.position - headerCount).title;
			if (headline != null)
				menu.setHeaderTitle(headline);

			getActivity().getMenuInflater().inflate(
					R.menu.forum_topic_context_menu, menu);

			MenuItem subscribeToggleItem = menu.findItem(R.id.menu_toggle_subscribe);
			// Guests cannot subscribe, so the toggle is hidden for them.
			if (!forum.isSignedIn())
			{
				subscribeToggleItem.setVisible(false);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onClose() {
		// false lets the SearchView clear and collapse as it normally does.
		return false;
	}

	// Submitting a query opens the forum search screen
	@Override
	public boolean onQueryTextSubmit(String query) {
		
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);

		if (searchItem != null && searchItem.isActionViewExpanded())
		{
			searchItem.collapseActionView();
		}
		
		// true marks the query as handled, so the SearchView does no default action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	private void setupSearchView()
	{
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			
			SearchManager searchManager =
				    (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = 	
						searchManager.getSearchableInfo(getActivity().getComponentName());
			    searchView.setSearchableInfo(searchableInfo);
			}
			
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the fab and, in MainActivity, the toolbar and mini player; scrolling
		// down shows them again.
		if (scrollState == ScrollState.UP) {
			if (browseMode && !fab.isHidden()) {
				fab.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (browseMode && fab.isHidden()) {
				fab.show(true);
			}
		}
		if (mainActivity != null)
		{
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarShown())
				{
					mainActivity.hideToolbar(null);
					appContext.miniPlayerController.hide();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarShown())
				{
					mainActivity.showToolbar(null);
					appContext.miniPlayerController.show();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4) {
            // RESULT_FIRST_USER is 1. A new topic reloads the list from page 0, as refresh does.
            if (resultCode == Activity.RESULT_FIRST_USER) {

                if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				hasMore = true;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
            }
        }
	}
	
}
