package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** An Explore page (tabs); the first commit does not show its content. */
public class TabFragment extends Fragment {
}
