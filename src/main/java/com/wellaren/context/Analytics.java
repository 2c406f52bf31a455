package com.wellaren.context;

import android.util.Log;

/** Records the screens the user opens (in the log). */
public class Analytics {
    public void trackPageView(String page) {
        Log.i("Analytics", "page view: " + page);
    }
}
