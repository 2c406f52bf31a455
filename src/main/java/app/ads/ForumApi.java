/*
 * Talks to a forum's JSON API and keeps one ForumSession per module, holding the site URL,
 * cookies, signed-in user, config and cached forum lists. Each public method first obtains a
 * session through getSession, which also makes it current. It then calls request, which posts
 * name/value pairs and always returns a parsed or synthesized answer. result turns an answer into
 * an ActionResult or PostResult, and load turns it into a ForumLoadResult, mapping "data" onto
 * model classes through the reflective read, list and users. signIn, isSignedIn and clearSession
 * act on whichever session getSession returned last, so a per-module call must come before them.
 */
package app.ads;

import android.util.Base64;

import com.wellaren.context.ApplicationContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.ForumConfig;
import app.model.ForumPost;
import app.model.PostAttachment;
import model.ConversationItem;
import model.ConversationList;
import model.ForumBoxItem;
import model.ForumSession;
import model.ForumStatistics;
import model.ForumUser;
import model.PeopleResponse;
import model.ProfileData;
import model.SubForum;
import model.TopicData;
import util.StreamUtils;

/**
 * The forum client: blocking HTTP/JSON requests to the forum of a module, one mutable ForumSession per module.
 * Every request is a POST of a JSON object to {url}/api/{operation}; the answer is a JSON object with "ok",
 * "message" and the payload in "data". Failures come back as success == false with the server's message.
 * Pages are 0-based.
 */
public class ForumApi {
    /** The forum's session cookie, set by sign-in. */
    static final String SESSION_COOKIE = "sid";

    /**
     * Supplies module URLs and the open-topic state that getPosts updates.
     */
    final ApplicationContext appContext;
    /**
     * Sessions are created on first use and never removed, so a module keeps its cookies and user
     * across calls; clearSession empties a session but leaves it in the map.
     */
    final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    /** The session last asked for; signIn and isSignedIn work on it. */
    ForumSession current;

    /**
     * Outcome of load: data holds whatever load built from "data", so callers cast it to the type
     * named on each method.
     */
    public static class ForumLoadResult {
        public boolean success;
        public Object data;
        public String errorMessage;
    }

    /**
     * success is true only when the HTTP status is below 400 and the body's "ok" is true; message
     * is the server's text, or null when there is none.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * Adds no fields; it gives the post-changing calls their own return type.
     */
    public static class PostResult extends ActionResult {
    }

