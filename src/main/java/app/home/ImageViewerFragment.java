/*
 * Shows one image full screen in a zoomable PhotoDraweeView and toggles the activity's action bar
 * and low-profile system UI when the image is tapped. onCreate restores the position and image
 * link from saved state, then lets the arguments override the link. It also sizes a resize bound
 * from the screen and registers a menu-visibility listener. onViewCreated builds a Fresco
 * controller: http links try an alternate URI before the plain one, and other links are decoded as
 * local files with resizing. scheduleHideUi posts a delayed hide that hideUi and onPause cancel,
 * and onSaveInstanceState writes back the keys onCreate reads.
 */
package app.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.forza.sasol.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.ads.ActivityHelper;
import util.ErrorLogger;
import me.relex.photodraweeview.PhotoDraweeView;
import me.relex.photodraweeview.OnViewTapListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;

public class ImageViewerFragment extends Fragment implements OnViewTapListener {
    public PhotoDraweeView imageView;
    public ProgressBar progressBar;
    /**
     * A value starting with "http" is loaded as a network URI and anything else as a file path;
     * when null, no controller is set and the view stays empty.
     */
    public String imageLink;
    public String cookieString;
    public String cookieDomain;
    /**
     * Restored from and saved under "POSITION"; it is never read from the arguments here.
     */
    public int position;
    /**
     * Square bound set in onCreate and applied only to local-file requests, not to network ones.
     */
    public ResizeOptions imageSize;
    public ApplicationContext applicationContext;

    public Handler handler;
    public Runnable hideUiRunnable;
    /**
     * Mirrors whether the action bar's overflow menu is open; while true the delayed hide does
     * nothing, so the bar is not pulled away under an open menu.
     */
    public boolean menuVisible;
    public ActionBar.OnMenuVisibilityListener menuVisibilityListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout params of the XML root are not resolved against the
        // container.
        return inflater.inflate(R.layout.image_viewer_item, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            View rootView = getView();
            progressBar = rootView.findViewById(R.id.progress);
            imageView = rootView.findViewById(R.id.image);
            // A failure while building the request is logged here, so the tap listener below is
            // still attached.
            try {
                if (imageLink != null) {
                    if (imageLink.startsWith("http")) {
                        BaseControllerListener<ImageInfo> requestListener = new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                            }

                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                super.onFinalImageSet(id, imageInfo, anim);
                                // Hidden on both success and failure so the spinner never stays up
                                // once loading ends.
                                progressBar.setVisibility(View.GONE);
                                if (imageInfo == null) {
                                    return;
                                }
                                // Hands the decoded size to the PhotoDraweeView so its zoom and
                                // fit scaling use the image's real aspect ratio.
                                imageView.update(imageInfo.getWidth(), imageInfo.getHeight());
                            }

                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                progressBar.setVisibility(View.GONE);
                            }
                        };

                        ImageRequest altRequest = null;
                        ImageRequest defaultRequest = null;
                        // A null result means no alternate source exists, and only the default
                        // request is used.
                        Uri altImageUri = applicationContext.linkResolver.resolveAltImageUri(Uri.parse(imageLink));

