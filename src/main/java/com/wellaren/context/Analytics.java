package com.wellaren.context;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Records the screens the user opens (kept in memory and logged). */
public class Analytics {
    public final List<String> pageViews = new ArrayList<>();

    public void trackPageView(String page) {
        pageViews.add(page);
        Log.i("Analytics", "page view: " + page);
    }
}
