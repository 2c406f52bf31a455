package com.wellaren.activity.forum;

import android.os.Bundle;

import com.forza.sasol.R;

import app.ads.ForumApi;

/** Compose a private message: recipient, subject and body; result 1 when sent. */
public class ForumNewMessageActivity extends ForumNewConversationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_message);
        toView.setHint(R.string.recipient);
        titleView.setHint(R.string.subject);
    }

    @Override
    public ForumApi.ActionResult submit(String to, String title, String body) {
        return appContext.forumManager.sendMessage(moduleId, to, title, body);
    }
}
