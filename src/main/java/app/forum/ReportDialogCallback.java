package app.forum;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** Submit button of the report dialog: checks and sends the reason; the dialog stays open on an empty one. */
public class ReportDialogCallback implements View.OnClickListener {
	public final ReportRunnable reportRunnable;
	public final AlertDialog dialog;

	public ReportDialogCallback(ReportRunnable reportRunnable, AlertDialog dialog) {
		this.reportRunnable = reportRunnable;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		new ReportSubmitRunnable(this, dialog).run();
	}
}
