package com.wellaren.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.forza.sasol.R;

import app.forum.ForumConversationBoxFragment;
import app.forum.ForumConversationFragment;

/** The conversation box list; a click shows that conversation's pages. */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "box").commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_CONVERSATION_ID", conversationId);
        Fragment fragment = new ForumConversationFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the list starts the new-conversation screen through this activity
        Fragment box = getSupportFragmentManager().findFragmentByTag("box");
        if (requestCode == 8 && box != null) {
            box.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
