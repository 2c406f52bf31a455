package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.ForumSettingsFragment;

/** Per-forum settings: hosts ForumSettingsFragment (a framework PreferenceFragment) with the ARG_MODULE_ID extra. */
public class ForumSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ForumSettingsFragment fragment = new ForumSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
