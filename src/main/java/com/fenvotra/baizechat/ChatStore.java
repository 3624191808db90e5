/*
 * Keeps chat conversations as one JSON document under a single key in private SharedPreferences,
 * and builds a first conversation from an older flat message list when no valid document exists.
 * Each public store call holds one static lock and runs readStore, changes the parsed StoreData,
 * then writeStore, so nothing is cached between calls and the whole document is parsed again every
 * time. readStore always runs ensureStore first, so callers never see a missing store. Limits are
 * kept on every path: the last 100 messages per conversation, 30 conversations trimmed by oldest
 * updatedAt but never the current one, and 20 messages in buildHistory.
 */
package com.fenvotra.baizechat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatStore {
    /**
     * Applied in save, conversationToJson, conversationFromJson and readLegacyMessages, each
     * keeping the newest (last) entries.
     */
    public static final int MAX_MESSAGES = 100;
    /**
     * Used only by buildHistory.
     */
    public static final int MAX_HISTORY_MESSAGES = 20;
    /**
     * Enforced by trimConversations after adding, saving and parsing.
     */
    public static final int MAX_CONVERSATIONS = 30;
    private static final String PREFERENCES_NAME = "native_chat";
    /**
     * Read only when the conversations key is missing or unparsable; clear removes it along with
     * the current key.
     */
    private static final String LEGACY_MESSAGES_KEY = "messages";
    private static final String CONVERSATIONS_KEY = "conversations_v2";
    private static final int STORE_VERSION = 2;
    /**
     * Also works as a marker: titleFromMessages derives a title from the first user message only
     * while a conversation still has exactly this title.
     */
    private static final String NEW_CONVERSATION_TITLE = "新建对话";
    private static final String HISTORY_TITLE = "历史对话";
    /**
     * Static, so every ChatStore instance in the process shares it and read-modify-write cycles on
     * the same preferences cannot interleave.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    public ChatStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Building the store here means the first public call finds a parsable document.
        synchronized (LOCK) {
            ensureStore();
        }
    }

    /**
     * Returns a copy, so changes to the list reach storage only through save; an unresolved
     * current id yields an empty list.
     */
    public List<ChatMessage> load() {
        synchronized (LOCK) {
            StoreData store = readStore();
            Conversation conversation = findConversation(store, store.currentConversationId);
            return conversation == null
                    ? new ArrayList<ChatMessage>()
                    : new ArrayList<ChatMessage>(conversation.messages);
        }
    }

    /**
     * Copies carry empty message lists; Collections.sort is stable, so conversations with equal
     * updatedAt keep their stored order.
     */
    public List<Conversation> listConversations() {
        synchronized (LOCK) {
            StoreData store = readStore();
            ArrayList<Conversation> result = new ArrayList<>();
            for (Conversation conversation : store.conversations) {
                result.add(conversation.copyWithoutMessages());
            }
            Collections.sort(result, (left, right)
                    -> Long.compare(right.updatedAt, left.updatedAt));
            return result;
        }
    }

    public String getCurrentConversationId() {
        synchronized (LOCK) {
            return readStore().currentConversationId;
        }
    }

    /**
     * The new conversation is made current before trimming, so at 31 conversations
     * trimConversations drops the oldest other one. The id is returned even if the write fails.
     */
    public String newConversation() {
        synchronized (LOCK) {
            StoreData store = readStore();
            long now = System.currentTimeMillis();
            Conversation conversation = new Conversation(newConversationId(),
                    NEW_CONVERSATION_TITLE, now, now, new ArrayList<ChatMessage>());
            store.conversations.add(conversation);
            store.currentConversationId = conversation.id;
            trimConversations(store);
            writeStore(store);
            return conversation.id;
        }
    }

    public boolean switchConversation(String id) {
        synchronized (LOCK) {
            StoreData store = readStore();
            // Unknown or null ids leave the store unchanged.
            if (findConversation(store, id) == null) return false;
            store.currentConversationId = id;
            return writeStore(store);
        }
    }

    public boolean deleteConversation(String id) {
        synchronized (LOCK) {
            StoreData store = readStore();
            Conversation target = findConversation(store, id);
            if (target == null) return false;
            store.conversations.remove(target);
            // parseStore rejects a store with no conversations, so deleting the last one adds an
            // empty replacement and makes it current.
            if (store.conversations.isEmpty()) {
                long now = System.currentTimeMillis();
                Conversation replacement = new Conversation(newConversationId(),
                        NEW_CONVERSATION_TITLE, now, now, new ArrayList<ChatMessage>());
                store.conversations.add(replacement);
                store.currentConversationId = replacement.id;
            } else if (id.equals(store.currentConversationId)) {
                // Deleting the current conversation moves the selection to the remaining one with
                // the greatest updatedAt.
                store.currentConversationId = newestConversation(store.conversations).id;
            }
            return writeStore(store);
        }
    }

    public boolean save(List<ChatMessage> messages) {
        // The current id is read under its own lock hold, so the messages go to whichever
        // conversation was current at that read.
        return save(getCurrentConversationId(), messages);
    }

    /**
     * Replaces the stored messages. Only the last 100 input entries are looked at, and nulls,
     * temporary and blank ones are dropped after that cut: with 105 messages whose last 5 are
     * blank, 95 are stored and the 5 oldest are not used to fill the gap.
     */
    public boolean save(String conversationId, List<ChatMessage> messages) {
        synchronized (LOCK) {
            StoreData store = readStore();
            Conversation conversation = findConversation(store, conversationId);
            if (conversation == null) return false;
            conversation.messages.clear();
            for (int index = Math.max(0, messages.size() - MAX_MESSAGES);
                    index < messages.size(); index++) {
                ChatMessage message = messages.get(index);
                if (message != null && !message.isTemporary()
                        && !message.getContent().trim().isEmpty()) {
                    conversation.messages.add(message);
                }
            }
            // Runs on the filtered list; updatedAt is bumped too, which moves this conversation to
            // the top of listConversations and away from trimming.
            conversation.title = titleFromMessages(conversation.messages, conversation.title);
            conversation.updatedAt = System.currentTimeMillis();
            trimConversations(store);
            return writeStore(store);
        }
    }

    public void clear() {
        synchronized (LOCK) {
            // commit writes synchronously; with both keys gone, ensureStore then builds a store
            // holding one empty conversation.
            preferences.edit()
                    .remove(CONVERSATIONS_KEY)
                    .remove(LEGACY_MESSAGES_KEY)
                    .commit();
            ensureStore();
        }
    }

    /**
     * Touches no stored state, so it runs without the lock. Matching id, temporary and blank
     * messages are dropped before the limit: with 25 visible messages, indices 5 to 24 are sent in
     * order as role/content objects.
     */
    public JSONArray buildHistory(List<ChatMessage> messages, long excludeId) {
        ArrayList<ChatMessage> visible = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (message != null && message.getId() != excludeId
                    && !message.isTemporary()
                    && !message.getContent().trim().isEmpty()) {
                visible.add(message);
            }
        }
        JSONArray result = new JSONArray();
        for (int index = Math.max(0, visible.size() - MAX_HISTORY_MESSAGES);
                index < visible.size(); index++) {
            ChatMessage message = visible.get(index);
            JSONObject value = new JSONObject();
            try {
                value.put("role", message.getRole());
                value.put("content", message.getContent());
                result.put(value);
            } catch (JSONException ignored) {
                // Building JSON from strings is practically infallible here.
            }
        }
        return result;
    }

    private void ensureStore() {
        // A parsable document is left as it is; the parse result is used only as a validity check.
        String raw = preferences.getString(CONVERSATIONS_KEY, null);
        if (raw != null) {
            try {
                parseStore(raw);
                return;
            } catch (JSONException ignored) {
                // Fall through and rebuild the store from the legacy messages.
            }
        }

        // Reached when the key is missing or parseStore threw; the rebuilt store overwrites
        // whatever was there.
        ArrayList<ChatMessage> legacy = readLegacyMessages();
        long now = System.currentTimeMillis();
        String id = newConversationId();
        // A conversation taken from legacy messages gets the history title, so titleFromMessages
        // keeps it rather than deriving one.
        String title = legacy.isEmpty() ? NEW_CONVERSATION_TITLE : HISTORY_TITLE;
        Conversation conversation = new Conversation(id, title, now, now, legacy);
        StoreData store = new StoreData(id, new ArrayList<Conversation>());
        store.conversations.add(conversation);
        writeStore(store);
    }

    private ArrayList<ChatMessage> readLegacyMessages() {
        ArrayList<ChatMessage> result = new ArrayList<>();
        // A missing key defaults to an empty array, and a parse error also yields an empty list.
        String raw = preferences.getString(LEGACY_MESSAGES_KEY, "[]");
        try {
            JSONArray array = new JSONArray(raw == null ? "[]" : raw);
            int start = Math.max(0, array.length() - MAX_MESSAGES);
            for (int index = start; index < array.length(); index++) {
                // Entries for which ChatMessage.fromJson returns null, including non-object
                // entries passed as null, are skipped.
                ChatMessage message = ChatMessage.fromJson(array.optJSONObject(index));
                if (message != null) {
                    result.add(message);
                }
            }
        } catch (JSONException ignored) {
            // No valid legacy history.
        }
        return result;
    }

    /**
     * If parsing still fails after ensureStore, the key is removed and rebuilt once more; a second
     * failure throws IllegalStateException.
     */
    private StoreData readStore() {
        ensureStore();
        String raw = preferences.getString(CONVERSATIONS_KEY, "");
        try {
            return parseStore(raw == null ? "" : raw);
        } catch (JSONException ignored) {
            // The stored data is damaged: drop it and build a fresh store.
            preferences.edit().remove(CONVERSATIONS_KEY).commit();
            ensureStore();
            try {
                return parseStore(preferences.getString(CONVERSATIONS_KEY, ""));
            } catch (JSONException fatal) {
                throw new IllegalStateException("Unable to initialize chat store", fatal);
            }
        }
    }

    /**
     * Throws when the conversations array is missing or holds no valid entry, which is what makes
     * ensureStore rebuild. The version field is not read.
     */
    private StoreData parseStore(String raw) throws JSONException {
        JSONObject root = new JSONObject(raw);
        String currentId = root.optString("currentConversationId", "").trim();
        JSONArray array = root.optJSONArray("conversations");
        if (array == null) throw new JSONException("Missing conversations");
        ArrayList<Conversation> conversations = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            Conversation conversation = conversationFromJson(array.optJSONObject(index));
            if (conversation != null) {
                conversations.add(conversation);
            }
        }
        if (conversations.isEmpty()) {
            throw new JSONException("No valid conversations");
        }
        StoreData store = new StoreData(currentId, conversations);
        // A blank or unknown current id falls back to the conversation with the greatest
        // updatedAt.
        if (findConversation(store, currentId) == null) {
            store.currentConversationId = newestConversation(conversations).id;
        }
        // Trimming on parse shrinks a stored document with more than 30 conversations on the next
        // write.
        trimConversations(store);
        return store;
    }

    /**
     * Returns false if building the JSON fails or the synchronous commit reports failure.
     */
    private boolean writeStore(StoreData store) {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            root.put("version", STORE_VERSION);
            root.put("currentConversationId", store.currentConversationId);
            for (Conversation conversation : store.conversations) {
                array.put(conversationToJson(conversation));
            }
            root.put("conversations", array);
        } catch (JSONException ignored) {
            return false;
        }
        return preferences.edit().putString(CONVERSATIONS_KEY, root.toString()).commit();
    }

    private JSONObject conversationToJson(Conversation conversation) throws JSONException {
        JSONArray messages = new JSONArray();
        // Filtering again here keeps temporary and blank messages out of storage even when they
        // came in through legacy migration, which does not filter them.
        int start = Math.max(0, conversation.messages.size() - MAX_MESSAGES);
        for (int index = start; index < conversation.messages.size(); index++) {
            ChatMessage message = conversation.messages.get(index);
            if (message != null && !message.isTemporary()
                    && !message.getContent().trim().isEmpty()) {
                messages.put(message.toJson());
            }
        }
        return new JSONObject()
                .put("id", conversation.id)
                .put("title", conversation.title)
                .put("createdAt", conversation.createdAt)
                .put("updatedAt", conversation.updatedAt)
                .put("messages", messages);
    }

    /**
     * Returns null for a non-object entry or an id that is blank or longer than 100 characters. A
     * missing createdAt becomes now, a missing updatedAt becomes createdAt, and the title is
     * bounded to 40 code points.
     */
    private Conversation conversationFromJson(JSONObject value) {
        if (value == null) return null;
        String id = value.optString("id", "").trim();
        if (id.isEmpty() || id.length() > 100) return null;
        long createdAt = value.optLong("createdAt", System.currentTimeMillis());
        long updatedAt = value.optLong("updatedAt", createdAt);
        String title = boundedTitle(value.optString("title", NEW_CONVERSATION_TITLE));
        ArrayList<ChatMessage> messages = new ArrayList<>();
        JSONArray array = value.optJSONArray("messages");
        if (array != null) {
            int start = Math.max(0, array.length() - MAX_MESSAGES);
            for (int index = start; index < array.length(); index++) {
                ChatMessage message = ChatMessage.fromJson(array.optJSONObject(index));
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        return new Conversation(id, title, createdAt, updatedAt, messages);
    }

    /**
     * Removes the least recently updated conversation until 30 remain, picking the oldest
     * non-current one when the oldest is current: with 32 conversations and the current one
     * oldest, the two oldest others go.
     */
    private void trimConversations(StoreData store) {
        while (store.conversations.size() > MAX_CONVERSATIONS) {
            Conversation oldest = oldestConversation(store.conversations);
            if (oldest.id.equals(store.currentConversationId)) {
                oldest = null;
                for (Conversation candidate : store.conversations) {
                    if (!candidate.id.equals(store.currentConversationId)
                            && (oldest == null || candidate.updatedAt < oldest.updatedAt)) {
                        oldest = candidate;
                    }
                }
            }
            // Stops if only the current conversation is left.
            if (oldest == null) break;
            store.conversations.remove(oldest);
        }
    }

    private Conversation findConversation(StoreData store, String id) {
        if (id == null) return null;
        for (Conversation conversation : store.conversations) {
            if (id.equals(conversation.id)) return conversation;
        }
        return null;
    }

    /**
     * Needs a non-empty list; get(0) throws otherwise. Callers only pass lists already known to be
     * non-empty.
     */
    private Conversation newestConversation(List<Conversation> conversations) {
        Conversation newest = conversations.get(0);
        for (int index = 1; index < conversations.size(); index++) {
            Conversation candidate = conversations.get(index);
            if (candidate.updatedAt > newest.updatedAt) newest = candidate;
        }
        return newest;
    }

    private Conversation oldestConversation(List<Conversation> conversations) {
        Conversation oldest = conversations.get(0);
        for (int index = 1; index < conversations.size(); index++) {
            Conversation candidate = conversations.get(index);
            if (candidate.updatedAt < oldest.updatedAt) oldest = candidate;
        }
        return oldest;
    }

    private String titleFromMessages(List<ChatMessage> messages, String current) {
        // A title other than the placeholder is kept and only re-bounded to 40 code points.
        if (!NEW_CONVERSATION_TITLE.equals(current)) return boundedTitle(current);
        for (ChatMessage message : messages) {
            if (message != null && "user".equals(message.getRole())) {
                // Whitespace runs collapse to one space: "  hello\n\n world " becomes "hello
                // world", 11 code points, kept whole.
                String title = message.getContent().trim().replaceAll("\\s+", " ");
                if (!title.isEmpty()) {
                    // Cutting by code points caps the title at 20 characters without splitting a
                    // surrogate pair.
                    int count = Math.min(20, title.codePointCount(0, title.length()));
                    return title.substring(0, title.offsetByCodePoints(0, count));
                }
            }
        }
        return NEW_CONVERSATION_TITLE;
    }

    /**
     * Null or blank becomes the placeholder; otherwise the trimmed text is cut to 40 code points.
     */
    private String boundedTitle(String title) {
        String value = title == null ? "" : title.trim();
        if (value.isEmpty()) return NEW_CONVERSATION_TITLE;
        int count = Math.min(40, value.codePointCount(0, value.length()));
        return value.substring(0, value.offsetByCodePoints(0, count));
    }

    private String newConversationId() {
        return UUID.randomUUID().toString();
    }

    /**
     * In-memory form of the whole document, built fresh by each readStore and written back whole.
     */
    private static final class StoreData {
        private String currentConversationId;
        private final ArrayList<Conversation> conversations;

        private StoreData(String currentConversationId, ArrayList<Conversation> conversations) {
            this.currentConversationId = currentConversationId;
            this.conversations = conversations;
        }
    }

    /**
     * Only ChatStore can build these; outside code sees just the getters, and copies from
     * listConversations have no messages.
     */
    public static final class Conversation {
        private final String id;
        private String title;
        private final long createdAt;
        private long updatedAt;
        private final ArrayList<ChatMessage> messages;

        private Conversation(String id, String title, long createdAt, long updatedAt,
                ArrayList<ChatMessage> messages) {
            this.id = id;
            this.title = title;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.messages = messages;
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public long getCreatedAt() { return createdAt; }
        public long getUpdatedAt() { return updatedAt; }

        private Conversation copyWithoutMessages() {
            return new Conversation(id, title, createdAt, updatedAt, new ArrayList<ChatMessage>());
        }
    }
}
