/*
 * Binds a list of media store entries to a RecyclerView as group headers (itemType 0) and file
 * rows. Each file row shows a Fresco thumbnail and, for videos, a duration strip. On a file row
 * the title text is filled in but always hidden, and the duration with its info container is shown
 * only when mediaType equals "Local.Video". The thumbnail comes from Fresco trying the file, an
 * optional thumbnail Uri and a title-based fallback, in that order. A loaded image causes the file
 * Uri to be recorded in ThumbnailCache. The header/item split in getItemViewType,
 * onCreateViewHolder and onBindViewHolder must stay in step, because binding casts holders by
 * type.
 */
package com.wellaren.fragment.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.forza.sasol.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.DateUtils;

import com.facebook.drawee.backends.pipeline.Fresco;

import cache.ThumbnailCache;

import listener.ImageLoadListener;

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.drawee.interfaces.DraweeController;

public class MediaLocalFileAdapter extends RecyclerView.Adapter {
    /**
     * Shared 200 by 200 pixel decode hint for every thumbnail request, so large files are
     * downsampled before display.
     */
    private final ResizeOptions resizeOptions;

    private final ApplicationContext applicationContext;
    /**
     * A null list is reported as zero items by getItemCount and as a null item by getItem.
     */
    protected List<MediaStoreItem> items;

    /**
     * Layout resource id inflated for non-header rows; it must contain the four ids read by
     * MediaLocalItemViewHolder.
     */
    private final int layout;

    public MediaLocalFileAdapter(ApplicationContext applicationContext, List<MediaStoreItem> items, int layout) {
        this.applicationContext = applicationContext;
        this.items = items;
        this.layout = layout;
        this.resizeOptions = new ResizeOptions(200, 200);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Returns null when there is no list, but an index out of range still throws from List.get.
     */
    public MediaStoreItem getItem(int i) {
        return this.items == null ? null : this.items.get(i);
    }

    @Override
    public int getItemViewType(int i) {
        // Type 0 is a header and every other value is bound as a file row.
        return items.get(i).itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderBase, int i) {
        // The cast below relies on onCreateViewHolder having built a header holder for type 0 and
        // an item holder for any other type.
        if (this.getItemViewType(i) == 0) {
            MediaLocalHeaderViewHolder holder = (MediaLocalHeaderViewHolder) holderBase;
            holder.title.setText(items.get(i).title);
        } else {
            MediaLocalItemViewHolder holder = (MediaLocalItemViewHolder) holderBase;
            MediaStoreItem feedItem = items.get(i);

            if (feedItem != null) {
                holder.mediaFileName.setText(feedItem.title);
                // The title is set but hidden, so a file row shows only its image plus the
                // duration strip for videos.
                holder.mediaFileName.setVisibility(View.GONE);
                // The exact string "Local.Video" selects the duration strip, and any other value
                // hides it. Because holders are reused, a row that earlier showed a video loses
                // its duration when it is bound to a non-video.
                if (feedItem.mediaType.equals("Local.Video")) {
                    holder.mediaFileDuration.setText(DateUtils.formatDuration(feedItem.duration));
                    holder.mediaFileDuration.setVisibility(View.VISIBLE);
                    holder.mediaInfo.setVisibility(View.VISIBLE);
                } else {
                    holder.mediaFileDuration.setVisibility(View.GONE);
                    holder.mediaInfo.setVisibility(View.GONE);
                }
            } else {
                holder.mediaFileName.setVisibility(View.GONE);
                holder.mediaFileDuration.setVisibility(View.GONE);
                holder.mediaInfo.setVisibility(View.GONE);
            }

            // Only the title color follows the theme here; the duration text keeps whatever color
            // its layout gives it.
            if (holder.mediaFileName != null) {
                if (applicationContext.themeManager.isDarkTheme()) {
                    holder.mediaFileName.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                } else {
                    holder.mediaFileName.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Setup thumbnail caching
            final List<ImageRequest> requestList = new ArrayList<>();
            // Uri.fromFile turns the item path into a file: Uri. This same Uri is what the load
            // listener caches, whichever request supplied the image.
            final Uri uriImage = Uri.fromFile(new File(items.get(i).path));

            // 1st image request: the local file
            requestList.add(ImageRequestBuilder.newBuilderWithSource(uriImage).setResizeOptions(resizeOptions).build());

            // 2nd image request is optional, from the item's thumbnail uri
            if (!TextUtils.isEmpty(feedItem.thumbnailUri)) {
                // This request is skipped when thumbnailUri is null or empty, leaving only the
                // file request and the title-based fallback.
                requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(feedItem.thumbnailUri)).setResizeOptions(resizeOptions).build());
            }

            // Fallback image resolved from the item title
            requestList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(applicationContext.getResourceUri(feedItem.title))).setResizeOptions(resizeOptions).build());

            // With a thumbnail Uri present the array holds [file, thumbnail, fallback]; without
            // one it holds [file, fallback].
            final ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);

            // Fresco tries the requests in array order and shows the first one that yields an
            // image. The old controller is passed so that a recycled view can reuse it.
            final DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(holder.mediaFileImage.getController())
                    // Cache the local file uri once an image has loaded
                    .setControllerListener(new ImageLoadListener() {
                        @Override
                        public void onImageLoaded(String id, int resourceId, boolean animated, String itemLink) {
                            // The isCached check keeps repeated loads of the same file from
                            // storing it again. The key is getCacheKey applied to the Uri string,
                            // and the stored value is that string.
                            if ( !ThumbnailCache.isCached( uriImage ) )
                            ThumbnailCache.cache( ThumbnailCache.getCacheKey( uriImage.toString() ), uriImage.toString() );
                        }
                    })
                    .build();
            holder.mediaFileImage.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            MediaLocalHeaderViewHolder mediaLocalHeaderViewHolder = new MediaLocalHeaderViewHolder(itemView);
            // The header bar is tinted once when the holder is created, so it keeps the primary
            // color that was current at that moment.
            itemView.findViewById(R.id.group_bar_tag).setBackgroundColor(applicationContext.themeManager.getPrimaryColor());
            return mediaLocalHeaderViewHolder;
        }

        final View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new MediaLocalItemViewHolder(itemView);
    }


    // ===========================================================
    // Holder
    // ===========================================================

    public static class MediaLocalHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public MediaLocalHeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.group_ba_title);

        }
    }

    public static class MediaLocalItemViewHolder extends RecyclerView.ViewHolder {
        public TextView mediaFileName;
        public SimpleDraweeView mediaFileImage;
        public TextView mediaFileDuration;
        public LinearLayout mediaInfo;

        /**
         * The views are looked up once per holder so binding does not search the layout again.
         */
        public MediaLocalItemViewHolder(View view) {
            super(view);
            mediaFileName = view.findViewById(R.id.media_file_name);
            mediaFileImage = view.findViewById(R.id.media_file_image);
            // The duration text comes from media_info_text, and onBindViewHolder always toggles it
            // together with the media_info view.
            mediaFileDuration = view.findViewById(R.id.media_info_text);
            mediaInfo = view.findViewById(R.id.media_info);
        }
    }

}
