/*
 * Shows one forum module's statistics as a card list, with a progress bar while loading and an
 * empty view when there is nothing to show. When the activity is created, it reads the module id,
 * looks up the session, hides both result views and starts a LoadStatisticsTask. In the
 * background, that task loads the module config if the session has none and then fetches
 * statistics. Back on the main thread it builds one row per present count, puts the rows into a
 * StatisticsCard and shows either the card or the empty view. The refresh menu item and request
 * code 111 both start a new task.
 */
package app.forum;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ads.ForumApi.ForumLoadResult;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.forza.sasol.R;

import app.emoji.Smiley;

import helper.IconTinter;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import model.ForumSession;
import model.ForumStatistics;

import util.ColorUtils;
import util.ErrorLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {
	/**
	 * Assigned in onCreate, so it must be set before onCreateView, onActivityCreated and the card
	 * code, all of which dereference it.
	 */
	public ApplicationContext appContext;

	/**
	 * Read from the ARG_MODULE_ID argument; Bundle.getLong yields 0 if the key is missing. The
	 * same id is used for the session, the config load and the statistics fetch.
	 */
	public long moduleId;
	/**
	 * Holds the most recently started task; the refresh handler checks its status so that two
	 * loads do not overlap.
	 */
	public LoadStatisticsTask loadTask;
	public ForumSession session;
	/**
	 * Exactly one of statsCard and emptyView is made visible once a load finishes; both start
	 * hidden.
	 */
	public CardViewNative statsCard;
	public TextView emptyView;

	/**
	 * These static accessors let the inner task reach the fragment's fields and private helpers.
	 */
	public static CardViewNative getStatsCard(StatisticsFragment fragment) {
		return fragment.statsCard;
	}

	public static TextView getEmptyView(StatisticsFragment fragment) {
		return fragment.emptyView;
	}

	public static ForumSession getSession(StatisticsFragment fragment) {
		return fragment.session;
	}

	public static void requestFadeOutProgress(StatisticsFragment fragment) {
		fragment.fadeOutProgress();
	}

	public static void requestShowProgress(StatisticsFragment fragment) {
		fragment.showProgress();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		moduleId = getArguments().getLong("ARG_MODULE_ID");
		session = appContext.forumManager.getSession(moduleId);

		// Looked up through the activity's view hierarchy rather than getView().
		statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Hidden until showStats decides between the card and the empty view.
		statsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadStatisticsTask();
		loadTask.execute(new Void[] {});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads for request code 111 whatever the resultCode is, without checking whether a task
		// is already running.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute(new Void[] {});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			// Tint the refresh icon depending on the action bar color
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// The icon is always the same; only the tint changes. A white contrast color gives a
			// white tint, and any other gives grey600.
			int textColor = ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
			if (textColor == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.grey600);
			}
		} catch (Exception ex) {
			// A failure here leaves the refresh item in the menu, just untinted.
			ErrorLogger.logException(ex);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// The dark or light layout is chosen by theme; it is inflated without a parent, so no
		// container layout params are applied.
		if (appContext.themeManager.isDarkTheme()) {
			view = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:

			// A new task starts only when none exists or the last one has finished, so taps during
			// a load are ignored.
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute(new Void[] {});
			}
			break;

		default:
			break;
		}

		// Falls through to super, so the item is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	private void fadeOutProgress() {
		try {
			// Skips the fade when the fragment's view is already gone, for example after a late
			// task completion.
			if (getView() != null) {
				// hide progress bar
				final ProgressBar progressView = (ProgressBar) getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// The fade animation does not change the view's visibility property, so the
				// listener sets GONE at the end; without it the bar would show again after fading.
				anim.setAnimationListener(new HideProgressListener(progressView));
				progressView.startAnimation(anim);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

	}

	/**
	 * Hides the given progress bar when the fade-out animation ends; the other callbacks do
	 * nothing.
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

	private void showProgress() {
		try {
			// No getView() null check here; a NullPointerException is caught and logged instead.
			final ProgressBar progressView = (ProgressBar) getView().findViewById(R.id.progress);
			progressView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Declared as a raw AsyncTask, so params, progress and result are Object, and each callback
	 * casts them to the types that loadStats and showStats use.
	 */
	public class LoadStatisticsTask extends AsyncTask {

		@Override
		public Object doInBackground(Object[] params) {
			return loadStats((Void[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			showStats((ForumLoadResult) result);
		}

		@Override
		public void onPreExecute() {
			// Show progress
			requestShowProgress(StatisticsFragment.this);
		}

		@Override
		public void onProgressUpdate(Object[] values) {
			handleProgressUpdate((Void[]) values);
		}

		/**
		 * Runs on the worker thread. Any exception is logged and turned into a null result, which
		 * showStats handles as a failed load.
		 */
		public ForumLoadResult loadStats(Void... params) {

			try {
				// Check if data is loaded before
				if (getSession(StatisticsFragment.this).config == null) {
					// No data yet, load it first
					appContext.forumManager.loadConfig(moduleId);
				}

				// The config is loaded at most once per session, when it is still null, before
				// statistics are requested for the same moduleId.
				return appContext.forumManager.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			return null;
		}

		public void handleProgressUpdate(Void... values) {
		}

		public void showStats(ForumLoadResult result) {

			// Stops if the fragment is no longer attached, because getString and the activity
			// lookups below need a host.
			if (!isAdded()) {
				return;
			}

			// A load counts as successful only when the result is non-null, its success flag is
			// set and its data is non-null; otherwise the else branch runs.
			if (result != null && result.success && result.data != null) {

				// Uses the default locale's grouping; in an English locale, for example, 1234567
				// is shown as "1,234,567".
				DecimalFormat formatter = new DecimalFormat();
				List<Smiley> rows = new ArrayList<Smiley>();

				// Each count adds a row only if it is non-null, in a fixed order: threads, posts,
				// members, active, online, guests. If only totalPosts and totalOnline are set, the
				// card has two rows.
				if (((ForumStatistics) result.data).totalThreads != null) {
					Smiley row = new Smiley();
					row.label = getString(R.string.total_threads);
					row.value = formatter.format(((ForumStatistics) result.data).totalThreads);
					rows.add(row);
				}
				if (((ForumStatistics) result.data).totalPosts != null) {
					Smiley row = new Smiley();
					row.label = getString(R.string.total_posts);
					row.value = formatter.format(((ForumStatistics) result.data).totalPosts);
					rows.add(row);
				}
				if (((ForumStatistics) result.data).totalMembers != null) {
					Smiley row = new Smiley();
					row.label = getString(R.string.total_members);
					row.value = formatter.format(((ForumStatistics) result.data).totalMembers);
					rows.add(row);
				}
				if (((ForumStatistics) result.data).activeMembers != null) {
					Smiley row = new Smiley();
					row.label = getString(R.string.active_members);
					row.value = formatter.format(((ForumStatistics) result.data).activeMembers);
					rows.add(row);
				}
				if (((ForumStatistics) result.data).totalOnline != null) {
					Smiley row = new Smiley();
					row.label = getString(R.string.total_online);
					row.value = formatter.format(((ForumStatistics) result.data).totalOnline);
					rows.add(row);
				}
				if (((ForumStatistics) result.data).guestOnline != null) {
					Smiley row = new Smiley();
					row.label = getString(R.string.guest_online);
					row.value = formatter.format(((ForumStatistics) result.data).guestOnline);
					rows.add(row);
				}

				// Success with every count null still shows the empty view rather than an empty
				// card.
				if (rows.size() > 0) {

					StatisticsCard card = new StatisticsCard(appContext);
					card.setRows(rows);
					// The first load installs the card; later loads swap in the new one with
					// replaceCard.
					if (getStatsCard(StatisticsFragment.this).getCard() == null) {
						getStatsCard(StatisticsFragment.this).setCard(card);
					} else {
						getStatsCard(StatisticsFragment.this).replaceCard(card);
					}
					getStatsCard(StatisticsFragment.this).setVisibility(View.VISIBLE);
					getEmptyView(StatisticsFragment.this).setVisibility(View.GONE);

				} else {
					// Nothing to show
					getStatsCard(StatisticsFragment.this).setVisibility(View.GONE);
					getEmptyView(StatisticsFragment.this).setVisibility(View.VISIBLE);
				}
			} else {
				// Loading failed
				getStatsCard(StatisticsFragment.this).setVisibility(View.GONE);
				getEmptyView(StatisticsFragment.this).setVisibility(View.VISIBLE);

				// The toast appears only for a non-empty error message; a null result shows just
				// the empty view.
				if (result != null && result.errorMessage != null && result.errorMessage.length() > 0) {
					Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
				}
			}

			// Hide progress
			requestFadeOutProgress(StatisticsFragment.this);
		}
	}

	/**
	 * A titled card whose list has one child per statistic row; rows must be given through setRows
	 * before anything reads them.
	 */
	public class StatisticsCard extends CardWithList {

		public List<ListObject> rowCards;
		public List<Smiley> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			StatisticsCardHeader header = new StatisticsCardHeader(getContext());
			// The header title comes from the statistics string resource.
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		public class StatisticsCardHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
			public String headerImageUrl;

			public StatisticsCardHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imageView != null) {
						// The header icon is hidden whenever headerImageUrl is null or empty.
						if (TextUtils.isEmpty(headerImageUrl)) {
							imageView.setVisibility(View.GONE);
						} else {
							try {
								// Passes the old controller so Fresco can reuse it, with animation
								// autoplay turned off.
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(headerImageUrl)).build()).setAutoPlayAnimations(false)
										.setOldController(imageView.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					}

					TextView textViewTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (textViewTitle != null) {
						textViewTitle.setText(mTitle);
						// The title color follows the current theme, matching the light or dark
						// layouts.
						if (appContext.themeManager.isDarkTheme()) {
							textViewTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							textViewTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		@Override
		public void initCard() {
		}

		@Override
		public int getChildLayoutId() {
			// The child row layout follows the same dark or light choice as the fragment layout.
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		public List<ListObject> initChildren() {
			// Rebuilt from rows on each call, giving every row the same icon.
			rowCards = new ArrayList<ListObject>();
			for (Smiley row : rows) {
				StatisticsRowCard rowCard = new StatisticsRowCard(this);
				rowCard.label = row.label;
				rowCard.value = row.value;
				rowCard.icon = R.drawable.label_variant_outline;
				rowCards.add(rowCard);
			}
			return rowCards;
		}

		@Override
		public View setupChildView(int position, ListObject listObject, View convertView, ViewGroup convertViewParent) {
			TextView labelTextView = (TextView) convertView.findViewById(R.id.row_label);
			TextView textTextView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);

			StatisticsRowCard rowCard = (StatisticsRowCard) listObject;
			labelTextView.setText(rowCard.label);
			// Long values are cut to 19 characters plus "...": a 25-character value shows as 22
			// characters, while one of exactly 20 is shown whole.
			if (rowCard.value.length() > 20) {
				textTextView.setText(rowCard.value.substring(0, 20 - 1) + "...");
			} else {
				textTextView.setText(rowCard.value);
			}
			imageView.setImageResource(rowCard.icon);
			// Tints the icon with the value's text color so it follows the row layout's theme.
			imageView.setColorFilter(textTextView.getCurrentTextColor());

			return convertView;
		}

		public class StatisticsRowCard extends DefaultListObject {

			public String label;
			public String value;
			public int icon;

			/**
			 * The click listener is attached in the constructor, so every row shows its full,
			 * untruncated value in a toast.
			 */
			public StatisticsRowCard(it.gmariotti.cardslib.library.internal.Card card) {
				super(card);
				setupClickAction();
			}

			private void setupClickAction() {
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
						StatisticsRowCard rowCard = (StatisticsRowCard) card;
						Toast.makeText(appContext, rowCard.value, Toast.LENGTH_LONG).show();
					}
				});

			}
		}

		/**
		 * Rows are stored before init() because initChildren iterates them; reversing the order
		 * would iterate a null list.
		 */
		public void setRows(List<Smiley> rows) {
			this.rows = rows;
			this.init();
		}

	}

}
