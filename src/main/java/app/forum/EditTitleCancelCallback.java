package app.forum;

import android.content.DialogInterface;

/** Cancel button of the edit-title dialog. */
public class EditTitleCancelCallback implements DialogInterface.OnClickListener {
	public final EditTitleRunnable editTitleRunnable;

	public EditTitleCancelCallback(EditTitleRunnable editTitleRunnable) {
		this.editTitleRunnable = editTitleRunnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
