/*
 * Turns Fresco's final-image callback into a single onImageLoaded call for subclasses.
 */
package listener;

import android.graphics.drawable.Animatable;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

/** Fresco controller listener that reports a loaded final image. */
public abstract class ImageLoadListener extends BaseControllerListener<ImageInfo> {
    public abstract void onImageLoaded(String id, int resourceId, boolean animated, String itemLink);

    @Override
    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
        // Reports resource id 0 and no link; the image counts as animated when Fresco hands over
        // an Animatable.
        onImageLoaded(id, 0, animatable != null, null);
    }
}
