package com.wellaren.activity.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.forza.sasol.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.ads.ForumApi;

/**
 * Reply to a topic (ARG_MODULE_ID, ARG_FORUM_ID, ARG_TOPIC_ID), quote a post (ARG_POST_ID) or edit one
 * (ARG_POST_ID, ARG_IS_EDIT_MODE). A new post gets the forum's signature and may carry images; result 1 when sent.
 */
public class ForumReplyPostActivity extends ForumComposeActivity {
    public ApplicationContext appContext;
    public Long moduleId;
    public String topicId;
    public String postId;
    public boolean isEditMode;
    public EditText body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_reply_post);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = (Long) getIntent().getSerializableExtra("ARG_MODULE_ID");
        topicId = getIntent().getStringExtra("ARG_TOPIC_ID");
        postId = getIntent().getStringExtra("ARG_POST_ID");
        isEditMode = getIntent().getBooleanExtra("ARG_IS_EDIT_MODE", false);
        setTitle(isEditMode ? R.string.edit_post : R.string.reply);

        body = findViewById(R.id.body);
        setupImageGrid().setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        if (postId != null) {
            new LoadTask().execute();
        }
    }

    /** Refuses an empty body; appends the forum's signature to a new post. */
    public void submit() {
        String text = body.getText().toString().trim();
        if (text.isEmpty()) {
            body.setError(getString(R.string.required));
            return;
        }
        new SendTask(isEditMode ? text : withSignature(moduleId, text)).execute();
    }

    /** Fills the body with the quote of the post, or with the post to edit. */
    public class LoadTask extends AsyncTask<Void, Void, ForumApi.ForumLoadResult> {
        @Override
        public ForumApi.ForumLoadResult doInBackground(Void... params) {
            return isEditMode ? appContext.forumManager.getRawPost(moduleId, postId)
                    : appContext.forumManager.getQuote(moduleId, postId);
        }

        @Override
        public void onPostExecute(ForumApi.ForumLoadResult result) {
            if (result.success) {
                body.setText((String) result.data);
                body.setSelection(body.length());
            } else {
                Toast.makeText(appContext, result.errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Uploads the images, then sends the reply or the edit. */
    public class SendTask extends AsyncTask<Void, Void, ForumApi.ActionResult> {
        final String text;

        SendTask(String text) {
            this.text = text;
        }

        @Override
        public ForumApi.ActionResult doInBackground(Void... params) {
            if (isEditMode) {
                return appContext.forumManager.editPost(moduleId, postId, text);
            }
            List<String> attachmentIds = new ArrayList<String>();
            ForumApi.ActionResult upload = uploadImages(moduleId, attachmentIds);
            return upload.success ? appContext.forumManager.replyPost(moduleId, topicId, text, attachmentIds) : upload;
        }

        @Override
        public void onPostExecute(ForumApi.ActionResult result) {
            if (result.success) {
                setResult(1, getIntent());
                finish();
            } else {
                Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
