/*
 * Hosts the forum topic list as a child fragment. The module id and display mode read from the
 * arguments in onCreateView are passed on to a ForumTopicFragment, which is added once after the
 * host's activity is created. Menu visibility set on the host is forwarded to that child. Becoming
 * visible inside a MainActivity also installs a MainActivityCallback bound to this fragment.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ViewModes;
import com.forza.sasol.R;

import app.dialog.MainActivityCallback;

public class ForumTopicHostFragment extends Fragment {

    public ApplicationContext appContext;

    public ViewModes.DisplayMode displayMode;
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The transaction is posted to the current thread's looper instead of running inline, so
        // it happens after the current callback returns. The isAdded check covers a host that was
        // removed in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                // The tag lookup stops a restored or earlier child from being added a second time.
                if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
                    Fragment fragment = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    args.putLong("ARG_MODULE_ID", getModuleId(ForumTopicHostFragment.this));
                    args.putSerializable("ARG_DISPLAY_MODE", getDisplayMode(ForumTopicHostFragment.this));
                    fragment.setArguments(args);
                    fragment.setRetainInstance(true);
                    fragment.setMenuVisibility(isMenuVisible());
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            }

        }, 0);


    }

    public static ViewModes.DisplayMode getDisplayMode(ForumTopicHostFragment forumTopicHostFragment) {
        return forumTopicHostFragment.displayMode;
    }

    public static long getModuleId(ForumTopicHostFragment forumTopicHostFragment) {
        return forumTopicHostFragment.moduleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needs an attached activity, and its application object must be an ApplicationContext or
        // the cast throws.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set with both keys. If no arguments bundle was set, this throws.
        final Bundle args = this.getArguments();
        moduleId = args.getLong("ARG_MODULE_ID");
        displayMode = (ViewModes.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

        final View view = inflater.inflate(R.layout.forum_topic_root, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Only the page in front shows its list's menu
        Fragment topics = isAdded() ? getChildFragmentManager().findFragmentByTag("ForumTopicFragment") : null;
        // setMenuVisibility can run before the fragment is attached, so the child is only looked
        // up once it is added.
        if (topics != null) {
            topics.setMenuVisibility(menuVisible);
        }
        // Only becoming visible installs a callback. Hiding leaves the activity's current callback
        // as it is.
        if (menuVisible && getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.setCallback(new MainActivityCallback(activity, this));
            }
        }
    }
}
