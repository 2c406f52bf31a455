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
 * A new topic in the forum ARG_FORUM_ID of ARG_MODULE_ID: subject, body (the forum signature appended) and
 * images; returns RESULT_FIRST_USER once the topic is posted.
 */
public class ForumNewTopicActivity extends ForumComposeActivity {
    public ApplicationContext app;
    public long moduleId;
    public String forumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        setContentView(R.layout.forum_new_topic);
        setupImageGrid();
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    /** Refuses an empty subject or body; otherwise uploads the images and posts the topic. */
    public void submit() {
        EditText subjectView = findViewById(R.id.subject);
        EditText bodyView = findViewById(R.id.body);
        final String subject = subjectView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        if (subject.isEmpty() || body.isEmpty()) {
            (subject.isEmpty() ? subjectView : bodyView).setError(getString(R.string.required));
            return;
        }
        final String content = withSignature(moduleId, body);
        new AsyncTask<Void, Void, ForumApi.ActionResult>() {
            @Override
            public ForumApi.ActionResult doInBackground(Void... params) {
                return post(subject, content);
            }

            @Override
            public void onPostExecute(ForumApi.ActionResult result) {
                if (result.success) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    Toast.makeText(ForumNewTopicActivity.this, result.message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    public ForumApi.ActionResult post(String subject, String content) {
        List<String> ids = new ArrayList<String>();
        ForumApi.ActionResult upload = uploadImages(moduleId, ids);
        return upload.success ? app.forumManager.newTopic(moduleId, forumId, subject, content, ids) : upload;
    }
}
