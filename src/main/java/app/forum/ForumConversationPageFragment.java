/*
 * Shows one page of a forum conversation in a WebView. A background task asks the forum manager
 * for the page's posts and copies the result into the shared conversation object. It then builds a
 * full HTML document with theme and font-size stylesheets, pagination bars, post headers, and post
 * bodies carrying smileys and image links. The page calls back into Java through a JavaScript
 * bridge named WellaRen, whose calls are forwarded to the parent ForumConversationFragment or to
 * the reply, copy and profile actions. Link taps go through a custom WebViewClient that sends
 * media, image, internal, phone, mail, intent and download links to the matching app component.
 * The module id, page and page size must be set before the fragment is created, because onCreate
 * and the first load read them.
 */
package app.forum;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.forza.sasol.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.emoji.Smiley;
import androidx.appcompat.app.AppCompatActivity;
import model.ConversationItem;
import app.model.ForumPost;
import model.ForumSession;
import util.DateUtils;
import util.ErrorLogger;
import app.util.ImageLinkExtractor;
import app.ads.ActivityHelper;
import app.ads.ForumApi;
import app.common.BaseUrlResolver;
import app.common.ContentTypes;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lifecycle order matters. onCreate resolves the application context, session, conversation and
 * handler. onViewCreated then finds the views and calls initWebView, which builds the WebView and
 * starts the first load. onActivityCreated finally restores any saved WebView state into that new
 * WebView.
 */
public class ForumConversationPageFragment extends Fragment {

	/**
	 * Read in onCreate to fetch the forum session and by the load task for the conversation
	 * request, so it must be set through setModuleId before the fragment is created.
	 */
	public Long moduleId;
	/**
	 * Base URL passed to loadDataWithBaseURL, so relative links in the generated page resolve
	 * against it; shouldOverrideUrlLoading recognises image links and internal links by this
	 * prefix.
	 */
	public String baseUrl = "http://wellaren_base";
	/**
	 * Prefix put into the href of every wrapped post image. A tapped link whose resolved URL
	 * starts with the base URL, a slash and this marker opens the image viewer.
	 */
	public String imageMarker = "IMG_WELLAREN";
	public String commentMarker = "COMMENT_WELLAREN";
	/**
	 * Created in onCreate on the main thread; bridge methods post to it so that their UI work runs
	 * on that thread.
	 */
	public Handler handler;
	public ForumSession session;
	public String conversationId;
	/**
	 * Taken from the shared forum state in onCreate. The load task overwrites its fields from a
	 * background thread, and findPost and the image task read them afterwards.
	 */
	public ConversationItem thread;
	/**
	 * Posts per page; it is multiplied by page to number posts and divides the post count to get
	 * the page total.
	 */
	public int pageSize = 10;
	/**
	 * Zero-based page index; the pagination shows page + 1, and the value is saved under the key
	 * position.
	 */
	public int page;
	
	public String cookieDomain;
	/**
	 * Cookies joined as name=value pairs, each followed by a semicolon and a space.
	 */
	public String cookieString;
	
	
	/**
	 * Replaced on every initWebView call; the lifecycle methods null-check it because it may not
	 * exist yet.
	 */
	public WebView webView;
	public FrameLayout contentFrame;
	public ProgressBar progressBar;
	public TextView errorView;

	public ApplicationContext appContext;
	
