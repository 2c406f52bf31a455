/*
 * Drives the conversation and private-message screens against the forum server with alice signed
 * in: listing conversations and rendering one in a WebView, sending a new conversation and
 * reloading the list, refusing an empty title, listing message boxes, sending a message that
 * reaches the recipient's inbox, and the page's JavaScript actions for profile, links, copy and
 * quote-reply. Shared Screens helpers start activities and idle the looper, and results between
 * screens are handed back by hand with receiveResult.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.forum.Screens.fromAccountCard;
import static app.forum.Screens.idle;
import static app.forum.Screens.start;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.forza.sasol.R;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.model.ForumPost;

/**
 * Runs under Robolectric without native graphics, since no banner decoding is involved.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private ApplicationContext app;

    /**
     * Every test starts with the server up and alice signed in through the forum manager, not
     * through the sign-in screen.
     */
    @Before
    public void setUp() throws Exception {
        Screens.server(true);
        app = Screens.app();
        // Module 1's session is fetched first; every later call in this class addresses module 1.
        app.forumManager.getSession(1);
        app.forumManager.signIn("alice", "secret");
    }

    /** Opens the first conversation of the list and returns its first page. */
    private ForumConversationPageFragment openConversation(ForumConversationActivity activity) {
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("box");
        // Position 1 is clicked to reach the first conversation, so the list shows one row ahead
        // of its items.
        box.listView.performItemClick(null, 1, 0);
        idle();
        ForumConversationFragment pager = (ForumConversationFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The pager replaces the content view, and its first child fragment is the conversation's
        // first page.
        return (ForumConversationPageFragment) pager.getChildFragmentManager().getFragments().get(0);
    }

    private static String html(ForumConversationPageFragment page) {
        // Reads the HTML the page last passed to loadDataWithBaseURL, which is how the page
        // renders its messages.
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void listsConversationsAndShowsTheMessagesOfOne() {
        ForumConversationActivity activity = fromAccountCard("CONVERSATION", ForumConversationActivity.class);
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("box");
        assertEquals("Meetup next week", ((model.ConversationItem) box.adapter.getItem(0)).title);

        // Adds a cookie the server never set, to prove opening a conversation copies every session
        // cookie into the WebView's CookieManager for the forum URL.
        app.forumManager.getSession(1).cookies.put("theme", "dark");
        ForumConversationPageFragment page = openConversation(activity);
        String cookies = CookieManager.getInstance().getCookie(app.forumManager.getSession(1).url);
        // The count check makes sure the WebView got no extra or missing cookie beyond the
        // session's own.
        assertTrue(cookies, cookies.contains("theme=dark") && cookies.split("; ").length == app.forumManager.getSession(1).cookies.size());
        assertTrue(html(page).contains("Shall we meet on Friday?"));
        assertTrue(html(page).contains("<div class=\"postauthor\">carol</div>"));
        // The page links its go-to-page action to the WellaRen JavaScript interface that the page
        // fragment registers.
        assertTrue(html(page).contains("javascript:WellaRen.showGoToPage();"));

        ((ForumConversationFragment) page.getParentFragment()).showPageSelector();
        // showPageSelector opens a dialog for choosing a page.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newConversationIsSentAndTheListReloads() {
        ForumConversationActivity list = start(ForumConversationActivity.class);
        // The menu entry starts the compose screen for a result; its intent is captured so the
        // result can be returned by hand.
        shadowOf(list).clickMenuItem(R.id.menu_new_conversation);
        Intent compose = shadowOf(list).getNextStartedActivityForResult().intent;

        // Building the compose activity from that intent reproduces what the system would have
        // started.
        ForumNewConversationActivity activity = Robolectric.buildActivity(ForumNewConversationActivity.class, compose).setup().get();
        // Several recipients are typed as one comma-separated field.
        activity.toView.setText("bob, carol");
        activity.titleView.setText("Picnic");
        activity.bodyView.setText("Who brings the cake?");
        activity.findViewById(R.id.compose_send).performClick();
        idle();
        // Result code 1 is the value the compose screen sets on success, and the same code is
        // handed back to the list below.
        assertEquals(1, shadowOf(activity).getResultCode());

        // receiveResult delivers the result as if the compose screen had returned, which makes the
        // list reload with the new conversation first.
        shadowOf(list).receiveResult(compose, 1, null);
        idle();
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) list.getSupportFragmentManager().findFragmentByTag("box");
        assertEquals("Picnic", ((model.ConversationItem) box.adapter.getItem(0)).title);
    }

    @Test
    public void emptyFieldIsRefused() {
        ForumNewConversationActivity activity = start(ForumNewConversationActivity.class, "ARG_USER_NAME", "bob");
        // The title is left empty while the recipient comes from ARG_USER_NAME, so only the title
        // check can refuse the send.
        activity.bodyView.setText("No title");
        activity.findViewById(R.id.compose_send).performClick();
        idle();
        assertNotNull(activity.titleView.getError());
        assertFalse(activity.isFinishing());
        // Asking the server directly confirms nothing was sent: the fixture's single conversation
        // is still the only one.
        assertEquals(1, ((model.ConversationList) app.forumManager.loadConversations(1, 0, 20).data).conversations.size());
    }

    @Test
    public void messageBoxesListTheirMessages() {
        ForumMessageActivity activity = fromAccountCard("MESSAGE", ForumMessageActivity.class);
        ForumMessageTabsFragment tabs = (ForumMessageTabsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Each box becomes one tab titled by the box, in the server's order.
        assertEquals("Inbox", tabs.adapter.getPageTitle(0));
        assertEquals("Sent", tabs.adapter.getPageTitle(1));

        ForumMessageBoxFragment inbox = (ForumMessageBoxFragment) tabs.getChildFragmentManager().getFragments().get(0);
        assertEquals("Hello", inbox.messages.get(0).title);
        // Clicking a message at position 0 shows it in a dialog rather than a new screen.
        inbox.listView.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newMessageLandsInTheSentBox() {
        ForumNewMessageActivity activity = start(ForumNewMessageActivity.class, "ARG_USER_NAME", "bob");
        activity.titleView.setText("Lunch");
        activity.bodyView.setText("Lunch at noon?");
        activity.findViewById(R.id.compose_send).performClick();
        idle();
        assertEquals(1, shadowOf(activity).getResultCode());

        // alice's sent box holds the new message first.
        List<ForumPost> sent = (List<ForumPost>) app.forumManager.loadBoxMessages(1, "sent", 0, 20).data;
        assertEquals("Lunch", sent.get(0).title);
        // Signing in as bob replaces alice in the same session, so the next box load reads bob's
        // inbox and shows the message was delivered.
        app.forumManager.signIn("bob", "secret");
        List<ForumPost> inbox = (List<ForumPost>) app.forumManager.loadBoxMessages(1, "inbox", 0, 20).data;
        assertEquals("Lunch", inbox.get(0).title);
    }

    @Test
    public void pageActionsOpenProfileCopyQuoteAndLinks() {
        ForumConversationActivity activity = start(ForumConversationActivity.class);
        ForumConversationPageFragment page = openConversation(activity);
        WebView webView = page.webView;
        ForumConversationPageFragment.ConversationJsInterface js =
                (ForumConversationPageFragment.ConversationJsInterface) shadowOf(webView).getJavascriptInterface("WellaRen");

        // "1.2" is the id of the message whose author is bob; the interface starts his profile
        // screen.
        js.viewAuthorProfile("1.2");
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("ARG_USER_NAME"));

        // A link on the wellaren_base host is rewritten onto the session's forum URL and opened
        // outside the app as ACTION_VIEW.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://wellaren_base/threads/1");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.forumManager.getSession(1).url + "/threads/1", link.getDataString());

        // The context menu's item 1 copies the message text to the clipboard.
        js.invokeContextMenu("1.2");
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is clicked on the open menu's list, so the order of menu entries matters.
        menu.getListView().performItemClick(null, 1, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Friday works for me.", clipboard.getText().toString());

        js.invokeContextMenu("1.2");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Item 0 starts a quoting reply for a result, carrying the message id so the compose
        // screen can prefill the quote.
        Intent reply = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("1.2", reply.getStringExtra("ARG_MESSAGE_ID"));
        // The quoted text is already in the body when the compose screen opens.
        ForumNewConversationActivity quote = Robolectric.buildActivity(ForumNewConversationActivity.class, reply).setup().get();
        assertTrue(quote.bodyView.getText().toString().contains("Friday works for me."));
        quote.findViewById(R.id.compose_send).performClick();
        idle();
        // The compose screen's own result code is passed back, so the page reloads only if the
        // send succeeded.
        shadowOf(activity).receiveResult(reply, shadowOf(quote).getResultCode(), null);
        idle();
        ForumConversationFragment pager = (ForumConversationFragment) page.getParentFragment();
        // The reply raises the conversation's count to 3, and the reloaded first page renders the
        // quote as a blockquote.
        assertEquals(3, pager.conversation.replyCount);
        assertTrue(html((ForumConversationPageFragment) pager.getChildFragmentManager().getFragments().get(0)).contains("<blockquote>Friday works for me.</blockquote>"));
    }
}
