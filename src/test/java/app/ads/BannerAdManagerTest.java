/*
 * Checks the banner ad manager under Robolectric: the main screen falling back to the image house
 * banner after both ad networks give no fill, the cases that place no banner, the user-ad draw,
 * caching, rotation and expiry of filled views, and that the forum client's JSON reader leaves
 * null values unset. Fill is switched per test on the two ad view classes and reset after each
 * test, and the main looper is idled by hand so posted ad callbacks run.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.forza.sasol.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import admodel.CachedAdView;
import app.model.ForumPost;
import util.DisplayUtils;

/** Native graphics: Fresco decodes the house banner only with real bitmaps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {
    /**
     * The Robolectric application, cast to the app's context so tests can edit its ad metadata
     * directly.
     */
    final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    /**
     * Resets both ad view classes to no fill so a fill turned on in one test does not carry into
     * the next.
     */
    @After
    public void noFill() {
        com.google.android.gms.ads.AdView.setFill(false);
        com.facebook.ads.AdView.setFill(false);
    }

    /**
     * Polls up to 250 rounds of at least 20 ms, about five seconds, and returns quietly on
     * timeout, leaving the caller's assertion to fail.
     */
    static void idleUntil(View view, int visibility) throws InterruptedException {
        for (int i = 0; i < 250 && view.getVisibility() != visibility; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Idling once after showBanner runs the posted callbacks that place the chosen view, so the
     * slot's first child is the result.
     */
    static View show(BannerAdManager manager, ViewGroup slot) {
        manager.showBanner(slot);
        shadowOf(Looper.getMainLooper()).idle();
        return slot.getChildAt(0);
    }

    @Test
    public void mainActivityEndsOnTheHouseBannerAfterNoFill() throws Exception {
        // MainActivity needs the forum server running to start up; fill is off for both networks
        // here.
        forumserver.ForumServer.startForTests();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View label = activity.adContainer.findViewById(R.id.ad_label);
        // The label turning visible is the sign that a banner was placed.
        idleUntil(label, View.VISIBLE);

        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(2, activity.bannerAdManager.rotation); // AdMob, then Facebook, answered no fill
        SimpleDraweeView banner = (SimpleDraweeView) ((ViewGroup) activity.adContainer.findViewById(R.id.ad_view_layout)).getChildAt(0);
        // The house banner is sized 320 by 50 dp, compared in pixels at the test's screen density.
        assertEquals(DisplayUtils.dpToPx(app, 320), banner.getLayoutParams().width);
        assertEquals(DisplayUtils.dpToPx(app, 50), banner.getLayoutParams().height);
        // Clicking the house banner opens the click URI from the metadata as an ACTION_VIEW
        // intent.
        banner.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.metadataAppSync.VendorWellaRenAdClickUri, intent.getDataString());
    }

    @Test
    public void noBannerWhenAdsAreOffOrTheMetadataIsNotValid() {
        // A fresh container from createAdContainer gives an empty ad layout to place views into.
        ViewGroup slot = BannerAdManager.createAdContainer(app).findViewById(R.id.ad_view_layout);
        // With ads switched off nothing is placed and rotation stays 0, so no provider was even
        // tried.
        app.metadataAppSync.IsShowAd = false;
        BannerAdManager manager = new BannerAdManager("Main", app, 1);
        assertEquals(null, show(manager, slot));
        assertEquals(0, manager.rotation);

        app.metadataAppSync.IsShowAd = true;
        // Ads switched on but metadata not valid still places nothing.
        app.metadataAppSync.IsValid = false;
        assertEquals(null, show(manager, slot));
    }

    @Test
    public void aTenPercentUserAllocationPicksUserAds() {
        // With 10 percent most single draws come out false, so the loop below retries until one is
        // true or two seconds pass.
        app.metadataAppSync.UserAdAllocation = 10;
        BannerAdManager manager = new BannerAdManager("Main", app, 1);
        boolean user = false;
        for (long end = System.currentTimeMillis() + 2000; !user && System.currentTimeMillis() < end; ) {
            user = manager.loadBannerConfig().user; // seeded by the clock: 10 in 100 draws
        }
        assertTrue(user);
    }

    @Test
    public void filledViewsArePlacedCachedRotatedAndExpire() {
        ViewGroup slot = BannerAdManager.createAdContainer(app).findViewById(R.id.ad_view_layout);
        // Fill is on only for Facebook at first, so the first show caches a Facebook view at index
        // 0.
        BannerAdManager manager = new BannerAdManager("Main", app, 2);
        com.facebook.ads.AdView.setFill(true);
        View facebook = show(manager, slot);
        assertTrue(facebook instanceof com.facebook.ads.AdView);
        assertEquals(CachedAdView.AdProvider.Facebook, ((CachedAdView) manager.adViews.get(0)).provider);

        // Once AdMob fills too, the next show still reuses the cached Facebook view; the one after
        // adds an AdMob view at index 1.
        com.google.android.gms.ads.AdView.setFill(true);
        assertSame(facebook, show(manager, slot));
        View admob = show(manager, slot);
        assertTrue(admob instanceof com.google.android.gms.ads.AdView);
        assertEquals(CachedAdView.AdProvider.Admob, ((CachedAdView) manager.adViews.get(1)).provider);
        // From here the two cached views are served in turn: Facebook, AdMob, Facebook.
        assertSame(facebook, show(manager, slot));
        assertSame(admob, show(manager, slot));

        // Backdating both cached views by 31 minutes puts them past the manager's lifetime for a
        // cached view.
        for (Object cached : manager.adViews) {
            ((CachedAdView) cached).addedAt = new Date(System.currentTimeMillis() - 31 * 60 * 1000);
        }
        // The expired views are dropped and a new one loaded, leaving a cache of exactly one.
        View fresh = show(manager, slot);
        assertNotSame(facebook, fresh);
        assertNotSame(admob, fresh);
        assertEquals(1, manager.adViews.size());
    }

    @Test
    public void theForumClientLeavesNullValuesUnset() throws Exception {
        // JSON null must leave fields at their Java default: a string field stays null rather than
        // the text "null", and likes stays null rather than a number.
        ForumPost post = ForumApi.read(new JSONObject("{\"id\": \"7\", \"avatarUrl\": null, \"postTime\": null, \"likes\": null}"), ForumPost.class);
        assertEquals("7", post.id);
        assertNull(post.avatarUrl);
        assertNull(post.likes);
    }
}
