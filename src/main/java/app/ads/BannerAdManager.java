/*
 * Shows one banner ad at a time in a caller-supplied layout and tries providers in order until one
 * loads. showBannerOfSize turns the synced app metadata into a queue of AdConfig entries: the
 * primary choice, then the vendor network, then the house image banner. loadNextBanner polls the
 * head of that queue and starts the Admob, Facebook or image loader. Each loader's failure
 * callback calls loadNextBanner again with what is left of the queue. Loaded network views are
 * kept in adViews for up to 30 minutes, and getCachedAdView reuses them in rotation before any new
 * request is made. The hidden flag is set by hide and cleared by showBannerOfSize, and late load
 * callbacks check it so they drop their result.
 */
package app.ads;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.wellaren.context.ApplicationContext;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.forza.sasol.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import admodel.AdConfig;
import admodel.CachedAdView;
import util.DisplayUtils;
import util.ErrorLogger;

public class BannerAdManager {

	/**
	 * The requested ad shape. Each network loader maps it to its own size. The house banner only
	 * tells BANNER and SMART (320x50 dp) apart from the other two (320x100 dp).
	 */
	public enum BannerSize
	{
		SMART,
		BANNER,
		LARGE_BANNER,
		RECTANGLE;
		
		/**
		 * Builds a new array on each call, in declaration order, so a caller can change its copy
		 * without affecting others.
		 */
		public static BannerSize[] allSizes()
		{
			return new BannerSize[]{
					SMART,
					BANNER,
					LARGE_BANNER,
					RECTANGLE,
			};
		}
	}

	// Constructor
	// ------------------------------------------------------------------------------------------------------------------------
	public BannerAdManager(String placement, ApplicationContext appContext, int maxAds) {

		// maxAds controls the cache. A negative value disables caching. Zero keeps only the last
		// placed view and never reuses it. A positive value lets getCachedAdView rotate through
		// cached views.
		this.placement = placement;
		this.appContext = appContext;
		this.maxAds = maxAds;
		this.adViews = new ArrayList<>();
	}

	// Var
	// ------------------------------------------------------------------------------------------------------------------------
	public OnAdLoadedListener listener;

	/**
	 * Incremented in the finally block of every Admob or Facebook load attempt, including attempts
	 * served from the cache. getCachedAdView takes it modulo the cache window to pick the next
	 * cached view.
	 */
	public int rotation = 0;

	/**
	 * Counts placeAdView calls. Its value at insertion becomes the cached entry's id, so ids grow
	 * with each placement.
	 */
	public int insertCount = 0;

	public String placement;

	public ApplicationContext appContext;

	/**
	 * A raw list of CachedAdView entries, cast back on every read. placeAdView adds entries.
	 * getCachedAdView removes those older than 30 minutes, and placeAdView clears the list when
	 * maxAds is zero.
	 */
	public List adViews;
	
	public boolean paused = false;
	
	public int maxAds;
	
	/**
	 * True after hide until the next showBannerOfSize. Success callbacks check it so an ad that
	 * finishes loading after hide is never shown.
	 */
	public boolean hidden;

	// Methods
	// ------------------------------------------------------------------------------------------------------------------------

