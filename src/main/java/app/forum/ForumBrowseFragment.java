/*
 * Shows one level of a forum module's forum tree and opens the tapped entry as a deeper list or as
 * its topic list. The forums are fetched off the main thread through the forum manager's getForums
 * and filtered by parent. onItemClick later checks children against the session's cached forum
 * list. Every nested screen goes into the outermost browse fragment's child container, so Back
 * walks through the whole chain.
 */
package app.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.forza.sasol.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ViewModes;

import java.util.List;

import app.ads.ForumApi;
import app.dialog.MainActivityCallback;
import model.SubForum;

/**
 * The forums of a forum module (args "ModuleId", optional "ForumId": that forum, when it has topics, and its
 * sub-forums). A forum with sub-forums opens them, a leaf (or the forum itself) its topics (ForumTopicFragment in
 * Browse mode), in the first browser's back stack.
 */
public class ForumBrowseFragment extends Fragment implements AdapterView.OnItemClickListener {
    public ApplicationContext app;
    public long moduleId;
    public String forumId;
    public ArrayAdapter<SubForum> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        // getView overwrites the title with the forum's name because ArrayAdapter would otherwise
        // show the item's toString.
        adapter = new ArrayAdapter<SubForum>(getActivity(), R.layout.forum_browse_item_card_light, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(R.id.title)).setText(getItem(position).name);
                return view;
            }
        };
        ListView list = getView().findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The request blocks on the network, so it runs in the background, and the adapter is
        // filled on the main thread in onPostExecute.
        new AsyncTask<Void, Void, ForumApi.ForumLoadResult>() {
            @Override
            public ForumApi.ForumLoadResult doInBackground(Void... params) {
                return app.forumManager.getForums(moduleId);
            }

            @Override
            public void onPostExecute(ForumApi.ForumLoadResult result) {
                // The fragment may have been detached while loading; in that case the result is
                // dropped rather than touching a missing activity.
                if (!isAdded()) {
                    return;
                }
                // A failure shows the server or network message and leaves the list empty.
                if (!result.success) {
                    Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                for (SubForum forum : (List<SubForum>) result.data) {
                    // Keeps the direct children of forumId, plus forumId itself when it is not
                    // sub-only, so that a forum with its own topics gets an entry to open them.
                    // For example, with forumId "3" and forums 3 (not sub-only), 7 (parent 3) and
                    // 9 (parent 7), the rows are 3 and 7.
                    if (isChild(forum, forumId) || (forum.id.equals(forumId) && !forum.isSubOnly)) {
                        adapter.add(forum);
                    }
                }
            }
        }.execute();
    }

    /** True when forum sits directly under parentId (null: the top level). */
    public static boolean isChild(SubForum forum, String parentId) {
        return parentId == null ? forum.parentId == null : parentId.equals(forum.parentId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SubForum forum = adapter.getItem(position);
        // A forum is a leaf when it is not sub-only and no cached forum names it as parent. The
        // row for the current forum always counts as a leaf, so tapping it opens its topics
        // instead of this list again.
        boolean leaf = !forum.isSubOnly;
        for (SubForum other : app.forumManager.getSession(moduleId).forums) {
            leaf &= !isChild(other, forum.id);
        }
        leaf |= forum.id.equals(forumId);
        Fragment fragment = leaf ? new ForumTopicFragment() : new ForumBrowseFragment();
        Bundle args = new Bundle();
        if (leaf) {
            // Topic screens read the ARG_ keys, while nested browse lists read ModuleId and
            // ForumId as onActivityCreated does.
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.id);
            args.putSerializable("ARG_DISPLAY_MODE", ViewModes.DisplayMode.Browse);
        } else {
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.id);
        }
        fragment.setArguments(args);
        Fragment host = this;
        // Climbs to the outermost browse fragment so that every level is stacked in one child back
        // stack, which MainActivityCallback pops on Back.
        while (host.getParentFragment() instanceof ForumBrowseFragment) {
            host = host.getParentFragment();
        }
        host.getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment)
                .addToBackStack(null).commit();
    }

    /** Only the page in front shows the menu of the forum open in it. */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Child fragments exist only once this fragment is attached, so the loop is skipped before
        // that.
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                child.setMenuVisibility(menuVisible);
            }
        }
    }

    /** The page in front routes Back into its own stack of sub-forums and topics. */
    @Override
    public void onResume() {
        super.onResume();
        // Only a page placed directly in ForumTabFragment registers, so nested lists keep the
        // outer page's callback. The cast requires the host activity to be MainActivity.
        if (getParentFragment() instanceof ForumTabFragment) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setCallback(new MainActivityCallback(activity, this));
        }
    }
}
