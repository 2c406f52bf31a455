package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.forza.sasol.R;
import com.wellaren.context.ViewModes;

import app.forum.ForumPagerFragment;
import app.forum.ForumTopicFragment;

/** Search results (extras ARG_MODULE_ID, ARG_SEARCH_QUERY): a topic list in Search mode; its search view searches again. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", ViewModes.DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.search_frame, fragment, "ForumTopicFragment").commitNow();
        }
        SearchView searchView = findViewById(R.id.search_view);
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener((ForumTopicFragment) getSupportFragmentManager().findFragmentByTag("ForumTopicFragment"));
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_frame, ForumPagerFragment.newInstance(moduleId)).addToBackStack(null).commit();
    }
}
