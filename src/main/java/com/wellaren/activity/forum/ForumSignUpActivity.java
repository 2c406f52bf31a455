package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.forza.sasol.R;

import app.ads.ForumApi;

/** Creates an account on the forum of ARG_MODULE_ID (user name, e-mail, password) and signs in with it. */
public class ForumSignUpActivity extends ForumSignInActivity {
    public String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fields = new int[]{R.id.user_name, R.id.email, R.id.password};
        findViewById(R.id.email).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.submit)).setText(R.string.sign_up);
    }

    @Override
    public void submit() {
        email = text(R.id.email);
        super.submit();
    }

    @Override
    public ForumApi.ActionResult send(String name, String password) {
        return app.forumManager.signUp(moduleId, name, password, email);
    }
}
