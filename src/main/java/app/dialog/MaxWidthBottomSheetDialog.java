package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.forza.sasol.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Limits the bottom sheet's width to the shorter screen side and to the
 * menu_bottom_sheet_max_width dimension.
 */
public class MaxWidthBottomSheetDialog extends BottomSheetDialog {
    // Bottom sheet dialog whose width is limited to the smaller screen side
    // and to the menu_bottom_sheet_max_width dimension.
    public MaxWidthBottomSheetDialog(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain display dimensions
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // Takes the shorter screen side so the width is the same in portrait and landscape;
        // 1080x2340 gives 1080.
        int smallerWidthDisplayMetrics = width <= height ? width : height;
        int maxWidthFromResources = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_max_width);
        // The resource dimension caps it further; a 600 px maximum on that screen gives 600.
        smallerWidthDisplayMetrics = maxWidthFromResources <= smallerWidthDisplayMetrics ? maxWidthFromResources : smallerWidthDisplayMetrics;
        // A zero result, for example from a zero dimension, would give a zero-width window, so it
        // falls back to full width.
        if (smallerWidthDisplayMetrics <= 0) smallerWidthDisplayMetrics = WindowManager.LayoutParams.MATCH_PARENT;

        // Apply the limited width; the height fills the parent.
        getWindow().setLayout(smallerWidthDisplayMetrics, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
