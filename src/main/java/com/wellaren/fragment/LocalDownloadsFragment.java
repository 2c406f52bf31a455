/*
 * Builds the Local tab from a listing of the app's download folder. Each regular file is sorted by
 * type from its name's MIME type: audio goes to a list adapter, video and every other file to a
 * three-column grid adapter. Each list gets a header row first. A row tap sends audio to the app's
 * player through MediaManager and opens any other file in an outside app. Durations are read once
 * while the lists are built, so a folder with many media files makes the screen slower to open.
 */
package com.wellaren.fragment;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.forza.sasol.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.wellaren.fragment.adapter.MediaLocalAudioAdapter;
import com.wellaren.fragment.adapter.MediaLocalFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.ContentTypes;
import util.ErrorLogger;

/** The Local tab of Downloads: the files of the app's download folder, audio in a list, the others in a grid. */
public class LocalDownloadsFragment extends Fragment {
    public RecyclerView audioList;
    public RecyclerView fileList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.local_downloads, container, false);
        List<MediaStoreItem> audio = new ArrayList<>();
        final List<MediaStoreItem> files = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable; both lists then stay
        // empty and show no header.
        File[] found = appContext.fileManager.getDownloadDirectory().listFiles();
        if (found != null) {
            // Files sort by path, so rows appear in name order within the folder.
            Arrays.sort(found);
            for (File file : found) {
                // Subfolders are skipped; only regular files are listed.
                if (!file.isFile()) {
                    continue;
                }
                String mimeType = ContentTypes.getMimeType(file.getName());
                // An unknown MIME type counts as "File"; for example "track.mp3" becomes "Audio"
                // if ContentTypes maps it to an audio type.
                String type = mimeType == null ? "File" : mimeType.startsWith("audio") ? "Audio"
                        : mimeType.startsWith("video") ? "Video" : "File";
                // Only audio gets its own list; video joins the grid with the other files.
                if (type.equals("Audio")) {
                    addItem(audio, R.string.audio, file, type);
                } else {
                    addItem(files, R.string.files, file, type);
                }
            }
        }
        audioList = view.findViewById(R.id.local_audio_list);
        audioList.setLayoutManager(new LinearLayoutManager(getContext()));
        audioList.setAdapter(new MediaLocalAudioAdapter(appContext, audio, R.layout.media_local_audio_item));
        fileList = view.findViewById(R.id.local_file_list);
        GridLayoutManager grid = new GridLayoutManager(getContext(), 3);
        // The header row takes the grid's whole width
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // files is the list the file adapter shows, so a position here matches a grid row.
                return files.get(position).itemType == 0 ? 3 : 1;
            }
        });
        fileList.setLayoutManager(grid);
        fileList.setAdapter(new MediaLocalFileAdapter(appContext, files, R.layout.media_local_file_item));
        // A tapped audio row plays in the app's player, a tapped file opens with the system
        RecyclerView.OnChildAttachStateChangeListener rowTap = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                // The listener is set whenever a row attaches, so recycled rows always carry it.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View row) {
                        RecyclerView list = (RecyclerView) row.getParent();
                        // The row's parent is the RecyclerView it is shown in; its adapter
                        // position picks the item from that list's adapter.
                        int position = list.getChildAdapterPosition(row);
                        MediaStoreItem item = list == audioList ? ((MediaLocalAudioAdapter) list.getAdapter()).getItem(position)
                                : ((MediaLocalFileAdapter) list.getAdapter()).getItem(position);
                        // Header rows (itemType 0) ignore taps.
                        if (item.itemType == 0) {
                            return;
                        }
                        Uri uri = Uri.fromFile(new File(item.path));
                        if (list == audioList) {
                            // The link goes to whatever player registered with MediaManager; with
                            // none registered, the tap does nothing.
                            appContext.mediaManager.playMedia(uri);
                            return;
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // other apps can't open file: links, so the file goes as a content: link they may read
                            intent.setDataAndType(FileProvider.getUriForFile(appContext, "com.forza.sasol.files", new File(item.path)),
                                    ContentTypes.getMimeType(item.path));
                            // Lets the receiving app read the content link for as long as the
                            // intent is in use.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            // A failure here, such as no app for the type or a path outside the
                            // provider's folders, is logged and the tap does nothing.
                            ErrorLogger.logException(e);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        };
        audioList.addOnChildAttachStateChangeListener(rowTap);
        fileList.addOnChildAttachStateChangeListener(rowTap);
        return view;
    }

    // Adds the list's header row before its first file
    private void addItem(List<MediaStoreItem> list, int header, File file, String type) {
        // An empty list means this is its first file, so the header is added before it; the header
        // keeps the default itemType 0.
        if (list.isEmpty()) {
            MediaStoreItem headerItem = new MediaStoreItem();
            headerItem.title = getString(header);
            list.add(headerItem);
        }
        MediaStoreItem item = new MediaStoreItem();
        item.itemType = 1;
        item.title = file.getName();
        item.path = file.getPath();
        // For example "Local.Video" or "Local.File".
        item.mediaType = "Local." + type;
        // Audio and video get a duration in milliseconds; other files keep 0.
        if (!type.equals("File")) {
            item.duration = getDuration(file.getPath());
        }
        list.add(item);
    }

    /**
     * Returns the media's duration in milliseconds from its metadata, or 0 if the value is absent
     * or reading fails.
     */
    private static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return 0;
        } finally {
            // The retriever is released even after a failure, and a failed release is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }
}
