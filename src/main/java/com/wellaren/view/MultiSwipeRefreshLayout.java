/*
 * A pull-to-refresh layout that allows the pull as soon as one shown child from a chosen set sits
 * at its top.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts only when none of the given (visible) children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the ids at call time, so they must already be inflated inside this layout; an id
     * not found leaves a null entry, which is skipped.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null) {
            for (View view : swipeableChildren) {
                // One shown child that is already at its top is enough to allow the pull.
                if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                    return false;
                }
            }
            // With an empty set, or every shown child able to scroll up, the pull never starts.
            return true;
        }
        return super.canChildScrollUp();
    }
}
