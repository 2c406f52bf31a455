package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** An Explore page (channels); the first commit does not show its content. */
public class ChannelFragment extends Fragment {
}
