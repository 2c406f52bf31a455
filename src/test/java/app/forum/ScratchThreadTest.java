package app.forum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchThreadTest extends ForumThreadTest {
    @Test
    public void debug() {
        ShadowLog.stream = System.out;
        ForumThreadFragment page = open("alice", "3");
        System.out.println("SIGNED " + app.forumManager.isSignedIn() + " user " + page.forumSession.user + " posts " + page.posts);
        bridge(page).invokeContextMenu("3");
        android.widget.ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("ITEM " + list.getAdapter().getItem(i));
    }
}
