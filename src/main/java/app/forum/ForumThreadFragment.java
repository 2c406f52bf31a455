/*
 * Shows one page of a forum topic as generated HTML in a WebView. setupWebView builds a fresh
 * WebView, copies the session cookies into the cookie store and starts RenderPostsTask, which
 * fetches the page's posts on a worker thread, assembles a full document of stylesheets,
 * pagination bars and post cards, and loads it with baseUrl as its base. Script links in that page
 * call back through JavascriptBridge for the per-post action menu, attachments and paging; the
 * paging itself is done by the parent ForumPagerFragment. ThreadWebViewClient sends every tapped
 * link to media playback, a download, the image viewer or a browser. Post actions find their post
 * by id in the list the last render filled, and like, unlike and thank results patch only that
 * post's footer in the loaded page.
 */
package app.forum;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ads.ActivityHelper;
import app.ads.ForumApi;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Forum;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.forza.sasol.R;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.emoji.Smiley;
import androidx.appcompat.app.AppCompatActivity;
import app.model.ForumConfig;
import app.model.ForumPost;
import model.ForumSession;
import app.model.LikeUser;
import app.model.PostAttachment;
import app.model.ThankUser;
import util.DateUtils;
import util.ErrorLogger;
import app.util.ImageLinkExtractor;
import app.common.BaseUrlResolver;
import app.common.ColorAdjuster;
import app.common.ContentTypes;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Serves as the scroll callback for the WebView, hiding or showing the toolbar, mini player and
 * reply button, and as the pull-to-refresh listener, which rebuilds the WebView from scratch. Its
 * fields are public and read directly by the inner task, bridge and client classes, so they all
 * share one state: the current page, the posts last fetched and the session cookies.
 */
public class ForumThreadFragment extends Fragment implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener {
    /** Post markup's safe list: relaxed, keeping a link's href for the schemes the link handlers take. */
    private static final Safelist POST_MARKUP = Safelist.relaxed()
            .addProtocols("a", "href", "tel", "wtai", "market", "intent", "wellaren.audio", "wellaren.video").preserveRelativeLinks(true);

    /** A post's markup cleaned to the safe list, for this page and the conversation page. */
    static String cleanPostMarkup(String content, String baseUrl) {
        // jsoup uses baseUrl to resolve relative links while checking their scheme against the
        // allow-list, and a link that resolves to no listed scheme loses its href. Turning pretty
        // printing off keeps the output's whitespace and line breaks as they were in the input, so
        // the markup is not re-indented. Callers in this class pass the fragment's baseUrl field.
        return Jsoup.clean(content, baseUrl, POST_MARKUP, new Document.OutputSettings().prettyPrint(false));
    }

    public ProgressBar progressBar;
    public TextView errorView;
    public ApplicationContext appContext;

    public ObservableWebView webView;
    public FrameLayout webViewFrame;
    /**
     * Replaced by every run of RenderPostsTask with the posts of currentPage. Every look-up by
     * post id, from the bridge, the dialogs and the action tasks, searches this list, so those
     * paths act on the posts of the last finished fetch.
     */
    public List<ForumPost> posts;

    public String forumId;
    public String topicId;
    /**
     * Built in setupWebView as "name=value; " pairs from the session cookies; for example, cookies
     * sid=1 and u=2 give "sid=1; u=2; ". It is sent with attachment downloads and handed to the
     * image viewer, and it stays null while the session has no cookies.
     */
    public String cookieHeader;
    public String cookieDomain;
    public ForumConfig forumConfig;
    public ForumSession forumSession;
    /**
     * Must be set before onCreate, which looks up the forum session by this id. The same id goes
     * as ARG_MODULE_ID into every activity started here and into each forum manager call.
     */
    public Long moduleId;
    /**
     * Zero-based page index: page 0 is shown to the reader as 1, and the first post number on a
     * page is currentPage * postsPerPage + 1. It is saved and restored under the "position" key.
     */
    public int currentPage;
    public FloatingActionButton fab;
    public Forum forum;
    /**
     * True when the user is signed in and the forum is not read-only. It is fixed in
     * onViewCreated, and the scroll handler only moves the reply button while it is set.
     */
    public boolean canReply;
    public RenderPostsTask renderTask;
    /**
     * Created with the fragment on the main thread and used only to clear the pull-to-refresh
     * indicator after a delay.
     */
    public final Handler refreshHandler = new Handler();
    /**
     * Created in onCreate on the main thread. The bridge posts its dialog and paging work here
     * because the WebView calls bridge methods on a thread of its own.
     */
    public Handler handler;

    public MultiSwipeRefreshLayout swipeRefresh;

    /**
     * Base URL of the generated document, given to loadDataWithBaseURL and to cleanPostMarkup.
     * Relative links in posts resolve against it, and the link handler recognises such links by
     * this prefix and rewrites them to the forum's real base.
     */
    public String baseUrl = "http://wellaren_base";
    /**
     * Prefix written into image links by rewriteImageLinks. A tapped link that starts with
     * baseUrl, a slash and this marker opens the image viewer instead of navigating.
     */
    public String imageMarker = "IMG_WELLAREN";
    public String commentMarker = "COMMENT_WELLAREN";
    /**
     * Code-to-markup pairs filled in onCreate and applied by applySmilies to every post body.
     */
    public List<Smiley> smilies;

    /**
     * Page size for both the post fetch and the page arithmetic; with the default of 10, page
     * index 2 shows posts 21 to 30.
     */
    public int postsPerPage = 10;
    /**
     * These three view options are overwritten from the stored Forum record at the start of each
     * render: image tap handling, right-to-left post text, and whether links leave the app.
     */
    public boolean viewImageOnTouch = true;
    public boolean textRtl = false;
    public boolean openLinkInExternalBrowser = true;