    public ForumApi(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so that two threads asking for the same new module share one session. When the
     * system property forum.url is set, it replaces the module's URL for every session created
     * afterwards.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession();
            session.url = System.getProperty("forum.url");
            if (session.url == null) {
                session.url = appContext.dataManager.getModule(moduleId).url;
            }
            sessions.put(moduleId, session);
        }
        // Every lookup moves current, so signIn and isSignedIn follow the module used most
        // recently, from any caller.
        current = session;
        return session;
    }

    // Session and account

    /** Loads the forum's settings and its forums into the session. */
    public ActionResult loadConfig(long moduleId) {
        ForumSession session = getSession(moduleId);
        // On failure there is no data, and the session keeps its previous config and forums.
        JSONObject answer = request(session, "config");
        JSONObject data = answer.optJSONObject("data");
        if (data != null) {
            session.config = data.optJSONObject("config");
            // list gives null for a missing array, so forums becomes null when data arrives
            // without "forums".
            session.forums = list(data.optJSONArray("forums"), SubForum.class);
        }
        return result(answer, new ActionResult());
    }

    /** True when the current session holds the forum's session cookie. */
    public boolean isSignedIn() {
        // Only checks that the cookie is present; it disappears when the forum answers with an
        // empty Set-Cookie value for it, or when clearSession runs.
        return current != null && current.cookies.containsKey(SESSION_COOKIE);
    }

    /** Signs in to the forum of the current session; fills session.user. */
    public ActionResult signIn(String userName, String password) {
        // Works on current, so getSession or another per-module call must have run first.
        return signedIn(current, request(current, "sign_in", "userName", userName, "password", password));
    }

    public ActionResult signUp(long moduleId, String userName, String password, String email) {
        ForumSession session = getSession(moduleId);
        return signedIn(session, request(session, "sign_up", "userName", userName, "password", password, "email", email));
    }

    ActionResult signedIn(ForumSession session, JSONObject answer) {
        // The user is set only when the answer carries data, so a failed sign-in leaves any
        // earlier user in place.
        if (answer.optJSONObject("data") != null) {
            session.user = read(answer.optJSONObject("data"), ForumUser.class);
        }
        return result(answer, new ActionResult());
    }

    /** Loads the signed-in user into session.user (null when nobody is signed in). */
    public ActionResult loadUser(long moduleId) {
        ForumSession session = getSession(moduleId);
        JSONObject answer = request(session, "user");
        // Unlike signedIn, a missing data object clears the user, so a failed request also leaves
        // the session without a user.
        session.user = answer.optJSONObject("data") == null ? null : read(answer.optJSONObject("data"), ForumUser.class);
        return result(answer, new ActionResult());
    }

    public boolean signOut(long moduleId) {
        ForumSession session = getSession(moduleId);
        // The local user is dropped before the request, so it stays gone even when the server call
        // fails; cookies change only through the forum's Set-Cookie answer.
        session.user = null;
        return result(request(session, "sign_out"), new ActionResult()).success;
    }

    /** Forgets the current session's user, cookies and cached lists. */
    public void clearSession() {
        if (current != null) {
            current.user = null;
            // Removing the cookies makes isSignedIn false; config and forums stay loaded.
            current.cookies.clear();
            current.subscribedForums = null;
        }
    }

    // Forums and topic lists

    /** The forums of the site for browsing (also kept in session.forums). */
    public ForumLoadResult getForums(long moduleId) {
        // Re-requests config on every call. On failure, data is still the forums from an earlier
        // successful load, or null if there was none.
        ActionResult answer = loadConfig(moduleId);
        ForumLoadResult result = new ForumLoadResult();
        result.success = answer.success;
        result.errorMessage = answer.message;
        result.data = getSession(moduleId).forums;
        return result;
    }

    public SubForum getForum(long moduleId, String forumId) {
        ForumSession session = getSession(moduleId);
        // Searches only the cached list, so the result is null until getForums or loadConfig has
        // filled it, and also for unknown ids; each cached forum.id must be non-null.
        if (session.forums != null) {
            for (SubForum forum : session.forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Topics of a forum; type "TOP" gives the sticky ones, "ANN" the announcements, "" the others. */
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int perPage, String type) {
        // Parameters alternate name and value; ints and strings go into the JSON body as they are.
        return topics(moduleId, "topics", "forumId", forumId, "page", page, "perPage", perPage, "type", type);
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int perPage) {
        return topics(moduleId, "subscribed_topics", "page", page, "perPage", perPage);
    }

    public void loadSubscribedForums(long moduleId) {
        ForumLoadResult result = load(moduleId, "subscribed_forums", SubForum.class);
        // When the answer has no data list, for example after a failure, the cache becomes null.
        getSession(moduleId).subscribedForums = (List<SubForum>) result.data;
    }

    public List<SubForum> getSubscribedForums(long moduleId) {
        return getSession(moduleId).subscribedForums;
    }

    /** Drops the cached subscription lists (no request). */
    public void clearSubscribedTopics(long moduleId) {
        getSession(moduleId).subscribedForums = null;
    }

    public List<TopicData> getParticipatedTopics(long moduleId, int page, int perPage, String userName, String userId) {
        return topics(moduleId, "participated_topics", "page", page, "perPage", perPage, "userName", userName, "userId", userId);
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int perPage) {
        return topics(moduleId, "unread_topics", "page", page, "perPage", perPage);
    }

    public List<TopicData> getTimelineTopics(long moduleId, int page, int perPage) {
        return topics(moduleId, "timeline_topics", "page", page, "perPage", perPage);
    }

    public ForumLoadResult getTopicsStartedBy(long moduleId, String userName, String userId) {
        return load(moduleId, "topics_started_by", TopicData.class, "userName", userName, "userId", userId);
    }

    public ForumLoadResult getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return load(moduleId, "topics_replied_by", TopicData.class, "userName", userName, "userId", userId);
    }

    public List<TopicData> searchTopics(long moduleId, int page, int perPage, String query) {
        return topics(moduleId, "search_topics", "page", page, "perPage", perPage, "query", query);
    }

    List<TopicData> topics(long moduleId, String operation, Object... params) {
        // Null when the answer has no "data" array, which includes every failed request; an empty
        // page gives an empty list.
        return (List<TopicData>) load(moduleId, operation, TopicData.class, params).data;
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        // Subscribing and unsubscribing share one operation and differ only in the subscribe flag.
        return action(moduleId, "subscribe_topic", "topicId", topicId, "subscribe", true);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "subscribe_topic", "topicId", topicId, "subscribe", false);
    }

    /** Starts a topic; attachmentIds come from uploadAttachment (may be null). */
    public PostResult newTopic(long moduleId, String forumId, String title, String content, List<String> attachmentIds) {
        // org.json's put removes a key whose value is null, so with no attachments the field is
        // left out of the body.
        return result(request(getSession(moduleId), "new_topic", "forumId", forumId, "title", title, "content", content,
                "attachmentIds", attachmentIds == null ? null : new JSONArray(attachmentIds)), new PostResult());
    }

    public ActionResult editTopicTitle(Long moduleId, String postId, String title) {
        return action(moduleId, "edit_topic_title", "postId", postId, "title", title);
    }

    // Posts

    /** One page of a topic's posts (null on failure); also sets postCount and isReadOnly of the open topic. */
    public List<ForumPost> getPosts(Long moduleId, String topicId, int page, int perPage) {
        JSONObject answer = request(getSession(moduleId), "posts", "topicId", topicId, "page", page, "perPage", perPage);
        // "topic" sits beside "data" at the top level of the answer.
        JSONObject topic = answer.optJSONObject("topic");
        ForumConfig open = appContext.forumState.config;
        // Only the topic open in forumState is updated, so a page fetched for another topic leaves
        // it untouched; topicId must be non-null.
        if (topic != null && open != null && topicId.equals(open.topicId)) {
            open.postCount = topic.optInt("postCount");
            open.isReadOnly = topic.optBoolean("isReadOnly");
        }
        // Null on failure, since failed answers carry no "data" array.
        return list(answer.optJSONArray("data"), ForumPost.class);
    }

    public PostResult replyPost(long moduleId, String topicId, String content, List<String> attachmentIds) {
        return result(request(getSession(moduleId), "reply_post", "topicId", topicId, "content", content,
                "attachmentIds", attachmentIds == null ? null : new JSONArray(attachmentIds)), new PostResult());
    }

    /** The text that quotes a post in a reply (data: String). */
    public ForumLoadResult getQuote(long moduleId, String postId) {
        // With a null type, load hands "data" back as the JSON gave it, here a String.
        return load(moduleId, "quote_post", null, "postId", postId);
    }

    /** The stored text of a post, for editing (data: String). */
    public ForumLoadResult getRawPost(long moduleId, String postId) {
        return load(moduleId, "raw_post", null, "postId", postId);
    }

    public PostResult editPost(Long moduleId, String postId, String content) {
        return result(request(getSession(moduleId), "edit_post", "postId", postId, "content", content), new PostResult());
    }

    /** action 1 deletes the post, 2 undeletes it. */
    public PostResult moderatePost(Long moduleId, String postId, int action, String reason) {
        return result(request(getSession(moduleId), "moderate_post", "postId", postId, "action", action, "reason", reason),
                new PostResult());
    }

    public ActionResult likePost(Long moduleId, String postId) {
        // Like and unlike share one operation and differ only in the like flag.
        return action(moduleId, "like_post", "postId", postId, "like", true);
    }

    public ActionResult unlikePost(Long moduleId, String postId) {
        return action(moduleId, "like_post", "postId", postId, "like", false);
    }

    public ActionResult thankPost(Long moduleId, String postId) {
        return action(moduleId, "thank_post", "postId", postId);
    }

    public ActionResult reportPost(Long moduleId, String postId, String reason) {
        return action(moduleId, "report_post", "postId", postId, "reason", reason);
    }

    /** Uploads an image or file (data: PostAttachment, whose id goes to newTopic or replyPost). */
    public ForumLoadResult uploadAttachment(long moduleId, String fileName, String contentType, byte[] bytes) {
        // The file travels inside the JSON body as Base64 without line breaks, so every 3 bytes
        // become 4 characters; a 3,000-byte image is sent as 4,000 characters, all held in memory.
        return load(moduleId, "upload_attachment", PostAttachment.class, "fileName", fileName, "contentType", contentType,
                "data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    // Conversations and private messages

    /** data: ConversationList. */
    public ForumLoadResult loadConversations(long moduleId, int page, int perPage) {
        return load(moduleId, "conversations", ConversationList.class, "page", page, "perPage", perPage);
    }

    /** data: ConversationItem with the posts of the page. */
    public ForumLoadResult loadConversation(Long moduleId, String conversationId, int page, int perPage) {
        return load(moduleId, "conversation", ConversationItem.class, "conversationId", conversationId, "page", page,
                "perPage", perPage);
    }

    /** recipients: user names, separated by commas. */
    public ActionResult newConversation(long moduleId, String recipients, String title, String content) {
        return action(moduleId, "new_conversation", "recipients", recipients, "title", title, "content", content);
    }

    public ActionResult replyConversation(long moduleId, String conversationId, String content) {
        return action(moduleId, "reply_conversation", "conversationId", conversationId, "content", content);
    }

    /** The private-message boxes (data: List of ForumBoxItem). */
    public ForumLoadResult loadMessages(long moduleId) {
        // Takes no paging parameters; the whole box list comes back in one answer.
        return load(moduleId, "message_boxes", ForumBoxItem.class);
    }

    /** The messages of a box (data: List of ForumPost with title, author, time and content). */
    public ForumLoadResult loadBoxMessages(long moduleId, String boxId, int page, int perPage) {
        return load(moduleId, "box_messages", ForumPost.class, "boxId", boxId, "page", page, "perPage", perPage);
    }

    /** recipients: user names, separated by commas. */
    public ActionResult sendMessage(long moduleId, String recipients, String title, String content) {
        return action(moduleId, "send_message", "recipients", recipients, "title", title, "content", content);
    }

    // People, profile and statistics

    /** data: PeopleResponse. */
    public ForumLoadResult fetchPeople(long moduleId, int page, int perPage) {
        return load(moduleId, "people", PeopleResponse.class, "page", page, "perPage", perPage);
    }

    /** data: ProfileData. */
    public ForumLoadResult loadProfileData(long moduleId, String userName, String userId) {
        return load(moduleId, "profile", ProfileData.class, "userName", userName, "userId", userId);
    }

    /** data: ForumStatistics. */
    public ForumLoadResult getStatistics(long moduleId) {
        return load(moduleId, "statistics", ForumStatistics.class);
    }

    // Links

    public static String buildPostUrl(ForumSession session, String postId, String topicId, String topicTitle,
                                      String forumId, String forumName) {
        // Uses only the session URL, topicId and postId; with URL U, topic 12 and post 40 the
        // result is U/topic/12#post40.
        return session.url + "/topic/" + topicId + "#post" + postId;
    }

    public static String buildShareText(ForumSession session, String topicId, String title, String forumId,
                                        boolean isAnnouncement) {
        // Gives the title on the first line and the topic link on the second; forumId and
        // isAnnouncement do not change the text.
        return title + "\n" + session.url + "/topic/" + topicId;
    }

    // Requests and answers

    ActionResult action(long moduleId, String operation, Object... params) {
        // Failures never throw here, because request turns them into an answer with "ok" false.
        return result(request(getSession(moduleId), operation, params), new ActionResult());
    }

    /** A request whose "data" becomes the result's data: a list of type, a type, or as sent (type null). */
    ForumLoadResult load(long moduleId, String operation, Class<?> type, Object... params) {
        JSONObject answer = request(getSession(moduleId), operation, params);
        ForumLoadResult result = new ForumLoadResult();
        result.success = answer.optBoolean("ok");
        // The null default leaves errorMessage null when the answer has no message.
        result.errorMessage = answer.optString("message", null);
        Object data = answer.opt("data");
        // An array becomes an ArrayList of type and an object becomes an instance of it. Strings,
        // numbers and JSONObject.NULL pass through unchanged, as does everything when type is
        // null.
        if (type != null && data instanceof JSONArray) {
            data = list((JSONArray) data, type);
        } else if (type != null && data instanceof JSONObject) {
            data = read((JSONObject) data, type);
        }
        result.data = data;
        return result;
    }

    /**
     * Generic so that callers get back the subtype they passed in, such as a PostResult.
     */
    static <T extends ActionResult> T result(JSONObject answer, T result) {
        result.success = answer.optBoolean("ok");
        result.message = answer.optString("message", null);
        return result;
    }

    /**
     * POSTs the name/value pairs as JSON with the session's cookies and keeps the cookies the forum sets.
     * Never throws: a network or HTTP failure gives {"ok": false, "message": ...}.
     */
    JSONObject request(ForumSession session, String operation, Object... params) {
        try {
            JSONObject body = new JSONObject();
            // params must be name/value pairs with String names; an odd count throws, and the
            // outer catch reports it as a failed answer.
            for (int i = 0; i < params.length; i += 2) {
                body.put((String) params[i], params[i + 1]);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(session.url + "/api/" + operation).openConnection();
            // Connecting may take up to 10 s and reading up to 30 s; a timeout is caught below and
            // becomes a failed answer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Joins the stored cookies as name=value pairs separated by "; ", for example
            // "sid=abc; lang=en".
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> entry : session.cookies.entrySet()) {
                cookie.append(cookie.length() > 0 ? "; " : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
            if (cookie.length() > 0) {
                connection.setRequestProperty("Cookie", cookie.toString());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request and waits for the status line, so headers and body
            // can be read after it.
            int status = connection.getResponseCode();
            // Header names are matched ignoring case; the status line's null key is skipped
            // because equalsIgnoreCase(null) is false.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String setCookie : header.getValue()) {
                    // Keeps only the leading name=value and drops attributes such as Path or
                    // Expires. An empty value deletes the cookie, so "sid=; Path=/" removes sid.
                    String pair = setCookie.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    String value = pair.substring(eq + 1).trim();
                    if (value.isEmpty()) {
                        session.cookies.remove(pair.substring(0, eq).trim());
                    } else {
                        session.cookies.put(pair.substring(0, eq).trim(), value);
                    }
                }
            }
            // A status of 400 or more has its body on the error stream, which can be null, and
            // then reads as an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] text = in != null ? StreamUtils.readAll(in) : new byte[0];
            JSONObject answer;
            try {
                answer = new JSONObject(new String(text, "UTF-8"));
            } catch (Exception notJson) {
                // A body that is not JSON, such as an HTML error page or an empty one, becomes a
                // message made of status and reason, for example "HTTP 502 Bad Gateway".
                answer = new JSONObject().put("message", "HTTP " + status + " " + connection.getResponseMessage());
            }
            // "ok" ends up true only when the status is below 400 and the body itself says ok, so
            // a 500 whose body claims ok still fails.
            return answer.put("ok", status < 400 && answer.optBoolean("ok"));
        } catch (Exception e) {
            JSONObject answer = new JSONObject();
            try {
                // Some exceptions carry no message; toString then supplies at least the class
                // name.
                answer.put("ok", false).put("message", e.getMessage() != null ? e.getMessage() : e.toString());
            } catch (Exception ignored) {
            }
            return answer;
        }
    }

    /**
     * A missing array gives null rather than an empty list, so callers can tell the two apart.
     */
    static <T> ArrayList<T> list(JSONArray array, Class<T> type) {
        if (array == null) {
            return null;
        }
        ArrayList<T> items = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            // Every entry must be a JSON object: optJSONObject gives null for anything else, and
            // read then throws.
            items.add(read(array.optJSONObject(i), type));
        }
        return items;
    }

    /** Copies the JSON values named like the public fields of type into a new instance. */
    static <T> T read(JSONObject json, Class<T> type) {
        try {
            // type needs a public no-argument constructor, and only its public fields, including
            // inherited ones, are filled.
            T item = type.newInstance();
            for (Field field : type.getFields()) {
                String name = field.getName();
                // Missing and JSON-null keys are skipped, so those fields keep their defaults;
                // static fields are never written.
                if (json.isNull(name) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                Object value = json.get(name);
                if (fieldType == Date.class) {
                    // Dates arrive as milliseconds since the epoch, so 1000 becomes one second
                    // after it.
                    value = new Date(json.getLong(name));
                } else if (List.class.isAssignableFrom(fieldType)) {
                    // The element class comes from the field's declared type argument, so
                    // List<ForumPost> gives ForumPost; a field declared as a raw List fails the
                    // ParameterizedType cast.
                    value = list(json.getJSONArray(name),
                            (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]);
                } else if (fieldType == HashMap.class) {
                    // Only fields declared exactly as HashMap are read as user maps.
                    value = users(json.getJSONObject(name));
                }
                // Other values are set as JSON gave them and must fit the field; for example, a
                // JSON string for an int field throws.
                field.set(item, value);
            }
            return item;
        } catch (Exception e) {
            // Any reflection or JSON error is rethrown unchecked with the class name. Unlike
            // request, this reaches the caller.
            throw new IllegalStateException(type.getName(), e);
        }
    }

    /** User id to {"icon_url": String, "username": byte[]}, as the conversation screens read it. */
    static HashMap<String, Object> users(JSONObject json) throws Exception {
        HashMap<String, Object> users = new HashMap<String, Object>();
        for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
            String id = ids.next();
            HashMap<String, Object> user = new HashMap<String, Object>();
            user.put("icon_url", json.getJSONObject(id).optString("icon_url", null));
            // The username is stored as UTF-8 bytes and icon_url may be null; an entry without a
            // username throws.
            user.put("username", json.getJSONObject(id).getString("username").getBytes("UTF-8"));
            users.put(id, user);
        }
        return users;
    }
}
