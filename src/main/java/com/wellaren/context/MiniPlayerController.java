package com.wellaren.context;

import android.view.View;

/** Shows and hides the mini player bar (the view MainActivity hands it). */
public class MiniPlayerController {
    public View view;

    /**
     * Does nothing until a view is assigned.
     */
    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (view != null) {
            // GONE also frees the bar's layout space.
            view.setVisibility(View.GONE);
        }
    }
}
