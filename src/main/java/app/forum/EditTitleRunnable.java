/*
 * Opens a dialog for editing a post's title, with the text field prefilled from the post's current
 * title. Cancel goes to EditTitleCancelCallback. Submit goes to EditTitleDialogCallback.
 */
package app.forum;

import android.widget.EditText;

import app.model.ForumPost;
import com.forza.sasol.R;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class EditTitleRunnable implements Runnable {

	public final ForumThreadFragment fragment;
	public final String postId;
	public final ForumPost post;

	public EditTitleRunnable(ForumThreadFragment fragment, String postId, ForumPost post) {
		this.fragment = fragment;
		this.postId = postId;
		this.post = post;
	}

	@Override
	public void run() {
		AlertDialog dialog = new MaterialAlertDialogBuilder(fragment.getActivity())
				.setTitle(R.string.edit_title)
				.setView(R.layout.forum_moderate_edit_topic_title_edittext)
				.setPositiveButton(R.string.submit, null)
				.setNegativeButton(R.string.cancel, new EditTitleCancelCallback(EditTitleRunnable.this))
				.create();
		dialog.create(); // installs the content, so that R.id.text is found

		EditText title = (EditText)dialog.findViewById(R.id.text);
		title.setText(post.title);
		
		dialog.show();
		// getButton returns null until the dialog is shown, so the Submit listener is replaced
		// only after show(). Replacing it also stops the button from closing the dialog by itself,
		// which leaves dismissal to the submit path.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new EditTitleDialogCallback(EditTitleRunnable.this, dialog));
	}
}