	public AdConfig loadBannerConfig()
	{
		// Builds the primary config from metadataAppSync. It returns null when the metadata is
		// absent, when it is flagged invalid, or when reading it throws. One such throw is a null
		// UserAdType while ads are enabled for the user side.
		AdConfig conf = new AdConfig();

		try
		{
			if (appContext.metadataAppSync != null)
			{
				if (!appContext.metadataAppSync.IsValid)
				{
					return null;
				}
				if (appContext.metadataAppSync.IsShowAd)
				{
					conf.enabled = true;
					// UserAdAllocation is the percentage chance that the user's own ad ids are
					// used. Null or 0 means never, and 100 or more means always. Otherwise a draw
					// in 0..99 decides: with an allocation of 30, draws 0 to 29 choose the user
					// side.
					if (appContext.metadataAppSync.UserAdAllocation != null && appContext.metadataAppSync.UserAdAllocation > 0)
					{
						if (appContext.metadataAppSync.UserAdAllocation >= 100){
							conf.user = true;
						}
						else {
							final long round = new Random(new Date().getTime()).nextInt(100);
							conf.user = round < appContext.metadataAppSync.UserAdAllocation;
						}
					}
					else
					{
						conf.user = false;
					}
				}
				else
				{
					conf.enabled = false;
					conf.user = false;
					conf.type = null;
				}


				// Falls back to the vendor side when the user's chosen network has no id set, or
				// when its type is neither of the two known networks.
				if (conf.enabled && conf.user)
				{
					// make sure ad details exists
					if (appContext.metadataAppSync.UserAdType.equals("AdmobAd"))
					{
						if (TextUtils.isEmpty(appContext.metadataAppSync.UserAdmobIdBanner))
						{
							conf.user = false;
						}
					}
					else if (appContext.metadataAppSync.UserAdType.equals("FacebookAd"))
					{
						if (TextUtils.isEmpty(appContext.metadataAppSync.UserFacebookAdId))
						{
							conf.user = false;
						}
					}

					if (!appContext.metadataAppSync.UserAdType.equals("AdmobAd")
							&& !appContext.metadataAppSync.UserAdType.equals("FacebookAd"))
					{
						conf.user = false;
					}
				}

				// The type follows the chosen side. When IsShowAd is false the config still
				// carries VendorAdType, but enabled stays false, so loadNextBanner stops at once.
				if (conf.user)
				{
					conf.type = appContext.metadataAppSync.UserAdType;
				}
				else
				{
					conf.type = appContext.metadataAppSync.VendorAdType;
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
			return null;
		}
		return conf;
	}

	/**
	 * Builds the vertical wrapper the ads go into: a 16 dp label spacer, the RelativeLayout that
	 * receives the ad view, and a 16 dp bottom spacer. Both spacers start GONE. setLabelVisibility
	 * finds them by id through the ad layout's parent, so the ad_view_layout child is the layout
	 * to pass as adLayout.
	 */
	public static View createAdContainer(ApplicationContext appContext)
	{
		LinearLayout linearLayout = new LinearLayout(appContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayout.setLayoutParams(params);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setId(R.id.ad_root);


		RelativeLayout relativeLayout = new RelativeLayout(appContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeLayout.setLayoutParams(rlParams);
		relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		relativeLayout.setId(R.id.ad_view_layout);

		// Ads label
		{

			View adLabelView = new View(appContext);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtils.dpToPx(appContext, 16));
			adLabelView.setLayoutParams(lp);
			adLabelView.setId(R.id.ad_label);
			adLabelView.setVisibility(View.GONE);

			// Ads bottom
			View adBottomView = new View(appContext);
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtils.dpToPx(appContext, 16));
			adBottomView.setLayoutParams(lp);
			adBottomView.setId(R.id.ad_view_bottom);
			adBottomView.setVisibility(View.GONE);

			linearLayout.addView(adLabelView);
			linearLayout.addView(relativeLayout);
			linearLayout.addView(adBottomView);

		}

		return  linearLayout;
	}
	
	
	/**
	 * Only marks the manager hidden and hides the given group. Requests already in flight keep
	 * running, and their success callbacks return early.
	 */
	public void hide(ViewGroup viewGroup)
	{
		hidden = true;
		viewGroup.setVisibility(View.GONE);
	}
	
	/**
	 * Records a loaded network view in the cache and shows it in lay with a 500 ms fade-in. With a
	 * negative maxAds nothing is cached. Zero clears the cache first, so it holds only this view.
	 * A positive value adds the view unless the same instance is already cached, and the list has
	 * no size cap. The view is attached only when it has no parent, so a view already shown
	 * elsewhere stays where it is.
	 */
	public final void placeAdView(View view, ViewGroup lay, CachedAdView.AdProvider provider)
	{
		// Add to cache
		if (maxAds >= 0)
		{
			boolean contains = false;
			if (maxAds == 0)
			{
				adViews.clear();
			}
			else
			{
				for (Object adView : adViews)
				{
	                if (((CachedAdView) adView).view == view)
	                {
	                	contains = true;
	            		break;
	            	}
	            }
			}
			if (contains == false)
			{
				CachedAdView cachedAdView = new CachedAdView();
				cachedAdView.id = String.valueOf(insertCount);
				cachedAdView.provider = provider;
				cachedAdView.view = view;
				cachedAdView.addedAt = new Date();
				adViews.add(cachedAdView);
			}
		}

		if (lay != null)
		{
			if (view.getParent() == null)
			{
				setLabelVisibility(lay, View.VISIBLE);
				lay.setVisibility(View.VISIBLE);
				// Removes the current first child so the new ad replaces it rather than stacking
				// under it.
				lay.removeView(lay.getChildAt(0));

				ViewGroup vg = (ViewGroup) view.getParent();
				if (vg != null) {
					vg.removeView(view);
				}
				lay.addView(view);
				// Alpha is reset to 0 first so the fade always starts from invisible, even for a
				// reused view.
				view.setAlpha(0);
				view.setVisibility(View.VISIBLE);
				view.animate().alpha(1.0f)
						.setDuration(500)
						.setListener(null);
			}
		}
		// Counted on every call, so ids skip values whenever a view is not cached.
		insertCount++;
	}

	public void onCleared() {
	}

	/**
	 * Makes every cached view INVISIBLE while keeping its space in the layout. The house image
	 * banner is never cached, so it is not affected.
	 */
	public void pause()
	{
		paused = true;
		
		for (Object adView : adViews)
        {
			View view = ((CachedAdView)adView).view;
			view.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Fades back in any cached view that is not VISIBLE, whether pause or something else hid it.
	 * Views that are already visible are left alone.
	 */
	public void resume()
	{
		paused = false;
		
		for (Object adView : adViews)
        {
			CachedAdView cacheAdView = (CachedAdView) adView;
			View view = cacheAdView.view;
			if (view.getVisibility() != View.VISIBLE)
			{
				view.setVisibility(View.VISIBLE);
				view.setAlpha(0);

				view.animate().alpha(1.0f)
						.setDuration(500)
						.setListener(null);
			}
        }
	}

	/**
	 * Shows or hides the label and bottom spacers around lay. They are looked up from lay's
	 * parent, so nothing changes when lay is detached or its parent lacks those ids.
	 */
	public final void setLabelVisibility(ViewGroup lay, int visibility)
	{

		ViewGroup adRoot = (ViewGroup) lay.getParent();
		if (adRoot != null) {
			View label = adRoot.findViewById(R.id.ad_label);
			if (label != null) {
				label.setVisibility(visibility);
			}

			View adBottomView = adRoot.findViewById(R.id.ad_view_bottom);
			if (adBottomView != null) {
				adBottomView.setVisibility(visibility);
			}
		}
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts a fresh load: clears hidden, builds the fallback queue and passes it to
	 * loadNextBanner. It does nothing when metadataAppSync is null. For example, a user Facebook
	 * primary with VendorAdType set to AdmobAd and both house URIs present gives the queue
	 * Facebook (user), Admob (vendor), WellaRenAd.
	 */
	public void showBannerOfSize(final ViewGroup adLayout, final BannerSize size) {
		hidden = false;
		
		if (appContext.metadataAppSync == null) {
			return;
		}

		AdConfig adConfig = loadBannerConfig();
		
		// Test mode forces a user Facebook primary and overwrites the shared metadata with fixed
		// ids and house URIs. Later calls also see these values.
		if (appContext.testAdMode)
		{
			adConfig = new AdConfig();
			
			adConfig.type = "FacebookAd";
			adConfig.user = adConfig.enabled = true;
			appContext.metadataAppSync.VendorAdType = "AdmobAd";
			appContext.metadataAppSync.VendorWellaRenAdBannerUri = "http://www.banner-host.example/banner_.jpg";
			appContext.metadataAppSync.VendorWellaRenAdClickUri = "http://www.banner-host.example";

			appContext.metadataAppSync.UserAdmobIdBanner = "YOUR_ADMOB_BANNER_ID";
			appContext.metadataAppSync.VendorAdmobIdBanner = "YOUR_ADMOB_BANNER_ID";
			appContext.metadataAppSync.UserFacebookAdId = "YOUR_FACEBOOK_PLACEMENT_ID";
			appContext.metadataAppSync.VendorFacebookAdId = "YOUR_FACEBOOK_PLACEMENT_ID";
		}
		
		LinkedList<AdConfig> list = new LinkedList<AdConfig>();
		// A null primary, from invalid metadata or an error, still lets the vendor and house
		// entries below be queued.
		if (adConfig != null)
		{
			list.add(adConfig);
		}
		try
		{
			// The vendor entry is added only when the primary is the user side, because a vendor
			// primary already uses VendorAdType. A disabled primary gets no vendor fallback.
			if (adConfig == null || (adConfig.user && adConfig.enabled))
			{
				if (appContext.metadataAppSync != null && !TextUtils.isEmpty(appContext.metadataAppSync.VendorAdType))
				{
					AdConfig sysadConfig = new AdConfig();
					sysadConfig.user = false;
					sysadConfig.type = appContext.metadataAppSync.VendorAdType;
					sysadConfig.enabled = true;
					list.add(sysadConfig);
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
		
		try
		{
			// house banner as the last fallback, unless the vendor type already is one
			if (adConfig == null || (adConfig.enabled && (TextUtils.isEmpty(appContext.metadataAppSync.VendorAdType) || (appContext.metadataAppSync.VendorAdType != null && !appContext.metadataAppSync.VendorAdType.equals("WellaRenAd")))))
			{
				// The house entry needs both the image and click URIs to be non-empty.
				if (!TextUtils.isEmpty(appContext.metadataAppSync.VendorWellaRenAdBannerUri) && !TextUtils.isEmpty(appContext.metadataAppSync.VendorWellaRenAdClickUri))
				{
					AdConfig sysadConfig = new AdConfig();
					sysadConfig.user = false;
					sysadConfig.type = "WellaRenAd";
					sysadConfig.enabled = true;
					list.add(sysadConfig);
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
		
		try
		{
			// An exception while starting the first load is logged, and the queue is not advanced.
			loadNextBanner(list, adLayout, size);
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}

	public void showBanner(final ViewGroup adLayout) {

		showBannerOfSize(adLayout, BannerSize.BANNER);
	}
	
	

	/**
	 * Polls the head of the queue and starts its load. The loaders hand the same list to their
	 * failure callbacks, so each failure consumes one more entry. The chain stops without trying
	 * later entries when the head is disabled, or when its network has no usable id or image URI.
	 */
	public void loadNextBanner(LinkedList<AdConfig> conf, final ViewGroup adLayout, final BannerSize size)
	{
		if (conf == null || conf.size() == 0)
		{
			return;
		}
		
		AdConfig adConfig = conf.poll();
		if (adConfig == null)
		{
			return;
		}
		if (adConfig.enabled == false)
		{
			return;
		}

		if (TextUtils.isEmpty(adConfig.type))
		{
			// An empty type is treated as Admob.
			adConfig.type="AdmobAd";
		}
		if (adConfig.type.equals("FacebookAd")) {
			final String unit = adConfig.user ? appContext.metadataAppSync.UserFacebookAdId : appContext.metadataAppSync.VendorFacebookAdId;
			
			if (TextUtils.isEmpty(unit)){
				return;
			}
			
			loadFacebookBanner(adLayout, unit, size, conf);
		} else if (adConfig.type.equals("AdmobAd")) {
			String unit = adConfig.user ? appContext.metadataAppSync.UserAdmobIdBanner : appContext.metadataAppSync.VendorAdmobIdBanner;
			// A missing Admob id on the chosen side is replaced by the other side's id when that
			// one is set. For example, the user side with an empty UserAdmobIdBanner and a set
			// VendorAdmobIdBanner loads the vendor unit.
			if (adConfig.user)
			{
				if (TextUtils.isEmpty(appContext.metadataAppSync.UserAdmobIdBanner))
				{
					if (!TextUtils.isEmpty(appContext.metadataAppSync.VendorAdmobIdBanner))
					{
						unit = appContext.metadataAppSync.VendorAdmobIdBanner;
					}
				}
			}
			else
			{
				if (TextUtils.isEmpty(appContext.metadataAppSync.VendorAdmobIdBanner))
				{
					if (!TextUtils.isEmpty(appContext.metadataAppSync.UserAdmobIdBanner))
					{
						unit = appContext.metadataAppSync.UserAdmobIdBanner;
					}
				}
			}
			
			if (TextUtils.isEmpty(unit)){
				return;
			}
			
			loadAdmobBanner(adLayout, unit, size, conf);
		} else {

			// Any other type, including WellaRenAd, shows the house image banner. An empty click
			// URI does not stop it.
			String uri = appContext.metadataAppSync.VendorWellaRenAdBannerUri;
			String url = appContext.metadataAppSync.VendorWellaRenAdClickUri;
			if (TextUtils.isEmpty(uri))
			{
				return;
			}
			
			loadWellaRenBanner(adLayout, uri, url, size, conf);
		}
	}
	
	/**
	 * Shows a house image banner loaded through Fresco and stretched with FIT_XY. Unlike the
	 * network loaders, it skips both the cache and canLoadAds. It replaces whatever is in adLayout
	 * at once and returns the view immediately. The final size is set only after the image
	 * arrives.
	 */
	public View loadWellaRenBanner(final ViewGroup adLayout, final String imageUri, final String clickUri, final BannerSize size, final LinkedList<AdConfig> conf)
	{
		setLabelVisibility(adLayout, View.GONE);

		final Resources res = appContext.getResources(); 
		GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(res)
		.setFadeDuration(0)
		.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY) 
		.build(); 
		

		final SimpleDraweeView adView = new SimpleDraweeView(appContext, hierarchy);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		adView.setLayoutParams(params);
		
		adLayout.removeAllViews();
		adLayout.addView(adView);
				
		BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
			public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo){

			}

			public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
				if (imageInfo == null) {
					return;
				}
				
				if (isHidden(BannerAdManager.this))
				{
					return;
				}
				
				// BANNER and SMART get 320x50 dp; LARGE_BANNER and RECTANGLE get 320x100 dp.
				if (size == BannerSize.BANNER || size == BannerSize.SMART)
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							DisplayUtils.dpToPx( getAppContext(BannerAdManager.this), 320),
							DisplayUtils.dpToPx( getAppContext(BannerAdManager.this), 50));
					adView.setLayoutParams(params);
				}
				else
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							DisplayUtils.dpToPx( getAppContext(BannerAdManager.this), 320),
							DisplayUtils.dpToPx( getAppContext(BannerAdManager.this), 100));
					adView.setLayoutParams(params);
				}
				
				setLabelsVisibility(BannerAdManager.this, adLayout, View.VISIBLE);
				adLayout.setVisibility(View.VISIBLE);
				// The whole ad layout fades in over 500 ms, not just the image.
				adLayout.setAlpha(0);
				adLayout.animate().alpha(1.0f)
						.setDuration(500);
				
				if (getListener(BannerAdManager.this) != null) {
					getListener(BannerAdManager.this).onAdLoaded();
				}	
			}


			@Override
			public void onFailure(String id, Throwable throwable) {
				// When the image fails, the spacers are hidden and the next queued config is
				// tried.
				setLabelsVisibility(BannerAdManager.this, adLayout, View.GONE);
				
				loadNextBanner(conf, adLayout, size);
			}
		};

		adView.setController(Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .setUri(Uri.parse(imageUri))
                .build());


		// A tap opens the click URI with ACTION_VIEW. Any exception thrown while starting it is
		// logged.
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(clickUri));
					getAppContext(BannerAdManager.this).startActivity(intent);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
		
		return adView;
	}

	/**
	 * Static readers of the given manager's fields, used from the anonymous listeners.
	 */
	public static OnAdLoadedListener getListener(
			BannerAdManager bannerAdManager) {
		return bannerAdManager.listener;
	}

	public static ApplicationContext getAppContext(
			BannerAdManager bannerAdManager) {
		return bannerAdManager.appContext;
	}
	
	/**
	 * Requests an Admob banner. It skips the request when getCachedAdView has already put a cached
	 * view into adLayout, or when canLoadAds returns false; in both cases the queue is not
	 * advanced. rotation increases in finally in every case, so the next call picks the next
	 * cached slot.
	 */
	public void loadAdmobBanner(final ViewGroup adLayout, final String unit, final BannerSize size, final LinkedList<AdConfig> conf) {
		try
		{
			// Load ad from cache 
			View adView = getCachedAdView(adLayout);
			if (adView != null)
			{
				return;
			}

			if (appContext.canLoadAds() == true ) {
				final AdView adView2;
				// Size mapping: RECTANGLE becomes MEDIUM_RECTANGLE and LARGE_BANNER becomes
				// LARGE_BANNER. BANNER becomes BANNER for every deviceType. SMART becomes
				// SMART_BANNER when deviceType is 3 or 4, else BANNER.
				if (size == BannerSize.RECTANGLE)
				{
					AdView view = new AdView(appContext);
					adView2 = view;
					view.setAdUnitId(unit);
					view.setAdSize(AdSize.MEDIUM_RECTANGLE);
				}
				else if (size == BannerSize.LARGE_BANNER)
				{
					AdView view = new AdView(appContext);
					adView2 = view;
					view.setAdUnitId(unit);
					view.setAdSize(AdSize.LARGE_BANNER);
				}
				else if (size == BannerSize.BANNER)
				{
					if (appContext.deviceType == 4)
					{
						AdView view = new AdView(appContext);
						adView2 = view;
						view.setAdUnitId(unit);
						view.setAdSize(AdSize.BANNER);
					}
					else if (appContext.deviceType == 3)
					{
						AdView view = new AdView(appContext);
						adView2 = view;
						view.setAdUnitId(unit);
						view.setAdSize(AdSize.BANNER);
					}
					else
					{
						AdView view = new AdView(appContext);
						adView2 = view;
						view.setAdUnitId(unit);
						view.setAdSize(AdSize.BANNER);
					}
				}
				else
				{
					if (appContext.deviceType == 4)
					{
						AdView view = new AdView(appContext);
						adView2 = view;
						view.setAdUnitId(unit);
						view.setAdSize(AdSize.SMART_BANNER);
					}
					else if (appContext.deviceType == 3)
					{
						AdView view = new AdView(appContext);
						adView2 = view;
						view.setAdUnitId(unit);
						view.setAdSize(AdSize.SMART_BANNER);
					}
					else
					{
						AdView view = new AdView(appContext);
						adView2 = view;
						view.setAdUnitId(unit);
						view.setAdSize(AdSize.BANNER);
					}
				}
				final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT);
				adView2.setLayoutParams(params);
				adView2.setAdListener(new AdListener() {
					@Override
					public void onAdImpression() {
						super.onAdImpression();
					}

					@Override
					public void onAdLoaded() {
						try
						{
							// A result that arrives after hide is dropped without being cached or
							// reported to the listener.
							if (isHidden(BannerAdManager.this))
							{
								return;
							}
							
							showAdView(BannerAdManager.this, adView2, adLayout, CachedAdView.AdProvider.Admob);
							
							if (getListener(BannerAdManager.this) != null) {
								getListener(BannerAdManager.this).onAdLoaded();
							}	
						}
						catch (Exception ex)
						{
							ErrorLogger.logException(ex);
						}
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						super.onAdFailedToLoad(error);
						
						// On failure the spacers are hidden and the next queued config is tried.
						setLabelsVisibility(BannerAdManager.this, adLayout, View.GONE);
						loadNextBanner(conf, adLayout, size);
					}
				});
				AdRequest adRequest = new AdRequest.Builder().build();
				adView2.loadAd(adRequest);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
		finally
		{
			rotation++;
		}

	}

	/**
	 * Forwarding helpers used from the anonymous listeners.
	 */
	public static void setLabelsVisibility(
			BannerAdManager bannerAdManager, ViewGroup adLayout, int visibility) {
		bannerAdManager.setLabelVisibility(adLayout, visibility);
	}

	public static void showAdView(
			BannerAdManager bannerAdManager, View adView, ViewGroup adLayout,
			CachedAdView.AdProvider provider) {
		bannerAdManager.placeAdView(adView, adLayout, provider);
	}

	public static boolean isHidden(
			BannerAdManager bannerAdManager) {
		return bannerAdManager.hidden;
	}

	/**
	 * Follows the same flow as loadAdmobBanner for Audience Network: cache first, then canLoadAds,
	 * with rotation increased in finally. The SDK is initialized here the first time it is needed.
	 */
	public void loadFacebookBanner(final ViewGroup adLayout, final String unit, final BannerSize size, final LinkedList<AdConfig> conf) {
		try
		{
			// Load ad from cache 
			View adView = getCachedAdView(adLayout);
			if (adView != null)
			{
				return;
			}

			if (appContext.canLoadAds() == true) {
				AdSettings.setDebugBuild(false);
				
				if (!AudienceNetworkAds.isInitialized(appContext)) {
					AudienceNetworkAds.buildInitSettings(appContext).initialize();
				}
				final com.facebook.ads.AdView adView2;
				// RECTANGLE maps to height 250 and LARGE_BANNER to 90. BANNER and SMART map to 90
				// when deviceType is 3 or 4, else to 50.
				if (size == BannerSize.RECTANGLE)
				{
					// Built with adLayout's context, while the Admob views use appContext.
					com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
	                       unit,
	                        com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
					adView2 = view;
				}
				else if (size == BannerSize.LARGE_BANNER)
				{
					com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
	                       unit,
	                        com.facebook.ads.AdSize.BANNER_HEIGHT_90);
					adView2 = view;
				}
				else if (size == BannerSize.BANNER)
				{
					if (appContext.deviceType == 4)
					{
						com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
		                        unit,
		                        com.facebook.ads.AdSize.BANNER_HEIGHT_90);
						adView2 = view;
					}
					else if (appContext.deviceType == 3)
					{
						com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
		                        unit,
		                        com.facebook.ads.AdSize.BANNER_HEIGHT_90);
						adView2 = view;
					}
					else
					{
						com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
		                        unit,
		                        com.facebook.ads.AdSize.BANNER_HEIGHT_50);
						adView2 = view;
					}
				}
				else
				{
					if (appContext.deviceType == 4)
					{
						com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
		                        unit,
		                        com.facebook.ads.AdSize.BANNER_HEIGHT_90);
						adView2 = view;
					}
					else if (appContext.deviceType == 3)
					{
						com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
		                        unit,
		                        com.facebook.ads.AdSize.BANNER_HEIGHT_90);
						adView2 = view;
					}
					else
					{
						com.facebook.ads.AdView view = new com.facebook.ads.AdView(adLayout.getContext(),
		                        unit,
		                        com.facebook.ads.AdSize.BANNER_HEIGHT_50);
						adView2 = view;
					}
				}
				final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT);
				adView2.setLayoutParams(params);
				
