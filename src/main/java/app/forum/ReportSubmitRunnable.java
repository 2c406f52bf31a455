/*
 * Checks the reason typed into the report dialog. A blank trimmed entry marks the field as
 * required and keeps the dialog open. Otherwise it clears the error, starts the fragment's
 * ReportPostTask with the post id and text, and dismisses the dialog.
 */
package app.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.forza.sasol.R;
import androidx.appcompat.app.AlertDialog;

public class ReportSubmitRunnable implements Runnable {

	public final ReportDialogCallback dialogCallback;
	public final AlertDialog dialog;

	public ReportSubmitRunnable(ReportDialogCallback dialogCallback, AlertDialog dialog) {
		this.dialogCallback = dialogCallback;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		EditText editText = (EditText) dialog.findViewById(R.id.text);
		// Trimming makes whitespace-only input count as empty.
		String text = editText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			editText.setError(dialogCallback.reportRunnable.fragment.getString(R.string.required));
		} else {
			editText.setError(null);
			dialogCallback.reportRunnable.fragment.new ReportPostTask(dialogCallback.reportRunnable.postId, text).execute();
			dialog.dismiss();
		}
	}
}
