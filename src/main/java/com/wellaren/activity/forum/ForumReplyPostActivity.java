package com.wellaren.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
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
import util.ErrorLogger;

/**
 * Reply to a topic (ARG_MODULE_ID, ARG_FORUM_ID, ARG_TOPIC_ID), quote a post (ARG_POST_ID) or edit one
 * (ARG_POST_ID, ARG_IS_EDIT_MODE). A new post gets the forum's signature and may carry images; result 1 when sent.
 */
public class ForumReplyPostActivity extends AppCompatActivity {
    static final String ADD = "/Add";
    static final int PICK_IMAGE = 1;

    public ApplicationContext appContext;
    public Long moduleId;
    public String topicId;
    public String postId;
    public boolean isEditMode;
    public EditText body;
    public final List<Uri> images = new ArrayList<Uri>();
    public ImageAdapter imageAdapter;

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
        images.add(Uri.parse(ADD));
        imageAdapter = new ImageAdapter(this, images);
        GridView grid = findViewById(R.id.images);
        grid.setAdapter(imageAdapter);
        grid.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (ADD.equals(images.get(position).toString())) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        findViewById(R.id.submit).setOnClickListener(v -> submit());

        if (postId != null) {
            new LoadTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            images.add(images.size() - 1, data.getData());
            imageAdapter.notifyDataSetChanged();
        }
    }

    /** Refuses an empty body; appends the forum's signature to a new post. */
    public void submit() {
        String text = body.getText().toString().trim();
        if (text.isEmpty()) {
            body.setError(getString(R.string.required));
            return;
        }
        String signature = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, null);
        if (!isEditMode && !TextUtils.isEmpty(signature)) {
            text += "\n\n" + signature;
        }
        new SendTask(text).execute();
    }

    /** Fills the body with the quote of the post, or with the post to edit. */
    public class LoadTask extends BackgroundTask<Void, Void, ForumApi.ForumLoadResult> {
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
    public class SendTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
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
            for (Uri uri : images) {
                if (ADD.equals(uri.toString())) {
                    continue;
                }
                ForumApi.ForumLoadResult upload = appContext.forumManager.uploadAttachment(moduleId,
                        uri.getLastPathSegment(), getContentResolver().getType(uri), read(uri));
                if (!upload.success) {
                    ForumApi.ActionResult failed = new ForumApi.ActionResult();
                    failed.message = upload.errorMessage;
                    return failed;
                }
                attachmentIds.add(((PostAttachment) upload.data).id);
            }
            return appContext.forumManager.replyPost(moduleId, topicId, text, attachmentIds);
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

    byte[] read(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return new byte[0];
        }
    }
}