				com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
					@Override
					public void onError(Ad ad, AdError error) {
						setLabelsVisibility(BannerAdManager.this, adLayout, View.GONE);
						// An error hides the spacers and moves on to the next queued config.
						loadNextBanner(conf, adLayout, size);
					}

					@Override
					public void onAdLoaded(Ad ad) {
						if (isHidden(BannerAdManager.this))
						{
							return;
						}
						
						try
						{
							showAdView(BannerAdManager.this, adView2, adLayout, CachedAdView.AdProvider.Facebook);
							
							if (getListener(BannerAdManager.this) != null) {
								getListener(BannerAdManager.this).onAdLoaded();
							}
						}
						catch (Exception ex)
						{
							ErrorLogger.logException(ex);
						}
					}

					@Override
					public void onAdClicked(Ad ad) {
						
					}

					@Override
					public void onLoggingImpression(Ad ad) {
						
					}
				};

				adView2.loadAd(
						adView2.buildLoadAdConfig()
                        .withAdListener(adListener)
                        .build());
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.logException(ex);
		}
		finally
		{
			rotation++;
		}
	}

	/**
	 * Drops entries older than 30 minutes. Then, if maxAds is positive, it moves the entry at
	 * rotation modulo the window into adLayout and returns it. The window is maxAds, or the cache
	 * size when that is larger. Example: with maxAds 3 and two cached views, rotation 4 gives
	 * index 1 and reuses the second view. Rotation 5 gives index 2, which is past the end, so null
	 * is returned and the caller makes a new request.
	 */
	public final View getCachedAdView(final ViewGroup adLayout) {
		Date now = new Date();
		Iterator<CachedAdView> iterator = adViews.iterator();
        while( iterator.hasNext() ) {
            CachedAdView cachedAdView = iterator.next();
            // Delete cached ads after 30 min
            if (now.getTime() > cachedAdView.addedAt.getTime() + 1800000) {
                iterator.remove();
            }
        }
		
		if (adLayout != null)
		{
			// select an ad from cache with rotation and all cached ads
			if (maxAds > 0)
			{
				int max = maxAds;
				if (adViews.size() > maxAds)
				{
					max = adViews.size();
				}
				
				int index = rotation % max; 
				if (index < adViews.size()) 
				{
					if (adViews.get(index)!=null) {
						View adView = ((CachedAdView) adViews.get(index)).view;

						// A cached view may still sit in another layout. It is detached there and
						// that layout's spacers are hidden before it is reused.
						ViewGroup vg = (ViewGroup) adView.getParent();
						if (vg != null) {
							vg.removeView(adView);
							setLabelVisibility(vg, View.GONE);
						}
						adLayout.removeAllViews();
						adLayout.addView(adView);
						setLabelVisibility(adLayout, View.VISIBLE);
						return adView;
					}
				}
			}
			// Reached when no cached view is usable. The spacers stay hidden until a fresh ad
			// loads.
			setLabelVisibility(adLayout, View.GONE);
		}
		return null;
	}
	
	/**
	 * Called after a network ad is placed or a house image is set, and only when the manager is
	 * not hidden.
	 */
	public interface OnAdLoadedListener {
		void onAdLoaded();
	}
}
