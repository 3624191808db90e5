/*
 * Drives MainActivity under Robolectric against TestServer to check the chat flow: sending a
 * prompt and reading the streamed reply, refusing bad prompts before any request, handling error,
 * empty and overlong answers, switching conversations, and keeping dark mode when the activity is
 * built again. Each test starts logged in, because the @Before step saves a token and answers the
 * session check. Replies are canned by events() as server-sent event blocks. Each test waits until
 * the send button is enabled again, which marks the end of the background request. Results are
 * then read back from ChatStore, from the views and from the recorded requests.
 */
package com.fenvotra.baizechat;

import static com.fenvotra.baizechat.MainActivityTest.shown;
import static com.fenvotra.baizechat.MainActivityTest.text;
import static com.fenvotra.baizechat.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sending, streaming, the conversations drawer and dark mode, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public final class ChatTest {
    /**
     * Path of the streaming chat endpoint. Both the canned answer and the filter in
     * streamRequest() key on it.
     */
    private static final String STREAM = "/api/chat/stream";

    /**
     * Starts the local server and points the app at it before each test, then stops it afterwards.
     */
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Opened on the same application context as the activity. What this store saves is what the
     * activity loads, and what the activity saves can be read back here.
     */
    private ChatStore store;

    @Before
    public void loggedIn() {
        // Keeps the saved token valid when MainActivity checks it at start. Without this answer
        // the check would get the dispatcher's 404.
        server.answer("/api/re-auth", 200, "{\"success\":true}");
        new AuthStore(RuntimeEnvironment.getApplication()).saveToken("token-1");
        store = new ChatStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sendStreamsTheAnswerWithModelSearchModeAndHistory() throws Exception {
        // Two messages stored before the activity starts become the history sent with the new
        // prompt. answered() makes the second one a finished answer.
        store.save(Arrays.asList(ChatMessage.user("earlier question"), answered("earlier answer")));
        // A status message, then two content pieces that must be joined into "Hello", then the end
        // marker.
        server.answer(STREAM, 200, events("{\"status_message\":\"searching\"}", "{\"content\":\"Hel\"}",
                "{\"content\":\"lo\"}", "[DONE]"));
        // Picks the second model name, turns search on and presses the literature mode button. The
        // request checked below must reflect each choice, with the button giving "enhanced".
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((Spinner) activity.findViewById(R.id.model_spinner)).setSelection(1);
        ((Switch) activity.findViewById(R.id.search_switch)).setChecked(true);
        activity.findViewById(R.id.literature_mode_button).performClick();

        send(activity, "new question");

        // The button is enabled again only after the stream has ended, so this waits for the whole
        // answer.
        waitUntil(() -> activity.findViewById(R.id.send_button).isEnabled());
        // streamRequest() skips the re-auth request that reached the server first.
        JSONObject request = new JSONObject(streamRequest().getBody().readUtf8());
        String model = activity.getResources().getStringArray(R.array.chat_model_names)[1];
        assertEquals("new question", request.getString("prompt"));
        assertEquals(model, request.getString("model"));
        assertTrue(request.getBoolean("search"));
        assertEquals("enhanced", request.getString("literature_mode"));
        JSONArray history = request.getJSONArray("history");
        // History holds only the two stored messages; the new prompt travels separately in
        // "prompt".
        assertEquals(2, history.length());
        assertEquals("earlier answer", history.getJSONObject(1).getString("content"));
        List<ChatMessage> saved = store.load();
        // Two stored messages, plus the new question, plus the answer makes 4. The answer at index
        // 3 holds the joined text and the chosen model.
        assertEquals(4, saved.size());
        assertEquals("Hello", saved.get(3).getContent());
        assertEquals(model, saved.get(3).getModel());
    }

    @Test
    public void blankAndOverlongMessagesAreRefusedWithoutANetworkCall() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Three spaces count as blank, so the prompt is refused at once.
        send(activity, "   ");
        assertEquals(activity.getString(R.string.message_required), text(activity, R.id.chat_error));
        // One char past MAX_PROMPT_CHARS, built by turning every nul char of a fresh array into
        // 'x'.
        send(activity, new String(new char[ChatMessage.MAX_PROMPT_CHARS + 1]).replace('\0', 'x'));
        assertEquals(activity.getString(R.string.message_too_long), text(activity, R.id.chat_error));
        // The refusals happen synchronously. The pause gives any stray background request time to
        // arrive before the queue is drained. The re-auth request from the start may be among
        // those drained, so only the stream path is checked.
        Thread.sleep(200);
        for (RecordedRequest request = server.next(); request != null; request = server.next()) {
            assertNotEquals(STREAM, request.getPath());
        }
        // Nothing was saved, not even the user's message.
        assertTrue(store.load().isEmpty());
    }

    @Test
    public void serverErrorKeepsThePartialAnswer() throws Exception {
        // One content piece, then an error event in place of the end marker.
        server.answer(STREAM, 200, events("{\"content\":\"Part\"}", "{\"error\":\"model timed out\"}"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        send(activity, "question");
        waitUntil(() -> activity.findViewById(R.id.send_button).isEnabled());
        assertEquals("model timed out", text(activity, R.id.chat_error));
        // Index 1 is the answer that follows the question. The text received before the error is
        // kept, with the partial suffix appended.
        assertEquals("Part" + activity.getString(R.string.partial_response_suffix), store.load().get(1).getContent());
    }

    @Test
    public void emptyAnswerIsDroppedAndSaysSo() throws Exception {
        // The stream ends before any content arrives.
        server.answer(STREAM, 200, events("[DONE]"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        send(activity, "question");
        waitUntil(() -> activity.findViewById(R.id.send_button).isEnabled());
        assertEquals(activity.getString(R.string.empty_response), text(activity, R.id.chat_error));
        // Only the question remains, because the empty answer is not saved.
        assertEquals(1, store.load().size());
    }

    @Test
    public void overlongAnswerIsCutAndStopped() throws Exception {
        // Each piece is half of MAX_CONTENT_CHARS. Two pieces fill the limit exactly, and the
        // third would pass it.
        String chunk = new String(new char[ChatMessage.MAX_CONTENT_CHARS / 2]).replace('\0', 'a');
        String part = "{\"content\":\"" + chunk + "\"}";
        server.answer(STREAM, 200, events(part, part, part, "[DONE]"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        send(activity, "question");
        waitUntil(() -> activity.findViewById(R.id.send_button).isEnabled());
        assertEquals(activity.getString(R.string.response_limit_reached), text(activity, R.id.chat_error));
        // The kept text is the first two pieces plus the limit suffix. None of the third piece is
        // kept.
        assertEquals(chunk + chunk + activity.getString(R.string.response_limit_suffix),
                store.load().get(1).getContent());
    }

    @Test
    public void conversationsSwitchButNotWhileGenerating() throws Exception {
        server.answer(STREAM, 200, events("{\"content\":\"answer\"}", "[DONE]"));
        // Id of the conversation that is current before the activity starts; the question goes
        // into it.
        String first = store.getCurrentConversationId();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        send(activity, "question");
        // Pressed while the answer is still streaming. The app refuses with a toast and stays on
        // the first conversation.
        activity.findViewById(R.id.new_conversation_button).performClick();
        assertEquals(activity.getString(R.string.conversation_switch_busy), ShadowToast.getTextOfLatestToast());
        assertEquals(first, store.getCurrentConversationId());
        waitUntil(() -> activity.findViewById(R.id.send_button).isEnabled());

        // Once the answer has ended the switch is allowed, and a new, empty conversation becomes
        // current.
        activity.findViewById(R.id.new_conversation_button).performClick();
        assertNotEquals(first, store.getCurrentConversationId());
        assertEquals(0, messageCount(activity));
        // Opens the drawer, whose list holds one title per conversation.
        activity.findViewById(R.id.menu_button).performClick();
        android.widget.ListView list = activity.findViewById(R.id.conversation_list);
        // Most recently updated first: the new conversation, then "question".
        assertEquals("question", list.getAdapter().getItem(1));
        // Clicking row 1 goes back to the first conversation and shows its question and answer, 2
        // rows.
        list.performItemClick(null, 1, 1);
        assertEquals(first, store.getCurrentConversationId());
        assertEquals(2, messageCount(activity));
    }

    @Test
    public void darkModeIsKeptWhenTheActivityIsCreatedAgain() {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(isDark(controller.get()));
        ((Switch) controller.get().findViewById(R.id.dark_mode_switch)).setChecked(true);
        // Runs the main looper's pending work so the switch takes effect before the theme is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isDark(controller.get()));
        // Destroys the activity and builds it again. Both the dark theme and the checked switch
        // must still hold afterwards.
        controller.recreate();
        assertTrue(isDark(controller.get()));
        assertTrue(((Switch) controller.get().findViewById(R.id.dark_mode_switch)).isChecked());
    }

    /**
     * Reads the theme's colorBackground, defaulting to white when it is absent, and calls a
     * luminance below 0.5 dark. For example, white has luminance 1 and black has 0.
     */
    private static boolean isDark(MainActivity activity) {
        TypedArray values = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        int background = values.getColor(0, Color.WHITE);
        values.recycle();
        return Color.luminance(background) < 0.5f;
    }

    /**
     * Builds a completed answer for model "m" by appending the text, then finishing it with an
     * empty string.
     */
    private static ChatMessage answered(String content) {
        ChatMessage answer = ChatMessage.pendingAnswer("m");
        answer.append(content);
        answer.finish("");
        return answer;
    }

    /**
     * Frames each payload as one server-sent event: "data: ", then the payload, then a blank line.
     * For example, events("[DONE]") gives "data: [DONE]\n\n".
     */
    private static String events(String... payloads) {
        StringBuilder body = new StringBuilder();
        for (String payload : payloads) body.append("data: ").append(payload).append("\n\n");
        return body.toString();
    }

    /**
     * Takes recorded requests in arrival order and discards those for other paths, such as
     * re-auth. takeRequest() blocks with no timeout, so this waits forever if no stream request is
     * made.
     */
    private RecordedRequest streamRequest() throws InterruptedException {
        RecordedRequest request;
        do {
            request = server.server.takeRequest();
        } while (!STREAM.equals(request.getPath()));
        return request;
    }

    /**
     * Types into the input and clicks send, the same path a user takes.
     */
    private static void send(MainActivity activity, String message) {
        ((EditText) activity.findViewById(R.id.message_input)).setText(message);
        activity.findViewById(R.id.send_button).performClick();
    }

    /**
     * Counts the rows in the message list's adapter, whether or not they have been laid out.
     */
    private static int messageCount(MainActivity activity) {
        return ((android.widget.ListView) activity.findViewById(R.id.message_list)).getAdapter().getCount();
    }
}
