package app.forum;

import com.forza.sasol.R;
import y2.f_2;
import y2.p_2;

public class ReportRunnable implements Runnable {

	public final ForumThreadFragment fragment;
	public final String postId;
	
	public ReportRunnable(ForumThreadFragment fragment, String postId) {
		this.fragment = fragment;
		this.postId = postId;
	}

	@Override
	public void run() {
		if (ForumThreadFragment.getPost(fragment, postId) == null) return;
		
        new f_2.d_2(fragment.getActivity())
		        .q(R.string.report)
		        .d(R.layout.forum_report_dialog_edittext, false)
		        .l(R.string.submit)
		        .b(new ReportDialogCallback(ReportRunnable.this))
		        .j(R.string.cancel)
		        .p(p_2.DARK)
		        .n();
	}
}
