/*
 * Shows the forum account screen for one module. onActivityCreated reads the module id, looks up
 * the session and starts LoadAccountTask. That task fetches the config and user on a worker
 * thread, signing in again with stored credentials if needed, then builds the account and tools
 * cards from the session's flags and fades out the progress bar. The menu offers refresh, which
 * reloads, and search, which opens the search activity. Row taps open activities chosen by each
 * row's actionKey string. Sign-out clears the stored credentials, runs SignOutTask and asks
 * MainActivity to reload the module.
 */
package app.forum;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.forza.sasol.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import helper.IconTinter;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;
import model.ForumSession;
import util.ColorUtils;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements
		SearchView.OnQueryTextListener,
		SearchView.OnCloseListener {
	/**
	 * Set in onCreate from the host activity's application context. Every later method reaches
	 * forumManager, preferences and themeManager through it, so nothing may run before onCreate.
	 */
	public ApplicationContext app;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
	 * collapsing.
	 */
	public MenuItem searchItem = null;
	/**
	 * Assigned only when the search item is made visible, so it can stay null when search is
	 * hidden.
	 */
	public SearchView searchView;
	/**
	 * Read from the ARG_MODULE_ID argument and passed on, under the same key, to every
	 * forumManager call and launched activity.
	 */
	public long moduleId;
	/**
	 * Session for moduleId. Its null config and user fields decide what the load task fetches, and
	 * its flags decide which card rows exist.
	 */
	public ForumSession account;
	/**
	 * Found in the activity's layout and kept GONE until the first load completes.
	 */
	public CardViewNative accountCard;
	public CardViewNative forumCard;
	/**
	 * Most recent load. The refresh handler checks its status so two loads never overlap from that
	 * menu item.
	 */
	public LoadAccountTask loadTask;

	/**
	 * Sets the bar to GONE when the fade ends, so it leaves the layout instead of only turning
	 * transparent.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progress) {
			progressBar = progress;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * doInBackground does the network and session work off the main thread. The pre and post hooks
	 * run on the main thread to toggle the progress bar and rebuild the cards.
	 */
	public class LoadAccountTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Each step runs only when its data is missing: config when config is null, user when user
		 * is null. If the manager is not signed in, it signs in with the stored name and password
		 * before loadUser. Any exception is logged and yields false; work already done is kept.
		 */
		public Boolean loadAccount(Void... params) {
			try {
				if (account.config == null) {
					app.forumManager.loadConfig(moduleId);
				}

				if (account.user == null) {
					// sign in again with the stored credentials
					if (!app.forumManager.isSignedIn()) {
						String name = app.preferences.getForumUserName(account);
						String password = app.preferences.getForumPassword(account);
						app.forumManager.signIn(name, password);
					}

					app.forumManager.loadUser(moduleId);
				}

				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return false;
			}
		}

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public void onPostExecute(Boolean result) {
			showCards(result);
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public Boolean doInBackground(Void... params) {
			return loadAccount(params);
		}

		/**
		 * The isAdded guard is needed because the task can finish after the fragment is detached,
		 * when getString and the views would fail. New card instances are built from the current
		 * session each time. setCard is used the first time and replaceCard on later loads, so
		 * refreshes swap content in place.
		 */
		public void showCards(Boolean result) {
			if (!isAdded()) {
				return;
			}

			AccountCard accountCard = new AccountCard(app);
			accountCard.init();
			if (getAccountCard().getCard() == null) {
				getAccountCard().setCard(accountCard);
			} else {
				getAccountCard().replaceCard(accountCard);
			}
			getAccountCard().setVisibility(View.VISIBLE);

			ForumToolsCard toolsCard = new ForumToolsCard(app);
			toolsCard.init();
			if (getForumCard().getCard() == null) {
				getForumCard().setCard(toolsCard);
			} else {
				getForumCard().replaceCard(toolsCard);
			}
			getForumCard().setVisibility(View.VISIBLE);

			// Called only after both cards are visible, so the bar fades over populated content.
			fadeOutProgress();
		}
	}

	/**
	 * Runs the server sign-out off the main thread. clearSession runs after signOut whatever it
	 * returned, so the local session is cleared even when the server call reports failure.
	 */
	public class SignOutTask extends AsyncTask<Void, Void, Void> {
		public boolean success;

		public SignOutTask() {
		}

		public Void signOut(Void... params) {
			success = app.forumManager.signOut(moduleId);
			app.forumManager.clearSession();
			return null;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onPostExecute(Void result) {
			onSignedOut(result);
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public Void doInBackground(Void... params) {
			return signOut(params);
		}

		public void onSignedOut(Void result) {
			try {
				if (!isAdded()) {
					return;
				}

			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}

	/**
	 * Binds the searchable configuration of the host activity's component when the SearchManager
	 * service is available. It registers this fragment for text and close events, so a submit
	 * reaches onQueryTextSubmit. Failures are logged so menu setup can continue.
	 */
	private void initSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * The getView check covers calls made after the view has been destroyed, when there is no bar
	 * to fade.
	 */
	private void fadeOutProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Has no view check; if getView is null, the resulting exception is caught and logged instead
	 * of crashing.
	 */
	private void showProgress() {
		try {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Opens the search activity with the module id and query. Returning true tells SearchView the
	 * submit is handled. The expanded action view is then collapsed so the toolbar returns to
	 * normal.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent i = new Intent(app, ForumSearchActivity.class);
		i.putExtra("ARG_MODULE_ID", moduleId);
		i.putExtra("ARG_SEARCH_QUERY", query);
		app.startActivity(i);

		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		account = app.forumManager.getSession(moduleId);
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);
		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		loadTask = new LoadAccountTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 111) {
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		app = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			if ((account.isGuestSearchAllowed() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				initSearchView();

				if (ColorUtils.getContrastColor(app.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
					refreshItem.setIcon(R.drawable.refresh);
					IconTinter.tint(app, refreshItem, R.color.white);
					searchItem.setIcon(R.drawable.magnify);
					IconTinter.tint(app, searchItem, R.color.white);
				} else {
					refreshItem.setIcon(R.drawable.refresh);
					IconTinter.tint(app, refreshItem, R.color.grey600);
					searchItem.setIcon(R.drawable.magnify);
					IconTinter.tint(app, searchItem, R.color.grey600);
				}
			} else {
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (app.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
	}

	/**
	 * Rows and header are rebuilt from the session every time the card is created, so a changed
	 * sign-in state only shows after the next load.
	 */
	public class AccountCard extends CardWithList {

		@Override
		public void initCard() {

		}

		public class AccountItem extends DefaultListObject {
			public String label;
			public String value;
			public String actionKey;
			public int iconResId;

			public AccountItem(Card parentCard) {
				super(parentCard);
				setupClick();
			}

			/**
			 * The listener compares actionKey with fixed strings, so every row must have actionKey
			 * set before it can be tapped. Unknown keys do nothing.
			 */
			public final void setupClick() {
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject data) {
						AccountItem accountItem = (AccountItem) data;
						if (accountItem.actionKey.equals("MESSAGE")) {
							Intent intent = new Intent(app, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							app.startActivity(intent);
						} else if (accountItem.actionKey.equals("CONVERSATION")) {
							Intent intent = new Intent(app, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							app.startActivity(intent);
						} else if (accountItem.actionKey.equals("SETTINGS")) {
							Intent intent = new Intent(app, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							app.startActivity(intent);
						} else if (accountItem.actionKey.equals("PEOPLE")) {
							Intent intent = new Intent(app, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							app.startActivity(intent);
						} else if (accountItem.actionKey.equals("PROFILE")) {
							// Needs a signed-in session because the user name and id come from
							// account.user.
							if (account.isSignedIn()) {
								Intent intent = new Intent(app, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								app.startActivity(intent);
							}
						} else if (accountItem.actionKey.equals("SIGNIN")) {
							Intent intent = new Intent(app, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started through the host activity with request code 3, so the result
							// goes to that activity.
							getActivity().startActivityForResult(intent, 3);
						} else if (accountItem.actionKey.equals("SIGNUP")) {
							Intent intent = new Intent(app, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (accountItem.actionKey.equals("SIGNOUT")) {
							new MaterialAlertDialogBuilder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												// Clears the in-memory user and the stored name and
												// password first, so a later load finds no
												// credentials to sign in with again. The server
												// sign-out then runs in the background, and the cast
												// assumes the host is MainActivity.
												public void onClick(DialogInterface dialog, int which) {
													account.user = null;
													app.preferences.setForumUserName(account, null);
													app.preferences.setForumPassword(account, null);
													SignOutTask signOutTask = new SignOutTask();
													signOutTask.execute();

													((MainActivity) getActivity()).reloadModule(
															true, false, moduleId);
												}
											}).setNegativeButton(getString(R.string.no), null)
									.show();
						}
					}
				});
			}
		}

		/**
		 * Shows the user's avatar when a URL is set, otherwise a default avatar chosen by theme.
		 */
		public class AccountHeader extends CardHeader {
			public String imageUrl;

			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup viewGroup, View view) {
				if (view != null) {
					// header ico
					SimpleDraweeView headerIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (headerIco != null) {
						try {
							// An empty or null URL falls back to the bundled avatar. Every branch
							// passes the old controller to setOldController so the view reuses it.
							if (TextUtils.isEmpty(imageUrl)) {
								if (app.themeManager.isDarkTheme()) {
									DraweeController controller = Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.setAutoPlayAnimations(false)
											.setOldController(headerIco.getController())
											.build();
									headerIco.setController(controller);
								} else {
									DraweeController controller = Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
											.setAutoPlayAnimations(false)
											.setOldController(headerIco.getController())
											.build();
									headerIco.setController(controller);
								}
							} else {
								DraweeController controller = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(headerIco.getController())
										.build();
								headerIco.setController(controller);
							}
						} catch (Exception ex) {
							ErrorLogger.logException(ex);
						}
					}

					// header title
					TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (headerTitle != null) {
						// mTitle holds the text given to setTitle in initCardHeader.
						headerTitle.setText(mTitle);

						if (app.themeManager.isDarkTheme()) {
							headerTitle.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
						} else {
							headerTitle.setTextColor(app.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public List items;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			if (app.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader() {
			AccountHeader accountHeader = new AccountHeader(getContext());

			if (account.isSignedIn()
					&& !TextUtils.isEmpty(account.user.userName)) {
				accountHeader.setTitle(account.user.userName);
				accountHeader.imageUrl = account.user.avatarUrl;
			} else {
				accountHeader.setTitle(getString(R.string.account));
			}
			return accountHeader;
		}

		@Override
		public List initChildren() {
			items = new ArrayList();

			if (!account.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_in);
				item.actionKey = "SIGNIN";
				item.iconResId = R.drawable.account_outline;
				items.add(item);
			}

			if (!account.isSignedIn() && account.isSignUpEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_up);
				item.actionKey = "SIGNUP";
				item.iconResId = R.drawable.account_outline;
				items.add(item);
			}

			if (account.isSignedIn() && account.isMessageEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.messages);
				item.actionKey = "MESSAGE";
				item.iconResId = R.drawable.message_text_outline;
				items.add(item);
			}

			if (account.isSignedIn() && account.supportsConversations()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.conversations);
				item.actionKey = "CONVERSATION";
				item.iconResId = R.drawable.message_text_outline;
				items.add(item);
			}

			if (account.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.profile);
				item.actionKey = "PROFILE";
				item.iconResId = R.drawable.account_outline;
				items.add(item);
				item = new AccountItem(this);
				item.label = getString(R.string.settings);
				item.actionKey = "SETTINGS";
				item.iconResId = R.drawable.account_outline;
				items.add(item);
			}

			if (account.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_out);
				item.actionKey = "SIGNOUT";
				item.iconResId = R.drawable.logout_variant;
				items.add(item);
			}

			return items;
		}

		@Override
		public View setupChildView(int index, ListObject data, View convertView, ViewGroup parent) {
			TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
			TextView textView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			AccountItem item = (AccountItem) data;
			labelView.setText(item.label);
			textView.setText(item.value);
			imageView.setImageResource(item.iconResId);
			imageView.setColorFilter(textView.getCurrentTextColor());
			return convertView;
		}
	}

	/**
	 * Same card pattern as AccountCard, with a fixed forum title and rows for the people and
	 * statistics tools. It can hold no rows when both are disabled.
	 */
	public class ForumToolsCard extends CardWithList {
		public class ToolsHeader extends CardHeader {
			public String imageUrl;

			public ToolsHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					// header ico
					SimpleDraweeView headerIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (headerIco != null) {
						// With no image URL the header icon is hidden instead of showing a default
						// image.
						if (TextUtils.isEmpty(imageUrl)) {
							headerIco.setVisibility(View.GONE);
						} else {
							try {
								DraweeController controller = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(headerIco.getController())
										.build();
								headerIco.setController(controller);
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					}

					// header title
					TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (headerTitle != null) {
						headerTitle.setText(mTitle);

						if (app.themeManager.isDarkTheme()) {
							headerTitle.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
						} else {
							headerTitle.setTextColor(app.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public class ToolsItem extends DefaultListObject {
			public String actionKey;
			public String label;
			public String value;
			public int iconResId;

			public ToolsItem(Card parentCard) {
				super(parentCard);
				setupClick();
			}

			private void setupClick() {
				this.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject data) {
						// Only STATISTICS and PEOPLE open anything; any other key does nothing.
						ToolsItem toolsItem = (ToolsItem) data;
						if (toolsItem.actionKey.equals("STATISTICS")) {
							Intent intent = new Intent(app, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							app.startActivity(intent);
						} else if (toolsItem.actionKey.equals("PEOPLE")) {
							Intent intent = new Intent(app, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							app.startActivity(intent);
						}
					}
				});
			}
		}

		@Override
		public void initCard() {

		}

		public List items;

		public ForumToolsCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			if (app.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader() {
			ToolsHeader toolsHeader = new ToolsHeader(getContext());
			toolsHeader.setTitle(getString(R.string.forum));
			return toolsHeader;
		}

		@Override
		public List initChildren() {
			items = new ArrayList<>();

			if (account.isPeopleEnabled()) {
				ToolsItem item = new ToolsItem(this);
				item.label = getString(R.string.people);
				item.actionKey = "PEOPLE";
				item.iconResId = R.drawable.account_outline;
				items.add(item);
			}

			if (account.isStatisticsEnabled()) {
				ToolsItem item = new ToolsItem(this);
				item.label = getString(R.string.statistics);
				item.actionKey = "STATISTICS";
				item.iconResId = R.drawable.label_variant_outline;
				items.add(item);
			}

			return items;
		}

		@Override
		public View setupChildView(int index, ListObject data, View convertView, ViewGroup parent) {
			TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
			TextView textView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			ToolsItem item = (ToolsItem) data;
			labelView.setText(item.label);
			textView.setText(item.value);
			imageView.setImageResource(item.iconResId);
			imageView.setColorFilter(textView.getCurrentTextColor());
			return convertView;
		}
	}

	/**
	 * Returns the view found in onActivityCreated, null before that call.
	 */
	protected CardViewNative getAccountCard() {
		return accountCard;
	}

	protected CardViewNative getForumCard() {
		return forumCard;
	}
}
