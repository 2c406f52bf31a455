/*
 * Lists the conversations of one forum module, fetching them page by page on a background task and
 * appending each page to a list adapter that draws one card per conversation. The fields
 * pageIndex, hasMore, loading, loadTask and adapter are shared between the lifecycle and menu
 * handlers, the scroll listener and the task. A load asks for page pageIndex + 1, and only a
 * successful result advances pageIndex, grows the adapter and may drop the loading footer. Refresh
 * and the new-conversation result both reset the paging fields and start again from the first
 * page. Tapping a row stores the conversation in shared forum state and hands its id to the host
 * activity through the listener.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ads.ForumApi.ForumLoadResult;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.forza.sasol.R;

import helper.IconTinter;
import model.ConversationItem;
import model.ConversationList;
import model.ForumSession;
import util.ColorUtils;
import util.DateUtils;
import util.DisplayUtils;
import util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	/**
	 * Card adapter for conversations; getView inflates layoutId for every row, so the resource
	 * passed to the superclass constructor is not used for drawing cards here.
	 */
	public class ConversationAdapter extends ArrayAdapter {
		public ApplicationContext appContext;
		public List items;
		public int layoutId;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int textViewResourceId, List items, int layoutId) {
			super(context, textViewResourceId, items);
			// The application context is kept so the theme manager, resources and date formatting
			// can be reached from getView.
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutId = layoutId;
			this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationViewHolder holder = null;
			try {
				// Rows are recycled: a new view gets its child views cached in a holder stored as
				// its tag, while a recycled view reuses that tag, so each field below is set on
				// every branch or an old row's value would show through.
				if (convertView == null) {
					convertView = inflater.inflate(layoutId, null, false);

					holder = new ConversationViewHolder();

					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);

					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				ConversationItem conversationItem = (ConversationItem) items.get(position);
				String iconUrl = null;
				String username = null;

				// The item's users map is keyed by author; when the author has an entry, its
				// icon_url and username are read from it, otherwise both stay null.
				if (conversationItem.users != null) {
					if (conversationItem.users.containsKey(conversationItem.author)) {
						HashMap<String, Object> authorMap = (HashMap<String, Object>) conversationItem.users.get(conversationItem.author);

						// get icon url
						if (authorMap.containsKey("icon_url")) {
							iconUrl = (String) authorMap.get("icon_url");
						}
						if (authorMap.containsKey("username")) {
							// The username arrives as raw bytes and is turned into a String with
							// the platform default charset.
							username = new String((byte[]) authorMap.get("username"));
						}
					}
				}

					// Order of preference: ICON_URL, fallback to default image
					if (iconUrl != null && iconUrl.length() > 0) {

						// A non-empty icon URL is loaded through a Fresco controller that reuses
						// the view's old controller; otherwise a theme-matched default avatar is
						// set, which also replaces a recycled row's image.
						Uri uri = Uri.parse(iconUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.iconView.getController()).build();
						holder.iconView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.iconView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.iconView.setImageResource(R.drawable.default_avatar_light);
						}
					}

				// show the user name when known, else the author field
				String authorName = username == null ? conversationItem.author : username;
				// For example, an author "42" whose users entry has a username shows that
				// username, while with no entry the card shows "42".
				holder.authorView.setText(authorName);

				// Set date
				if (conversationItem.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);

					// Today : show time part
					if (DateUtils.isSameDay(conversationItem.date, new Date())) {
						// A date on the same calendar day shows only the time, an older one only
						// the date, both in the device's default time zone.
						holder.timeView.setText(DateUtils.formatTime(appContext, conversationItem.date, TimeZone.getDefault()));
					}
					// Not today : show date part
					else {
						holder.timeView.setText(DateUtils.formatDate(appContext, conversationItem.date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					// With no date the text is cleared so a recycled row does not keep an earlier
					// conversation's time.
					holder.timeView.setText("");
				}

				// Colours are reapplied on every bind so each card follows the current theme.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Set title
				if (conversationItem.title != null && conversationItem.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversationItem.title);
				} else {
					// A null or empty title hides the title view instead of leaving a blank line.
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// Any failure while binding is logged and the view is still returned, possibly
				// partly filled, or null if inflation itself failed.
				ErrorLogger.logException(ex);
			}
			return convertView;
		}

	}

	/**
	 * Caches a card's child views so each is looked up once per inflated row.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView iconView;
		public TextView shortContentView;
		public TextView timeView;
	}

	/**
	 * Fade-out listener that hides the progress bar only once the animation ends, so the bar stays
	 * visible while it fades.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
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
	 * Untyped AsyncTask: the callbacks cast params and results, which holds because every caller
	 * passes an empty Void array and fetchConversations returns a ForumLoadResult or null.
	 */
	public class LoadConversationsTask extends AsyncTask {
		public LoadConversationsTask() {
		}

		@Override
		public Object doInBackground(Object[] params) {
			return fetchConversations((Void[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onLoadFinished((ForumLoadResult) result);
		}

		/**
		 * Runs on the UI thread before the fetch, hiding the empty text and showing the spinner
		 * while a page loads.
		 */
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Object[] values) {
			updateProgress((Void[]) values);
		}

		public ForumLoadResult fetchConversations(Void... params) {
			try {
				// pageIndex is the last page loaded successfully, -1 before any, so the request
				// asks for the next one; after pages 0 and 1 have loaded pageIndex is 1 and page 2
				// is requested.
				int page = pageIndex + 1;
				return appContext.forumManager.loadConversations(moduleId, page, pageSize);
			} catch (Exception ex) {
				// Any exception yields null, which onLoadFinished treats as a failed load.
				ErrorLogger.logException(ex);
			}
			return null;
		}

		public void onLoadFinished(ForumLoadResult forumLoadResult) {
			// The task can finish after the fragment is detached; returning early avoids getString
			// and view updates without an activity.
			if (!isAdded()) {
				return;
			}

			// A null result, a false success flag, or missing data or conversation list all count
			// as failure.
			if (forumLoadResult == null || forumLoadResult.success == false || forumLoadResult.data == null
					|| ((ConversationList) forumLoadResult.data).conversations == null
					|| ((ConversationList) forumLoadResult.data).conversations.size() < 0) {

				// On failure the list is hidden even if earlier pages are in it, and pageIndex
				// stays unchanged, so the next attempt asks for the same page again.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				String msg;
				// The server's message is shown when non-empty, otherwise the generic error
				// string.
				if (forumLoadResult != null && forumLoadResult.errorMessage != null && forumLoadResult.errorMessage.length() > 0) {
					msg = forumLoadResult.errorMessage;
				} else {
					msg = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				hideProgressBar();
				return;
			}

			pageIndex++;

			// The first successful page's list is handed to the new adapter and later pages are
			// appended to the adapter; the card layout is picked by theme only here.
			if (adapter == null) {
				if (appContext.themeManager.isDarkTheme()) {
					adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, ((ConversationList) forumLoadResult.data).conversations, R.layout.forum_conversation_box_card_dark);
				} else {
					adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, ((ConversationList) forumLoadResult.data).conversations, R.layout.forum_conversation_box_card_light);
				}
				listView.setAdapter(adapter);
			} else {
				adapter.addAll(((ConversationList) forumLoadResult.data).conversations);
				// Reattaches the adapter if the list view currently has none.
				if (listView.getAdapter() == null) {
					listView.setAdapter(adapter);
				}
			}

			// A short page marks the end: with pageSize 20, a page of 12 sets hasMore to false,
			// the footer spinner is removed and the scroll listener stops starting loads.
			if (((ConversationList) forumLoadResult.data).conversations.size() < pageSize) {
				hasMore = false;
			}

			if (!hasMore) {
				listView.removeFooterView(footerView);
			}

			// show empty text if no conversation
			if (adapter == null || adapter.getCount() == 0) {
				// Visibility follows the adapter count, so a first page with zero conversations
				// shows the empty text.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}

			// scroll to top if it is first page
			if (pageIndex == 0) {
				// pageIndex is 0 only right after the first page loads, so only a fresh load or a
				// reset scrolls back to just below the header.
				listView.setSelectionAfterHeaderView();
			}

			// Clears the in-progress flag that the scroll listener checks.
			loading = false;
			hideProgressBar();
			hideProgressBar();
		}

		public void updateProgress(Void... values) {
		}
	}

	/**
	 * Host activity callback, receiving the module id and the id of the chosen conversation.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	public ApplicationContext appContext;

	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated and passed with each load and with
	 * both menu actions.
	 */
	public long moduleId;
	public ForumSession session;

	public OnConversationSelectedListener listener;

	// Paging parameters
	public int pageIndex = -1;
	public int pageSize = 20; // Number discussion items to load on each paging load
	public boolean hasMore = true; // has more feeds to load
	public boolean loading = false; // loading is in progress

	/**
	 * Because it survives view re-creation, its status decides whether onActivityCreated rebuilds
	 * the list from the adapter or starts a first load.
	 */
	public LoadConversationsTask loadTask;
	public ConversationAdapter adapter;
	public ListView listView;
	public TextView emptyView;
	/**
	 * The loading row at the end of the list, present while more pages may exist.
	 */
	public View footerView;

	/**
	 * Fades the spinner out; returns quietly when the view is gone, and any other failure is
	 * logged.
	 */
	private void hideProgressBar() {
		try {
			if (getView() == null) {
				return;
			}
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			out.setAnimationListener(new HideProgressListener(progressBar));
			progressBar.startAnimation(out);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Unlike hideProgressBar there is no view check, so a missing view ends in a logged exception.
	 */
	private void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public final void openConversation(int position) {
		// The list has a header row at position 0, so list position p maps to adapter item p - 1;
		// the first card, at position 1, is item 0.
		ConversationItem conversationItem = (ConversationItem) adapter.getItem(position - 1);
		// The selection is stored in shared forum state before the listener is told, so whatever
		// the listener opens can read it.
		appContext.forumState.currentConversation = conversationItem;
		listener.onConversationSelected(moduleId, conversationItem.id);
	}

	// min action bar height
	public int getActionBarSize() {
		TypedValue typedValue = new TypedValue();
		int[] textSizeAttr = new int[] { R.attr.actionBarSize };
		int indexOfAttrTextSize = 0;
		// Reads the theme's actionBarSize dimension in pixels, or -1 when it is not set; the
		// TypedArray is recycled once read.
		TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, textSizeAttr);
		int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
		a.recycle();
		return actionBarSize;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Depends on appContext having been set in onCreate and on onCreateView having returned
		// the layout.
		View view = getView();

		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			moduleId = getArguments().getLong("ARG_MODULE_ID");
			session = appContext.forumManager.getSession(moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// add blank header so that the content is not behind action bar
			View blankHeader = new View(getActivity());
			// The header is the action bar height plus 2dp tall, so the first card starts below
			// the action bar.
			blankHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DisplayUtils.dpToPx(appContext, 2.0F)));
			blankHeader.setMinimumHeight(getActionBarSize());
			blankHeader.setClickable(true);
			listView.addHeaderView(blankHeader);

			// item selection
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					// Only conversation rows open; the header and footer rows hold no
					// ConversationItem and are ignored.
					if (parent.getItemAtPosition(position) instanceof ConversationItem) openConversation(position);
				}
			});

			// handle infinite scrolling
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int first, int visible, int total) {
					// The next page starts only when the last row, counting header and footer, is
					// on screen, more pages may exist and the previous task has finished; first 15
					// with 7 visible of 22 total triggers it. The non-null check means scrolling
					// never starts the first load.
					if (hasMore && visible > 0 && total > 0 && (first + visible == total) && !loading && loadTask != null
							&& loadTask.getStatus() == AsyncTask.Status.FINISHED) {
						loadTask = new LoadConversationsTask();
						loadTask.execute(new Void[0]);
					}
				}
			});

			// Add footer loading view
			if (hasMore) {
				// The footer is added only while hasMore is true, so after the last page a
				// re-created view has no spinner row.
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// not the first load
			if (loadTask != null) {

				// task is finished
				if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
					// When a finished task survives from before, the existing adapter is
					// reattached and the empty text chosen by its count; a task still running
					// attaches the adapter itself in onLoadFinished.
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
			}
			// first time load
			else {
				// First creation: fetches page pageIndex + 1, which is page 0 unless the paging
				// fields were changed.
				loadTask = new LoadConversationsTask();
				loadTask.execute(new Void[0]);
			}
		} catch (Exception ex) {
			// Any setup failure is logged and leaves the screen only partly set up.
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 is the one used when opening the new-conversation screen; with result
		// code 1 the list is emptied and reloaded from the first page, the same reset the refresh
		// action performs.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			hasMore = true;
			loadTask = new LoadConversationsTask();
			loadTask.execute(new Void[0]);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// The host activity must implement OnConversationSelectedListener; otherwise attaching
			// fails with a ClassCastException naming the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// tell the activity that this fragment wants to use the option menu
		setHasOptionsMenu(true);
		// appContext is set here, before onActivityCreated and the menu callbacks use it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refesh = menu.findItem(R.id.menu_refresh);
			MenuItem newConversation = menu.findItem(R.id.menu_new_conversation);
			// Both icons are tinted white or grey600, whichever contrast colour the action bar
			// background calls for.
			if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refesh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refesh, R.color.white);
				newConversation.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newConversation, R.color.white);
			} else {
				refesh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refesh, R.color.grey600);
				newConversation.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newConversation, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters are not resolved against a
		// container.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// Refresh is ignored while a load is running, so this path never starts a second
			// concurrent task.
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				hasMore = true;
				loadTask = new LoadConversationsTask();
				loadTask.execute(new Void[0]);
			}
		} else if (itemId == R.id.menu_new_conversation) {
			// Create new discussion activity
			if (session.isSignedIn() == false) {
				// Signed-out users go to the sign-in screen instead, started from the application
				// context and without waiting for a result.
				Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
				signInIntent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(signInIntent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				// Started from the activity with request code 8, matching the check in
				// onActivityResult.
				getActivity().startActivityForResult(intent, 8);
			}
		}

		// handle item selection
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
		// Refresh is enabled each time the menu is prepared, whatever state it was left in.
		refreshMenu.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows this fragment's menu items again whenever it resumes.
		setMenuVisibility(true);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
