package com.wellaren.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.forza.sasol.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.adapter.ImageAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.ads.ForumApi;
import app.model.PostAttachment;
import util.StreamUtils;

/**
 * Base of the post editors (new topic, reply): the image grid whose "/Add" tile picks an image, the upload of
 * the picked images and the forum's signature.
 */
public abstract class ForumComposeActivity extends AppCompatActivity {
    static final String ADD = "/Add";
    static final int PICK_IMAGE = 1;

    /** The picked images, then the "/Add" tile. */
    public final List<Uri> images = new ArrayList<Uri>();
    public ImageAdapter imageAdapter;

    /** Shows the picked images in the grid R.id.images; its last tile picks another. */
    protected GridView setupImageGrid() {
        images.add(Uri.parse(ADD));
        imageAdapter = new ImageAdapter(this, images);
        GridView grid = findViewById(R.id.images);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == images.size() - 1) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
                }
            }
        });
        return grid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            images.add(images.size() - 1, data.getData());
            imageAdapter.notifyDataSetChanged();
        }
    }

    /** The text with the forum's signature (ForumSettingsFragment) appended, when there is one. */
    protected String withSignature(long moduleId, String text) {
        String signature = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "");
        return signature.isEmpty() ? text : text + "\n\n" + signature;
    }

    /** Uploads the picked images: their attachment ids in {@code ids}, or the failed upload's result. */
    protected ForumApi.ActionResult uploadImages(long moduleId, List<String> ids) {
        ForumApi.ActionResult result = new ForumApi.ActionResult();
        for (Uri uri : images.subList(0, images.size() - 1)) {
            ForumApi.ForumLoadResult upload;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                String type = getContentResolver().getType(uri);
                upload = ((ApplicationContext) getApplicationContext()).forumManager.uploadAttachment(moduleId,
                        uri.getLastPathSegment(), type != null ? type : "image/jpeg", StreamUtils.readAll(in));
            } catch (Exception e) {
                upload = new ForumApi.ForumLoadResult();
                upload.errorMessage = e.toString();
            }
            if (!upload.success) {
                result.message = upload.errorMessage;
                return result;
            }
            ids.add(((PostAttachment) upload.data).id);
        }
        result.success = true;
        return result;
    }
}
