package app.dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;

/** Lets MainActivity route Back into the child screens of the fragment that registered it. */
public class MainActivityCallback {
    public final Fragment fragment;

    /**
     * Only the fragment is kept; activity is not stored.
     */
    public MainActivityCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Pops the back stack of the fragment on screen; false when it is not shown or has nothing to pop. */
    public boolean onBackPressed() {
        // A hidden fragment lets MainActivity handle Back itself.
        if (!fragment.isVisible()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        // The pop runs later on the main thread, so true is returned before it happens.
        manager.popBackStack();
        return true;
    }
}
