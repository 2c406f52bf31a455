/*
 * Shows a bottom sheet menu that is as wide as the shorter screen edge, capped by a dimension
 * resource, and that opens fully expanded. onCreateDialog builds the dialog and makes its window
 * unfocusable, copying the activity's system UI visibility onto it. The show listener then clears
 * that flag, expands the sheet and applies the final window size. Cancelling is reported through
 * the same dismiss listener that callers set.
 */
package app.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.wellaren.context.ApplicationContext;
import com.forza.sasol.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.dialog.MaxWidthBottomSheetDialog;

public class MenuBottomSheetFragment extends BottomSheetDialogFragment {

    public ApplicationContext appContext;
    public boolean           dimBehind = true;
    public DialogInterface.OnDismissListener dismissListener;

    public MenuBottomSheetFragment() {
    }

    // Keeps the dialog unfocusable while it is being shown so the activity's system UI visibility is kept
    public final void setNotFocusable(Dialog dialog) {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity()
                .getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * Clears the flag on the given dialog, but re-applies the layout through the fragment's own
     * dialog, so it only works once that dialog is attached and shown.
     */
    public final void clearNotFocusable(Dialog dialog) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogLight;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getContext().getApplicationContext();
        // Theme 0 here defers to the getTheme override, which supplies the light bottom sheet
        // style.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new MaxWidthBottomSheetDialog(getContext(), getTheme());
        // dimBehind is read only here, so it must be set before the dialog is created to have any
        // effect.
        if (dimBehind == false) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setNotFocusable(dialog);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // For example, 2340x1080 in landscape gives 1080, and a 600px max width then trims this to
        // 600. Portrait 1080x2340 gives the same result.
        int sheetWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
        int sheetMaxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_max_width);
        sheetWidth = sheetMaxWidth > sheetWidth ? sheetWidth : sheetMaxWidth;

        Window window = dialog.getWindow();
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // change the navigation bar color to match the sheet
        if (appContext.themeManager.isDarkTheme()) {
            // Colouring the navigation bar like the sheet makes it look continuous with the sheet;
            // the flag added above is needed for this colour to show.
            window.setNavigationBarColor(getResources().getColor(R.color.bottomsheet_background_dark));
        } else {
            window.setNavigationBarColor(getResources().getColor(R.color.bottomsheet_background_light));
        }
        // A final copy is needed because the anonymous listener below captures it.
        final int sheetLayoutWidth = sheetWidth;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                clearNotFocusable(dialog);
                BottomSheetBehavior bsb = BottomSheetBehavior.from(((FrameLayout) dialog.findViewById(R.id.design_bottom_sheet)));
                // With skipCollapsed set, dragging down hides the sheet instead of stopping at the
                // peek height.
                bsb.setSkipCollapsed(true);
                bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
                // A width of zero falls back to MATCH_PARENT, and the height always fills the
                // screen.
                dialog.getWindow().setLayout(sheetLayoutWidth > 0 ? sheetLayoutWidth : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().setCanceledOnTouchOutside(true);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
