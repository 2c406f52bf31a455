// Small own replacement of cardslib's LinearListView (it.gmariotti.cardslib): a vertical list of rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
