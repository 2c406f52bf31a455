/*
 * Shows a forum module's members as a list that loads page by page, and opens a person's profile
 * when their row is tapped. onActivityCreated binds the views and either starts LoadPeopleTask or
 * reattaches the adapter left by an earlier finished load. Each task asks forumManager for page +
 * 1 with pageSize entries; on success, page advances and the rows are put into a new PeopleAdapter
 * or appended to the existing one. The scroll listener, the refresh item and the task share page,
 * hasMore, loading and loadTask: reaching the footer starts the next page, and refresh resets
 * these fields and reloads from page 0.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.forza.sasol.R;

import java.util.List;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import model.ForumSession;
import model.PeopleResponse;
import model.PersonItem;
import util.ColorUtils;
import util.ErrorLogger;
import app.ads.ForumApi;
import helper.IconTinter;

public class ForumPeopleFragment extends Fragment {
 
    /**
     * The key used both for the incoming argument and for the extra passed to the profile screen.
     */
    private static final String ARG_MODULE_ID = "ARG_MODULE_ID";

    public ApplicationContext appContext;
    public ForumSession       session;
    public long               moduleId;

    /**
     * Index of the last page loaded, or -1 before any; the next request asks for page + 1. For
     * example, the first load requests page 0 and on success sets page to 0.
     */
    public int     page        = -1;
    public int     pageSize    = 20;
    /**
     * Cleared once a page returns fewer than pageSize entries; this stops scroll-triggered loads
     * and removes the footer.
     */
    public boolean hasMore     = true;
    /**
     * True from onPreExecute until the result is handled, so the scroll listener does not start a
     * second load in the meantime.
     */
    public boolean loading     = false;

    public ListView           listView;
    public TextView           emptyView;
    public PeopleAdapter      adapter;
    public LoadPeopleTask     loadTask;
    /**
     * The loading row appended to the list while more pages may exist.
     */
    public View               footerView;

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Views are looked up here rather than in onViewCreated. All setup is inside one try, so a
        // failure is logged and the rest of the setup is skipped.
        View view = getView();

        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Bundle args     = getArguments();
            moduleId        = args.getLong(ARG_MODULE_ID);
            session         = appContext.forumManager.getSession(moduleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, final int pos, long id) {
                    openProfile(pos);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Loads the next page only when the last visible item is the last item, counting
                // the footer. For example, 20 rows plus the footer give total 21; with first 12
                // and visible 9, 12 + 9 = 21, so page 1 starts. No further pages, an ongoing load,
                // or a missing or unfinished task blocks it.
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    if (!hasMore
                            || visible <= 0
                            || total <= 0
                            || (first + visible != total)
                            || loading
                            || loadTask == null
                            || loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                        return;
                    }
                    loadTask = new LoadPeopleTask();
                    loadTask.execute();
                }
            });

            // The footer is added before any setAdapter call below, and it is marked not
            // selectable so it takes no clicks.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A finished task from an earlier view means the data may already be in adapter, so it
            // is reattached and either the list or the empty view is shown. A task that is still
            // running is left alone, because its onPostExecute sets the adapter.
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
                // No task has run for this fragment yet, so loading starts from page 0.
                loadTask = new LoadPeopleTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and the refresh item are not called for this fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_people_option_menu, menu);
        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            // The refresh icon is tinted white when white is the contrast color for the action bar
            // background, and grey otherwise.
            int textColor = ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
            if (textColor == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_people, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The click is ignored while a load is running, so refresh does not start a second
                // fetch next to it.
                if ((loadTask == null ||
                        (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED))) {

                    // The existing adapter is emptied but kept, so the next load sees a non-null
                    // adapter and appends into the cleared list.
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Resetting page makes the next request -1 + 1 = 0, and resetting hasMore
                    // allows paging again.
                    page = -1;
                    hasMore = true;
                    // The footer may have been removed when the last page arrived, so it is added
                    // back only when absent, to avoid a duplicate.
                    if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
                    loadTask = new LoadPeopleTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        // Refresh stays enabled on every menu rebuild; it is onOptionsItemSelected that ignores it
        // while a load runs.
        menuRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Sets the bar to GONE after the fade, since the animation alone does not change its
     * visibility and it would reappear afterwards.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;
        public FadeOutListener(ProgressBar progressBar) {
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
            // Skipped when the view is gone, because the task may finish after the view is
            // destroyed.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void showProgressBar() {
        try {
            // Any failure to find the bar is logged instead of thrown.
            ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**********************************************************/
    // ADAPTERS
    /**********************************************************/
    public class PeopleAdapter extends ArrayAdapter {

        public ApplicationContext      appContext;
        public List                    items;
        /**
         * The row layout inflated in getView, picked by theme when the adapter is built; the
         * resource given to the superclass is not used for rows because getView is overridden.
         */
        public int                     layoutRes;
        public LayoutInflater          inflater;

        public PeopleAdapter(Context context, int resource, List objects, int layoutRes) {
            super(context, resource, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            this.layoutRes = layoutRes;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View converView, ViewGroup parent) {
            PersonViewHolder viewHolder = null;
            try {
                // View-holder reuse: a new row caches its child views in a holder stored as its
                // tag, and a recycled row gets its holder back from the tag.
                if (converView == null) {
                    converView      = inflater.inflate(layoutRes, null, false);
                    viewHolder      = new PersonViewHolder();
                    viewHolder.nameView = (TextView) converView.findViewById(R.id.user_name);
                    viewHolder.bioView = (TextView) converView.findViewById(R.id.display_text);
                    viewHolder.avatarView = (SimpleDraweeView) converView.findViewById(R.id.icon_url);
                    converView.setTag(viewHolder);
                } else {
                    viewHolder = (PersonViewHolder) converView.getTag();
                }

                // Avatar
                PersonItem item = (PersonItem) items.get(position);
                // A non-empty URL loads through Fresco, passing the old controller so the recycled
                // view reuses it. Otherwise the theme's default avatar is set, which also replaces
                // an image left over from a recycled row.
                if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                    Uri uri     = Uri.parse(item.avatarUrl);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
                            .setOldController(viewHolder.avatarView.getController()).build();
                    viewHolder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Colors
                if (appContext.themeManager.isDarkTheme()) {
                    viewHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.bioView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.bioView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Username
                String userName = null;
                // The display name is preferred and the user name is the fallback; with neither,
                // the name line is hidden rather than left showing a recycled row's text.
                if (item.displayName != null && item.displayName.length() > 0) {
                    userName = item.displayName;
                } else if (item.userName != null && item.userName.length() > 0) {
                    userName = item.userName;
                }
                if (userName != null && userName.length() > 0) {
                    viewHolder.nameView.setVisibility(View.VISIBLE);
                    viewHolder.nameView.setText(userName);
                } else {
                    viewHolder.nameView.setVisibility(View.GONE);
                }

                // Bio
                if (item.bio != null && item.bio.length() > 0) {
                    viewHolder.bioView.setVisibility(View.VISIBLE);
                    viewHolder.bioView.setText(item.bio);
                } else {
                    // Hidden when empty, so a recycled row does not keep another person's bio.
                    viewHolder.bioView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // An error while binding is logged, and the row is returned as far as it was
                // filled.
                ErrorLogger.logException(ex);
            }
            return converView;
        }

    }

    /**
     * pos comes from the list click. The list has no header and its footer is not selectable, so
     * pos indexes adapter directly. The profile screen receives the module id, user name and user
     * id; Error is caught as well as Exception, so a failed launch is only logged.
     */
    public final void openProfile(int pos) {
        PersonItem item = (PersonItem) adapter.getItem(pos);
        try {
            Intent intent = new Intent(appContext, ForumProfileActivity.class);
            intent.putExtra(ARG_MODULE_ID, moduleId);
            intent.putExtra("ARG_USER_NAME", item.userName);
            intent.putExtra("ARG_USER_ID", item.userId);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /***************************************************************/
    // ASYNC TASKS
    /***************************************************************/
    public class LoadPeopleTask extends AsyncTask<Void, Void, ForumApi.ForumLoadResult> {

        @Override
        public ForumApi.ForumLoadResult doInBackground(Void... params) {
            return fetchPeople(params);
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the fetch. The full progress bar shows only when the
            // list is empty; later pages rely on the footer row.
            emptyView.setVisibility(View.GONE);
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public void onProgressUpdate(Void... progress) {
            reportProgress(progress);
        }

        @Override
        public void onPostExecute(ForumApi.ForumLoadResult result) {
            onPeopleLoaded(result);
        }

        public ForumApi.ForumLoadResult fetchPeople(Void... unused) {
            ForumApi.ForumLoadResult result = null;
            try {
                // page is read on the worker thread. It changes only in onPeopleLoaded and in the
                // refresh action, and neither runs while this task is active.
                int pageIndex = page + 1;
                result = appContext.forumManager.fetchPeople(moduleId, pageIndex, pageSize);
            } catch (Exception ex) {
                // A thrown exception leaves result null, which is handled as a failure.
                ErrorLogger.logException(ex);
            }
            return result;
        }

        public void onPeopleLoaded(ForumApi.ForumLoadResult result) {
            if (!isAdded()) {
                // loads again when the list is shown again
                loading = false;
                loadTask = null;
                return;
            }

            // Success needs a non-null people list; an empty list still counts and advances page.
            if (result != null && result.success && result.data != null
                    && ((PeopleResponse) result.data).people != null
                    && ((PeopleResponse) result.data).people.size() >= 0) {
                // page advances only here, so a failed request leaves it unchanged and the same
                // page is requested next time.
                page++;
                // The first successful load creates the adapter around the returned list with the
                // theme's card layout; later loads append to it.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new PeopleAdapter(appContext, R.layout.forum_people, ((PeopleResponse) result.data).people, R.layout.forum_people_card_dark);
                    } else {
                        adapter = new PeopleAdapter(appContext, R.layout.forum_people, ((PeopleResponse) result.data).people, R.layout.forum_people_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(((PeopleResponse) result.data).people);
                    // A list view rebuilt while this task ran has no adapter yet, so it is
                    // attached here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
                // A short page marks the end. For example, with pageSize 20 and pages of 20 then 7
                // entries, the second page sets hasMore to false and removes the footer. If the
                // total is exactly 20, one more request that returns 0 entries ends the paging.
                if (((PeopleResponse) result.data).people.size() < pageSize) {
                    hasMore = false;
                }
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }
                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Page 0 is the first page, including after a refresh, so the list moves to its
                // top.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                hideProgressAnimated();
            } else {
                // On failure, rows already loaded stay visible, and the empty view shows only when
                // there are none. Clearing loading lets a scroll retry the same page.
                listView.setVisibility(adapter != null && adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                loading = false;
                
                // A non-empty message from the result takes priority over the generic error text.
                String errorMessage = "";
                if (result != null 
                        && result.errorMessage != null
                        && result.errorMessage.length() > 0) 
                {
                    errorMessage = result.errorMessage;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }

            // Runs on both branches, so the progress bar fades after success or failure.
            hideProgressAnimated();
        }

        public void reportProgress(Void... progress) {
        }
    }

    /**************************************************************************/
    // HOLDERS
    /**************************************************************************/
    public class PersonViewHolder {
        /**
         * Caches a row's child views so that getView skips repeated lookups on recycled rows.
         */
        public SimpleDraweeView avatarView;
        public TextView nameView;
        public TextView bioView;
    }
}
