package app.forum;

import android.content.DialogInterface;

/** Cancel button of the edit-title dialog: the button itself closes the dialog. */
public class EditTitleCancelCallback implements DialogInterface.OnClickListener {

	/**
	 * The argument is not kept.
	 */
	public EditTitleCancelCallback(EditTitleRunnable editTitleRunnable) {
	}

	/**
	 * Nothing to do here. AlertDialog closes after its button listener returns.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
