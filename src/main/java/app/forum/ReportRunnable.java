/*
 * Opens a report dialog for a post, but only while the fragment can still find that post by id.
 * Cancel just closes the dialog, and Submit is handed to ReportDialogCallback.
 */
package app.forum;

import com.forza.sasol.R;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ReportRunnable implements Runnable {

	public final ForumThreadFragment fragment;
	public final String postId;
	
	public ReportRunnable(ForumThreadFragment fragment, String postId) {
		this.fragment = fragment;
		this.postId = postId;
	}

	@Override
	public void run() {
		if (fragment.findPostById(postId) == null) return;
		
        AlertDialog dialog = new MaterialAlertDialogBuilder(fragment.getActivity())
		        .setTitle(R.string.report)
		        .setView(R.layout.forum_report_dialog_edittext)
		        .setPositiveButton(R.string.submit, null)
		        .setNegativeButton(R.string.cancel, null)
		        .show();
		// getButton works only after show(). Replacing the listener also keeps Submit from closing
		// the dialog by itself, so the callback can leave it open for invalid input.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ReportDialogCallback(ReportRunnable.this, dialog));
	}
}
