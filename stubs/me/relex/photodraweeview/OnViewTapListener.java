// Small own replacement of PhotoDraweeView's tap listener (me.relex.photodraweeview).
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
