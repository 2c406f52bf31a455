package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** The Podcasts page of Downloads. */
public class FeedItemFragment extends Fragment {
}
