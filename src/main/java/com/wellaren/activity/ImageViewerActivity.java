package com.wellaren.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.forza.sasol.R;

import java.util.ArrayList;

import app.home.ImageViewerFragment;

/** Full-screen images: one ImageViewerFragment page per link of IMAGE_LINKS, opened at SELECTED_POSITION. */
public class ImageViewerActivity extends AppCompatActivity {
    public ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpager);
        setTitle(getIntent().getStringExtra("SHARE_TITLE"));
        final ArrayList<String> links = getIntent().getStringArrayListExtra("IMAGE_LINKS");
        final String cookieDomain = getIntent().getStringExtra("COOKIE_DOMAIN");
        final String cookieString = getIntent().getStringExtra("COOKIE_STRING");
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return links.size();
            }

            @Override
            public Fragment getItem(int position) {
                ImageViewerFragment fragment = new ImageViewerFragment();
                Bundle args = new Bundle();
                args.putString("IMAGE_LINK", links.get(position));
                args.putString("COOKIE_DOMAIN", cookieDomain);
                args.putString("COOKIE_STRING", cookieString);
                fragment.setArguments(args);
                return fragment;
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("SELECTED_POSITION", 0));
    }
}
