/*
 * Feeds a list view with image tiles, one per Uri, each loaded through Fresco with a square resize
 * hint taken from the image_size dimension. A Uri whose string is exactly "/Add" is not loaded
 * from its location; it is drawn as the add-box drawable instead, so a caller can mix an add entry
 * in among real images.
 */
package com.wellaren.fragment.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.forza.sasol.R;

import java.util.List;

import com.facebook.drawee.interfaces.DraweeController;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.imagepipeline.common.ResizeOptions;

public class ImageAdapter extends ArrayAdapter<Uri> {
    protected ApplicationContext mApplicationContext;
    /**
     * Pixel size read once in the constructor and used as both width and height of every resize
     * hint, so all tiles are decoded at the same square size.
     */
    private int resizeDim;

    public ImageAdapter(Context context, List<Uri> uris) {
        super(context, 0, uris);
        // The application object must be an ApplicationContext, otherwise this cast throws
        // ClassCastException.
        mApplicationContext = (ApplicationContext) context.getApplicationContext();
        resizeDim = mApplicationContext.getResources().getDimensionPixelSize(R.dimen.image_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final Uri item = getItem(position);
        // A recycled row already holds the inflated image layout, so inflation happens only for
        // new rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image, parent, false);
        }
        final SimpleDraweeView image = convertView.findViewById(R.id.image);
        // The add tile is loaded from a res: Uri whose path is the drawable's numeric id, so it
        // goes through the same Fresco pipeline as the real images.
        if (item.toString().equals("/Add")) {
            Uri uri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.ic_add_box_grey600_36dp))
                    .build();
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true).setLocalThumbnailPreviewsEnabled(true).setResizeOptions(new ResizeOptions(resizeDim, resizeDim)).build();
            // Passing the view's current controller lets Fresco reuse it when the row is recycled.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(false)
                    .setOldController(image.getController())
                    .build();
            image.setController(controller);
        } else {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(item).setAutoRotateEnabled(true).setLocalThumbnailPreviewsEnabled(true).setResizeOptions(new ResizeOptions(resizeDim, resizeDim)).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(false)
                    .setOldController(image.getController())
                    .build();
            image.setController(controller);
        }
        return convertView;
    }
}
