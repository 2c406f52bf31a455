/*
 * Robolectric tests that drive MainActivity's forum screens against the test forum server. Each
 * test signs in as a user or stays a guest, opens a topic from the Timeline page, and then acts on
 * the thread page through its WebView's JavaScript bridge, the context-menu list dialogs, the
 * reply screen and the WebView client. It then checks the rendered HTML, the started intents,
 * toasts, the clipboard and the posts the server holds. open sets the activity and pager fields,
 * and page(), choose, replyScreen and send all rely on them. Background tasks run inline, so after
 * each action idle() flushes the main looper before anything is asserted.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.forum.Screens.idle;
import static app.forum.Screens.next;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.forza.sasol.R;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import app.ads.ForumApi;
import app.model.ForumPost;
import app.model.PostAttachment;
import model.ForumSession;

/** Reading a topic opened from the Timeline list, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumThreadTest {
    /**
     * Base URL returned by the server; expected post, image and attachment links are built from
     * it.
     */
    String url;
    ApplicationContext app;
    /**
     * The activity and pager fields are filled only by open; page(), choose, replyScreen and send
     * read them, so each test must call open first.
     */
    MainActivity activity;
    ForumPagerFragment pager;

    /**
     * Starts the server without a stored sign-in, so the only credentials are the ones that open
     * writes.
     */
    @Before
    public void setUp() throws Exception {
        url = Screens.server(false);
        app = Screens.app();
    }

    /** Signs in as user (null: guest), starts the app and taps the topic in the Timeline list. */
    ForumThreadFragment open(String user, String topicId) {
        // Credentials for session 1 are stored before MainActivity starts, so the Timeline and
        // topic load as this user; with a null user nothing is written.
        if (user != null) {
            ForumSession session = app.forumManager.getSession(1);
            app.preferences.setForumUserName(session, user);
            app.preferences.setForumPassword(session, "secret");
        }
        activity = Screens.main();
        ForumTopicFragment list = Screens.page(activity, "Timeline");
        // The topic is found by a linear scan of the Timeline adapter; if no row has this id, an
        // AssertionError is thrown.
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (topicId.equals(list.adapter.getItem(i).topicId)) {
                list.onTopicClicked(i);
                idle();
                // The pager fragment is read from the content frame only after idle(), once the
                // click's fragment change has run.
                pager = (ForumPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                return page();
            }
        }
        throw new AssertionError("no topic " + topicId);
    }

    ForumThreadFragment page() {
        // The fragment is looked up at the pager's current item each time, so callers see the
        // right page after a page change or refresh.
        return (ForumThreadFragment) pager.pager.getAdapter().instantiateItem(pager.pager, pager.pager.getCurrentItem());
    }

    static String html(ForumThreadFragment page) {
        // The thread page is rendered with loadDataWithBaseURL, so this returns the HTML most
        // recently loaded into the fragment's WebView.
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    static ForumThreadFragment.JavascriptBridge bridge(ForumThreadFragment page) {
        // The bridge is registered on the WebView under the name "WellaRen"; tests call its
        // methods directly, as the page's script would.
        return (ForumThreadFragment.JavascriptBridge) shadowOf(page.webView).getJavascriptInterface("WellaRen");
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of the list dialog shown last. */
    void choose(Object item) {
        idle();
        // The item is either a string resource id (Integer) or literal text, and it is matched
        // against each list row's toString().
        String text = item instanceof Integer ? activity.getString((Integer) item) : (String) item;
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Fills the dialog's text field and taps its positive button. */
    static AlertDialog submit(String text) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        // The dialog is returned so callers can check whether the positive button closed it or
        // left it open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Opens the reply screen the pager started, with its loaded body. */
    ForumReplyPostActivity replyScreen() {
        // Each call takes one intent from the queue of activities started for result, so every
        // reply screen must be taken in the order it was started.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumReplyPostActivity reply = Robolectric.buildActivity(ForumReplyPostActivity.class, intent).setup().get();
        idle();
        return reply;
    }

    /** Sends the reply screen and hands its result to the pager. */
    void send(ForumReplyPostActivity reply, String body) {
        reply.body.setText(body);
        reply.findViewById(R.id.submit).performClick();
        idle();
        // The reply's result code and intent are handed to the main activity explicitly, which is
        // what lets the pager react to the sent post.
        shadowOf(activity).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        idle();
    }

    List<ForumPost> serverPosts(String topicId) {
        // Reads the posts through the app's forum manager rather than the screen, so tests can
        // check what the server stored.
        return app.forumManager.getPosts(1L, topicId, 0, 20);
    }

    @Test
    public void readsThePagesOfATopicAndMovesBetweenThem() throws Exception {
        ForumThreadFragment page = open(null, "3");
        assertEquals("Introduce yourself", activity.getSupportActionBar().getTitle());
        // Topic 3 spans two pages; the first page's HTML has the marker 1/2 and message 1 but not
        // message 11.
        assertEquals(2, pager.pager.getAdapter().getCount());
        String html = html(page);
        assertTrue(html.contains("Message 1 of the") && html.contains("1/2") && !html.contains("Message 11 of"));

        // goToPageNext moves the pager to item 1, and page() is read again because the current
        // fragment changed.
        bridge(page).goToPageNext();
        idle();
        assertEquals(1, pager.pager.getCurrentItem());
        assertTrue(html(page()).contains("Message 12 of the") && html(page()).contains("2/2"));
        bridge(page()).showGoToPage();
        idle();
        // showGoToPage offers the page numbers as a list dialog; picking "1" returns the pager to
        // item 0.
        choose("1");
        assertEquals(0, pager.pager.getCurrentItem());

        WebView before = page().webView;
        page().onRefresh();
        idle();
        // Refreshing replaces the WebView instance, which is checked by identity.
        assertNotSame(before, page().webView);
        assertTrue(html(page()).contains("Message 1 of the"));
    }

    @Test
    public void repliesQuotesAndEditsAndThePagerShowsIt() throws Exception {
        open("bob", "3");
        page().fab.performClick();
        ForumReplyPostActivity reply = replyScreen();
        assertEquals("3", reply.topicId);
        // The signature is set after the reply screen opens but before sending; it is appended to
        // the rendered post as "<br><br>Bob's sign" and shown in the edit body as "\n\nBob's
        // sign".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FORUM_SETTINGS_SIGNATURE_1", "Bob's sign").commit();
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[] {1, 2});
        // Tapping the first grid cell starts a picker for result, and the test answers with the
        // temp file's URI, so the file's name shows up in the rendered post.
        shadowOf((GridView) reply.findViewById(R.id.images)).performItemClick(0);
        shadowOf(reply).receiveResult(shadowOf(reply).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        send(reply, "A new reply");
        // After the result arrives, the pager is on item 1, the last page, where the new post
        // lands.
        assertEquals(1, pager.pager.getCurrentItem());
        assertTrue(html(page()).contains("A new reply<br><br>Bob's sign") && html(page()).contains(picture.getName()));

        // Quoting post 13 opens a reply carrying postId 13, with a body that quotes carol's
        // message 11.
        bridge(page()).invokeContextMenu("13");
        choose(R.string.reply_with_quote);
        reply = replyScreen();
        assertEquals("13", reply.postId);
        assertTrue(reply.body.getText().toString().contains("carol: Hello, I am carol. Message 11"));

        // The id of the post just sent is taken from the last post on the current page instead of
        // being hard-coded.
        String mine = page().posts.get(page().posts.size() - 1).id;
        bridge(page()).invokeContextMenu(mine);
        choose(R.string.edit_post);
        reply = replyScreen();
        assertTrue(reply.isEditMode);
        assertEquals("A new reply\n\nBob's sign", reply.body.getText().toString());
        send(reply, "An edited reply");
        assertTrue(html(page()).contains("An edited reply"));
        // Index 12 is the thirteenth post, the reply added after the 12 posts the topic starts
        // with (see refusesAnEmptyBody).
        assertEquals("An edited reply", serverPosts("3").get(12).content);
    }

    @Test
    public void refusesAnEmptyBody() {
        open("bob", "3");
        page().fab.performClick();
        ForumReplyPostActivity reply = replyScreen();
        // A body made only of spaces counts as empty: the field shows an error, the screen stays
        // open and the server still has 12 posts.
        reply.body.setText("  ");
        reply.findViewById(R.id.submit).performClick();
        idle();
        assertNotNull(reply.body.getError());
        assertFalse(reply.isFinishing());
        assertEquals(12, serverPosts("3").size());
    }

    @Test
    public void likesUnlikesThanksAndListsTheUsers() {
        ForumThreadFragment page = open("alice", "3");
        bridge(page).invokeContextMenu("3");
        choose(R.string.like);
        // Like, unlike and thank update the post in place by loading javascript:updateUI with the
        // element id "ui_" plus the post id; unlike passes an empty string.
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("javascript:updateUI('ui_3'"));
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("1 likes"));
        bridge(page).invokeContextMenu("3");
        choose(R.string.unlike);
        assertEquals("javascript:updateUI('ui_3', '')", shadowOf(page.webView).getLastLoadedUrl());
        bridge(page).invokeContextMenu("3");
        choose(R.string.thank);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("1 thanks"));
        // After like, unlike and thank, the server holds a like count of 0 and a thank count of 1
        // for post 3.
        assertEquals(0, serverPosts("3").get(0).likeCount);
        assertEquals(1, serverPosts("3").get(0).thankCount);

        // The page is refreshed before listing thanks; choosing a user from that list opens their
        // profile with the name as an extra.
        page.onRefresh();
        idle();
        bridge(page).viewPostThanks("3");
        choose("alice");
        Intent profile = next();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
    }

    @Test
    public void reportsAPostAndRefusesAnEmptyReason() {
        ForumThreadFragment page = open("bob", "3");
        bridge(page).invokeContextMenu("4");
        choose(R.string.report);
        // A reason of a single space is refused: the dialog stays open, the field shows an error
        // and no toast appears.
        AlertDialog dialog = submit(" ");
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.text)).getError());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // The same dialog is submitted again; a real reason closes it and shows the success toast.
        submit("Off topic");
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.report_success_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsTheTopicTitleAndRefusesAnEmptyOne() {
        ForumThreadFragment page = open("alice", "3");
        bridge(page).invokeContextMenu("3");
        // Moderate opens a second list dialog; edit title then opens a text dialog filled with the
        // current title.
        choose(R.string.moderate);
        choose(R.string.edit_title);
        idle();
        assertEquals("Introduce yourself", ((EditText) dialog().findViewById(R.id.text)).getText().toString());
        // An empty title is refused and leaves the stored title unchanged.
        AlertDialog dialog = submit("");
        assertTrue(dialog.isShowing());
        assertEquals("Introduce yourself", app.forumState.config.title);

        submit("Say hello");
        assertFalse(dialog.isShowing());
        // The new title reaches the app's forum state, the action bar and the first post's title
        // on the server.
        assertEquals("Say hello", app.forumState.config.title);
        assertEquals("Say hello", activity.getSupportActionBar().getTitle());
        assertEquals("Say hello", serverPosts("3").get(0).title);
    }

    @Test
    public void deletesAndUndeletesPosts() {
        ForumThreadFragment page = open("alice", "4");
        // Topic 4 renders its deleted post with the txt_deleted class.
        assertTrue(html(page).contains("postbody txt_deleted\">This was spam."));
        bridge(page).invokeContextMenu("16");
        choose(R.string.moderate);
        choose(R.string.delete);
        // Delete asks for confirmation, and the positive button confirms it; post 16 is index 1 of
        // topic 4's posts.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.delete_post_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(serverPosts("4").get(1).isDeleted);

        // Post 17, index 2, is undeleted, after which its text renders without the txt_deleted
        // class.
        bridge(page()).invokeContextMenu("17");
        choose(R.string.moderate);
        choose(R.string.undelete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(serverPosts("4").get(2).isDeleted);
        assertTrue(html(page()).contains("postbody\">This was spam."));
    }

    @Test
    public void sharesCopiesOpensAndMessagesTheAuthor() {
        ForumThreadFragment page = open("alice", "3");
        // The link to a post is the server URL plus "/topic/" plus the topic id plus "#post" plus
        // the post id.
        String postUrl = url + "/topic/3#post3";
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        bridge(page).invokeContextMenu("3");
        choose(R.string.share);
        // Sharing starts a chooser, and the actual share intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(postUrl));
        bridge(page).invokeContextMenu("3");
        choose(R.string.copy_post_content);
        assertEquals("Hello, I am bob. Message 1 of the introductions.", clipboard.getText().toString());
        bridge(page).invokeContextMenu("3");
        choose(R.string.copy_post_url);
        assertEquals(postUrl, clipboard.getText().toString());
        bridge(page).invokeContextMenu("3");
        choose(R.string.open_in_browser);
        assertEquals(postUrl, next().getDataString());
        bridge(page).invokeContextMenu("3");
        choose(R.string.send_author_a_message);
        Intent message = next();
        assertEquals(ForumNewConversationActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("bob", message.getStringExtra("ARG_USER_NAME"));
        bridge(page).invokeContextMenu("3");
        choose(R.string.view_author_profile);
        // Post 3's author is bob, whose user id is "2".
        assertEquals("2", next().getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void opensImagesInTheViewerAndDownloadsOtherFiles() {
        ForumThreadFragment page = open("alice", "4");
        // An upload and a reply to topic 4 with an inline image are made through the forum manager
        // after the page has opened, so a refresh is needed to show them.
        ForumApi.ForumLoadResult upload = app.forumManager.uploadAttachment(1, "notes.txt", "text/plain", new byte[] {1});
        String file = ((PostAttachment) upload.data).url;
        app.forumManager.replyPost(1, "4", "See <img src=\"" + url + "/a.png\">", Collections.singletonList(((PostAttachment) upload.data).id));
        page.onRefresh();
        idle();

        // Opening the image attachment of post 15 starts the image viewer with a single link.
        bridge(page).invokeOpenAttachment("15", url + "/attachment/1");
        Intent viewer = next();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Collections.singletonList(url + "/attachment/1"), viewer.getStringArrayListExtra("IMAGE_LINKS"));

        String post = page.posts.get(page.posts.size() - 1).id;
        // The text attachment goes to DownloadManager instead: one request, saved to the file
        // manager's download URI for its name.
        bridge(page).invokeOpenAttachment(post, file);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(app.fileManager.getDownloadUri("notes.txt"), shadowOf(shadowOf(downloads).getRequest(0)).getDestination());

        assertTrue(html(page).contains("<a href=\"IMG_WELLAREN///" + url + "/a.png\">"));
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://wellaren_base/IMG_WELLAREN///" + url + "/a.png");
        idle();
        viewer = next();
        assertEquals(Collections.singletonList(url + "/a.png"), viewer.getStringArrayListExtra("IMAGE_LINKS"));
        assertEquals(0, viewer.getIntExtra("SELECTED_POSITION", -1));
    }

    @Test
    public void showsUserNamesAndFileNamesAsText() {
        // The user name and the file name contain < and >, and the rendered HTML must escape them.
        app.forumManager.signUp(1, "Tom <3 Jerry", "secret", "tom@example.org");
        ForumApi.ForumLoadResult upload = app.forumManager.uploadAttachment(1, "notes <v2>.txt", "text/plain", new byte[] {1});
        app.forumManager.replyPost(1, "4", "My notes", Collections.singletonList(((PostAttachment) upload.data).id));
        String html = html(open("Tom <3 Jerry", "4"));
        assertTrue(html.contains(">Tom &lt;3 Jerry</div>") && html.contains(">notes &lt;v2&gt;.txt"));
    }

    @Test
    public void opensLinksInTheAppOrWithTheSystemAsTheForumChooses() throws Exception {
        app.forumManager.signUp(1, "Dave", "secret", "dave@example.org");
        app.forumManager.replyPost(1, "4", "<a href=\"tel:+15550123\">call</a>", Collections.<String>emptyList());
        ForumThreadFragment page = open("Dave", "4");
        // The tel link is kept as written, and following it starts ACTION_DIAL.
        assertTrue(html(page).contains("<a href=\"tel:+15550123\">call</a>"));
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "tel:+15550123");
        assertEquals(Intent.ACTION_DIAL, next().getAction());

        // By default an http link is handled by the app (shouldOverrideUrlLoading returns true)
        // and opens in WebBrowserActivity, which loads the same URL.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://example.com/page"));
        Intent intent = next();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        assertEquals("http://example.com/page", shadowOf(browser.webView).getLastLoadedUrl());

        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mailto:bob@example.com");
        assertEquals(Intent.ACTION_SENDTO, next().getAction());

        // A link on the base host is rewritten onto the server URL before it is opened.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://wellaren_base/topic/3");
        assertEquals(url + "/topic/3", next().getDataString());

        // After the module option openLinkExtBrowser is set and the page refreshed, http links go
        // out as a plain ACTION_VIEW intent.
        app.dataManager.getModule(1L).options.put("openLinkExtBrowser", true);
        page.onRefresh();
        idle();
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://example.com/page");
        intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/page", intent.getDataString());
    }
}
