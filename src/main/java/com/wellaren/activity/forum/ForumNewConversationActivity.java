package com.wellaren.activity.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.forza.sasol.R;
import com.wellaren.context.ApplicationContext;

import app.ads.ForumApi;
import app.model.ForumPost;
import model.ConversationItem;

/** Compose a new conversation (recipients, title, message) or, with ARG_CONVERSATION_ID, a reply; result 1 when sent. */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String conversationId;
    public EditText toView;
    public EditText titleView;
    public EditText bodyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_compose);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        toView = findViewById(R.id.compose_to);
        titleView = findViewById(R.id.compose_title);
        bodyView = findViewById(R.id.compose_body);
        toView.setText(getIntent().getStringExtra("ARG_USER_NAME"));
        setTitle(R.string.new_conversation);
        if (conversationId != null) {
            setTitle(R.string.reply);
            toView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            quote(getIntent().getStringExtra("ARG_MESSAGE_ID"));
        }
        findViewById(R.id.compose_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /** Starts a quoted reply with the text of that message of the open conversation. */
    void quote(String messageId) {
        ConversationItem conversation = appContext.forumState.currentConversation;
        if (messageId != null && conversation != null && conversation.posts != null) {
            for (ForumPost post : conversation.posts) {
                if (messageId.equals(post.id)) {
                    bodyView.setText("<blockquote>" + post.content + "</blockquote>\n");
                }
            }
        }
    }

    /** Refuses an empty visible field; otherwise sends in the background. */
    public void send() {
        if (isEmpty(toView) | isEmpty(titleView) | isEmpty(bodyView)) {
            return;
        }
        new SendTask().execute(toView.getText().toString().trim(), titleView.getText().toString().trim(), bodyView.getText().toString());
    }

    boolean isEmpty(EditText field) {
        if (field.getVisibility() == View.VISIBLE && field.getText().toString().trim().length() == 0) {
            field.setError(getString(R.string.required));
            return true;
        }
        return false;
    }

    public ForumApi.ActionResult submit(String to, String title, String body) {
        if (conversationId != null) {
            return appContext.forumManager.replyConversation(moduleId, conversationId, body);
        }
        return appContext.forumManager.newConversation(moduleId, to, title, body);
    }

    public class SendTask extends AsyncTask<String, Void, ForumApi.ActionResult> {
        @Override
        public ForumApi.ActionResult doInBackground(String... fields) {
            return submit(fields[0], fields[1], fields[2]);
        }

        @Override
        public void onPostExecute(ForumApi.ActionResult result) {
            if (result.success) {
                setResult(1);
                finish();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
