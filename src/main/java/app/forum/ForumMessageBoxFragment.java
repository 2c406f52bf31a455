package app.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.ads.ForumApi;
import app.model.ForumPost;

/** The messages of one private-message box (args ARG_MODULE_ID, ARG_BOX_ID); a tap shows the message's text. */
public class ForumMessageBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public ListView listView;
    public List<ForumPost> messages = new ArrayList<ForumPost>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map one-to-one onto messages, because this list has no header or
                // footer rows.
                ForumPost message = messages.get(position);
                new MaterialAlertDialogBuilder(getActivity()).setTitle(message.title).setMessage(Html.fromHtml(message.content)).show();
            }
        });
        return listView;
    }

    /** Loads on each resume, so a message just sent shows in the sent box. */
    @Override
    public void onResume() {
        super.onResume();
        new LoadBoxTask().execute();
    }

    /**
     * Loads the box off the main thread. Module and box come from the arguments, and the fixed 0
     * and 50 are passed with every load.
     */
    public class LoadBoxTask extends AsyncTask<Void, Void, ForumApi.ForumLoadResult> {
        @Override
        public ForumApi.ForumLoadResult doInBackground(Void... params) {
            return appContext.forumManager.loadBoxMessages(getArguments().getLong("ARG_MODULE_ID"), getArguments().getString("ARG_BOX_ID"), 0, 50);
        }

        @Override
        public void onPostExecute(ForumApi.ForumLoadResult result) {
            // The fragment can be detached before the load ends, and getActivity() would then be
            // null.
            if (!isAdded()) {
                return;
            }
            if (!result.success) {
                Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // Replaced before the new adapter is set, so click positions keep indexing the list
            // the rows were built from.
            messages = (List<ForumPost>) result.data;
            List<String> rows = new ArrayList<String>();
            for (ForumPost message : messages) {
                rows.add(message.title + "\n" + message.authorName);
            }
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
        }
    }
}
