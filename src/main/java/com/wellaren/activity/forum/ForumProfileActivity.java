package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.ForumPagerFragment;
import app.forum.ForumProfileTabsFragment;
import app.forum.ForumTopicFragment;

/** A member's profile with its Started-by and Replies tabs; a topic opens here as in the topic lists. */
public class ForumProfileActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumProfileTabsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ForumPagerFragment.newInstance(moduleId)).addToBackStack(null).commit();
    }
}
