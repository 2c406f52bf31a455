package com.wellaren.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.forza.sasol.R;

import app.forum.ForumMessageTabsFragment;

/** Private messages: one tab per message box. */
public class ForumMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumMessageTabsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_new_message, Menu.NONE, R.string.new_message);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_message) {
            Intent intent = new Intent(this, ForumNewMessageActivity.class);
            intent.putExtra("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