	/**
	 * Code-to-markup pairs that applySmileys applies in list order.
	 */
	public List<Smiley> smileys;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the root's layout_ attributes are not resolved against the
		// container.
		return inflater.inflate(R.layout.forum_conversation_item, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onViewCreated, so the WebView restored here is the one initWebView just
		// built. Restore errors are only logged, and the load started in initWebView still
		// replaces the content when it completes.
		if (savedInstanceState!=null) {
			try {
				if (webView != null) {
					webView.restoreState(savedInstanceState);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the page index that onSaveInstanceState wrote under the same position key;
		// without saved state, the value from setPage is kept.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("position")) {
				page = savedInstanceState.getInt("position", 0);
			}
		}
		// The application context is cast to ApplicationContext, so the app must use that
		// application class. The session, conversation and handler set here are all needed later
		// by initWebView and the load task.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		session = appContext.forumManager.getSession(moduleId);
		thread = appContext.forumState.currentConversation;
		handler = new Handler();
		
		// Each code maps to the same transparent image with a different sprite class. Codes are
		// replaced literally, so :p and :P, and :D and :d, are listed separately to catch both
		// spellings.
		smileys = new ArrayList<Smiley>();
		smileys.add(new Smiley(":)", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie1\" >"));
		smileys.add(new Smiley(";)", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie2\" >"));
		smileys.add(new Smiley(";-)", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie2\" >"));
		smileys.add(new Smiley(":(", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie3\" >"));
		smileys.add(new Smiley(":mad:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie4\" >"));
		smileys.add(new Smiley(":confused:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie5\" >"));
		smileys.add(new Smiley(":cool:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie6\" >"));
		smileys.add(new Smiley(":p", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie7\" >"));
		smileys.add(new Smiley(":P", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie7\" >"));
		smileys.add(new Smiley(":D", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie8\" >"));
		smileys.add(new Smiley(":d", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie8\" >"));
		smileys.add(new Smiley(":eek:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie9\" >"));
		smileys.add(new Smiley(":oops:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie10\" >"));
		smileys.add(new Smiley("o_O", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie12\" >"));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with resumeWebView in onResume.
		pauseWebView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the WebView's native resources when the fragment ends; the instance must not be
		// used after this.
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void onResume() {
		// The theme is applied before the WebView resumes. The page itself only picks up a theme
		// change on the next initWebView, because stylesheets and icons are chosen when the HTML
		// is built.
		ActivityHelper.applyTheme(getActivity());
		resumeWebView();
		super.onResume();
		// Makes this fragment's menu items visible again each time it returns to the foreground.
		setMenuVisibility(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		//Set Empty view
		try {
			// errorView must be found before initWebView runs, because initWebView sets its text
			// colour.
			errorView = (TextView)view.findViewById(R.id.error);
			errorView.setVisibility(View.GONE);
			
			//Dispose webview
			if (webView!=null){
				pauseWebView();
				webView.stopLoading();
				webView.destroy();
			}
			
			// Both views are needed by initWebView and the load task. Any failure in this block,
			// such as a missing view id, is logged and skips initWebView.
			progressBar = (ProgressBar) view.findViewById(R.id.progress);			
			contentFrame = (FrameLayout)view.findViewById(R.id.webview_content_frame);
			
			//Create webview
			initWebView();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Initialize webview
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {
		// Builds a new WebView on every call, configures it, installs the session cookies, puts it
		// into contentFrame and starts a PageLoadTask. It is called from onViewCreated and again
		// from onActivityResult.
		webView = new WebView(getActivity());
		
		//-- appearance
		if (appContext.themeManager.isDarkTheme()) {
			webView.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
			errorView.setTextColor(getResources().getColor(R.color.main_text_dark));
		}
		else {
			webView.setBackgroundColor(getResources().getColor(R.color.main_background_light));
			errorView.setTextColor(getResources().getColor(R.color.main_text_light));
		}
		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);
		// The vertical scrollbar starts hidden and the touch listener turns it on at the first
		// touch. The listener returns false, so the WebView still handles the touch itself.
		webView.setVerticalScrollBarEnabled(false);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!getWebView(ForumConversationPageFragment.this).isVerticalScrollBarEnabled()) {
					getWebView(ForumConversationPageFragment.this).setVerticalScrollBarEnabled(true);
				}
				return false;
			}
		});
		// DOM storage is enabled for page scripts.
		webView.getSettings().setDomStorageEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		
		//-- web client
		webView.setWebViewClient(new ConversationWebViewClient((AppCompatActivity)getActivity()));
		//-- download
		webView.setDownloadListener(new DownloadListener() {
			// Downloads started by the page are queued with the system DownloadManager into the
			// app's download directory. They show a notification until complete, use Wi-Fi only
			// when the preference says so, and are never allowed over roaming.
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				getAppContext(ForumConversationPageFragment.this).fileManager.createDownloadDirectory();
				DownloadManager manager = (DownloadManager) getAppContext(ForumConversationPageFragment.this).getSystemService(Context.DOWNLOAD_SERVICE); 
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The file name is derived from the URL and MIME type; it is used both for the
				// destination and for the notification title.
				String filename = getAppContext(ForumConversationPageFragment.this).fileManager.getDownloadFileName(null, url, mimetype);
				request.setDestinationUri(getAppContext(ForumConversationPageFragment.this).fileManager.getDownloadUri(filename));
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				if (getAppContext(ForumConversationPageFragment.this).preferences.isDownloadOverWifiOnly()){
				    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);					    
				}
				else {
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				}
	            request.setAllowedOverRoaming(false);
	            request.setTitle(filename);
	            request.setDescription(url);
	            request.setMimeType(mimetype);
				manager.enqueue(request);  
				Toast.makeText(getAppContext(ForumConversationPageFragment.this), getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
			}
		});
		//-- Scroll bar style
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		//-- JsInterface
		webView.addJavascriptInterface(new ConversationJsInterface(getActivity()), "WellaRen");
		//-- web settings
		WebSettings webSettings = webView.getSettings();
		// Form data and passwords are not stored, and the app's own user agent is sent with every
		// request.
		webSettings.setSaveFormData(false);
	    webSettings.setSavePassword(false);
	    webSettings.setUserAgentString(appContext.userAgent);
		// JavaScript is required for the javascript: pagination links and for the onclick handlers
		// that the load task writes into each post header.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.OFF);
		// Pop-up windows, multiple windows, zoom and wide viewport are all off, so the page is
		// laid out at device width as the viewport meta tag in the generated HTML asks.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setLoadWithOverviewMode(false);
        
		webSettings.setGeolocationEnabled(false);
		
		// File access is turned on inside this block. When there is no external cache directory,
		// the internal cache directory is used instead.
		try {
			File cacheDir = getActivity().getApplicationContext().getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = getActivity().getApplicationContext().getCacheDir();
			}
			File httpCacheDir = new File(cacheDir, "http");
			webSettings.setAllowFileAccess(true);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		// LOAD_DEFAULT uses cached resources under the normal HTTP cache rules.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				
		//-- add cookie
		try {
			// Cookies are copied only when the session holds at least one. Otherwise cookieDomain
			// and cookieString stay null, and the image viewer receives null for both.
			if (session.cookies!=null && session.cookies.size()>0){
				
				//-- set cookie
				URI uri = new URI(session.url);
				String host = uri.getHost();
				if (host.startsWith("www.")) {
					host = host.substring(4);
				}
				cookieDomain = host;
				cookieString = "";					
				// Example: cookies a=1 and b=2 give the string a=1; b=2; which the split below
				// turns back into a=1 and b=2, since split drops the trailing empty piece.
				for (Map.Entry<String, String> entry : session.cookies.entrySet()) { 
					cookieString += entry.getKey() + "=" + entry.getValue() + "; ";						
				}
				// CookieSyncManager is created before use and synced after the cookies are set;
				// third-party cookies are allowed for this WebView.
				CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();

				cookieManager.setAcceptThirdPartyCookies(webView, true);
				for (String cookie : cookieString.split("; ")) {
					cookieManager.setCookie(cookieDomain, cookie);
				}
				CookieSyncManager.getInstance().sync();	
			}
		}
		catch(Exception ex) {
			ErrorLogger.logException(ex);
		}
		
		// The frame is emptied first so that a rebuilt WebView replaces an earlier one instead of
		// stacking on top of it.
		contentFrame.removeAllViews();
		contentFrame.addView(webView);
		