                        if (altImageUri != null) {
                          altRequest = ImageRequestBuilder.newBuilderWithSource(altImageUri)
                              .setProgressiveRenderingEnabled(false)
                              .setLocalThumbnailPreviewsEnabled(false)
                              .build();
                        }
                        Uri imageUri = Uri.parse(imageLink);
                        if (imageUri != null) {
                          defaultRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                              .setProgressiveRenderingEnabled(false)
                              .setLocalThumbnailPreviewsEnabled(false)
                              .build();
                        }
                        // Fresco tries these in array order, so the alternate image is preferred
                        // and the plain link is the fallback.
                        ImageRequest[] requestsWithAlt = new ImageRequest[]{altRequest, defaultRequest};
                        ImageRequest[] requests = new ImageRequest[]{defaultRequest};

                        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
                        // Picks the single-element array when there is no alternate, so no null
                        // entry is passed as a request.
                        if (altRequest != null) {
                            controller.setFirstAvailableImageRequests(requestsWithAlt);
                        } else {
                            controller.setFirstAvailableImageRequests(requests);
                        }
                        controller.setAutoPlayAnimations(true);
                        // Passing the current controller lets Fresco reuse it rather than allocate
                        // a new one on each view creation.
                        controller.setOldController(this.imageView.getController());
                        controller.setControllerListener(requestListener);
                        imageView.setController(controller.build());
                    } else {
                        // The decode is bounded by imageSize, e.g. a 1080x1920 screen caps the
                        // bitmap at 2880x2880, which keeps large local files from being decoded at
                        // full size.
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(imageLink)))
                                .setProgressiveRenderingEnabled(false)
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();

                        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
                        controller.setOldController(imageView.getController());
                        controller.setImageRequest(request);
                        controller.setAutoPlayAnimations(true);
                        controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
							public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                            }

                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                                super.onFinalImageSet(id, imageInfo, anim);
                                progressBar.setVisibility(View.GONE);
                                if (imageInfo == null) {
                                    return;
                                }
                                imageView.update(imageInfo.getWidth(), imageInfo.getHeight());
                            }

                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        imageView.setController(controller.build());
                    }
                }
            } catch (Exception e) {
              ErrorLogger.logException(e);
            }
            imageView.setOnViewTapListener(this);
        } catch (Exception e) {
          ErrorLogger.logException(e);
        }
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Creates the handler and runnable once, then restarts a 4 second countdown; a second call
     * before it fires resets the timer instead of queuing another hide.
     */
    public final void scheduleHideUi() {
      if (handler == null) {
        handler = new Handler();
      }
      if (hideUiRunnable == null) {
        hideUiRunnable = new Runnable() {
          @Override
          public void run() {
            try {
              // Skips hiding while the menu is open; the next menu close schedules the hide again.
              if (!menuVisible) {
                if (ImageViewerFragment.this != null) {
                  ((AppCompatActivity) ImageViewerFragment.this.getActivity()).getSupportActionBar().hide();
                }
                // Low profile only dims the system bars; it does not hide them.
                int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
              }
            } catch (Exception e) {
              ErrorLogger.logException(e);
            }
          }
        };
      }

      handler.removeCallbacks(hideUiRunnable);
      handler.postDelayed(hideUiRunnable, 4000L);
    }

    /**
     * Hides immediately and cancels any pending delayed hide so it does not run again afterwards.
     */
    public final void hideUi() {
      ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
      int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
      getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
      if (handler != null && hideUiRunnable != null) {
        handler.removeCallbacks(hideUiRunnable);
      }
    }

    /**
     * Showing does not schedule an auto-hide; in this class only closing the menu does that.
     */
    public final void showUi() {
      ((AppCompatActivity) getActivity()).getSupportActionBar().show();
      getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // The toggle follows the action bar's actual state, which the activity shares, rather than
        // a flag kept here.
        if (((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            hideUi();
        } else {
            showUi();
        }
    }

    @Override
    public void onDetach() {
    	// Clears the drawn image when detached so the view stops holding the bitmap.
    	imageView.setImageBitmap(null);
        super.onDetach();
    }

    /**
     * Removes the same listener instance stored in onCreate; this needs the activity and its
     * action bar to be reachable at this point.
     */
    @Override
    public void onDestroy() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().removeOnMenuVisibilityListener(menuVisibilityListener);
    	super.onDestroy();
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
        	// Saved state is read first, so an "IMAGE_LINK" argument read later replaces the
        	// restored link.
        	if (savedInstanceState != null) {
        		if (savedInstanceState.containsKey("POSITION")) {
        			this.position = savedInstanceState.getInt("POSITION", 0);
        		}
        		if (savedInstanceState.containsKey("IMAGE_LINK")) {
        			this.imageLink = savedInstanceState.getString("IMAGE_LINK");
        		}
        	}

            // The cast expects the Application to be an ApplicationContext; any other type throws,
            // and the outer catch logs it, leaving applicationContext null for onViewCreated.
            applicationContext = (ApplicationContext) getActivity().getApplicationContext();

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int largestDimension = width > height ? width : height;
            // The compound assignment truncates back to int, e.g. 1081 becomes 1621 rather than
            // 1621.5.
            largestDimension *= 1.5;
            imageSize = new ResizeOptions(largestDimension, largestDimension);

            Bundle arguments = getArguments();
            if(arguments != null) {
                if (arguments.containsKey("IMAGE_LINK")) {
                    imageLink = getArguments().getString("IMAGE_LINK");
                }
                if (arguments.containsKey("COOKIE_STRING")) {
                    cookieString = arguments.getString("COOKIE_STRING");
                }
                if (arguments.containsKey("COOKIE_DOMAIN")) {
                    cookieDomain = arguments.getString("COOKIE_DOMAIN");
                }
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().addOnMenuVisibilityListener(menuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {

                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    // Opening the menu only records the state; closing it restarts the hide
                    // countdown.
                    menuVisible = isVisible;
                    if(!isVisible) {
                      scheduleHideUi();
                    }
                }
            });

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Cookie", cookieString);
        } catch (Exception e) {
          ErrorLogger.logException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending hide so it does not touch the action bar and window while the activity
        // is paused.
        if (handler != null && hideUiRunnable != null) {
          handler.removeCallbacks(hideUiRunnable);
        }
    }

	@Override
	public void onResume() {
		// The theme is applied before super.onResume, on every resume.
		ActivityHelper.applyTheme(this.getActivity());
        super.onResume();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // These keys match the ones onCreate reads back, so position and link survive recreation.
      outState.putInt("POSITION", position);
      outState.putString("IMAGE_LINK", imageLink);
    }
}
