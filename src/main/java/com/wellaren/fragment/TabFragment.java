package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** An Explore page (tabs). */
public class TabFragment extends Fragment {
}
