/*
 * Checks the title typed into the edit-title dialog. A blank trimmed entry marks the field as
 * required and keeps the dialog open. Otherwise it clears the error, starts the fragment's
 * EditTitleTask with the post id and new title, and dismisses the dialog.
 */
package app.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.forza.sasol.R;
import androidx.appcompat.app.AlertDialog;

public class EditTitleSubmitRunnable implements Runnable {

	public final EditTitleDialogCallback dialogCallback;
	public final AlertDialog dialog;

	public EditTitleSubmitRunnable(EditTitleDialogCallback dialogCallback, AlertDialog dialog) {
		this.dialogCallback = dialogCallback;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		EditText editText = (EditText) dialog.findViewById(R.id.text);
		// Trimming makes whitespace-only input count as empty.
		String text = editText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			editText.setError(dialogCallback.editTitleRunnable.fragment.getString(R.string.required));
		} else {
			editText.setError(null);
			dialogCallback.editTitleRunnable.fragment.new EditTitleTask(dialogCallback.editTitleRunnable.postId, text).execute();
			dialog.dismiss();
		}
	}
}