		// The load starts only after the cookies are installed, so resources requested by the
		// rendered page carry them.
		pageLoadTask = new PageLoadTask(webView);
		pageLoadTask.execute(new Void[0]);
	}

	/**
	 * Pause webview
	 */
	private void pauseWebView() {
		if (webView != null) {
			webView.onPause();
		}
	}

	/**
	 * Resume webview
	 */
	public final void resumeWebView() {
		if (webView != null) {
			webView.onResume();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The page index uses the same position key that onCreate reads. The WebView's own state
		// goes into the same bundle and is restored in onActivityCreated.
		outState.putInt("position", page);
		
		if (webView!=null){
			webView.saveState(outState);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 for request code 0 rebuilds the WebView, which reloads the current page
		// with the session's current cookies.
		if (requestCode == 0 && resultCode == 1) {
			initWebView();
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();	
		try {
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			//-- cast menuInfo
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;				
			//-- Inflate menu from xml
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		
	}

	/**
	 * Wraps every img tag that has a quoted src in a link to marker///src, followed by a
	 * line-break tag; appendReplacement and appendTail copy all other markup unchanged. Example:
	 * an image tag with src a.jpg and marker IMG_WELLAREN becomes a link to IMG_WELLAREN///a.jpg
	 * around that same tag. quoteReplacement keeps any $ or backslash in the URL literal. On an
	 * error, the input is returned unchanged.
	 */
	public String wrapImagesWithLinks(String html, String marker) {
		try {
			StringBuffer sb = new StringBuffer();
			// Group 1 captures the src value between single or double quotes; tags without a
			// quoted src do not match and stay unwrapped.
			Pattern regex = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
			Matcher regexMatcher = regex.matcher(html);
			while (regexMatcher.find()) { 
				String img = regexMatcher.group(0);
				String url = regexMatcher.group(1);
				regexMatcher.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + marker + "///" + url + "\">" + img + "</a><br>"));
			}
			regexMatcher.appendTail(sb);
			html = sb.toString();
		}
		catch(Exception ex){
			ErrorLogger.logException(ex);
		}		
		return html;
	}
	
	/**
	 * Replaces every occurrence of each code, in list order, across the whole string. On an error,
	 * the string is returned as far as it was replaced.
	 */
	public String applySmileys(String html){
		try {
			for (Smiley smiley : smileys) {
				html = html.replace(smiley.code, smiley.html);
			}
		}
		catch(Exception ex){
			ErrorLogger.logException(ex);
		}		
		return html;
	}
	
	/**
	 * Finds the post on the loaded page and reads the author's name from the conversation's users
	 * map, where username is stored as bytes and decoded with the platform default charset. It
	 * then opens the profile screen with the module id, name and author id. An unknown post id
	 * does nothing, and a missing user entry sends a null name.
	 */
	public final void openAuthorProfile(String postId){
		try {
			ForumPost post = findPost(postId);
			if (post==null){
				return ;
			}
			
			String authorName = null;
			if (thread.users!=null && thread.users.containsKey(post.authorId)){
				HashMap<?, ?> map = (HashMap<?, ?>) thread.users.get(post.authorId);
				if (map.containsKey("username")){
					authorName = new String((byte[]) map.get("username"));
				}
			}			
			Intent intent = new Intent(appContext, ForumProfileActivity.class);
			intent.putExtra("ARG_MODULE_ID", moduleId);
			intent.putExtra("ARG_USER_NAME", authorName);
			intent.putExtra("ARG_USER_ID", post.authorId);			
			startActivity(intent);
		}
		catch (Exception ex){
			ErrorLogger.logException(ex);
		}
		catch (Error error){
			ErrorLogger.logError(error);
		}
	}



	/**
	 * Copies the post's content as text converted from its HTML markup and confirms with a toast;
	 * an unknown post id does nothing.
	 */
	public final void copyPostToClipboard(String postId){
		try {
			ForumPost post = findPost(postId);
			if (post==null){
				return ;
			}
			
			@SuppressWarnings("deprecation")
			ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(Html.fromHtml(post.content));
			Toast.makeText(appContext, getString(R.string.copied_clipboard_success), Toast.LENGTH_LONG).show();
			
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error error) {
			ErrorLogger.logError(error);
		}		
	}
	
	/**
	 * A signed-out user is sent to the sign-in screen. A signed-in user gets the new-conversation
	 * screen with conversationId and this post as the message. The parent fragment starts it with
	 * request code 9, so the parent receives the result.
	 */
	public final void openReply(String postId){
		
		ForumPost post = findPost(postId);
		if (post==null){
			return ; 
		}
		
		if (!session.isSignedIn()){
			Intent intent = new Intent(appContext, ForumSignInActivity.class);
			intent.putExtra("ARG_MODULE_ID", moduleId);
			appContext.startActivity(intent);
		}
		else {			
			Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
			intent.putExtra("ARG_MODULE_ID", moduleId);
			intent.putExtra("ARG_CONVERSATION_ID", conversationId);
			intent.putExtra("ARG_MESSAGE_ID", postId);
			getParentFragment().startActivityForResult(intent, 9);
		}
	}
	
	/**
	 * Returns true when at least one installed activity can view the URL.
	 */
	public boolean canHandleUrl(Context context, String url) 
	{
	        Intent target = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
	        return context.getPackageManager().resolveActivity(target, 0) != null;
	}	 	
	
	/**
	 * Scans the loaded posts in order and returns the first with an equal id. Posts with a null id
	 * are skipped, and null is returned when nothing is loaded or nothing matches.
	 */
	public final ForumPost findPost(String postId){
		if (thread!=null && thread.posts!=null){
			for (ForumPost post : thread.posts) {
				if (post.id!=null && post.id.equals(postId)){
					return post;
				}
			}
		}
		return null;
	}


	/**
	 * Raw AsyncTask that shows the progress bar, loads and renders the page off the main thread,
	 * then shows either the HTML or the error view. loadPosts returns true with pageHtml set,
	 * false on a failed request or any exception, and null when the page has no posts; both false
	 * and null lead onPostsLoaded to the error view.
	 */
	public class PageLoadTask extends AsyncTask {

		public String pageHtml;
		/**
		 * The WebView this load was started for, so a task only loads into the WebView that
		 * existed when it was created.
		 */
		public WebView webView;
		
		public PageLoadTask(final WebView webView) {
			this.webView = webView;
		}

		@Override
		public void onPreExecute() {
			// Runs on the main thread before loading and hides any earlier error message.
			getProgressBar(ForumConversationPageFragment.this).setVisibility(View.VISIBLE);
			getErrorView(ForumConversationPageFragment.this).setVisibility(View.GONE);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return loadPosts((Void[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onPostsLoaded((Boolean) result);
		}

		public Boolean loadPosts(Void... param) {

			try {
				// Requests the zero-based page with the page size. The conversation id comes from
				// the shared forum state, not from conversationId.
				ForumApi.ForumLoadResult result = getAppContext(ForumConversationPageFragment.this).forumManager.loadConversation(getModuleId(ForumConversationPageFragment.this), getAppContext(ForumConversationPageFragment.this).forumState.currentConversation.id, getPage(ForumConversationPageFragment.this), getPageSize(ForumConversationPageFragment.this));
				
				if (!result.success){
					return false;
				}
				// The loaded values are copied field by field into thread instead of replacing the
				// object, so anyone holding that object, such as the forum state it came from in
				// onCreate, sees them.
				getThread(ForumConversationPageFragment.this).title = ((ConversationItem) result.data).title;
				getThread(ForumConversationPageFragment.this).postCount = ((ConversationItem) result.data).postCount;
				getThread(ForumConversationPageFragment.this).participantCount = ((ConversationItem) result.data).participantCount;
				getThread(ForumConversationPageFragment.this).canInvite = ((ConversationItem) result.data).canInvite;
				getThread(ForumConversationPageFragment.this).canEdit = ((ConversationItem) result.data).canEdit;
				getThread(ForumConversationPageFragment.this).isClosed = ((ConversationItem) result.data).isClosed;
				getThread(ForumConversationPageFragment.this).users = ((ConversationItem) result.data).users;
				getThread(ForumConversationPageFragment.this).posts = ((ConversationItem) result.data).posts;
				
				// The page is an XHTML document with a device-width viewport and the font
				// stylesheet, followed by one theme stylesheet and one font-size stylesheet from
				// the app assets.
				String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"";
				html += "\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\">";
				html += "<html><head><title></title>";
				html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\" />";
				html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/fonts.css\"></link>";
				
				//--Inject template css file
				if (getAppContext(ForumConversationPageFragment.this).themeManager.isDarkTheme()){
					html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/forum/forum_dark.css\"></link>";
				}
				else {
					html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/forum/forum_light.css\"></link>";
				}
				
				//-- text size
				int textSize = getAppContext(ForumConversationPageFragment.this).preferences.getArticleFontSize();
				switch (textSize) {
				case 0:
					if (ForumConversationPageFragment.this.getResources().getBoolean(R.bool.is_tablet)) {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_extra_small.css\"></link>";
					}
					else {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_extra_small.css\"></link>";	
					}	
					break;
				case 1:
					if (ForumConversationPageFragment.this.getResources().getBoolean(R.bool.is_tablet)) {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_small.css\"></link>";
					}
					else {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_small.css\"></link>";
					}	
					break;
				case 2:
					if (ForumConversationPageFragment.this.getResources().getBoolean(R.bool.is_tablet)) {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_medium.css\"></link>";
					}
					else {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_medium.css\"></link>";
					}	
					break;
				case 3:
					if (ForumConversationPageFragment.this.getResources().getBoolean(R.bool.is_tablet)) {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_large.css\"></link>";
					}
					else {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_large.css\"></link>";
					}	
					break;
				case 4:
					if (ForumConversationPageFragment.this.getResources().getBoolean(R.bool.is_tablet)) {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_extra_large.css\"></link>";
					}
					else {
						html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_extra_large.css\"></link>";
					}
					break;
				}			
				html += "</head><body>";

				
				// currentPage is one-based for display. totalPage rounds the post count up to
				// whole pages: 25 posts at 10 per page give 24 / 10 + 1 = 3, and 10 posts give 1.
				// 0 posts give -1 / 10 + 1 = 1, because integer division truncates toward zero.
				int currentPage = getPage(ForumConversationPageFragment.this) + 1;
	    		int totalPage = (getAppContext(ForumConversationPageFragment.this).forumState.currentConversation.postCount - 1) / getPageSize(ForumConversationPageFragment.this) + 1;

				// Top pagination bar. First and previous are grayed on page 1, the counter is
				// grayed when there is only one page, and next and last are grayed when
				// currentPage equals totalPage. Every link calls the WellaRen bridge, and the dark
				// theme uses the same structure with an extra dark class.
				if (!getAppContext(ForumConversationPageFragment.this).themeManager.isDarkTheme()){
					if (currentPage==1){
						html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray\">&lt;</a>";
					}
					else {
						html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page\">&lt;</a>";						
					}					
					if (totalPage <= 1){
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray\">" + currentPage + "/" + totalPage +  "</a>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page\">" + currentPage + "/" + totalPage +  "</a>";
					}
					if (currentPage==totalPage){
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray\">&gt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray\">&gt;&gt;</a></div>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page\">&gt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page\">&gt;&gt;</a></div>";
					}					
				}
				else {
					if (currentPage==1){
						html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray dark\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray dark\">&lt;</a>";
					}
					else {
						html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page dark\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page dark\">&lt;</a>";						
					}
					
					if (totalPage <= 1){
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray dark\">" + currentPage + "/" + totalPage +  "</a>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page dark\">" + currentPage + "/" + totalPage +  "</a>";
					}					
					
					if (currentPage==totalPage){
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray dark\">&gt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray dark\">&gt;&gt;</a></div>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page dark\">&gt;</a>";					
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page dark\">&gt;&gt;</a></div>";
					}
				}
									
			
				// This div stays open until after the bottom pagination bar, so that bar sits
				// inside it.
				html += "<div class=\"posts\">";
				
				// A missing or empty post list clears pageHtml and returns null, which
				// onPostsLoaded handles like a failure.
				if (getThread(ForumConversationPageFragment.this).posts != null && getThread(ForumConversationPageFragment.this).posts.size() > 0) {
					int index = 0;
					for (ForumPost post : getThread(ForumConversationPageFragment.this).posts) {
						// index counts the posts on this page from 1 and feeds the post number
						// below.
						index++;
						String createdDate = null;
						// Posts from today show only a time and older posts show a date, both in
						// the device's default time zone; a post without a post time shows no
						// date.
						if (post.postTime != null) {
							Date today = new Date();
							if (DateUtils.isSameDay(post.postTime, today)) {								
								createdDate = DateUtils.formatTime(getAppContext(ForumConversationPageFragment.this), post.postTime, TimeZone.getDefault());
							} else {
								createdDate = DateUtils.formatDate(getAppContext(ForumConversationPageFragment.this), post.postTime, TimeZone.getDefault());
							}
						}
						/**
						 * Profile
						 */
						String profileUrl = null;
						String userName = null;
						// users maps author ids to maps holding an icon_url string and a username
						// as bytes; when the entry is missing, both stay null.
						if (getThread(ForumConversationPageFragment.this).users != null && getThread(ForumConversationPageFragment.this).users.containsKey(post.authorId)){
							HashMap<?, ?> map = (HashMap<?, ?>) getThread(ForumConversationPageFragment.this).users.get(post.authorId);
							if (map.containsKey("icon_url")) {
								profileUrl = (String)map.get("icon_url");
							}
							if (map.containsKey("username")) {
								userName = new String((byte[]) map.get("username"));
							}
						}
						// A missing or empty avatar URL falls back to the bundled avatar for the
						// current theme.
						if (profileUrl==null || profileUrl.length()==0){
							if (getAppContext(ForumConversationPageFragment.this).themeManager.isDarkTheme()){
								profileUrl = "file:///android_asset/html/forum/default_avatar_dark.webp";
							}
							else {
								profileUrl = "file:///android_asset/html/forum/default_avatar_light.webp";
							}						
						}
						
						/**
						 * Context menu
						 */
						
						String overflownIcon = null;
						if (getAppContext(ForumConversationPageFragment.this).themeManager.isDarkTheme()){
							overflownIcon = "file:///android_asset/html/forum/ic_menu_overflow_dark.webp";
						}
						else {
							overflownIcon = "file:///android_asset/html/forum/ic_menu_overflow_light.webp";
						}
						
						html += "<section class=\"card\"><div class=\"post\">";
						// The avatar URL and the user name are HTML-encoded, while the post id is
						// placed as-is inside single quotes in the JavaScript calls.
						html += "<div class=\"posthead\"><img src=\"" + TextUtils.htmlEncode(profileUrl) + "\" class=\"postavatar\" onclick=\"javascript:WellaRen.viewAuthorProfile('" + post.id + "');\" >";
						html += "<img src=\"" + overflownIcon + "\" class=\"postmenucontext\" onclick=\"javascript:WellaRen.invokeContextMenu('" + post.id + "'); \">";
						html += "<div class=\"postauthor\">" + (userName != null ? TextUtils.htmlEncode(userName) : post.authorId) + "</div>";
						// Post numbers continue across pages: on zero-based page 2 with 10 per
						// page, the third post is #23.
						html += "<div class=\"postindex\">&nbsp;/&nbsp;#"+ (getPage(ForumConversationPageFragment.this)*getPageSize(ForumConversationPageFragment.this) + index) +"</div>";
						if (createdDate!=null){
							html += "<div class=\"postdate\">&nbsp;/&nbsp;" + createdDate + "</div>";
						}						
						// The body is first cleaned by ForumThreadFragment.cleanPostMarkup, then
						// its images are wrapped in viewer links, then smileys are inserted. Doing
						// smileys last keeps their img tags from being wrapped as viewer links.
						html += "</div><div class=\"postbody\">" + applySmileys(wrapImagesWithLinks(ForumThreadFragment.cleanPostMarkup(post.content, baseUrl), getImageMarker(ForumConversationPageFragment.this))) + "</div>";
						html += "<div class=\"postfooter\"></div>";
						html += "</div></section><div style=\"clear:both\"></div>";
					}
				}
				else {
					pageHtml = null;
					return null;
				}

				// Bottom pagination bar, built the same way as the top one.
				if (!getAppContext(ForumConversationPageFragment.this).themeManager.isDarkTheme()){
					if (currentPage==1){
						html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray\">&lt;</a>";
					}
					else {
						html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page\">&lt;</a>";						
					}					
					if (totalPage <= 1){
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray\">" + currentPage + "/" + totalPage +  "</a>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page\">" + currentPage + "/" + totalPage +  "</a>";
					}
					if (currentPage==totalPage){
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray\">&gt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray\">&gt;&gt;</a></div>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page\">&gt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page\">&gt;&gt;</a></div>";
					}					
				}
				else {
					if (currentPage==1){
						html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray dark\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray dark\">&lt;</a>";
					}
					else {
						html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page dark\">&lt;&lt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page dark\">&lt;</a>";						
					}
					
					if (totalPage <= 1){
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray dark\">" + currentPage + "/" + totalPage +  "</a>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page dark\">" + currentPage + "/" + totalPage +  "</a>";
					}					
					
					if (currentPage==totalPage){
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray dark\">&gt;</a>";
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray dark\">&gt;&gt;</a></div>";
					}
					else {
						html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page dark\">&gt;</a>";					
						html += "<a href=\"javascript:WellaRen.goToPageLast();\" class=\"page dark\">&gt;&gt;</a></div>";
					}
				}
				
				// Closes the posts div that was opened before the post loop.
				html += "</div>";
				html += "</body></html>";
				pageHtml = html;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return false;
			}
			return true;
		}

		/**
		 * Runs on the main thread. It returns early when the fragment is no longer attached, so no
		 * view of a detached fragment is touched.
		 */
		public void onPostsLoaded(Boolean result) {
			super.onPostExecute(result);

			// Check if Fragment is still added to activity, if not, return
			if (!isAdded()) {
				// Not added to activity, don't do UI stuff
				return;
			}
			
			// Only a true result reaches the WebView; null and false both show the error view and
			// hide the WebView and the progress bar.
			if (result!= null && result == true){
				try {
					if (webView == null) {
						return ;
					}
					
					if (pageHtml == null) {
						getErrorView(ForumConversationPageFragment.this).setVisibility(View.VISIBLE);					
						webView.setVisibility(View.GONE);
						getProgressBar(ForumConversationPageFragment.this).setVisibility(View.GONE);
					}
					else {
						getErrorView(ForumConversationPageFragment.this).setVisibility(View.GONE);					
						webView.setVisibility(View.VISIBLE);
						// The progress bar stays visible here until onPageFinished hides it after
						// rendering. baseUrl makes wrapped image links resolve to the prefix that
						// shouldOverrideUrlLoading checks.
						webView.loadDataWithBaseURL(baseUrl, pageHtml, "text/html", "UTF-8", "");
					}
				}
				catch(Exception ex){
					ErrorLogger.logException(ex);
					getErrorView(ForumConversationPageFragment.this).setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					getProgressBar(ForumConversationPageFragment.this).setVisibility(View.GONE);
				}
			}
			else {
				getErrorView(ForumConversationPageFragment.this).setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				getProgressBar(ForumConversationPageFragment.this).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Decides what happens when a page finishes, fails or a link is tapped. It keeps the activity
	 * passed in at creation and that activity's application context.
	 */
	public class ConversationWebViewClient extends WebViewClient {

		public AppCompatActivity activity;
		public ApplicationContext appContext;

		public ConversationWebViewClient(AppCompatActivity activity) {
			this.activity = activity;
			this.appContext = (ApplicationContext) activity.getApplicationContext();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the progress bar shown by PageLoadTask and ImageLinkTask once a page has
			// finished loading.
			getProgressBar(ForumConversationPageFragment.this).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Shows the WebView's error description to the user as a long toast.
			Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			try {
				if (url == null) {
					return super.shouldInterceptRequest(view, url);
				}
				return super.shouldInterceptRequest(view, url);
			} catch (Exception ex) {
			}
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Store links are opened by whichever app handles the market scheme.
				if (url != null && url.startsWith("market://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					return true;
				}
				try {
					// Video links
					if (url.startsWith("wellaren.video:")) {
						String videoUrl = url.replace("wellaren.video:", "");
						try {
							appContext.mediaManager.playMedia(Uri.parse(videoUrl));
						} catch (Exception ex) {
							ErrorLogger.logException(ex);
						}
						return true;
					}
				} 
				catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
				
				try {
					// Audio links
					if (url.startsWith("wellaren.audio:")) {
						String audioUrl = url.replace("wellaren.audio:", "");
						appContext.mediaManager.playMedia(Uri.parse(audioUrl));							
						return true;
					}
				} 
				catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
				
				//-- Open image viewer
				try {
					if (url.startsWith(baseUrl + "/" + imageMarker) || url.startsWith(baseUrl.toLowerCase() + "/" + imageMarker)) {						
						new ImageLinkTask(url).execute(new Void[0]);
						return true;
					}
				} 
				catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
				
				// Internal links are handed to the application context
				try {
					// Other links relative to the page base are rewritten onto the forum's real
					// base URL, derived from the session URL, and opened by the application
					// context.
					if (url.startsWith("http://wellaren_base")) {
						appContext.openUrl(url.replace("http://wellaren_base", BaseUrlResolver.getBaseUrl(session.url)));
						return true;
					}
				}
				catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
				

				// WTAI call links
				if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;")){
					Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring("wtai://wp/mc;".length())));
					appContext.startActivity(callIntent);
					return true;
				}

				// http and file links
				if (url.startsWith("http://") || url.startsWith("file://")) {
					// Media is played or viewed, application files are downloaded
					String contentType = ContentTypes.getMimeType(url);
					// Only http and file URLs enter this branch; https links go on to the later
					// checks. The type ContentTypes reports for the URL decides the action: video
					// and audio are played, images open in an app that views that type,
					// application types are downloaded, and anything else opens in a viewer. This
					// branch always returns true.
					if (contentType != null && (contentType.contains("video") || contentType.contains("audio") || contentType.contains("image"))) {
						try {
							if (contentType.toLowerCase().contains("video")) {								
								appContext.mediaManager.playMedia(Uri.parse(url));
							}
							else if (contentType.toLowerCase().contains("audio")) {
								appContext.mediaManager.playMedia(Uri.parse(url));								
							}
							else {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(url), contentType);
								appContext.startActivity(intent);								
							}
						} catch (Exception ex) {
							ErrorLogger.logException(ex);
						}
					}
					else if (contentType != null && contentType.contains("application")) {
						// Downloads here use the same request settings as the WebView's download
						// listener: a notification until complete, Wi-Fi only when preferred, and
						// no roaming.
						appContext.fileManager.createDownloadDirectory();
				    	DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE); 
				    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				    	String filename = appContext.fileManager.getDownloadFileName(null, url, contentType);
						request.setDestinationUri(appContext.fileManager.getDownloadUri(filename));
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						if (appContext.preferences.isDownloadOverWifiOnly()){
						    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);					    
						}
						else {
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
						}
			            request.setAllowedOverRoaming(false);
			            request.setTitle(filename);
			            request.setDescription(url);
			            request.setMimeType(contentType);
						manager.enqueue(request);  
						Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
					}
					else if ((url.startsWith("http://www.youtube.com/watch") || url.startsWith("https://www.youtube.com/watch")) && canHandleUrl(activity, url)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(intent);
					}
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					return true;
				}
				try {
					// Phone links open the dialer with the number filled in; if starting it fails,
					// false is returned so the WebView handles the link.
					if (url.startsWith("tel:")) {
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(dialIntent);
						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
					return false;
				}
				
				// about: URLs are left for the WebView to load.
				if (url.startsWith("about:")) {
					return false;
				}
				
				// mailto: links open an email composer through ACTION_SENDTO.
				if (url.startsWith("mailto:")) {
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(mailIntent);
					return true;
				}
				
				Intent intent;
				// Remaining URLs, including intent: URIs, are parsed as intents; a malformed one
				// is logged and left to the WebView.
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException ex) {
					Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
					return false;
				}

				// When no activity resolves the intent but it names a package, the store is
				// searched for that package instead.
				if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
					// No app resolves it: search the package in the market
					String packagename = intent.getPackage();
					if (packagename != null) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						appContext.startActivity(intent);
						return true;
					}
				}

				// The intent is limited to browsable activities, and its component and selector
				// are cleared, so only its action, data and categories choose the receiver.
				// startActivityIfNeeded returns false when this activity itself would handle it;
				// that case, like a missing activity, falls through to the plain view intent
				// below.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					if (activity.startActivityIfNeeded(intent, -1)) {
						return true;
					}
				} catch (ActivityNotFoundException ex) {
					ErrorLogger.logException(ex);
				}
			}
			catch(Exception ex){
				ErrorLogger.logException(ex);
			}
					
			// Reached when an earlier step fell through or threw. The URL is opened with a plain
			// view intent, and false is returned only if that also fails.
			try {		
				// Fall back to a plain view intent
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return false;
			}
		}
	}
	
	/**
	 * Methods exposed to page script under the name WellaRen. They run on a WebView thread, not
	 * the main thread, so the page-navigation calls post their work to the fragment's main-thread
	 * handler.
	 */
	public class ConversationJsInterface {
		public Context context ;
		
		public ConversationJsInterface(Context context) {
			this.context = context;
		}
		
		@JavascriptInterface
		public void goToPageFirst(){
			// The posted runnable casts the parent fragment to ForumConversationFragment, so this
			// page must be a child of that fragment or the cast fails; the same applies to the
			// other navigation calls.
			final Runnable setPageRunnable = new Runnable() {
				public void run() {
					((ForumConversationFragment)getParentFragment()).goToFirstPage();
				}
			};
			getHandler(ForumConversationPageFragment.this).postDelayed(setPageRunnable, 0);
		}
		
		@JavascriptInterface
		public void goToPagePrev(){
			final Runnable setPageRunnable = new Runnable() {
				public void run() {
					((ForumConversationFragment)getParentFragment()).goToPreviousPage();
				}
			};
			getHandler(ForumConversationPageFragment.this).postDelayed(setPageRunnable, 0);
		}
		
		@JavascriptInterface
		public void goToPageNext(){
			final Runnable setPageRunnable = new Runnable() {
				public void run() {
					((ForumConversationFragment)getParentFragment()).goToNextPage();
				}
			};
			getHandler(ForumConversationPageFragment.this).postDelayed(setPageRunnable, 0);
		}
		
		@JavascriptInterface
		public void goToPageLast(){
			final Runnable setPageRunnable = new Runnable() {
				public void run() {
					((ForumConversationFragment)getParentFragment()).goToLastPage();
				}
			};
			getHandler(ForumConversationPageFragment.this).postDelayed(setPageRunnable, 0);
		}
	
		@JavascriptInterface
		public void showGoToPage(){
			final Runnable setPageRunnable = new Runnable() {
				public void run() {
					((ForumConversationFragment)getParentFragment()).showPageSelector();
				}
			};
			getHandler(ForumConversationPageFragment.this).postDelayed(setPageRunnable, 0);
		}
		
		@JavascriptInterface		
		public void viewAuthorProfile(String postId){
			// Called directly on the bridge thread, without posting to the handler.
			openAuthorProfileFor(ForumConversationPageFragment.this, postId);			
		}
		
		@JavascriptInterface
		public void invokeContextMenu(final String postId){
			// optionStrings and optionCommands are filled in parallel, so a tapped position maps
			// to its command. Reply with quote is offered only when the conversation is not
			// closed, which shifts the positions: in a closed conversation, position 0 is copy and
			// position 1 is view profile.
			final List<String> optionStrings = new ArrayList<String>();
			final List<String> optionCommands = new ArrayList<String>();		
			
			if (!getThread(ForumConversationPageFragment.this).isClosed){
				optionStrings.add(getResources().getString(R.string.reply_with_quote));
				optionCommands.add("REPLY_WITH_QUOTE");
			}
			optionStrings.add(getResources().getString(R.string.copy_post_content));
			optionCommands.add("COPY_POST_CONTENT");
			optionStrings.add(getResources().getString(R.string.view_author_profile));
			optionCommands.add("VIEW_AUTHOR_PROFILE");
			
			final String[] options = new String[optionStrings.size()];
			optionStrings.toArray(options);
			
			// The dialog is built on the main thread through the handler, using getActivity at the
			// moment the runnable runs.
			getHandler(ForumConversationPageFragment.this).post(new Runnable() { public void run() {
			new MaterialAlertDialogBuilder(getActivity())
			.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						String command = optionCommands.get(pos);
						if (command.equals("REPLY_WITH_QUOTE")){
							replyWithQuote(ForumConversationPageFragment.this, postId);
						}
						else if (command.equals("COPY_POST_CONTENT")){
							copyPostContent(ForumConversationPageFragment.this, postId);
						}
						else if (command.equals("VIEW_AUTHOR_PROFILE")){
							// Calls the bridge's own viewAuthorProfile, which opens the profile
							// through openAuthorProfileFor.
							viewAuthorProfile(postId);
						}
						dialog.dismiss();
					}
				})
			.show();
			}});
		}
		
		@JavascriptInterface
		public String getDisplayTheme(){						
			// Lets page script read the primary background colour value of the current theme.
			return getAppContext(ForumConversationPageFragment.this).themeManager.getCurrentTheme().PrimaryBgColor;
		}
		
		@JavascriptInterface
		public void showToast(String toast) {
			// Shows text supplied by the page as a short toast, using the context given to the
			// bridge at creation.
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Raw AsyncTask that, for a tapped image link, collects every image link in the loaded posts
	 * and opens the image viewer at the tapped one. The progress bar is shown before the work and
	 * hidden after it.
	 */
	public class ImageLinkTask extends AsyncTask {
		public String imageUrl;

		public ImageLinkTask(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		@Override
		public void onPreExecute() {
			getProgressBar(ForumConversationPageFragment.this).setVisibility(View.VISIBLE);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return openImageViewer((Void[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onImageTaskDone((Void) result);
		}

		public Void openImageViewer(Void... param) {
			try {
				String url = imageUrl.substring(imageUrl.indexOf("///") + 3);
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					if (url.startsWith("//")) {
						url = "http:" + url;
					}
				}

				// Convert root based relative urls
				if (url.startsWith("/") && !url.startsWith("//")) {
					// A root-relative path is prefixed with the base URL that BaseUrlResolver
					// returns for the tapped link; when that is null, the path stays as it is.
					String baseUrl = BaseUrlResolver.getBaseUrl(imageUrl);
					if (baseUrl != null) {
						url = baseUrl  + url;
					}
				}

				// Get links
				ArrayList<String> images = new ArrayList<String>();
				// images keeps each link once, in first-seen order, and count always equals its
				// size. position becomes the index of the last link that the tapped URL ends with:
				// its existing index if already listed, otherwise count, the index it is about to
				// get. Example: with a.jpg and b.jpg listed, a tapped URL ending in c.jpg sets
				// position 2, and c.jpg is added at index 2; with no match, position stays 0.
				int position = 0, count = 0;
				for (ForumPost post : getThread(ForumConversationPageFragment.this).posts){
					ArrayList<String> links = ImageLinkExtractor.extractLinks(post.content);
					for (String link : links) {
						// Check if link is present
						if (url.endsWith(link)) {
							position = images.indexOf(link) < 0 ? count : images.indexOf(link);
						}
						boolean found = false;
						for (String tempUrl : images) {
							if (tempUrl.equals(link)) {
								found = true;
								break;
							}
						}
						if (!found) {
							count++;
							images.add(link);
						}
					}					
				}
				
				// The viewer opens only when at least one link was found. It receives the list,
				// the start position, and the cookie domain and string collected in initWebView,
				// and it is started from the application context.
				if (count > 0) {
					Intent intent = new Intent(getAppContext(ForumConversationPageFragment.this), ImageViewerActivity.class);
					intent.putExtra("SHARE_TITLE", "");
					intent.putExtra("SHARE_URL", "");
					intent.putExtra("SELECTED_POSITION", position);
					intent.putStringArrayListExtra("IMAGE_LINKS", images);
					intent.putExtra("COOKIE_DOMAIN", getCookieDomain(ForumConversationPageFragment.this));
					intent.putExtra("COOKIE_STRING", getCookieString(ForumConversationPageFragment.this));
					getAppContext(ForumConversationPageFragment.this).startActivity(intent);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return null;
		}

		public void onImageTaskDone(Void result) {
			// Runs on the main thread and hides the progress bar only while the fragment is still
			// attached.
			super.onPostExecute(result);

			// Check if Fragment is still added to activity, if not, return
			if (!isAdded()) {
				// Not added to activity, don't do UI stuff
				return;
			}

			getProgressBar(ForumConversationPageFragment.this).setVisibility(View.GONE);
		}
	}

	/* Access level members */
	
	public PageLoadTask pageLoadTask;
	
	/**
	 * Static accessors let the inner classes and other callers read fragment fields through an
	 * explicit instance.
	 */
	public static String getImageMarker(ForumConversationPageFragment fragment){
		return fragment.imageMarker;
	}
	
	public static int getPageSize(ForumConversationPageFragment fragment) {
		return fragment.pageSize;
	}

	/**
	 * Takes effect on the next load, where it sets both the page total and the post numbers.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public void setModuleId(Long moduleId) {
		// Must be called before onCreate, which looks up the session with this id.
		this.moduleId = moduleId;
	}

	public void setConversationId(String conversationId){
		// Used only as the conversation id for replies; loading uses the id from the forum state.
		this.conversationId = conversationId;
	}
	
	public static int getPage(ForumConversationPageFragment fragment) {
		return fragment.page;
	}

	public void setPage(int page) {
		// Zero-based. It must be set before the view is created to affect the first load, and a
		// position restored in onCreate overrides it.
		this.page = page;
	}

	public static ApplicationContext getAppContext(ForumConversationPageFragment fragment){
		return fragment.appContext;
	}
	
	public static String getBaseUrl(ForumConversationPageFragment fragment){
		return fragment.baseUrl;
	}
	
	public static Handler getHandler(ForumConversationPageFragment fragment){
		return fragment.handler;
	}
	
	public static ProgressBar getProgressBar(ForumConversationPageFragment fragment){
		return fragment.progressBar;
	}
	
	public static TextView getErrorView(ForumConversationPageFragment fragment){
		return fragment.errorView;
	}
	
	public static ConversationItem getThread(ForumConversationPageFragment fragment){
		return fragment.thread;
	}
	
	public static Long getModuleId(ForumConversationPageFragment fragment){
		return fragment.moduleId;
	}

	public static WebView getWebView(ForumConversationPageFragment fragment){
		return fragment.webView;
	}
	
	public static String getCookieDomain(ForumConversationPageFragment fragment){
		return fragment.cookieDomain;
	}
	
	public static String getCookieString(ForumConversationPageFragment fragment){
		return fragment.cookieString;
	}
	
	/* Static call backs*/
	
	public static void replyWithQuote(ForumConversationPageFragment fragment, final String postId){
		// Used by the context menu dialog; opens the reply screen for the post through openReply.
		fragment.openReply(postId);
	}
	
	public static void copyPostContent(ForumConversationPageFragment fragment, final String postId){
		// Used by the context menu dialog; copies the post's text through copyPostToClipboard.
		fragment.copyPostToClipboard(postId);
	}
	
	public static void openAuthorProfileFor(ForumConversationPageFragment fragment, String postId){
		// Forwards to openAuthorProfile; the bridge's viewAuthorProfile calls it.
		fragment.openAuthorProfile(postId);
	}
	
}