    public ForumThreadFragment() {
        canReply = false;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Takes the zero-based page index; an index saved in the instance state replaces it in
     * onCreate.
     */
    public void setCurrentPage(int index) {
        currentPage = index;
    }

    public void setPostsPerPage(int n) {
        this.postsPerPage = n;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    /**
     * onActivityCreated runs after onViewCreated, so the WebView built by setupWebView already
     * exists here and takes back the navigation state written by onSaveInstanceState. A failing
     * restore is only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                if (this.webView != null) {
                    this.webView.restoreState(savedInstanceState);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with result code 1 is handled. The WebView is then rebuilt, which
        // syncs the session cookies again and renders the page again. Other results, such as those
        // of the message screens started from this fragment, pass straight to the superclass.
        if (requestCode == 0) {
            if (resultCode == 1) {
                setupWebView();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The star item is consumed with no further action. Any other item, and any exception from the
     * menu-info cast, falls back to the superclass handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            // Handle item action
            switch (item.getItemId()) {
                case R.id.feeditem_context_menu_toggle_star:
                    return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The order matters here. The saved page index is read first, then the session is looked up by
     * moduleId, which must already be set, and the config is taken from the app-wide forum state,
     * so this fragment and EditTitleTask share one config object. The handler is created on the
     * main thread for the bridge to post to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restore the page position
        if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
            this.currentPage = savedInstanceState.getInt("position", 0);
        }

        this.appContext = (ApplicationContext)getActivity().getApplicationContext();
        this.forumSession = appContext.forumManager.getSession(this.moduleId);
        this.forumConfig = appContext.forumState.config;
        this.handler = new Handler();

        // Init smilies
        this.smilies = new ArrayList<Smiley>();

        // Every code maps to the same image file and differs only in its mceSmilie class, so the
        // stylesheet class decides which picture shows. Variant spellings such as ";)" and ";-)",
        // ":p" and ":P", and ":D" and ":d" share a class. Matching in applySmilies is
        // case-sensitive, so both cases must be listed to be replaced.
        this.smilies.add(new Smiley(":)",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie1\" >"));
        this.smilies.add(new Smiley(";)",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie2\" >"));
        this.smilies.add(new Smiley(";-)",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie2\" >"));
        this.smilies.add(new Smiley(":(",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie3\" >"));
        this.smilies.add(new Smiley(":mad:",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie4\" >"));
        this.smilies.add(new Smiley(":confused:",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie5\" >"));
        this.smilies.add(new Smiley(":cool:",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie6\" >"));
        this.smilies.add(new Smiley(":p",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie7\" >"));
        this.smilies.add(new Smiley(":P",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie7\" >"));
        this.smilies.add(new Smiley(":D",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie8\" >"));
        this.smilies.add(new Smiley(":d",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie8\" >"));
        this.smilies.add(new Smiley(":eek:",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie9\" >"));
        this.smilies.add(new Smiley(":oops:",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie10\" >"));
        this.smilies.add(new Smiley("o_O",
                "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie12\" >"));

        super.onCreate(savedInstanceState);
    }

    /**
     * Writes the page index under "position", the key onCreate reads, and writes the WebView's
     * navigation state for onActivityCreated to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the fragment's current state
        outState.putInt("position", this.currentPage);

        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    /**
     * The layout is inflated without a parent, so no container's layout parameters apply to its
     * root; its views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_thread_item, null);
    }

    /**
     * Inflates the feed item context menu. Failures, such as a menu info of another type, are
     * logged and leave the menu as the superclass built it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Wires the pull-to-refresh layout, error view, progress bar and reply button, then builds the
     * WebView. An exception at any step is logged and leaves the remaining steps undone for this
     * view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            this.swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            this.swipeRefresh.setOnRefreshListener(this);
            this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int progressBarTopMarginOffset = getActionBarHeight();
            // The refresh indicator starts and ends below the action bar because each margin is
            // shifted by the bar's height; for example, margins of 0 and 64 px with a 56 px bar
            // give 56 and 120 px.
            this.swipeRefresh.setProgressViewOffset(false, start + progressBarTopMarginOffset, end + progressBarTopMarginOffset);
            this.swipeRefresh.setSwipeableChildren(R.id.error);

            this.errorView = (TextView) view.findViewById(R.id.error);
            this.errorView.setVisibility(View.GONE);

            ViewGroup root = (ViewGroup) view;

            // A WebView left from an earlier view of this fragment is paused, stopped and
            // destroyed before setupWebView builds its replacement, so the old instance stops
            // loading and releases its resources.
            if (this.webView != null) {

                // Pause the current WebView instance
                this.pauseWebView();

                // Stop loading
                this.webView.stopLoading();

                // Destroy the WebView completely
                this.webView.destroy();
            }

            this.progressBar = (ProgressBar) view.findViewById(R.id.progress);

            this.fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);

            try {
                // The button colours come from colour strings in the current theme, and the
                // pressed colour is the normal one darkened by 0.2. A string that Color.parseColor
                // rejects throws; the exception is logged and the layout's own colours stay.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorAdjuster.darken(Color
                        .parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Signed-out readers are sent to sign-in. Signed-in readers get the reply screen,
            // started from the parent fragment with request code 6, so the result is delivered to
            // the parent and not here.
            this.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!forumSession.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumThreadFragment.this.moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumThreadFragment.this.moduleId);
                        intent.putExtra("ARG_FORUM_ID", ForumThreadFragment.this.forumId);
                        intent.putExtra("ARG_TOPIC_ID", ForumThreadFragment.this.topicId);
                        (ForumThreadFragment.this.getParentFragment())
                                .startActivityForResult(intent, 6);
                    }
                }
            });

            // Computed once per view: signing in or out later does not change the button until the
            // view is created again.
            this.canReply = forumSession.isSignedIn() && !forumConfig.isReadOnly;

            if (this.canReply) {
                fab.setVisibility(View.VISIBLE);
                // The false arguments turn off animation for the initial state; later scrolling
                // animates the button.
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // The frame must be assigned before setupWebView runs, because that method adds the
            // new WebView to it.
            webViewFrame = (FrameLayout) view.findViewById(R.id.webview_content_frame);
            setupWebView();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The theme is applied before the WebView resumes; then the options menu is made visible for
     * this fragment.
     */
    @Override
    public void onResume() {
        ActivityHelper.applyTheme(getActivity());

        // Resume
        this.resumeWebView();
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the post's stored markup as converted by Html.fromHtml, not the cleaned markup shown
     * on the page. An unknown post id does nothing, and any failure, Errors included, is only
     * logged.
     */
    private void copyPostContent(String postId) {
        try {
            ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            ClipboardManager clipboard = (ClipboardManager) appContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(Html.fromHtml(post.content));

            Toast.makeText(appContext, getString(R.string.copied_clipboard_success),
                    Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Builds the post's public URL from the session and from the topic and forum ids and names in
     * the shared config, puts it on the clipboard and shows a toast. An unknown post id does
     * nothing.
     */
    public final void copyPostUrl(String postId) {
        try {
            ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            String url = ForumApi.buildPostUrl(this.forumSession, postId, this.forumConfig.topicId, this.forumConfig.title, this.forumConfig.forumId, this.forumConfig.forumName);

            ClipboardManager clipboard = (ClipboardManager) appContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);

            Toast.makeText(appContext, getString(R.string.copied_clipboard_success),
                    Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Failures, such as a progress bar not yet found, are logged rather than thrown, so tasks can
     * call this at any time.
     */
    private void hideProgressBar() {
        try
        {
            this.progressBar.setVisibility(View.GONE);
        }
        catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Registered on each new WebView in setupWebView and called by the generated page's onclick
     * and href script. WebView calls these methods on its own thread, not the UI thread, which is
     * why the menu and the paging calls are posted to handler before they touch views or
     * fragments.
     */
    public class JavascriptBridge {
        public Context context;

        public JavascriptBridge(Context context) {
            this.context = context;
        }

        /**
         * Builds two lists in step: a label in menuList and an action key in actionList at the
         * same index, so the index of the tapped row picks its action. Which items appear depends
         * on the session's rights and the post's flags; the share, copy, profile and browser
         * entries are always present.
         */
        @JavascriptInterface
        public void invokeContextMenu(final String postId) {
            try {

                final ForumPost post = ForumThreadFragment.this.findPostById(postId);
                if (post == null) {
                    return;
                }

                final List<String> menuList = new ArrayList<String>();
                final List<String> actionList = new ArrayList<String>();

                // Quoting needs a writable forum and a signed-in user.
                if (!ForumThreadFragment.this.forumConfig.isReadOnly && ForumThreadFragment.this.forumSession.isSignedIn()) {
                    menuList.add(getResources().getString(R.string.reply_with_quote));
                    actionList.add("REPLY_WITH_QUOTE");
                }

                // Editing also needs the post's canEdit flag and authorship: the author id must
                // equal the user's id, or, failing that, the author name must equal the user name.
                if (post.canEdit && !ForumThreadFragment.this.forumConfig.isReadOnly && ForumThreadFragment.this.forumSession.isSignedIn()) {

                    if (post.authorId != null && post.authorId.equals(ForumThreadFragment.this.forumSession.user.userId)) {
                        menuList.add(getResources().getString(R.string.edit_post));
                        actionList.add("EDIT_POST");
                    }
                    else if (post.authorName != null
                            && post.authorName.equals(ForumThreadFragment.this.forumSession.user.userName)) {
                        menuList.add(getResources().getString(R.string.edit_post));
                        actionList.add("EDIT_POST");
                    }
                }

                // Like and unlike exclude each other through isLiked, so at most one of them
                // appears.
                if (ForumThreadFragment.this.forumSession.canLike() && post.canLike && !post.isLiked) {
                    menuList.add(getResources().getString(R.string.like));
                    actionList.add("LIKE_POST");
                }

                if (ForumThreadFragment.this.forumSession.canLike() && post.canLike && post.isLiked) {
                    menuList.add(getResources().getString(R.string.unlike));
                    actionList.add("UNLIKE_POST");
                }

                // The thank entry disappears once the post is thanked; ThankPostTask also clears
                // canThank on success.
                if (ForumThreadFragment.this.forumSession.canThank() && post.canThank && !post.isThanked) {
                    menuList.add(getResources().getString(R.string.thank));
                    actionList.add("THANK");
                }

                // Moderation appears when the session can moderate and the post allows at least
                // one of move, delete, approve or moderator edit.
                if (ForumThreadFragment.this.forumSession.canModerate()
                        && (post.canMove || post.canDelete || post.canApprove || post.canEditAsModerator)) {
                    menuList.add(getResources().getString(R.string.moderate));
                    actionList.add("MODERATE");
                }

                menuList.add(getResources().getString(R.string.share));
                actionList.add("SHARE");

                // Messaging needs a signed-in user whose session supports either private messages
                // or conversations.
                if ((ForumThreadFragment.this.forumSession.isSignedIn() && ForumThreadFragment.this.forumSession.isMessageEnabled())
                        || (ForumThreadFragment.this.forumSession.isSignedIn() && ForumThreadFragment.this.forumSession.supportsConversations())) {
                    menuList.add(getResources().getString(R.string.send_author_a_message));
                    actionList.add("SEND_AUTHOR_A_MESSAGE");
                }

                menuList.add(getResources().getString(R.string.copy_post_content));
                actionList.add("COPY_POST_CONTENT");

                menuList.add(getResources().getString(R.string.copy_post_url));
                actionList.add("COPY_POST_URL");

                menuList.add(getResources().getString(R.string.view_author_profile));
                actionList.add("VIEW_AUTHOR_PROFILE");

                menuList.add(getResources().getString(R.string.open_in_browser));
                actionList.add("OPEN_IN_BROWSER");

                if (ForumThreadFragment.this.forumSession.canReport()) {
                    menuList.add(getResources().getString(R.string.report));
                    actionList.add("REPORT_POST");
                }

                final String[] menu = new String[menuList.size()];
                menuList.toArray(menu);

                // The dialog is built on the main thread through handler, because this method is
                // entered on the WebView's own thread.
                handler.post(new Runnable() { public void run() {
                new MaterialAlertDialogBuilder(ForumThreadFragment.this.getActivity()).setItems(menu,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String action = actionList.get(which);

                                // Reply and edit check sign-in again at tap time, since the
                                // session may have changed after the menu was built.
                                if (action.equals("REPLY_WITH_QUOTE")) {

                                    if (!ForumThreadFragment.this.forumSession.isSignedIn()) {
                                        Intent intent = new Intent(appContext,
                                                ForumSignInActivity.class);
                                        intent.putExtra("ARG_MODULE_ID",
                                                ForumThreadFragment.this.moduleId);
                                        appContext.startActivity(intent);
                                    } else {
                                        ForumThreadFragment.this.openQuoteReply(postId);
                                    }
                                } else if (action.equals("SHARE")) {
                                    ForumThreadFragment.this.sharePost(postId);
                                } else if (action.equals("EDIT_POST")) {

                                    if (!ForumThreadFragment.this.forumSession.isSignedIn()) {
                                        Intent intent = new Intent(appContext,
                                                ForumSignInActivity.class);
                                        intent.putExtra("ARG_MODULE_ID",
                                                ForumThreadFragment.this.moduleId);
                                        appContext.startActivity(intent);
                                    } else {
                                        ForumThreadFragment.this.startEditPostActivity(postId);
                                    }

                                } else if (action.equals("REPORT_POST")) {
                                    ForumThreadFragment.this.showReportDialog(postId);
                                } else if (action.equals("LIKE_POST")) {
                                    ForumThreadFragment.this.startLikePost(postId);
                                } else if (action.equals("UNLIKE_POST")) {
                                    ForumThreadFragment.this.startUnlikePost(postId);
                                } else if (action.equals("THANK")) {
                                    ForumThreadFragment.this.startThankPost(postId);
                                } else if (action.equals("SEND_AUTHOR_A_MESSAGE")) {
                                    ForumThreadFragment.this.openMessageScreen(postId);
                                } else if (action.equals("COPY_POST_CONTENT")) {
                                    ForumThreadFragment.this.copyPostContent(postId);
                                } else if (action.equals("COPY_POST_URL")) {
                                    ForumThreadFragment.this.copyPostUrl(postId);
                                } else if (action.equals("VIEW_AUTHOR_PROFILE")) {
                                    JavascriptBridge.this.viewAuthorProfile(postId);
                                } else if (action.equals("OPEN_IN_BROWSER")) {
                                    ForumThreadFragment.this.openPostInBrowser(postId);
                                } else if (action.equals("MODERATE")) {
                                    ForumThreadFragment.this.showModerateMenu(postId);
                                }

                                // Each action dismisses the dialog after the action has been
                                // started.
                                dialog.dismiss();
                            }
                        }).show();
                }});

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        /**
         * Finds the tapped attachment by exact URL match within the post. Images open the image
         * viewer over all image attachments of the post, and anything else is queued with the
         * system download manager. An unknown post or URL does nothing.
         */
        @JavascriptInterface
        public void invokeOpenAttachment(String postId, String fileUrl) {
            try {
                ForumPost post = ForumThreadFragment.this.findPostById(postId);
                if (post == null) {
                    return;
                }

                PostAttachment myAttachment = null;

                for (final PostAttachment attachment : post.attachments) {
                    if (attachment.url.equals(fileUrl)) {
                        myAttachment = attachment;
                        break;
                    }
                }

                if (myAttachment != null) {
                    if (myAttachment.contentType != null && myAttachment.contentType.contains("image")) {
                        ArrayList<String> attachmentList = new ArrayList<String>();

                        int i = 0;
                        int position = 0;
                        // Collects only the image attachments and records the index of the tapped
                        // one among them. For attachments a.pdf, b.jpg and c.png, tapping c.png
                        // gives the list b.jpg, c.png and position 1.
                        for (final PostAttachment attachment : post.attachments) {
                            if (attachment.contentType != null && attachment.contentType.contains("image")) {
                                if (attachment.url.endsWith(myAttachment.url)) {
                                    position = i;
                                }
                                i++;
                                attachmentList.add(attachment.url);
                            }
                        }

                        // i counts the images collected. It is at least 1 here, because the tapped
                        // attachment is itself an image.
                        if (i > 0) {
                            Intent intent = new Intent(appContext, ImageViewerActivity.class);
                            intent.putExtra("SHARE_TITLE", "");
                            intent.putExtra("SHARE_URL", "");
                            intent.putExtra("SELECTED_POSITION", position);
                            intent.putStringArrayListExtra("IMAGE_LINKS", attachmentList);
                            // The cookie domain and string let the viewer load images that need
                            // the forum session.
                            intent.putExtra("COOKIE_DOMAIN", ForumThreadFragment.this.cookieDomain);
                            intent.putExtra("COOKIE_STRING", ForumThreadFragment.this.cookieHeader);
                            appContext.startActivity(intent);
                        }
                    } else {
                        // The download directory is created before the request names its
                        // destination, and the file takes the attachment's own file name.
                        appContext.fileManager.createDownloadDirectory();
                        DownloadManager dm = (DownloadManager) getActivity().getSystemService(
                                Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(fileUrl));
                        String filename = myAttachment.fileName;
                        request.setDestinationUri(appContext.fileManager.getDownloadUri(filename));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // With the Wi-Fi-only preference set, the download waits for Wi-Fi;
                        // otherwise mobile data is allowed as well. Roaming is never allowed.
                        if (appContext.preferences.isDownloadOverWifiOnly()) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        } else {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                    | DownloadManager.Request.NETWORK_WIFI);
                        }

                        // Add cookies if needed
                        if (!TextUtils.isEmpty(ForumThreadFragment.this.cookieHeader)) {
                            // The session cookies are sent with the request, so downloads that
                            // need a signed-in user can succeed.
                            request.addRequestHeader("Cookie", ForumThreadFragment.this.cookieHeader);
                        }

                        request.setAllowedOverRoaming(false);
                        request.setTitle(filename);
                        request.setDescription(fileUrl);
                        dm.enqueue(request);
                        Toast.makeText(appContext,
                                getString(R.string.downloading) + ": " + filename,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        /**
         * Each paging method runs its call to the parent on the main thread through handler. This
         * fragment must be hosted by a ForumPagerFragment, because the cast runs inside the posted
         * runnable, outside any try.
         */
        @JavascriptInterface
        public void goToPageNext() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ((ForumPagerFragment) (ForumThreadFragment.this.getParentFragment())).goToNextPage();
                }
            };
            // A zero delay still queues the call, which moves it off the WebView thread and onto
            // the main thread.
            handler.postDelayed(runnable, 0);
        }

        /**
         * Same pattern as goToPageNext, for the previous page.
         */
        @JavascriptInterface
        public void goToPagePrev() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ((ForumPagerFragment) (ForumThreadFragment.this.getParentFragment())).goToPrevPage();
                }
            };
            handler.postDelayed(runnable, 0);
        }

        /**
         * Same pattern as goToPageNext, for the first page.
         */
        @JavascriptInterface
        public void goToPageFirst() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ((ForumPagerFragment) (ForumThreadFragment.this.getParentFragment())).goToFirstPage();
                }
            };
            handler.postDelayed(runnable, 0);
        }

        /**
         * Same pattern as goToPageNext, for the last page.
         */
        @JavascriptInterface
        public void goToPageLast() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ((ForumPagerFragment) (ForumThreadFragment.this.getParentFragment())).goToLastPage();
                }
            };
            handler.postDelayed(runnable, 0);
        }

        /**
         * Opens the parent's page-number dialog; it is reached by tapping the current/total
         * counter in the pagination bar.
         */
        @JavascriptInterface
        public void showGoToPage() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ((ForumPagerFragment) (ForumThreadFragment.this.getParentFragment())).showGoToPageDialog();
                }
            };
            handler.postDelayed(runnable, 0);
        }

        /**
         * Called from the like line of a social footer; it lists the users who liked the post.
         */
        @JavascriptInterface
        public void viewPostLikes(final String postId) {
            ForumThreadFragment.this.showLikesDialog(postId);
        }

        /**
         * Called from the thank line of a social footer; it lists the users who thanked the post.
         */
        @JavascriptInterface
        public void viewPostThanks(final String postId) {
            ForumThreadFragment.this.showThanksDialog(postId);
        }

        /**
         * Called by the avatar's onclick and by the profile entry of the action menu.
         */
        @JavascriptInterface
        public void viewAuthorProfile(final String postId) {
            ForumThreadFragment.this.startProfileActivity(postId);
        }

        /**
         * Shows a short toast using the activity context given to the bridge.
         */
        @JavascriptInterface
        public void showToast(String msg) {
            Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns the theme's primary background colour string for page script to read.
         */
        @JavascriptInterface
        public String getDisplayTheme() {
            return appContext.themeManager.getCurrentTheme().PrimaryBgColor;
        }
    }

    /**
     * Opens the reply screen with the post id as an extra, so that post is quoted. Like the reply
     * button, it starts from the parent fragment with request code 6.
     */
    private void openQuoteReply(String postId) {
        try {
            ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            intent.putExtra("ARG_FORUM_ID", this.forumId);
            intent.putExtra("ARG_TOPIC_ID", this.topicId);
            intent.putExtra("ARG_POST_ID", postId);

            this.getParentFragment().startActivityForResult(intent, 6);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Opens the built post URL in whichever app handles ACTION_VIEW; if no app does, the exception
     * is logged.
     */
    public final void openPostInBrowser(String postId) {
        try {
            ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            String url = ForumApi.buildPostUrl(this.forumSession, postId, this.forumConfig.topicId, this.forumConfig.title, this.forumConfig.forumId, this.forumConfig.forumName);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The null checks let pause and resume run before the first WebView exists.
     */
    private void pauseWebView() {
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    private void resumeWebView() {
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    /**
     * Replaces any existing WebView with a new one and starts a fresh render into it, so it serves
     * the first display, pull-to-refresh and the request code 0 result alike. The order of steps
     * matters: cookies are written before the render task runs, so the new document and the images
     * it loads carry the session.
     */
    private void setupWebView() {

        if (this.webView != null) {
            this.webViewFrame.removeView(this.webView);
            this.webView.destroy();
        }
        this.webView = new ObservableWebView(getActivity());
        this.webView.setScrollViewCallbacks(this);

        if (appContext.themeManager.isDarkTheme()) {
            this.webView.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            this.errorView.setTextColor(getResources().getColor(R.color.main_text_dark));
        } else {
            this.webView.setBackgroundColor(getResources().getColor(R.color.main_background_light));
            this.errorView.setTextColor(getResources().getColor(R.color.main_text_light));
        }

        this.webView.setFocusableInTouchMode(true);
        this.webView.setFocusable(true);

        this.webView.setVerticalScrollBarEnabled(false);
        // The scroll bar stays hidden until the first touch and is then switched on. Returning
        // false leaves the touch to the WebView for normal scrolling.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (!webView.isVerticalScrollBarEnabled()) {
                    webView.setVerticalScrollBarEnabled(true);
                }
                return false;
            }
        });

        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);

        this.webView.setWebViewClient(new ThreadWebViewClient((AppCompatActivity) getActivity()));
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The bridge is exposed to page script under the name the generated links call.
        this.webView.addJavascriptInterface(new JavascriptBridge(getActivity()), "WellaRen");

        // Downloads started by the page itself are handed to whatever app handles ACTION_VIEW for
        // the URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        final WebSettings settings = this.webView.getSettings();
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setUserAgentString(appContext.userAgent);
        // Script must be enabled for the bridge calls in the generated links and for the forum
        // script. Popups, zoom, the wide viewport, plugins, geolocation, and saved form data and
        // passwords are all off.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setGeolocationEnabled(false);

        // Allow access to local files
        try {
            final File externalCacheDir = getActivity().getApplicationContext().getExternalCacheDir();
            final File cacheDir = externalCacheDir == null
                    ? getActivity().getApplicationContext().getCacheDir() : externalCacheDir;

            new File(cacheDir, "http");
            settings.setAllowFileAccess(true);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Cookie sync runs only when the session holds cookies; otherwise cookieHeader and
        // cookieDomain keep their earlier values.
        try {
            // Sync session cookie
            if (forumSession.cookies != null && forumSession.cookies.size() > 0) {
                URI uri = new URI(forumSession.url);
                this.cookieDomain = uri.getHost();

                this.cookieDomain = this.cookieDomain.startsWith("www.") ? this.cookieDomain
                        .substring(4) : this.cookieDomain;

                cookieHeader = "";
                for (Map.Entry<String, String> entry : forumSession.cookies.entrySet()) {
                    cookieHeader = cookieHeader + entry.getKey() + "=" + entry.getValue() + "; ";
                }

                // CookieSyncManager.createInstance must run before getInstance, which the final
                // sync call uses.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();

                // Third-party cookies are accepted for this WebView, so resources on other hosts
                // referenced by posts can set and send cookies.
                cookieManager.setAcceptThirdPartyCookies(webView, true);

                // The header is split back into single pairs, and each pair is stored for the
                // session URL. "sid=1; u=2; " splits into "sid=1" and "u=2", because split drops
                // the trailing empty piece.
                for (String cookie : cookieHeader.split("; ")) {
                    cookieManager.setCookie(forumSession.url, cookie);
                }
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Clearing the frame removes any earlier WebView still attached before the new one is
        // added.
        this.webViewFrame.removeAllViews();
        this.webViewFrame.addView(this.webView);

        // The task keeps the WebView it was created for. A refresh that starts a second task loads
        // into the new instance, while the first task's result goes to the old one.
        this.renderTask = new RenderPostsTask(this.webView);
        this.renderTask.execute();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * The indicator is cleared after a fixed second whether or not the render has finished; the
     * progress bar shows the actual load.
     */
    @Override
    public void onRefresh() {
        // Stop the refreshing indicator
        this.refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        setupWebView();
    }

    /**
     * A new TypedValue holds 0 in data, so the attribute is read from the activity's theme.
     * Returns -1 when the theme defines no action bar size.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, textSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * UP hides the toolbar, mini player and reply button, and DOWN brings them back. The toolbar
     * and mini player are changed only inside MainActivity, and the button only while canReply is
     * set.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Show or hide the toolbar and the FAB
        if (scrollState == ScrollState.UP) {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity.isToolbarShown()) {
                    activity.hideToolbar(null);
                    appContext.miniPlayerController.hide();
                }
            }


            if (canReply && !fab.isHidden()) {
                fab.hide(true);
            }

        } else if (scrollState == ScrollState.DOWN) {

            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity.isToolbarHidden()) {
                    activity.showToolbar(null);
                    appContext.miniPlayerController.show();
                }
            }

            if (canReply && fab.isHidden()) {
                fab.show(true);
            }
        }
    }

    /**
     * Handles every navigation from the generated page. Only about: pages, and dial links whose
     * intent failed, are left for the WebView to load; every other link goes to an app, the media
     * player, a download or a browser.
     */
    public class ThreadWebViewClient extends WebViewClient {

        public ApplicationContext appContext;
        public AppCompatActivity activity;

        public ThreadWebViewClient(AppCompatActivity activity) {
            this.activity = activity;
            this.appContext = (ApplicationContext) activity.getApplicationContext();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * The WebView's description of the load error is shown in a long toast.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
        }

        /**
         * Hides the progress bar that RenderPostsTask showed, once the generated page has finished
         * loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            ForumThreadFragment.this.progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        /**
         * Every path returns the superclass result, so no request is intercepted.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            try {

                if (url == null) {
                    return super.shouldInterceptRequest(view, url);
                }

                return super.shouldInterceptRequest(view, url);

            } catch (Exception ex) {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /**
         * Checks run in a fixed order and the first match wins: market links, the two custom media
         * schemes, image-marker links, links resolved against baseUrl, dial links in wtai form,
         * http, https and file links, tel:, about:, mailto:, and finally a hand-off to openUrl.
         * Returning true stops the WebView from loading the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            try {
                // Market links go to whatever app handles ACTION_VIEW for them.
                if (url != null && url.startsWith("market://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                try {

                    // Open Video URL
                    if (url.startsWith("wellaren.video:")) {
                        final String newUrl = url.replace("wellaren.video:", "");
                        try {
                            appContext.mediaManager.playMedia(Uri.parse(newUrl));
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                            // True is returned even when playback fails, so the WebView never
                            // tries to load the custom scheme.
                            return true;
                        }

                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                try {
                    // Open Audio URL
                    if (url.startsWith("wellaren.audio:")) {
                        final String newUrl = url.replace("wellaren.audio:", "");
                        try {
                            appContext.mediaManager.playMedia(Uri.parse(newUrl));
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                            return true;
                        }

                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // Image links made by rewriteImageLinks are relative, so the WebView reports them
                // resolved against baseUrl: the base, a slash, the marker and the image source.
                // Both the base as written and its lower-case form are checked.
                try {
                    // Open the image viewer for tapped images
                    if (url.startsWith(baseUrl + "/" + imageMarker)
                            || url.startsWith(baseUrl.toLowerCase() + "/" + imageMarker)) {
                        new OpenImageTask(url).execute();
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                try {
                    // Other relative links in posts resolve against the same base. Swapping its
                    // literal value for the forum's real base, taken from the session URL, gives
                    // the address to open: a post link "t/5" becomes that forum base followed by
                    // "/t/5".
                    if (url.startsWith("http://wellaren_base")) {
                        appContext.openUrl(url.replace("http://wellaren_base", BaseUrlResolver.getBaseUrl(forumSession.url)));

                        return true;
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // Handle WTAI:// Scheme
                if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
                    appContext.startActivity(i);
                    return true;
                }

                // Handle http(s) and file URLs
                else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {

                    // First check if it has any file
                    String contentType = ContentTypes.getMimeType(url);
                    // The MIME type is derived from the URL by ContentTypes. When it is null, or
                    // is not a media or application type, the watch-page and browser branches
                    // below decide.
                    if (contentType != null
                            && (contentType.contains("video") || contentType.contains("audio") || contentType
                            .contains("image"))) {

                        try {
                            // Video and audio go to the app's media player; images open in
                            // whatever app handles them.
                            final String mimeType = ContentTypes.getMimeType(url);
                            if (mimeType.toLowerCase().contains("video")) {
                                appContext.mediaManager.playMedia(Uri.parse(url));
                            } else if (mimeType.toLowerCase().contains("audio")) {
                                appContext.mediaManager.playMedia(Uri.parse(url));
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                appContext.startActivity(i);
                            }

                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }

                    } else if (contentType != null && contentType.contains("application")) {

                        // Links whose type names an application format are downloaded under the
                        // derived file name and MIME type. The same network preference as for
                        // attachments applies, but no session cookies are added.
                        appContext.fileManager.createDownloadDirectory();
                        DownloadManager dm = (DownloadManager) getActivity().getSystemService(
                                Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(url));
                        String filename = appContext.fileManager.getDownloadFileName(null, url, contentType);
                        request.setDestinationUri(appContext.fileManager.getDownloadUri(filename));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        if (appContext.preferences.isDownloadOverWifiOnly()) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        } else {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                    | DownloadManager.Request.NETWORK_WIFI);
                        }
                        request.setAllowedOverRoaming(false);
                        request.setTitle(filename);
                        request.setDescription(url);
                        request.setMimeType(contentType);
                        dm.enqueue(request);
                        Toast.makeText(appContext,
                                getString(R.string.downloading) + ": " + filename,
                                Toast.LENGTH_LONG).show();
                    }

                    // Check if it's a YouTube video
                    else if ((url.startsWith("http://www.youtube.com/watch") || url
                            .startsWith("https://www.youtube.com/watch"))
                            && canHandleUrl(activity, url)) {
                        // Watch-page links open in an app only when canHandleUrl finds one;
                        // otherwise they fall through to the browser branch below.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(i);

                    }

                    // Launch an external browser
                    else {
                        // The forum's setting chooses between openUrl and the in-app browser
                        // activity.
                        if (ForumThreadFragment.this.openLinkInExternalBrowser) {
                            appContext.openUrl(url);
                        } else {
                            Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                            intent.putExtra("URL", url);
                            getActivity().startActivity(intent);
                        }
                    }

                    // All http, https and file links are consumed, so a navigation never replaces
                    // the generated page.
                    return true;
                }

                // Handle tel: scheme
                else if (url.startsWith("tel:")) {
                    try {
                        // ACTION_DIAL opens the dialler with the number filled in, without placing
                        // a call. If that fails, returning false lets the WebView handle the link.
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(i);
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                        return false;
                    }
                }

                // Handle about: scheme
                else if (url.startsWith("about:")) {
                    // about: pages are left to the WebView.
                    return false;
                }

                // Handle mailto:
                else if (url.startsWith("mailto:")) {
                    // Mail links open a composing app through ACTION_SENDTO.
                    Uri msg = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_SENDTO, msg);
                    startActivity(i);
                    return true;
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Open external Url
            try {
                // Schemes not handled above, and checks that threw, end here. The link goes to
                // openUrl, and true is returned unless that call throws.
                appContext.openUrl(url);
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
        }
    }

    /**
     * Returns true when some activity resolves an ACTION_VIEW intent for the URL, and false
     * otherwise.
     */
    public boolean canHandleUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resInfo = packageManager.resolveActivity(intent, 0);
        if (resInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Runs for a tapped image link. It turns the link back into the image URL, gathers the
     * distinct image links of every post on the page, and starts the image viewer at the tapped
     * one. The progress bar shows while the task runs.
     */
    public class OpenImageTask extends AsyncTask<Void, Void, Void> {
        public String url;

        public OpenImageTask(String url) {
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... arg0) {

            try {
                String imgUrl = this.url.substring(url.indexOf("///") + 3);

                // Convert relative url to absolute url
                if ((!imgUrl.startsWith("http://")) && (!imgUrl.startsWith("https://"))
                        && imgUrl.startsWith("//")) {
                    imgUrl = "http:" + imgUrl;
                }

                // A root-relative source such as "/p/a.jpg" gets the base of the tapped link in
                // front when BaseUrlResolver finds one, and stays relative otherwise.
                if ((imgUrl.startsWith("/") && !imgUrl.startsWith("//"))) {
                    String baseUrl = BaseUrlResolver.getBaseUrl(this.url);
                    if (baseUrl != null) {
                        imgUrl = baseUrl + imgUrl;
                    }
                }

                // Extract Image Links Array
                int i = 0;
                int position = 0;
                ArrayList<String> linkList = new ArrayList<String>();

                // Links are taken from each post's stored content, not from the cleaned markup.
                for (ForumPost post : ForumThreadFragment.this.posts) {
                    ArrayList<String> m_links = ImageLinkExtractor.extractLinks(post.content);

                    for (final String link : m_links) {

                        // Skip if the link is already inserted
                        boolean isFound = false;
                        for (final String link2 : linkList) {
                            if (link2.equals(link)) {
                                isFound = true;
                                break;
                            }
                        }

                        // Select Position
                        if (imgUrl.endsWith(link) && !isFound) {
                            // The position is the index of a new link that the image URL ends
                            // with, so relative links in the content still match the absolute URL.
                            // Links a, b, a, c with c tapped give the list a, b, c and position 2;
                            // a later match overrides an earlier one.
                            position = i;
                        }

                        if (!isFound) {
                            i++;
                            linkList.add(link);
                        }
                    }
                }

                // When no links were found, no viewer opens and only the progress bar is hidden.
                if (i > 0) {

                    Intent intent = new Intent(appContext, ImageViewerActivity.class);
                    intent.putExtra("SHARE_TITLE", "");
                    intent.putExtra("SHARE_URL", "");
                    intent.putExtra("SELECTED_POSITION", position);
                    intent.putStringArrayListExtra("IMAGE_LINKS", linkList);
                    intent.putExtra("COOKIE_DOMAIN", ForumThreadFragment.this.cookieDomain);
                    intent.putExtra("COOKIE_STRING", ForumThreadFragment.this.cookieHeader);
                    appContext.startActivity(intent);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A detached fragment has no views to update, so nothing more is done.
            if (isAdded() == false) {
                return;
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps each img tag with a quoted src in a link whose href is the marker, "///" and the src,
     * followed by a line break, so tapping the image reaches the link handler. An img with src
     * "/p/a.jpg" gets the href marker + "////p/a.jpg". A tag whose src is unquoted is left as it
     * is, and on any exception the content is returned unchanged.
     */
    public String rewriteImageLinks(String content, String imgMarker) {

        try {
            final StringBuffer sb = new StringBuffer();

            // Find all occurrences of <img ... src="..." ../>
            Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

            Matcher m = p.matcher(content);
            while (m.find()) {
                String m_img = m.group(0);
                String m_url = m.group(1);
                // quoteReplacement stops "$" and "\" in URLs from being read as group references
                // by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + imgMarker + "///" + m_url + "\">" + m_img
                        + "</a><br>"));
            }

            // appendTail adds the text after the last match, or the whole content when there was
            // no match.
            m.appendTail(sb);
            return sb.toString();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return content;
    }

    /**
     * Replaces each code in list order, using plain case-sensitive substring matching over the
     * whole markup, tags included. "hi :)" becomes "hi " followed by the first sprite img tag.
     */
    public String applySmilies(String content) {
        try {
            for (final Smiley smiley : this.smilies) {
                content = content.replace(smiley.code, smiley.html);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return content;
    }

    /**
     * Shares plain text through a chooser: the topic title, a blank line, the post URL, a blank
     * line and the post text from Html.fromHtml, with the title as the subject.
     */
    public final void sharePost(final String postId) {
        try {
            final ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            final String postUrl = ForumApi.buildPostUrl(this.forumSession, postId, this.forumConfig.topicId, this.forumConfig.title, this.forumConfig.forumId, this.forumConfig.forumName);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, this.forumConfig.title);

            share.putExtra(Intent.EXTRA_TEXT, this.forumConfig.title + "\n\n" + postUrl + "\n\n"
                    + Html.fromHtml(post.content));

            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Passes the post's author name and id to the profile screen.
     */
    private void startProfileActivity(String postId) {
        try {
            final ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            Intent intent = new Intent(appContext, ForumProfileActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            intent.putExtra("ARG_USER_NAME", post.authorName);
            intent.putExtra("ARG_USER_ID", post.authorId);

            startActivity(intent);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The task is started from a runnable on the main looper because AsyncTask must be executed on
     * the UI thread; this keeps the call valid from any thread.
     */
    public final void startLikePost(String postId) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    new LikePostTask(postId).execute();
                }
            };

            mainHandler.post(myRunnable);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Uses the same main-looper hand-off as startLikePost, for UnlikePostTask.
     */
    public final void startUnlikePost(String postId) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    new UnlikePostTask(postId).execute();
                }
            };

            mainHandler.post(myRunnable);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Uses the same main-looper hand-off as startLikePost, for ThankPostTask.
     */
    public final void startThankPost(String postId) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    new ThankPostTask(postId).execute();
                }
            };

            mainHandler.post(myRunnable);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Offers delete or undelete when the post allows deletion; the label follows isDeleted, but
     * both are keyed "DELETE". Offers a title edit when the config allows renaming. Both lists
     * grow in step, so the tapped index picks the action.
     */
    public final void showModerateMenu(final String postId) {
        final ForumPost post = this.findPostById(postId);
        if (post == null) {
            return;
        }

        final List<String> menuList = new ArrayList<String>();
        final List<String> actionList = new ArrayList<String>();

        // Delete
        if (post.canDelete) {
            if (post.isDeleted) {
                menuList.add(getResources().getString(R.string.undelete));
                actionList.add("DELETE");
            } else {
                menuList.add(getResources().getString(R.string.delete));
                actionList.add("DELETE");
            }
        }
        if (forumConfig.canRename) {
            menuList.add(getResources().getString(R.string.edit_title));
            actionList.add("EDIT_TITLE");
        }

        String[] menu = new String[menuList.size()];
        menuList.toArray(menu);

        new MaterialAlertDialogBuilder(getActivity()).setItems(menu,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String action = actionList.get(which);

                        if (action.equals("APPROVE")) {
                            ForumThreadFragment.this.approvePost(postId);
                        } else if (action.equals("DELETE")) {
                            ForumThreadFragment.this.showDeleteDialog(postId);
                        } else if (action.equals("EDIT_TITLE")) {
                            ForumThreadFragment.this.showEditTitleDialog(postId);
                        } else if (action.equals("EDIT_POST")) {
                            ForumThreadFragment.this.editPost(postId);
                        } else if (action.equals("MOVE")) {
                            ForumThreadFragment.this.movePost(postId);
                        }

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Chooses the delete or undelete wording from the post's current state. Both buttons share one
     * ConfirmDeleteListener, which acts only on the positive button. An unknown post id throws on
     * the state check, and the exception is logged.
     */
    public final void showDeleteDialog(final String postId) {
        try {
            final ForumPost post = this.findPostById(postId);
            ConfirmDeleteListener dialogClickListener = new ConfirmDeleteListener(this, post);

            if (post.isDeleted) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.undelete_post)
                        .setMessage(R.string.undelete_post_confirm)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.delete_post)
                        .setMessage(R.string.delete_post_confirm)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reuses the reply screen with the edit flag set and the post id. It starts from the parent
     * fragment with request code 6, like a reply.
     */
    public final void startEditPostActivity(String postId) {
        try {
            final ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            final Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            intent.putExtra("ARG_FORUM_ID", this.forumId);
            intent.putExtra("ARG_TOPIC_ID", this.topicId);
            intent.putExtra("ARG_POST_ID", postId);
            intent.putExtra("ARG_IS_EDIT_MODE", true);

            ForumThreadFragment.this.getParentFragment().startActivityForResult(intent, 6);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Signed-out users go to sign-in. Otherwise a session that supports conversations opens a new
     * conversation with request code 8, and any other session opens a new private message with
     * request code 5. Both are addressed by author name and started from this fragment.
     */
    public final void openMessageScreen(String postId) {
        final ForumPost post = this.findPostById(postId);
        if (post == null) {
            return;
        }

        if (!forumSession.isSignedIn()) {
            Intent intent = new Intent(appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            appContext.startActivity(intent);
        } else if (!forumSession.isSignedIn()) {
            Intent intent = new Intent(appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            appContext.startActivity(intent);
        } else if (forumSession.supportsConversations()) {
            Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            intent.putExtra("ARG_USER_NAME", post.authorName);
            startActivityForResult(intent, 8);
        } else {
            Intent intent = new Intent(appContext, ForumNewMessageActivity.class);
            intent.putExtra("ARG_MODULE_ID", this.moduleId);
            intent.putExtra("ARG_USER_NAME", post.authorName);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Does nothing for an unknown post or an empty like list. The title uses likeCount, which can
     * differ from the number of names listed. Names and user ids are kept in step, so a tapped row
     * opens that user's profile.
     */
    public final void showLikesDialog(String postId) {
        try {
            final ForumPost post = this.findPostById(postId);
            if (post == null || post.likes == null || post.likes.size() == 0) {
                return;
            }

            final List<String> nameList = new ArrayList<String>();
            final List<String> userIdList = new ArrayList<String>();
            for (LikeUser like : post.likes) {
                nameList.add(like.userName);
                userIdList.add(like.userId);
            }

            String[] nameArray = new String[nameList.size()];
            nameList.toArray(nameArray);

            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(String.format(getString(R.string.social_like_footer), post.likeCount))
                    .setCancelable(true)
                    .setItems(nameArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                String userId = userIdList.get(which);
                                String name = nameList.get(which);

                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", ForumThreadFragment.this.moduleId);
                                intent.putExtra("ARG_USER_NAME", name);
                                intent.putExtra("ARG_USER_ID", userId);

                                startActivity(intent);

                            } catch (Exception ex) {
                                ErrorLogger.logException(ex);
                            } catch (Error e) {
                                ErrorLogger.logError(e);
                            }
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Works like showLikesDialog, using the thank list and thankCount.
     */
    public final void showThanksDialog(String postId) {
        try {
            final ForumPost post = this.findPostById(postId);
            if (post == null || post.thanks == null || post.thanks.size() == 0) {
                return;
            }

            final List<String> nameList = new ArrayList<String>();
            final List<String> userIdList = new ArrayList<String>();
            for (ThankUser thank : post.thanks) {
                nameList.add(thank.userName);
                userIdList.add(thank.userId);
            }

            String[] nameArray = new String[nameList.size()];
            nameList.toArray(nameArray);

            new MaterialAlertDialogBuilder(getActivity()).setTitle(String
                    .format(getString(R.string.social_thank_footer), post.thankCount)).setCancelable(true)
                    .setItems(nameArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                String userId = userIdList.get(which);
                                String name = nameList.get(which);

                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", ForumThreadFragment.this.moduleId);
                                intent.putExtra("ARG_USER_NAME", name);
                                intent.putExtra("ARG_USER_ID", userId);

                                startActivity(intent);

                            } catch (Exception ex) {
                                ErrorLogger.logException(ex);
                            } catch (Error e) {
                                ErrorLogger.logError(e);
                            }
                        }
                    }).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Logs failures rather than throwing them, like hideProgressBar.
     */
    private void showProgressBar() {
        try
        {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Posts a ReportRunnable for the post to the main looper, so it runs on the UI thread
     * whichever thread calls this.
     */
    public final void showReportDialog(String postId) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    try {

                        final EditText txtReason = new EditText(getActivity());

                        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.report_issue_title))
                                .setMessage(getString(R.string.report_issue_msg))
                                .setView(txtReason)
                                .setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                if (which < 0)
                                                    return;

                                                Editable value = txtReason.getText();
                                                ReportPostTask task = new ReportPostTask(postId,
                                                        value.toString());
                                                task.execute();
                                            }

                                        })
                                .setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which < 0)
                                                    return;
                                                dialog.dismiss();
                                            }

                                        }).create();

                        dialog.show();

                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    } catch (Error e) {
                        ErrorLogger.logError(e);
                    }
                }
            };

            mainHandler.post(new ReportRunnable(this, postId));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    public final void showEditTitleDialog(String postId) {
        try {
            final ForumPost post = this.findPostById(postId);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    // Set an EditText view to get user input
                    final EditText input = new EditText(getActivity());
                    input.setText(post.id);

                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle(R.string.edit)
                            .setMessage(R.string.edit_title_msg)
                            .setView(input)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                }
            };

            mainHandler.post(new EditTitleRunnable(this, postId, post));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    public final void movePost(String postId) {

    }

    public final void editPost(String postId) {

    }

    public final void approvePost(String postId) {

    }

    /**
     * Searches the list linearly by id, skips posts with a null id, and returns null when none
     * matches. The list must already have been filled by a render.
     */
    public final ForumPost findPostById(String postId) {
        for (ForumPost post : posts) {
            if (post.id != null && post.id.equals(postId)) {
                return post;
            }
        }

        return null;
    }

    /**
     * On the positive button, starts DeletePostTask for the captured post; on the negative button
     * it only dismisses. The task chooses delete or undelete from the post's current state.
     */
    private class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        private ForumPost post;

        public ConfirmDeleteListener(ForumThreadFragment fragment, ForumPost post) {
            this.post = post;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new DeletePostTask(post).execute();
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        break;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            } catch (Error e) {
                ErrorLogger.logError(e);
            }
        }
    }

    /**
     * Gives the element id of a post's social frame; for example, post "42" gives "ui_42". The
     * render and updatePostInWebView must build it the same way so the page script finds the
     * frame.
     */
    public final String buildUiElementId(String postId)
    {
        return "ui_" + postId;
    }

    /**
     * Builds the inner markup of a post's social frame: a like line when likeCount is above zero
     * and a thank line when thankCount is. Each line has a red icon if the user already liked or
     * thanked and a gray one otherwise. Three likes including the user's and no thanks give one
     * line with the red icon and the like text formatted with 3. With both counts zero the result
     * is empty.
     */
    public final String buildSocialFooter(final ForumPost post)
    {
        buildUiElementId(post.id);

        String html_likes = null;
        String html_thanks = null;

        if (post.likeCount > 0) {
            if (post.isLiked) {
                // The post id sits between &quot; entities, which the browser decodes to quotes
                // inside the onclick script.
                html_likes = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostLikes(&quot;"
                        + post.id
                        + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_red.webp\" class=\"social_img\"><div class=\"social_txt\">"
                        + String.format(getString(R.string.social_like_footer), post.likeCount)
                        + "</div></div>";
            } else {
                html_likes = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostLikes(&quot;"
                        + post.id
                        + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_gray.webp\" class=\"social_img\"><div class=\"social_txt\">"
                        + String.format(getString(R.string.social_like_footer), post.likeCount)
                        + "</div></div>";
            }
        }

        if (post.thankCount > 0) {
            if (post.isThanked) {
                html_thanks = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostThanks(&quot;"
                        + post.id
                        + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_red.webp\" class=\"social_img\"><div class=\"social_txt\">"
                        + String.format(getString(R.string.social_thank_footer), post.thankCount)
                        + "</div></div>";
            } else {
                html_thanks = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostThanks(&quot;"
                        + post.id
                        + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_gray.webp\" class=\"social_img\"><div class=\"social_txt\">"
                        + String.format(getString(R.string.social_thank_footer), post.thankCount)
                        + "</div></div>";
            }
        }

        String socialFooter = "";
        if (html_likes != null || html_thanks != null) {
            if (html_likes != null && html_thanks != null) {
                socialFooter = "<div class=\"social_body\">" + html_likes + html_thanks + "</div>";
            } else if (html_likes != null && html_thanks == null) {
                socialFooter = "<div class=\"social_body\">" + html_likes + "</div>";
            } else if (html_likes == null && html_thanks != null) {
                socialFooter = "<div class=\"social_body\">" + html_thanks + "</div>";
            }
        }

        return socialFooter;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Redraws one post's social footer without reloading the page. On the UI thread, through
     * webView.post, it builds the frame id and the new footer and calls the page function updateUI
     * with both as single-quoted string arguments. The post must still be in the list, because the
     * footer builder reads its fields.
     */
    public final void updatePostInWebView(String postId) {
        final ForumPost post = this.findPostById(postId);
        if (this.webView != null) {
            this.webView.post(new Runnable() {
                @Override
                public void run() {

                    String elementId = buildUiElementId(postId);
                    String footerHtml = buildSocialFooter(post);

                    webView.loadUrl("javascript:updateUI('" + escapeJs(elementId) + "', '" + escapeJs(footerHtml) + "')");
                }
            });
        }
    }

    /**
     * Likes a post on a worker thread. On success the cached post is marked liked, its count rises
     * by one (for example from 2 to 3) and its footer is redrawn. On failure the server's message
     * is shown, or the standard error text when there is no message.
     */
    public class LikePostTask extends AsyncTask<Void, Void, Void> {
        public String postId;
        public ForumApi.ActionResult result;

        public LikePostTask(String postId) {
            this.postId = postId;
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            this.result = appContext.forumManager.likePost(moduleId, this.postId);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A detached fragment returns early, and the progress bar is left as it is.
            if (isAdded() == false) {
                return;
            }

            if (this.result != null && this.result.success) {
                ForumPost post = findPostById(this.postId);
                post.isLiked = true;
                post.likeCount++;

                // Update HTML page
                updatePostInWebView(post.id);
            } else {
                String errorMessage = getString(R.string.standard_error_message);
                if (this.result != null) {
                    if (this.result.message != null && this.result.message.length() > 0) {
                        errorMessage = this.result.message;
                    }
                }
                Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Mirrors LikePostTask: on success the post is unmarked and its count drops by one, and when
     * the count reaches zero the footer's like line disappears.
     */
    public class UnlikePostTask extends AsyncTask<Void, Void, Void> {
        public String postId;
        public ForumApi.ActionResult result;

        public UnlikePostTask(String postId) {
            this.postId = postId;
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            this.result = appContext.forumManager.unlikePost(moduleId, this.postId);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }

            if (this.result != null && this.result.success) {
                ForumPost post = findPostById(this.postId);
                post.isLiked = false;
                post.likeCount--;

                // Update HTML page
                updatePostInWebView(post.id);
            } else {
                String errorMessage = getString(R.string.standard_error_message);
                if (this.result != null) {
                    if (this.result.message != null && this.result.message.length() > 0) {
                        errorMessage = this.result.message;
                    }
                }
                Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Thanks a post. On success canThank is cleared and isThanked is set, so the menu stops
     * offering the action, and the count rises by one.
     */
    public class ThankPostTask extends AsyncTask<Void, Void, Void> {
        public String postId;
        public ForumApi.ActionResult result;

        public ThankPostTask(String postId) {
            this.postId = postId;
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            this.result = appContext.forumManager.thankPost(moduleId, this.postId);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }

            if (this.result != null && this.result.success) {
                ForumPost post = findPostById(this.postId);
                post.canThank = false;
                post.isThanked = true;
                post.thankCount++;

                // Update HTML page
                updatePostInWebView(post.id);
            } else {
                String errorMessage = getString(R.string.standard_error_message);
                if (this.result != null) {
                    if (this.result.message != null && this.result.message.length() > 0) {
                        errorMessage = this.result.message;
                    }
                }
                Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Sends the report with the typed reason. No progress bar is shown, and the outcome is
     * reported by toast.
     */
    public class ReportPostTask extends AsyncTask<Void, Void, Void> {

        public ForumApi.ActionResult result;
        public String postId;
        public String reason;

        public ReportPostTask(String postId, String reason) {
            this.postId = postId;
            this.reason = reason;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... arg0) {
            this.result = appContext.forumManager.reportPost(moduleId, this.postId, this.reason);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }

            if (this.result != null && this.result.success) {
                // Show message box
                Toast.makeText(appContext, getString(R.string.report_success_msg),
                        Toast.LENGTH_LONG).show();
            } else {
                String errorMessage = getString(R.string.standard_error_message);
                if (this.result != null) {
                    if (this.result.message != null && this.result.message.length() > 0) {
                        errorMessage = this.result.message;
                    }
                }
                Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Sends a new topic title. On success the title is written into the shared forum config and
     * the parent pager refreshes so the new title shows; on failure the server's message is shown
     * in a toast.
     */
    public class EditTitleTask extends AsyncTask<Void, Void, Void> {
        public ForumApi.ActionResult result;
        public String postId;
        public String title;

        public EditTitleTask(String postId, String title) {
            this.postId = postId;
            this.title = title;
        }

        @Override
        public Void doInBackground(Void... arg0) {
            this.result = appContext.forumManager.editTopicTitle(moduleId, this.postId, this.title);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }

            if (this.result.success) {
                appContext.forumState.config.title = this.title;
                ((ForumPagerFragment) getParentFragment()).refresh();
            } else {
                Toast.makeText(appContext, this.result.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends edited content. On success it marks the shared config for reload instead of
     * refreshing, and shows the edit label in a toast.
     */
    public class EditPostTask extends AsyncTask<Void, Void, Void> {

        public ForumApi.PostResult result;
        public String postId;
        public String content;

        public EditPostTask(String postId, String content) {
            this.postId = postId;
            this.content = content;
        }

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            this.result = appContext.forumManager.editPost(moduleId, this.postId, this.content);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false) {
                return;
            }
            hideProgressBar();

            if (this.result == null || this.result.success == false) {
                String errorMessage = getString(R.string.standard_error_message);
                if (this.result != null) {
                    if (this.result.message != null && this.result.message.length() > 0) {
                        errorMessage = this.result.message;
                    }
                }
                Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, getString(R.string.edit), Toast.LENGTH_LONG).show();
                appContext.forumState.config.needsReload = true;
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Passes 2 to moderatePost when the post is already deleted and 1 when it is not. After
     * success the local flag is flipped to match the toast and the parent pager refreshes. A
     * failure anywhere in the result handling is logged and shown as the standard error.
     */
    public class DeletePostTask extends AsyncTask<Void, Void, Void> {
        public ForumApi.PostResult result;
        public ForumPost post;

        public DeletePostTask(ForumPost post) {
            this.post = post;
        }

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            if (this.post.isDeleted) {
                this.result = appContext.forumManager.moderatePost(moduleId, this.post.id,
                        2, null);
            } else {
                this.result = appContext.forumManager.moderatePost(moduleId, this.post.id,
                        1, null);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            try {
                if (isAdded() == false) {
                    return;
                }

                hideProgressBar();

                if (this.result == null || this.result.success == false) {
                    String errorMessage = getString(R.string.standard_error_message);
                    if (this.result != null) {
                        if (this.result.message != null && this.result.message.length() > 0) {
                            errorMessage = this.result.message;
                        }
                    }
                    Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                } else {

                    if (this.post.isDeleted) {
                        Toast.makeText(appContext, getString(R.string.undelete_post_success_msg),
                                Toast.LENGTH_LONG).show();
                        this.post.isDeleted = false;
                    } else {
                        Toast.makeText(appContext, getString(R.string.delete_post_success_msg),
                                Toast.LENGTH_LONG).show();
                        this.post.isDeleted = true;
                    }

                    ((ForumPagerFragment) getParentFragment()).refresh();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                Toast.makeText(appContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Builds the page on a worker thread and loads it on the main thread. A true result means the
     * HTML is ready, false means an exception was caught, and null means there were no posts; in
     * both of the last two cases the error view is shown.
     */
    public class RenderPostsTask extends AsyncTask<Void, Void, Boolean> {
        public WebView webView;
        public String html;

        public RenderPostsTask(WebView webView) {
            this.webView = webView;
        }

        /**
         * The progress bar stays up until onPageFinished or a failure path hides it.
         */
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            return buildPageHtml(arg0);
        }

        /**
         * Builds the document in order: the head with stylesheets, script and extra header, the
         * top pagination bar, one card per post, and the bottom bar. Any exception is caught,
         * logged and turned into false.
         */
        public Boolean buildPageHtml(Void... arg0)
        {
            try {
                String html = null;

                // Read the latest view options
                if (forum == null) {
                    // The stored Forum record is read once per fragment and kept for later
                    // renders.
                    forum = appContext.dataManager.getForum(moduleId);
                }

                if (forum != null) {
                    viewImageOnTouch = forum.getIsViewImageOnTouch();
                    textRtl = forum.getIsTextRTL();
                    openLinkInExternalBrowser = forum.getIsOpenLinkExtBrowser();
                }

                // The topic id comes from the shared forum state config, while the page index and
                // size come from this fragment.
                posts = appContext.forumManager.getPosts(moduleId, appContext.forumState.config.topicId, currentPage,
                        postsPerPage);

                // Build the HTML
                html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\""
                        + "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\"><html"
                        + (textRtl ? " dir=\"rtl\"" : "") + "><head><title></title>";

                // Add Scaling support
                html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\" />";

                // Add fonts.css
                html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/fonts.css\"></link>";

                // Add forum.css
                if (appContext.themeManager.isDarkTheme()) {
                    // The stylesheet is chosen by dark or light theme and by the app's
                    // right-to-left layout, whereas the html element's dir attribute follows the
                    // forum's text option.
                    if (appContext.isRtl())
                        html += "<link rel=\"stylesheet\" type=\"text/css\" "
                                + "href=\"file:///android_asset/html/forum/forum_dark_rtl.css\"></link>";
                    else
                        html += "<link rel=\"stylesheet\" type=\"text/css\" "
                                + "href=\"file:///android_asset/html/forum/forum_dark.css\"></link>";
                } else {
                    if (appContext.isRtl())
                        html += "<link rel=\"stylesheet\" type=\"text/css\" "
                                + "href=\"file:///android_asset/html/forum/forum_light_rtl.css\"></link>";
                    else
                        html += "<link rel=\"stylesheet\" type=\"text/css\" "
                                + "href=\"file:///android_asset/html/forum/forum_light.css\"></link>";
                }

                // Add Font Size
                final int ArticleFontSize = appContext.preferences.getArticleFontSize();
                // Font sizes 0 to 4 each select a stylesheet, with tablet variants. Any other
                // value adds no size stylesheet.
                switch (ArticleFontSize) {
                    case 0: // Extra Small
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_extra_small.css\"></link>";
                        }
                        // For mobile devices
                        else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_extra_small.css\"></link>";
                        }
                        break;
                    case 1: // Small
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_small.css\"></link>";
                        }
                        // For mobile devices
                        else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_small.css\"></link>";
                        }
                        break;
                    case 2: // Normal
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_medium.css\"></link>";
                        }
                        // For mobile devices
                        else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_medium.css\"></link>";
                        }
                        break;
                    case 3: // Large
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_large.css\"></link>";
                        }
                        // For mobile devices
                        else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_large.css\"></link>";
                        }
                        break;
                    case 4: // Extra Large
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_extra_large.css\"></link>";
                        }
                        // For mobile devices
                        else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_extra_large.css\"></link>";
                        }
                        break;
                }

                // Add the forum script
                html += "<script type=\"text/javascript\" src=\"file:///android_asset/html/forum/forum.js\"></script>";

                // Add the extra HTML header
                if (forumSession.forumInfo != null) {
                    // External HTML Header
                    if (forumSession.forumInfo.ExtraHTMLHeader != null
                            && !forumSession.forumInfo.ExtraHTMLHeader.trim().equals("")) {
                        // The forum's extra header markup is inserted into the head unchanged when
                        // it is not blank.
                        html += forumSession.forumInfo.ExtraHTMLHeader;
                    }
                }

                html += "</head><body>";

                // Add pagination
                final int currentPageNumber = currentPage + 1;
                // totalPages rounds up through integer division. 25 posts at 10 per page give 24 /
                // 10 + 1 = 3, and 10 posts give 1. A count of 0 gives -1 / 10 + 1 = 1, because
                // Java division truncates toward zero.
                final int totalPages = (appContext.forumState.config.postCount - 1) / postsPerPage + 1;

                // Gray classes mark first and previous on page 1, next and last on the final page,
                // and the page counter when there is only one page. The links still call the
                // bridge either way, so the gray only changes the style.
                if (appContext.themeManager.isDarkTheme()) {
                    if (currentPageNumber == 1) {
                        html += "<div class=\"pagination dark\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray dark\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray dark\">&lt;</a>";
                    } else {
                        html += "<div class=\"pagination dark\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page dark\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page dark\">&lt;</a>";
                    }

                    if (totalPages <= 1) {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray dark\">";
                    } else {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page dark\">";
                    }

                    html += currentPageNumber + "/" + totalPages + "</a>";

                    if (currentPageNumber == totalPages) {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray dark\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray dark\">&gt;&gt;</a></div>";
                    } else {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page dark\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page dark\">&gt;&gt;</a></div>";
                    }
                } else {
                    if (currentPageNumber == 1) {
                        html += "<div class=\"pagination\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray\">&lt;</a>";
                    } else {
                        html += "<div class=\"pagination\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page\">&lt;</a>";
                    }

                    if (totalPages <= 1) {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray\">";
                    } else {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page\">";
                    }

                    html += currentPageNumber + "/" + totalPages + "</a>";

                    if (currentPageNumber == totalPages) {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray\">&gt;&gt;</a></div>";
                    } else {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page\">&gt;&gt;</a></div>";
                    }
                }

                html += "<div class=\"posts\">";

                // An empty or missing post list sets html to null and returns null, which
                // onPostExecute treats as a failure.
                if (posts != null && posts.size() > 0) {

                    int index = 0;

                    for (final ForumPost post : posts) {

                        // index counts from 1 within the page and is used for post numbers.
                        index++;

                        // Add timeline
                        String strDate = null;
                        // Posts from today show only the time and older posts show the date, both
                        // in the device's default time zone.
                        if (post.postTime != null) {
                            Date date = post.postTime;
                            Date currentDate = new Date();
                            if (DateUtils.isSameDay(date, currentDate)) {
                                strDate = DateUtils.formatTime(appContext, post.postTime, TimeZone
                                        .getDefault());
                            } else {
                                strDate = DateUtils.formatDate(appContext, post.postTime, TimeZone.getDefault());
                            }
                        }

                        // Render Social Footer
                        String socialFooter = "<div class=\"social_frame\" id=\"" + buildUiElementId(post.id) + "\">" + buildSocialFooter(post) + "</div>";

                        // A post without an avatar URL gets the default avatar for the current
                        // theme.
                        String avatar = "file:///android_asset/html/forum/default_avatar_dark.webp";
                        if (post.avatarUrl != null && post.avatarUrl.length() > 0) {
                            avatar = post.avatarUrl;
                        } else {


                            if (appContext.themeManager.isDarkTheme()) {
                                avatar = "file:///android_asset/html/forum/default_avatar_dark.webp";
                            } else {
                                avatar = "file:///android_asset/html/forum/default_avatar_light.webp";
                            }

                        }

                        String onlineBadge = "";
                        if (post.isOnline) {
                            onlineBadge = "<span class=\"online\" ></span>";
                        }

                        // Render Attachments
                        String attachmentFooter = "";
                        if (post.attachments != null && post.attachments.size() > 0) {
                            attachmentFooter += "<div class=\"attachments\">";
                            attachmentFooter += "<div class=\"attachment_legend\">"
                                    + getString(R.string.attached_files) + "</div>";

                            for (PostAttachment attachment : post.attachments) {
                                try {
                                    // The URL goes into the onclick as a JSON string literal and
                                    // is then HTML-encoded for the attribute. A URL a"b becomes
                                    // "a\"b", then &quot;a\&quot;b&quot;, which the browser
                                    // decodes back to the literal before the script runs.
                                    attachmentFooter += "<div class=\"attachment\" "
                                            + "onclick=\"javascript:WellaRen.invokeOpenAttachment('"
                                            + post.id + "'," + TextUtils.htmlEncode(JSONObject.quote(attachment.url)) + ");\">";
                                    attachmentFooter += "<div class=\"attachment_txt\">"
                                            + TextUtils.htmlEncode(attachment.fileName.trim());
                                    // Sizes show at most one decimal: 1572864 bytes show as 1.5
                                    // with the megabyte unit, 1536 bytes as 1.5 kilobytes, and
                                    // 1024 bytes or less in bytes, so 1024 shows as 1024 bytes. A
                                    // size of 0 or less shows no size.
                                    if (attachment.size > 0) {
                                        NumberFormat nf = new DecimalFormat("#.#");
                                        String fileSize = "";
                                        if (attachment.size > 1024 * 1024) {
                                            fileSize = String.format("%s", nf
                                                    .format(attachment.size / 1048576.0d))
                                                    + " "
                                                    + getString(R.string.megabyte_short);
                                        } else if (attachment.size > 1024) {
                                            fileSize = String.format("%s", nf
                                                    .format(attachment.size / 1024.0d))
                                                    + " "
                                                    + getString(R.string.kilobyte_short);
                                        } else {
                                            fileSize = String.format("%s", nf
                                                    .format(attachment.size))
                                                    + " "
                                                    + getString(R.string.bytes);
                                        }
                                        attachmentFooter += " (" + fileSize + ") ";
                                    }

                                    attachmentFooter += "</div>";
                                    attachmentFooter += "</div>";
                                } catch (Exception ex) {
                                    // A failing attachment is logged, and the loop goes on to the
                                    // next one.
                                    ErrorLogger.logException(ex);
                                }
                            }
                            attachmentFooter += "</div>";
                        }

                        // Add the post body
                        String menuImg;

                        if (appContext.themeManager.isDarkTheme()) {
                            if (appContext.isRtl())
                                menuImg = "file:///android_asset/html/forum/ic_menu_overflow_dark_rtl.webp";
                            else
                                menuImg = "file:///android_asset/html/forum/ic_menu_overflow_dark.webp";
                        } else {
                            if (appContext.isRtl())
                                menuImg = "file:///android_asset/html/forum/ic_menu_overflow_light_rtl.webp";
                            else
                                menuImg = "file:///android_asset/html/forum/ic_menu_overflow_light.webp";
                        }

                        // The post head follows the app's layout direction, not the forum's text
                        // option.
                        final String dirAttribute = appContext.isRtl() ? " dir=\"rtl\"" : " dir=\"ltr\"";

                        String postTemplate = "<section class=\"card\"><div class=\"post\">";

                        String postHead = "<div class=\"posthead\"" + dirAttribute + ">";

                        // The avatar URL is HTML-encoded for the src attribute; tapping the avatar
                        // opens the author's profile through the bridge.
                        postHead += "<img src=\"" + TextUtils.htmlEncode(avatar) + "\" class=\"postavatar\" "
                                + "onclick=\"javascript:WellaRen.viewAuthorProfile('" + post.id
                                + "');\" " + ">";

                        // The overflow icon opens the per-post action menu built by
                        // invokeContextMenu.
                        postHead += "<img src=\"" + menuImg
                                + "\" class=\"postmenucontext\" "
                                + "onclick=\"javascript:WellaRen.invokeContextMenu('" + post.id
                                + "'); " + "\">";

                        postHead += "<div class=\"postauthor\">" + TextUtils.htmlEncode(post.authorName) + "</div>";

                        if (onlineBadge != null && onlineBadge.length() > 0) {
                            postHead += onlineBadge;
                        }

                        // Post numbers continue across pages: at page index 2 with 10 per page,
                        // the third post is #23.
                        postHead += "<div class=\"postindex\">&nbsp;/&nbsp;#" + (currentPage * postsPerPage + index) + "</div>";

                        if (strDate != null) {
                            postHead += "<div class=\"postdate\">&nbsp;/&nbsp;" + strDate + "</div>";
                        }

                        String postBodyClass = "postbody";
                        // Deleted posts keep their content but get an extra class for styling.
                        if (post.isDeleted) {
                            postBodyClass = "postbody txt_deleted";
                        }

                        // Close the post head and open the post body, its markup cleaned to a safe list
                        String postBody = "";
                        // Cleaning runs first, and image wrapping and smilies work on its output,
                        // so the links and images they add are never checked against the
                        // allow-list.
                        String content = cleanPostMarkup(post.content, baseUrl);
                        // With viewImageOnTouch set, images become links to the image viewer;
                        // otherwise they stay plain.
                        if (viewImageOnTouch) {
                            postBody = postTemplate + postHead + "</div>" + "<div class=\"" + postBodyClass + "\">"
                                    + applySmilies(rewriteImageLinks(content, imageMarker));
                        } else {
                            postBody = postTemplate + postHead + "</div>" + "<div class=\"" + postBodyClass + "\">"
                                    + applySmilies(content);
                        }

                        // Append Attachment Footer
                        if (!TextUtils.isEmpty(attachmentFooter)) {
                            postBody += attachmentFooter;
                        }

                        // Append Social Footer
                        if (!TextUtils.isEmpty(socialFooter)) {
                            postBody += socialFooter;
                        }

                        // Post Footer
                        String postFooter = "</div><div class=\"postfooter\"></div>";
                        // The first closing div ends the post body opened above, and the footer
                        // follows inside the post div.
                        postBody += postFooter;

                        // Closes the post div and the card, then clears floats so the next card
                        // starts on its own line.
                        String end = "</div></section><div style=\"clear:both\"></div>";
                        postTemplate = postBody + end;

                        html +=  postTemplate;
                    }
                } else {
                    this.html = null;
                    return null;
                }

                // The bottom pagination bar repeats the top one with the same classes.
                if (appContext.themeManager.isDarkTheme()) {
                    if (currentPageNumber == 1) {
                        html += "<div class=\"pagination dark\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray dark\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray dark\">&lt;</a>";
                    } else {
                        html += "<div class=\"pagination dark\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page dark\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page dark\">&lt;</a>";
                    }

                    if (totalPages <= 1) {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray dark\">";
                    } else {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page dark\">";
                    }

                    html += currentPageNumber + "/" + totalPages + "</a>";

                    if (currentPageNumber == totalPages) {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray dark\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray dark\">&gt;&gt;</a></div>";
                    } else {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page dark\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page dark\">&gt;&gt;</a></div>";
                    }
                } else {
                    if (currentPageNumber == 1) {
                        html += "<div class=\"pagination\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray\">&lt;</a>";
                    } else {
                        html += "<div class=\"pagination\" dir=\"ltr\">"
                                + "<a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page\">&lt;&lt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page\">&lt;</a>";
                    }

                    if (totalPages <= 1) {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray\">";
                    } else {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page\">";
                    }

                    html += currentPageNumber + "/" + totalPages + "</a>";

                    if (currentPageNumber == totalPages) {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray\">&gt;&gt;</a></div>";
                    } else {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page\">&gt;</a>"
                                + "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page\">&gt;&gt;</a></div>";
                    }
                }

                html += "</div></body></html>";
                // The finished document is kept in the task field for onPostExecute.
                this.html = html;
                return true;

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
        }

        /**
         * Runs on the main thread and stops if the fragment is detached. A failed or empty build
         * shows the error view. A built page is loaded with baseUrl as its base, so relative links
         * resolve against it and reach the link handler, and onPageFinished then hides the
         * progress bar.
         */
        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (isAdded() == false) {
                return;
            }

            if (result == null || result == false) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                // Read the content view
                try {

                    if (this.webView == null) return;


                    if (this.html == null) {
                        errorView.setVisibility(View.VISIBLE);
                        this.webView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        errorView.setVisibility(View.GONE);
                        this.webView.setVisibility(View.VISIBLE);
                        this.webView.loadDataWithBaseURL(baseUrl, this.html, "text/html", "UTF-8", "");
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    errorView.setVisibility(View.VISIBLE);
                    this.webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Update the last post index if needed
            if (appContext.forumState.config.postCount - 1 != appContext.forumState.config.lastPostIndex) {
                // Sets lastPostIndex to the topic's last zero-based post index, for example 24 for
                // 25 posts, after any render that finishes while the fragment is attached, whether
                // it succeeded or failed.
                appContext.forumState.config.lastPostIndex = appContext.forumState.config.postCount - 1;
            }
        }
    }
}
