package app.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.forza.sasol.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.context.ApplicationContext;

import app.model.ForumConfig;

/** The pages of posts of the topic held in forumState.config, one ForumThreadFragment per page (arg ARG_MODULE_ID). */
public class ForumPagerFragment extends Fragment {
    public ApplicationContext appContext;
    public Long moduleId;
    public int postsPerPage;
    /** Pages shown; counted again on refresh, as the pages' loads update the topic's postCount. */
    public int pageCount;
    public ViewPager pager;

    public static ForumPagerFragment newInstance(Long moduleId) {
        ForumPagerFragment fragment = new ForumPagerFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // Read once per fragment. It is the divisor in countPages, so it must be positive.
        postsPerPage = appContext.preferences.getForumPageSize();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = (ViewPager) inflater.inflate(R.layout.viewpager, container, false);
        pageCount = countPages();
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return pageCount;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Read when each page is built, not when the adapter is made, so pages rebuilt
                // after refresh() use the current topic.
                ForumConfig topic = appContext.forumState.config;
                ForumThreadFragment page = new ForumThreadFragment();
                page.setModuleId(moduleId);
                page.setCurrentPage(position);
                page.setPostsPerPage(postsPerPage);
                page.setForumId(topic.forumId);
                page.setTopicId(topic.topicId);
                return page;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Makes notifyDataSetChanged() drop and rebuild every page, which is how refresh()
                // reloads them all.
                return PagerAdapter.POSITION_NONE;
            }
        });
        showTitle();
        return pager;
    }

    /** From the topic's postCount, or from its replyCount (as in a topic list) before a page has loaded. */
    public int countPages() {
        ForumConfig topic = appContext.forumState.config;
        int posts = topic.postCount > 0 ? topic.postCount : topic.replyCount + 1;
        // With 20 per page, 41 posts give 40 / 20 + 1 = 3 pages. 0 posts still give 1 page, so the
        // pager is never empty.
        return Math.max(0, posts - 1) / postsPerPage + 1;
    }

    public void showTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(appContext.forumState.config.title);
    }

    public void goToFirstPage() {
        pager.setCurrentItem(0);
    }

    public void goToPrevPage() {
        // ViewPager clamps the index to the valid range, so this and the next move are no-ops at
        // either end.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    public void goToNextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void goToLastPage() {
        pager.setCurrentItem(pageCount - 1);
    }

    public void showGoToPageDialog() {
        String[] pages = new String[pageCount];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = String.valueOf(i + 1);
        }
        new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.go_to_page)
                .setItems(pages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pager.setCurrentItem(which);
                    }
                }).show();
    }

    /** Reloads every page and the title. */
    public void refresh() {
        pageCount = countPages();
        pager.getAdapter().notifyDataSetChanged();
        showTitle();
    }

    /** Result 1 of ForumReplyPostActivity: a new post goes to the last page, an edit stays. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6 && resultCode == 1) {
            boolean isEdit = data != null && data.getBooleanExtra("ARG_IS_EDIT_MODE", false);
            if (!isEdit) {
                // Counted before refresh() so countPages already includes the new post. With 20
                // per page, 20 posts give 1 page and 21 give 2.
                appContext.forumState.config.postCount++;
            }
            refresh();
            if (!isEdit) {
                // Must come after refresh(), so pageCount already holds the page the new post
                // landed on.
                goToLastPage();
            }
        }
    }
}
