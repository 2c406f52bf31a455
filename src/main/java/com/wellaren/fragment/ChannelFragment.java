package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** An Explore page (channels). */
public class ChannelFragment extends Fragment {
}
