/*
 * Starts ImageViewerActivity with three image links and a selected position of 1. It checks that
 * the pager has one page per link and opens on the second link. It also checks that the fragment
 * at that position holds its link and has an image view.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.forza.sasol.R;
import com.wellaren.activity.ImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Test
    public void opensOnePagePerLinkAtTheSelectedOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        intent.putExtra("SHARE_TITLE", "");
        intent.putExtra("SHARE_URL", "");
        // Index 1 selects the second link, b.jpg.
        intent.putExtra("SELECTED_POSITION", 1);
        intent.putStringArrayListExtra("IMAGE_LINKS", new ArrayList<>(Arrays.asList(
                "http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg")));
        intent.putExtra("COOKIE_DOMAIN", "127.0.0.1");
        intent.putExtra("COOKIE_STRING", "session=1");
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();

        assertEquals(3, activity.pager.getAdapter().getCount());
        assertEquals(1, activity.pager.getCurrentItem());
        // The page's fragment is taken from the pager adapter at the selected position. Its view
        // exists because setup() has already run the activity.
        ImageViewerFragment page = (ImageViewerFragment) activity.pager.getAdapter()
                .instantiateItem(activity.pager, 1);
        assertEquals("http://127.0.0.1/b.jpg", page.imageLink);
        assertNotNull(page.getView().findViewById(R.id.image));
    }
}
