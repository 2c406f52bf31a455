package app.forum;

import android.widget.EditText;

import app.data.ForumPost2;
import com.forza.sasol.R;
import y2.f_2;
import y2.p_2;

public class EditTitleRunnable implements Runnable {

	public final ForumThreadFragment fragment;
	public final String postId;
	public final ForumPost2 post;

	public EditTitleRunnable(ForumThreadFragment fragment, String postId, ForumPost2 post) {
		this.fragment = fragment;
		this.postId = postId;
		this.post = post;
	}

	@Override
	public void run() {
		f_2 dialog = new f_2.d_2(fragment.getActivity())
				.q(R.string.edit_title)
				.d(R.layout.forum_moderate_edit_topic_title_edittext, false)
				.l(R.string.submit)
				.o(new EditTitleCancelCallback(EditTitleRunnable.this))
				.b(new EditTitleDialogCallback(EditTitleRunnable.this))
				.j(R.string.cancel)
				.p(p_2.DARK)
				.a();

		EditText title = (EditText)dialog.h().findViewById(R.id.text);
		title.setText(post.title);
		
		dialog.show();
	}
}
