/*
 * Shows a forum user's profile statistics as a card, either for the user named in the arguments
 * or, when no user is given, for the signed-in account. LoadProfileTask fetches the data off the
 * main thread, signing in first with stored credentials if needed. Back on the main thread it
 * turns each present field into a label/value row. StatsCard renders those rows under a header
 * with an avatar and a title, and replaces any earlier card on a reload. Loads start when the
 * activity is created, when request code 111 returns, and from the refresh menu item. The progress
 * bar is shown before each load and faded out after it.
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.forza.sasol.R;

import app.emoji.Smiley;
import app.ads.ForumApi.ForumLoadResult;
import model.ForumSession;
import model.ProfileData;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import util.ColorUtils;
import util.DateUtils;
import util.ErrorLogger;
import helper.IconTinter;

public class ForumProfileFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private long moduleId;
    private ApplicationContext app;
    private ForumSession account;
    /**
     * Both userName and userId stay null when the arguments carry neither key, which makes the
     * task load the signed-in account's own profile.
     */
    private String userName;
    private String userId;
    /**
     * Last loaded profile. StatsCard.initCardHeader reads its title and avatar, so it is assigned
     * before the card is built.
     */
    private ProfileData profileData;
    /**
     * Most recent load. The refresh item checks its status so that a manual refresh does not start
     * while this load is still running.
     */
    private LoadProfileTask profileTask;
    /**
     * Looked up in the hosting activity's view hierarchy, not in this fragment's view. It stays
     * hidden until a load yields at least one row.
     */
    private CardViewNative statsCard;
    /**
     * Shown instead of the card when a load fails or yields no rows.
     */
    private TextView emptyView;

    /**
     * Returning false lets the SearchView apply its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Runs after onCreate has set app, which the session lookup needs. Both views start hidden so
     * that neither shows before the first load ends, and the first load starts here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must not be null here. A missing module id reads as 0.
        this.moduleId = args.getLong("ARG_MODULE_ID");
        if (args.containsKey("ARG_USER_NAME")) {
            this.userName = args.getString("ARG_USER_NAME");
        }
        if (args.containsKey("ARG_USER_ID")) {
            this.userId = args.getString("ARG_USER_ID");
        }
        this.account = this.app.forumManager.getSession(this.moduleId);
        this.statsCard = (CardViewNative) getActivity().findViewById(R.id.card_profile_stats);
        this.statsCard.setVisibility(View.GONE);
        this.emptyView = (TextView) getView().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);
        this.profileTask = new LoadProfileTask();
        this.profileTask.execute(new Void[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 111 reloads the profile whatever the resultCode is. Other
        // codes change nothing.
        if (requestCode == 111) {
            this.profileTask = new LoadProfileTask();
            this.profileTask.execute(new Void[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        // app is set here because onCreateView, which follows, already reads its theme manager.
        this.app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_profile_option_menu, menu);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(this);
        try {
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            // When the contrast color for the action bar background is white, the refresh icon is
            // tinted white. Any other contrast color gives grey600.
            if (ColorUtils.getContrastColor(this.app.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(this.app, refreshMenu, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(this.app, refreshMenu, R.color.grey600);
            }
        } catch (Exception ex) {
            // A failure in icon setup is only logged, and the inflated menu is kept.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the dark or light layout to match the current theme. Both layouts must contain the
        // progress and empty views that are used later.
        if (this.app.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_profile_dark, null);
        }
        return inflater.inflate(R.layout.forum_profile_light, null);
    }

    /**
     * The fade alone does not change visibility, so FadeOutListener sets the bar to GONE when the
     * animation ends. The getView() check skips all of this once the view is gone.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Starts a new load only if there is none or the last one finished. A tap during a
            // running load only gets the default handling.
            if (this.profileTask == null || this.profileTask.getStatus() == AsyncTask.Status.FINISHED) {
                this.profileTask = new LoadProfileTask();
                this.profileTask.execute(new Void[0]);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the search screen for this module through the application context. Returning true
        // marks the submit as handled, so the SearchView does nothing more with it.
        Intent intent = new Intent(this.app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.app.startActivity(intent);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        setMenuVisibility(true);
    }

    private void showProgressBar() {
        // If the view or the bar cannot be found, the exception is logged and the load goes on
        // without a visible bar.
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Keeps the bar being faded so that the end callback can hide it.
     */
    class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Each instance runs only once, since an AsyncTask cannot be executed again. Callers therefore
     * create a new one for every load.
     */
    private class LoadProfileTask extends AsyncTask<Void, Void, ForumLoadResult> {
        private LoadProfileTask() {
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            showProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public ForumLoadResult doInBackground(Void... params) {
            try {
                // The forum config is loaded lazily, the first time a profile is requested for a
                // session that has none.
                if (ForumProfileFragment.this.account.config == null) {
                    ForumProfileFragment.this.app.forumManager.loadConfig(ForumProfileFragment.this.moduleId);
                }
                // When the arguments give neither a user name nor an id, the signed-in account's
                // own profile is wanted.
                if (ForumProfileFragment.this.userName == null && ForumProfileFragment.this.userId == null) {
                    if (ForumProfileFragment.this.account.user == null) {
                        // Signs in with the credentials stored for this session only when the
                        // manager reports no active sign-in. The session user is then loaded.
                        if (!ForumProfileFragment.this.app.forumManager.isSignedIn()) {
                            String name = ForumProfileFragment.this.app.preferences.getForumUserName(ForumProfileFragment.this.account);
                            String password = ForumProfileFragment.this.app.preferences.getForumPassword(ForumProfileFragment.this.account);
                            ForumProfileFragment.this.app.forumManager.signIn(name, password);
                        }
                        ForumProfileFragment.this.app.forumManager.loadUser(ForumProfileFragment.this.moduleId);
                    }
                    // If the session is still not signed in, null is returned, and onPostExecute
                    // shows that as the empty view.
                    if (ForumProfileFragment.this.account.isSignedIn()) {
                        return ForumProfileFragment.this.app.forumManager.loadProfileData(ForumProfileFragment.this.moduleId, ForumProfileFragment.this.account.user.userName, ForumProfileFragment.this.account.user.userId);
                    }
                    return null;
                }
                // When a user name, an id or both are supplied, the profile is fetched directly
                // with no sign-in step.
                return ForumProfileFragment.this.app.forumManager.loadProfileData(ForumProfileFragment.this.moduleId, ForumProfileFragment.this.userName, ForumProfileFragment.this.userId);
            } catch (Exception ex) {
                // Any exception is logged and turned into null, so a failure reaches the UI the
                // same way as a missing result.
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumLoadResult result) {
            // Skips all view work when the fragment was detached while the load ran. In that case
            // the progress bar is left as it is.
            if (ForumProfileFragment.this.isAdded()) {
                List<Smiley> rows;
                // A null result, an unsuccessful result or a result without data all count as
                // failure. The card is hidden, the empty view is shown, and a non-empty error
                // message is toasted.
                if (result == null || !result.success || result.data == null) {
                    ForumProfileFragment.this.statsCard.setVisibility(View.GONE);
                    ForumProfileFragment.this.emptyView.setVisibility(View.VISIBLE);
                    if (result != null && result.errorMessage != null && result.errorMessage.length() > 0) {
                        Toast.makeText(ForumProfileFragment.this.getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Stored before the card is built, because the card header reads the title and
                    // avatar from this field.
                    ForumProfileFragment.this.profileData = (ProfileData) result.data;
                    rows = new ArrayList();
                    // Rows follow a fixed order, and each row appears only when its field is not
                    // null. For example, online = true and postCount = 42 with every other field
                    // null gives two rows: first the online row with the yes string, then the post
                    // count row with value 42.
                    if (ForumProfileFragment.this.profileData.online != null) {
                        Smiley row = new Smiley();
                        row.label = ForumProfileFragment.this.getString(R.string.online);
                        row.value = ForumProfileFragment.this.profileData.online.booleanValue() ? ForumProfileFragment.this.getString(R.string.yes) : ForumProfileFragment.this.getString(R.string.no);
                        rows.add(row);
                    }
                    if (ForumProfileFragment.this.profileData.lastActivity != null) {
                        Smiley row = new Smiley();
                        row.label = ForumProfileFragment.this.getString(R.string.last_activity);
                        row.value = DateUtils.formatDate(ForumProfileFragment.this.app, ForumProfileFragment.this.profileData.lastActivity, TimeZone.getDefault());
                        rows.add(row);
                    }
                    if (ForumProfileFragment.this.profileData.registerDate != null) {
                        Smiley row = new Smiley();
                        row.label = ForumProfileFragment.this.getString(R.string.register_on);
                        row.value = DateUtils.formatDate(ForumProfileFragment.this.app, ForumProfileFragment.this.profileData.registerDate, TimeZone.getDefault());
                        rows.add(row);
                    }
                    if (ForumProfileFragment.this.profileData.postCount != null) {
                        Smiley row = new Smiley();
                        row.label = ForumProfileFragment.this.getString(R.string.post_count);
                        row.value = ForumProfileFragment.this.profileData.postCount.toString();
                        rows.add(row);
                    }
                    if (ForumProfileFragment.this.profileData.followingCount != null) {
                        Smiley row = new Smiley();
                        row.label = ForumProfileFragment.this.getString(R.string.following_count);
                        row.value = ForumProfileFragment.this.profileData.followingCount.toString();
                        rows.add(row);
                    }
                    if (ForumProfileFragment.this.profileData.followerCount != null) {
                        Smiley row = new Smiley();
                        row.label = ForumProfileFragment.this.getString(R.string.follower_count);
                        row.value = ForumProfileFragment.this.profileData.followerCount.toString();
                        rows.add(row);
                    }
                    // Extra stats are appended after the fixed rows and copied into new Smiley
                    // objects. Any stat with an empty label or an empty value is skipped.
                    if (ForumProfileFragment.this.profileData.extraStats != null) {
                        for (Smiley stat : ForumProfileFragment.this.profileData.extraStats) {
                            if (!TextUtils.isEmpty(stat.label) && !TextUtils.isEmpty(stat.value)) {
                                Smiley row = new Smiley();
                                row.label = stat.label;
                                row.value = stat.value;
                                rows.add(row);
                            }
                        }
                    }
                    // The first successful load sets the card. Later loads replace it so that the
                    // card view shows the fresh rows.
                    if (rows.size() > 0) {
                        StatsCard card = new StatsCard(ForumProfileFragment.this.app);
                        card.setRows(rows);
                        if (ForumProfileFragment.this.statsCard.getCard() == null) {
                            ForumProfileFragment.this.statsCard.setCard(card);
                        } else {
                            ForumProfileFragment.this.statsCard.replaceCard(card);
                        }
                        ForumProfileFragment.this.statsCard.setVisibility(View.VISIBLE);
                        ForumProfileFragment.this.emptyView.setVisibility(View.GONE);
                    } else {
                        // Data with every field null and no usable extra stats is shown the same
                        // way as a failure.
                        ForumProfileFragment.this.statsCard.setVisibility(View.GONE);
                        ForumProfileFragment.this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
                // The progress bar fades out after failures and successes alike.
                ForumProfileFragment.this.fadeOutProgress();
            }
        }
    }

    /**
     * A list card whose header shows the avatar and title and whose list holds one row per stat.
     */
    private class StatsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;
        private List<Smiley> rows;

        /**
         * avatarUrl is filled by initCardHeader. A null or empty value means the theme's default
         * avatar is shown.
         */
        private class ProfileHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {
            String avatarUrl;

            public ProfileHeaderCard(Context context) {
                super(context, R.layout.forum_profile_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (simpleDraweeView != null) {
                        try {
                            if (TextUtils.isEmpty(this.avatarUrl)) {
                                if (ForumProfileFragment.this.app.themeManager.isDarkTheme()) {
                                    // Passing the old controller lets Fresco reuse the view's
                                    // current controller where it can.
                                    simpleDraweeView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false)
                                            .setOldController(simpleDraweeView.getController()).build());
                                } else {
                                    simpleDraweeView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false)
                                            .setOldController(simpleDraweeView.getController()).build());
                                }
                            } else {
                                simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setUri(Uri.parse(this.avatarUrl)).setAutoPlayAnimations(false)
                                        .setOldController(simpleDraweeView.getController()).build());
                            }
                        } catch (Exception ex) {
                            // A bad URI or a loading error is only logged, and the title below is
                            // still set.
                            ErrorLogger.logException(ex);
                        }
                    }
                    TextView tv = (TextView) view.findViewById(R.id.card_header_title);
                    if (tv != null) {
                        // mTitle is the title set through setTitle in initCardHeader. Its color
                        // follows the theme.
                        tv.setText(this.mTitle);
                        if (ForumProfileFragment.this.app.themeManager.isDarkTheme()) {
                            tv.setTextColor(ForumProfileFragment.this.app.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            tv.setTextColor(ForumProfileFragment.this.app.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        private class StatsRow extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            int iconRes;
            String label;
            String value;

            public StatsRow(it.gmariotti.cardslib.library.internal.Card parentCard) {
                // Each row gets its own click listener when it is constructed.
                super(parentCard);
                setupClickListener();
            }

            // Shows the full value, which the row may display shortened
            private void setupClickListener() {
                setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position,
                            it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject item) {
                        // The item is cast to StatsRow, so the list may hold only StatsRow
                        // objects. initChildren adds nothing else.
                        Toast.makeText(ForumProfileFragment.this.app, ((StatsRow) item).value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public StatsCard(Context context) {
            super(context);
        }

        public void setRows(List<Smiley> rows) {
            this.rows = rows;
            // Rows must be stored before init(), because building the children iterates this.rows.
            init();
        }

        @Override
        public void initCard() {
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme, in the same way as the fragment layout.
            if (ForumProfileFragment.this.app.themeManager.isDarkTheme()) {
                return R.layout.forum_profile_cardwithlist_item_dark;
            }
            return R.layout.forum_profile_cardwithlist_item_light;
        }

        @Override
        public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            ProfileHeaderCard header = new ProfileHeaderCard(getContext());
            // Falls back to the generic info string when no profile is loaded or its info title is
            // empty.
            if (!(ForumProfileFragment.this.profileData == null || TextUtils.isEmpty(ForumProfileFragment.this.profileData.infoTitle))) {
                header.setTitle(ForumProfileFragment.this.profileData.infoTitle);
            } else {
                header.setTitle(ForumProfileFragment.this.getString(R.string.info));
            }
            // An empty avatar URL is turned into null. Either way, the header then shows the
            // default avatar.
            if (ForumProfileFragment.this.profileData == null || TextUtils.isEmpty(ForumProfileFragment.this.profileData.avatarUrl)) {
                header.avatarUrl = null;
            } else {
                header.avatarUrl = ForumProfileFragment.this.profileData.avatarUrl;
            }
            return header;
        }

        @Override
        public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            this.items = new ArrayList();
            for (Smiley row : this.rows) {
                StatsRow statsRow = new StatsRow(this);
                statsRow.label = row.label;
                statsRow.value = row.value;
                // Every row gets the same outline label icon.
                statsRow.iconRes = R.drawable.label_variant_outline;
                this.items.add(statsRow);
            }
            return this.items;
        }

        @Override
        public View setupChildView(int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject listItem, View convertView, ViewGroup parent) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            StatsRow row = (StatsRow) listItem;
            label.setText(row.label);
            // Values longer than 20 characters are cut to their first 19 characters plus three
            // dots. A 25-character value shows as 22 characters, while a 20-character value is
            // shown whole. Tapping the row toasts the full text.
            if (row.value.length() > 20) {
                value.setText(row.value.substring(0, 19) + "...");
            } else {
                value.setText(row.value);
            }
            icon.setImageResource(row.iconRes);
            // Tints the icon with the value's text color, so it matches whichever themed row
            // layout was inflated.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }
    }
}
