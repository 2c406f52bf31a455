// Small own replacement of cardslib's CardHeader (it.gmariotti.cardslib), called members only.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        // Context is dropped here, unlike cardslib, which keeps it.
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /** Fills the header's inflated inner layout; the default shows nothing more. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
