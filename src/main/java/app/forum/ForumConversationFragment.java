/*
 * Shows one forum conversation as swipeable pages of posts, with one child fragment per page
 * inside a pager and an underline indicator beneath it. onCreate reads the position, module id and
 * conversation id from the arguments, takes the conversation itself from shared forum state, and
 * derives pageCount from its reply count and the preferred page size. The nested adapter builds
 * each page from pageCount, pageSize, moduleId and conversationId. A reply result raises the reply
 * count, recomputes pageCount and has the adapter rebuild its pages, and each page change records
 * the position, logs a page view and rebuilds the options menu.
 */
package app.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.home.TabPageTransformer;
import model.ConversationItem;
import model.ForumSession;
import helper.IconTinter;
import util.ColorUtils;
import util.ErrorLogger;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ViewModes;
import com.wellaren.data.Module;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.forza.sasol.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

/**
 * Page-change callbacks reach this class through the indicator, which registers it at
 * setOnPageChangeListener, rather than through the pager directly.
 */
public class ForumConversationFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Starts as the argument index and is overwritten by trackPosition on every page selection.
     */
    public int position;
    public Long moduleId;
    public Module module;
    public ForumSession session;
    public String conversationId;
    public ConversationItem conversation;
    /**
     * The default of 10 is replaced in onCreate by the stored preference, and every page-count
     * division uses that preference value.
     */
    public int pageSize = 10;
    /**
     * Number of pager pages. It is 0 when there is no current conversation, which leaves the
     * adapter empty.
     */
    public int pageCount;
    public ApplicationContext appContext;
    public RtlViewPager pager;
    public ConversationPagerAdapter pagerAdapter;
    public UnderlinePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        position = getArguments().getInt("ARG_POSITION");
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        module = appContext.dataManager.getModule(moduleId);
        session = appContext.forumManager.getSession(moduleId);
        conversationId = getArguments().getString("ARG_CONVERSATION_ID");
        // The conversation comes from shared state, not from conversationId; the id is only passed
        // on to page fragments and the reply screen.
        conversation = appContext.forumState.currentConversation;
        pageSize = appContext.preferences.getForumPageSize();

        // Integer division plus one, so 25 replies with a page size of 10 give 25/10 = 2, plus 1,
        // for 3 pages; 20 replies also give 3.
        if (conversation != null)
            pageCount = (conversation.replyCount / pageSize) + 1;
        else
            pageCount = 0;

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view gets no layout params from the container.
        return inflater.inflate(R.layout.forum_conversation, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6) {
            // Both request codes are handled the same way, and a result code of 1 counts as
            // exactly one new reply.
            if (resultCode == 1) {
                if (conversation != null) {
                    // Counting the reply locally keeps the page count current without reloading
                    // the conversation; going from 29 to 30 replies with a page size of 10 moves
                    // from 3 to 4 pages.
                    conversation.replyCount++;
                    pageCount = (conversation.replyCount / pageSize) + 1;
                }
                else
                    pageCount = 0;

                // The adapter is null until onViewCreated has run, and because getItemPosition
                // returns POSITION_NONE, this call recreates every page.
                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 9) {
            if (resultCode == 1) {
                if (conversation != null) {
                    conversation.replyCount++;
                    pageCount = (conversation.replyCount / pageSize) + 1;
                }
                else
                    pageCount = 0;

                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forum_conversation_option_menu, menu);
        try {

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuReply = menu.findItem(R.id.menu_reply);

            // White icons are used when the contrast colour for the theme's action bar background
            // is white, and grey ones otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.white);
                menuReply.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuReply, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.grey600);
                menuReply.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuReply, R.color.grey600);
            }

            // Reply is hidden for closed conversations. Any exception in this block is logged, and
            // the remaining icon and visibility steps are skipped.
            if (conversation.isClosed)
                menuReply.setVisible(false);
            else
                menuReply.setVisible(true);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.menu_go_to:
                    showPageSelector();
                    break;
                case R.id.menu_refresh:
                    // Refresh works only by forcing the adapter to recreate every page fragment.
                    if (pagerAdapter != null)
                        pagerAdapter.notifyDataSetChanged();
                    break;
                case R.id.menu_reply:
                    // A signed-in user gets the composer with request code 9. Otherwise the
                    // sign-in screen is started from the application context with no result, so
                    // the user must choose reply again afterwards.
                    if (session.isSignedIn()) {
                        Intent i = new Intent(appContext, ForumNewConversationActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        i.putExtra("ARG_CONVERSATION_ID", conversationId);
                        startActivityForResult(i, 9);
                    } else {
                        Intent i = new Intent(appContext, ForumSignInActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(i);
                    }
                    break;
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Always returns the superclass result, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The title and view mode are reapplied on each resume so they match this conversation
            // again after returning from another screen.
            setMenuVisibility(true);

            applyTitleStyle();

            appContext.viewModeManager.setCurrentView(ViewModes.FeedViewMode.FeedArticleView);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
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
    public void onViewCreated(View v, Bundle savedInstanceState) {
        pager = (RtlViewPager) getView().findViewById(R.id.pager);
        pager.setPageTransformer(true, new TabPageTransformer());
        // The adapter survives view recreation and is only rebound to the new pager.
        if (pagerAdapter == null)
            pagerAdapter = new ConversationPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // The argument position is applied first, then a saved page overrides it. trackPosition
        // records only the argument position.
        pager.setCurrentItem(position);
        trackPosition(position);
        if (savedInstanceState != null){
            pager.setCurrentItem(savedInstanceState.getInt("pageItem", 0));
        }

        pageIndicator = (UnderlinePageIndicator) getView().findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        // Thumb width is given in the indicator's own units.
        pageIndicator.setThumbWidth(130);
        pageIndicator.setCurrentItem(position);
        pageIndicator.setOnPageChangeListener(this);
        pageIndicator.setSelectedColor(getResources().getColor(R.color.underline_page_indicator));

        ActionBar ab = (((AppCompatActivity) getActivity()).getSupportActionBar());
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int page, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        // Invalidating the menu makes onCreateOptionsMenu run again, refreshing icon tints and
        // reply visibility.
        trackPosition(page);
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    public void goToFirstPage() {
        if (pager.getCurrentItem() != 0)
            pager.setCurrentItem(0);
    }

    public void goToLastPage() {
        // Last and next stop at index pageCount - 1, and first and previous stop at 0.
        if (pager.getCurrentItem() != pageCount - 1)
            pager.setCurrentItem(pageCount - 1);
    }

    public void goToNextPage() {
        if (pager.getCurrentItem() != pageCount - 1)
            pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void goToPreviousPage() {
        if (pager.getCurrentItem() != 0)
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    public void showPageSelector() {
        try {
            ArrayList<String> pageList = new ArrayList<String>();
            // Recomputed from the current reply count. Labels number items 1 through replyCount +
            // 1, so 25 replies with a size of 10 give "1-10", "11-20" and "21-26".
            int max = (conversation.replyCount / pageSize) + 1;

            for (int i = 0; i < max; i++) {
                int start = (i * pageSize) + 1;
                int end = pageSize * (i + 1);

                // With 20 replies and a size of 10, the third entry starts at 21 with end 30,
                // which is capped to 21.
                if (end > conversation.replyCount + 1)
                    end = conversation.replyCount + 1;

                String page = getResources().getString(R.string.page) + " " + (i + 1) + " (" + start + "-" + end + ")";
                pageList.add(page);
            }

            CharSequence[] items = pageList.toArray(new CharSequence[pageList.size()]);

            // The current page is preselected, and picking an entry jumps there and closes the
            // dialog.
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, pager.getCurrentItem(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    pager.setCurrentItem(i);
                                    dialogInterface.dismiss();
                                }
                            }).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void applyTitleStyle() {
        try {
            // Here the theme colour field is parsed as a colour string, and the contrast colour
            // spans the whole title. On any failure the exception is logged and the previous title
            // stays.
            SpannableString t = new SpannableString(appContext.forumState.currentConversation.title);
            t.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            (((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle(t);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "pageItem" and read back in onViewCreated when the view is recreated.
        outState.putInt("pageItem", pager.getCurrentItem());
    }

    private void trackPosition(int page) {
        try {
            // Position is stored before the analytics call, so a tracking failure does not lose
            // it.
            position = page;
            // Every page change logs the same fixed name, with no page number.
            appContext.analytics.trackPageView("ForumThread");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public class ConversationPagerAdapter extends FragmentStatePagerAdapter {

        public ConversationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getItemPosition(Object object) {
            // Reporting every page as gone makes each notifyDataSetChanged destroy and recreate
            // all pages, which is how refreshes and new replies reach them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Read live from the outer field, so a recomputed pageCount takes effect on the next
            // notify.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its index, the page size and both ids, and so can work out which
            // posts to load.
            ForumConversationPageFragment f = new ForumConversationPageFragment();
            f.setPageSize(pageSize);
            f.setPage(position);
            f.setModuleId(moduleId);
            f.setConversationId(conversationId);

            return f;
        }

    }
}
