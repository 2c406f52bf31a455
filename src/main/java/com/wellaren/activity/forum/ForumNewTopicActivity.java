package com.wellaren.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.forza.sasol.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.adapter.ImageAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.ads.ForumApi;
import app.model.PostAttachment;
import helper.BackgroundTask;

/**
 * A new topic in the forum ARG_FORUM_ID of ARG_MODULE_ID: subject, body (the forum signature appended) and
 * images; returns RESULT_FIRST_USER once the topic is posted.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext app;
    public long moduleId;
    public String forumId;
    /** The picked images, then the "/Add" tile. */
    public final ArrayList<Uri> images = new ArrayList<Uri>();
    public ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        setContentView(R.layout.forum_new_topic);
        images.add(Uri.parse("/Add"));
        adapter = new ImageAdapter(this, images);
        GridView grid = findViewById(R.id.images);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == images.size() - 1) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
                }
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            images.add(images.size() - 1, data.getData());
            adapter.notifyDataSetChanged();
        }
    }

    /** Refuses an empty subject or body; otherwise uploads the images and posts the topic. */
    public void submit() {
        EditText subjectView = findViewById(R.id.subject);
        EditText bodyView = findViewById(R.id.body);
        final String subject = subjectView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        if (subject.isEmpty() || body.isEmpty()) {
            (subject.isEmpty() ? subjectView : bodyView).setError(getString(R.string.field_required));
            return;
        }
        String signature = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "");
        final String content = signature.isEmpty() ? body : body + "\n\n" + signature;
        new BackgroundTask<Void, Void, ForumApi.ActionResult>() {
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
        for (Uri uri : images.subList(0, images.size() - 1)) {
            ForumApi.ForumLoadResult upload;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                String type = getContentResolver().getType(uri);
                upload = app.forumManager.uploadAttachment(moduleId, uri.getLastPathSegment(),
                        type != null ? type : "image/jpeg", bytes.toByteArray());
            } catch (Exception e) {
                upload = new ForumApi.ForumLoadResult();
                upload.errorMessage = e.toString();
            }
            if (!upload.success) {
                ForumApi.ActionResult failed = new ForumApi.ActionResult();
                failed.message = upload.errorMessage;
                return failed;
            }
            ids.add(((PostAttachment) upload.data).id);
        }
        return app.forumManager.newTopic(moduleId, forumId, subject, content, ids);
    }
}
