package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** The Podcasts page of Downloads; the first commit does not show its content. */
public class FeedItemFragment extends Fragment {
}
