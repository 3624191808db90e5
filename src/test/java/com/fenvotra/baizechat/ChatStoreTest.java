package com.fenvotra.baizechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChatStore's conversations, trimming, titles, history and recovery of old or damaged data. */
@RunWith(RobolectricTestRunner.class)
public final class ChatStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("native_chat", Context.MODE_PRIVATE);

    @Test
    public void newSwitchAndDeleteKeepACurrentConversation() {
        ChatStore store = new ChatStore(context);
        String first = store.getCurrentConversationId();
        store.save(Arrays.asList(ChatMessage.user("one")));
        String second = store.newConversation();
        assertEquals(second, store.getCurrentConversationId());
        assertTrue(store.load().isEmpty());
        assertFalse(store.switchConversation("missing"));
        assertTrue(store.switchConversation(first));
        assertEquals("one", store.load().get(0).getContent());

        assertTrue(store.deleteConversation(first));
        assertEquals(second, store.getCurrentConversationId());
        assertTrue(store.deleteConversation(second));
        assertEquals(1, store.listConversations().size());
        assertNotEquals(second, store.getCurrentConversationId());
        assertFalse(store.save("missing", new ArrayList<>()));
    }

    @Test
    public void keepsThirtyConversationsButNeverTheCurrentOne() throws Exception {
        JSONArray conversations = new JSONArray();
        for (int index = 0; index < 32; index++) {
            conversations.put(new JSONObject().put("id", "c" + index).put("updatedAt", 1000L + index));
        }
        preferences.edit().putString("conversations_v2", new JSONObject()
                .put("currentConversationId", "c0").put("conversations", conversations).toString()).commit();

        ChatStore store = new ChatStore(context);
        List<ChatStore.Conversation> listed = store.listConversations();
        assertEquals(30, listed.size());
        assertEquals("c0", listed.get(29).getId());
        assertEquals("c3", listed.get(28).getId());
        assertEquals("c0", store.getCurrentConversationId());
    }

    @Test
    public void titleComesFromTheFirstUserMessage() {
        ChatStore store = new ChatStore(context);
        store.save(Arrays.asList(ChatMessage.user("  one\n two   three 456789012345678901234 ")));
        assertEquals("one two three 456789", store.listConversations().get(0).getTitle());
        store.save(Arrays.asList(ChatMessage.user("other")));
        assertEquals("one two three 456789", store.listConversations().get(0).getTitle());
    }

    @Test
    public void historyLeavesOutThePromptUnfinishedAndBlankMessagesAndKeepsTheLastTwenty() {
        List<ChatMessage> messages = new ArrayList<>();
        for (int index = 0; index < 25; index++) messages.add(ChatMessage.user("m" + index));
        ChatMessage prompt = ChatMessage.user("prompt");
        messages.add(prompt);
        messages.add(ChatMessage.pendingAnswer("m"));
        messages.add(ChatMessage.user(" "));

        JSONArray history = new ChatStore(context).buildHistory(messages, prompt.getId());
        assertEquals(20, history.length());
        assertEquals("m5", history.optJSONObject(0).optString("content"));
        assertEquals("m24", history.optJSONObject(19).optString("content"));
        assertEquals("user", history.optJSONObject(19).optString("role"));
    }

    @Test
    public void legacyMessagesAreImportedAndDamagedDataIsRebuilt() throws Exception {
        JSONArray legacy = new JSONArray()
                .put(new JSONObject().put("role", "user").put("content", "old question"))
                .put(new JSONObject().put("role", "system").put("content", "dropped"))
                .put(new JSONObject().put("role", "assistant").put("content", "old answer"));
        preferences.edit().putString("messages", legacy.toString()).putString("conversations_v2", "{broken").commit();

        ChatStore store = new ChatStore(context);
        assertEquals("历史对话", store.listConversations().get(0).getTitle());
        assertEquals(Arrays.asList("old question", "old answer"), contents(store.load()));

        preferences.edit().putString("conversations_v2", "{\"conversations\":[{\"id\":\"\"}]}").commit();
        assertEquals(Arrays.asList("old question", "old answer"), contents(store.load()));
    }

    private static List<String> contents(List<ChatMessage> messages) {
        List<String> result = new ArrayList<>();
        for (ChatMessage message : messages) result.add(message.getContent());
        return result;
    }
}
