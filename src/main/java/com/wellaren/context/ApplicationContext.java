package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.forza.sasol.R;

import org.json.JSONObject;

import java.io.InputStream;

import app.ads.ForumApi;
import util.StreamUtils;

/** The application: initialises Fresco, loads the app's data file and holds the managers the screens use. */
public class ApplicationContext extends Application {
    public JSONObject appData;
    public AppConfig appConfig;
    public DataManager dataManager;
    public ForumApi forumManager;
    public ForumState forumState;
    public ThemeManager themeManager;
    public Preferences preferences;
    public AppSettings appSettings;
    public ViewModeManager viewModeManager;
    public Analytics analytics;
    public PageTracker pageTracker;
    public MediaManager mediaManager;
    public MiniPlayerController miniPlayerController;
    public PlayerManager playerManager;
    public FileManager fileManager;
    public LinkResolver linkResolver;
    public MetadataAppSync metadataAppSync;
    public boolean testAdMode;
    /** Device class; 3 and 4 are tablets. */
    public int deviceType = 1;
    public String userAgent;
    /** Set once MainActivity has completed its start. */
    public boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-heap memory chunks: Fresco's native ones need its native library, which the host lacks
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        appData = loadAppData();
        appConfig = new AppConfig(appData);
        dataManager = new DataManager(appData.optJSONArray("modules"));
        themeManager = new ThemeManager(appData.optJSONObject("theme"));
        preferences = new Preferences(this);
        appSettings = new AppSettings(this);
        forumState = new ForumState();
        viewModeManager = new ViewModeManager();
        analytics = new Analytics();
        pageTracker = new PageTracker();
        mediaManager = new MediaManager();
        miniPlayerController = new MiniPlayerController();
        playerManager = new PlayerManager();
        fileManager = new FileManager(this);
        linkResolver = new LinkResolver();
        metadataAppSync = new MetadataAppSync(appData.optJSONObject("ads"));
        userAgent = System.getProperty("http.agent", "Sasol");
        forumManager = new ForumApi(this);
    }

    JSONObject loadAppData() {
        try (InputStream in = getAssets().open("app.json")) {
            return new JSONObject(new String(StreamUtils.readAll(in), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("app.json", e);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /** Opens a link in the system's browser. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isTabEnabled() {
        return appData.optBoolean("TabEnabled");
    }

    public boolean canLoadAds() {
        return metadataAppSync.IsValid && metadataAppSync.IsShowAd;
    }

    /** Placeholder image for an item without a thumbnail. */
    public String getResourceUri(String title) {
        return "res:///" + R.drawable.no_thumbnail;
    }
}
