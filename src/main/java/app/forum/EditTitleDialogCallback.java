package app.forum;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** Submit button of the edit-title dialog: checks and sends the title; the dialog stays open on an empty one. */
public class EditTitleDialogCallback implements View.OnClickListener {
	public final EditTitleRunnable editTitleRunnable;
	public final AlertDialog dialog;

	public EditTitleDialogCallback(EditTitleRunnable editTitleRunnable, AlertDialog dialog) {
		this.editTitleRunnable = editTitleRunnable;
		this.dialog = dialog;
	}

	/**
	 * Set as the button's View listener, it replaces the dialog's own dismiss. Whether the dialog
	 * closes is left to EditTitleSubmitRunnable.
	 */
	@Override
	public void onClick(View v) {
		new EditTitleSubmitRunnable(this, dialog).run();
	}
}
