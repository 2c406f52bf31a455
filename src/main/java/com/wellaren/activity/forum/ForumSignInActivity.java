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
import model.ForumSession;

/** Signs in to the forum of ARG_MODULE_ID, stores the credentials and returns RESULT_OK. */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext app;
    public long moduleId;
    /** The fields that must not be empty. */
    public int[] fields = {R.id.user_name, R.id.password};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    public String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** Refuses an empty field; otherwise sends the form and, once the forum accepts it, stores the sign-in. */
    public void submit() {
        for (int id : fields) {
            if (text(id).isEmpty()) {
                ((EditText) findViewById(id)).setError(getString(R.string.required));
                return;
            }
        }
        final String name = text(R.id.user_name);
        final String password = text(R.id.password);
        new AsyncTask<Void, Void, ForumApi.ActionResult>() {
            @Override
            public ForumApi.ActionResult doInBackground(Void... params) {
                return send(name, password);
            }

            @Override
            public void onPostExecute(ForumApi.ActionResult result) {
                if (!result.success) {
                    Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
                    return;
                }
                ForumSession session = app.forumManager.getSession(moduleId);
                app.preferences.setForumUserName(session, name);
                app.preferences.setForumPassword(session, password);
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    public ForumApi.ActionResult send(String name, String password) {
        app.forumManager.getSession(moduleId);
        return app.forumManager.signIn(name, password);
    }
}
