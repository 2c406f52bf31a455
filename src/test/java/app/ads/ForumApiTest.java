package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.ForumConfig;
import app.model.ForumPost2;
import model.ForumSession;
import model.TopicData;

/** ForumApi against the forum server stand-in: its session, its cookie, its failures and its pages. */
@RunWith(RobolectricTestRunner.class)
public class ForumApiTest {
    private ApplicationContext app;
    private ForumApi api;

    @Before
    public void setUp() throws Exception {
        forumserver.ForumServer.startForTests();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        api = app.forumManager;
    }

    @Test
    public void signInFillsTheSessionInPlaceAndSendsItsCookie() {
        ForumSession session = api.getSession(1);
        assertNull(session.config);
        ForumApi.ActionResult loaded = api.loadConfig(1);
        assertTrue(loaded.message, loaded.success);
        assertNotNull(session.config);
        assertEquals("General", api.getForum(1, "2").name);
        assertFalse(session.isSignedIn());

        assertTrue(api.signIn("alice", "secret").success);
        assertTrue(api.isSignedIn());
        assertNotNull(session.cookies.get("sid"));
        session.user = null;
        assertTrue(api.loadUser(1).success);
        assertEquals("alice", session.user.userName);
        assertSame(session, api.getSession(1));
        assertTrue(session.canModerate());
        assertTrue(api.subscribeTopic(1, "1").success);
        assertTrue(api.getSubscribedTopics(1, 0, 20).get(0).isSubscribed);

        assertTrue(api.signOut(1));
        api.clearSession();
        assertFalse(api.isSignedIn());
        assertFalse(api.loadUser(1).success);
        assertNull(session.user);
    }

    @Test
    public void refusalsComeBackWithTheServersMessage() {
        api.getSession(1);
        ForumApi.ActionResult wrong = api.signIn("alice", "wrong");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(api.isSignedIn());

        ForumApi.ActionResult like = api.likePost(1L, "3");
        assertFalse(like.success);
        assertEquals("Please sign in first", like.message);
        ForumApi.ForumLoadResult boxes = api.loadMessages(1);
        assertFalse(boxes.success);
        assertEquals("Please sign in first", boxes.errorMessage);
    }

    @Test
    public void anUnreachableForumFailsWithoutAThrow() {
        System.setProperty("forum.url", "http://127.0.0.1:1");
        ForumApi offline = new ForumApi(app);
        ForumApi.ActionResult config = offline.loadConfig(1);
        assertFalse(config.success);
        assertNotNull(config.message);
        assertNull(offline.getTopics(1, "2", 0, 20, ""));
        assertFalse(offline.loadConversations(1, 0, 20).success);
    }

    @Test
    public void pagedListsTakeA0BasedPageAndItsSize() {
        app.forumState.config = new ForumConfig();
        app.forumState.config.topicId = "3";
        List<ForumPost2> first = api.getPosts(1L, "3", 0, 10);
        List<ForumPost2> second = api.getPosts(1L, "3", 1, 10);
        assertEquals(10, first.size());
        assertEquals(2, second.size());
        assertEquals("Introduce yourself", first.get(0).title);
        assertEquals("14", second.get(1).id);
        assertEquals(12, app.forumState.config.postCount);

        List<TopicData> timeline = api.getTimelineTopics(1, 0, 2);
        assertEquals(2, timeline.size());
        assertEquals("5", timeline.get(0).topicId);
        assertEquals("3", api.getTimelineTopics(1, 1, 2).get(0).topicId);
    }
}
