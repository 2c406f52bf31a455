/*
 * Checks the Local tab of the Downloads module. Files placed in the download directory are split
 * into an audio list and a file list, each with a header row, and subfolders are left out. An
 * audio row plays in the bottom-sheet player, and a file row is opened by another app through a
 * content URI with read permission. openDownloads switches MainActivity to module 2, idles the
 * main looper and takes the last tab's fragment from the pager adapter. text reads a TextView from
 * a bound RecyclerView row.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.forza.sasol.R;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.fragment.LocalDownloadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;

    private LocalDownloadsFragment openDownloads() {
        // Module 2 puts a DownloadTabsFragment in content_frame, which the cast below depends on.
        activity.showModule(activity.appContext.dataManager.getModule(2L));
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Checks that Local is the last tab before that index is used for the pager.
        assertEquals("Local", tabs.getTabAt(tabs.getTabCount() - 1).getText().toString());
        DownloadTabsFragment downloads = (DownloadTabsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Asks the pager adapter for the fragment at the last position instead of finding it
        // through a fragment manager.
        return (LocalDownloadsFragment) downloads.pagerAdapter.instantiateItem(downloads.viewPager, tabs.getTabCount() - 1);
    }

    private String text(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // works only for rows the list has bound.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheDownloadFolder() throws Exception {
        // The activity is built first because the download directory comes from its appContext.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = activity.appContext.fileManager.getDownloadDirectory();
        folder.mkdirs();
        File talk = new File(folder, "talk.mp3");
        new FileOutputStream(talk).close();
        // Registers a duration of 61000 ms for talk.mp3, which is empty, so the list can show a
        // length. 61000 ms is 61 s, shown as "1:01".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(talk.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        new FileOutputStream(new File(folder, "notes.pdf")).close();
        // The subfolder shows in neither list. Each list holds 2 rows: its header and one file.
        new File(folder, "sub").mkdir();

        LocalDownloadsFragment local = openDownloads();
        assertEquals(2, local.audioList.getAdapter().getItemCount());
        assertEquals("Audio", text(local.audioList, 0, R.id.group_ba_title));
        assertEquals("talk.mp3", text(local.audioList, 1, R.id.media_file_name));
        assertEquals("1:01", text(local.audioList, 1, R.id.media_folder_duration));
        assertEquals(2, local.fileList.getAdapter().getItemCount());
        assertEquals("Files", text(local.fileList, 0, R.id.group_ba_title));
        assertEquals("notes.pdf", text(local.fileList, 1, R.id.media_file_name));

        // Gives ShadowMediaPlayer a 61000 ms duration and a zero preparation delay for the file
        // URI, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(talk)), new ShadowMediaPlayer.MediaInfo(61000, 0));
        local.audioList.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExoMediaPlayerFragment player = (ExoMediaPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("bottom_sheet_frame");
        assertTrue(player.mediaPlayer.isPlaying());

        local.fileList.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", open.getScheme()); // another app may read it
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI is served by this app's ContentResolver, which reports the PDF type for it.
        assertEquals("application/pdf", activity.getContentResolver().getType(open.getData()));
    }

}
