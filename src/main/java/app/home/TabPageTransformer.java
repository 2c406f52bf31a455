package app.home;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Fades the pages out as they slide away. */
public class TabPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position) / 2f));
    }
}
