package com.fenvotra.baizechat;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation. An answer is temporary while it streams: it grows through append
 * and is neither stored nor sent as history until finish.
 */
public final class ChatMessage {
    /** The longest prompt that is sent, in UTF-16 chars after trimming. */
    static final int MAX_PROMPT_CHARS = 8000;
    /** The longest answer that is kept; a longer stream is cut here. */
    static final int MAX_CONTENT_CHARS = 100000;
    static final String ROLE_USER = "user";
    static final String ROLE_ASSISTANT = "assistant";

    /** Ids follow the clock but never repeat, so buildHistory can leave out exactly one message. */
    private static final AtomicLong LAST_ID = new AtomicLong();

    private final long id;
    private final String role;
    private final String model;
    private final StringBuilder content;
    private boolean temporary;

    private ChatMessage(long id, String role, String content, String model, boolean temporary) {
        this.id = id;
        this.role = role;
        this.content = new StringBuilder(content);
        this.model = model;
        this.temporary = temporary;
    }

    static ChatMessage user(String content) {
        return new ChatMessage(nextId(), ROLE_USER, boundedPrompt(content), "", false);
    }

    /** An empty temporary answer for the given model, to be filled while it streams. */
    static ChatMessage pendingAnswer(String model) {
        return new ChatMessage(nextId(), ROLE_ASSISTANT, "", model == null ? "" : model.trim(), true);
    }

    static boolean isPromptWithinLimit(String prompt) {
        return prompt != null && prompt.trim().length() <= MAX_PROMPT_CHARS;
    }

    static String boundedPrompt(String prompt) {
        String value = prompt == null ? "" : prompt.trim();
        return value.length() > MAX_PROMPT_CHARS ? value.substring(0, MAX_PROMPT_CHARS) : value;
    }

    /**
     * Returns null for anything that is not a stored message: a role other than user or assistant,
     * or content that is not a string.
     */
    static ChatMessage fromJson(JSONObject value) {
        if (value == null) return null;
        String role = value.optString("role", "");
        Object content = value.opt("content");
        if ((!ROLE_USER.equals(role) && !ROLE_ASSISTANT.equals(role)) || !(content instanceof String)) {
            return null;
        }
        // Older entries may lack an id; they get a fresh one.
        long id = value.optLong("id", 0L);
        return new ChatMessage(id > 0L ? id : nextId(), role, (String) content,
                value.optString("model", "").trim(), false);
    }

    JSONObject toJson() throws JSONException {
        JSONObject value = new JSONObject()
                .put("id", id)
                .put("role", role)
                .put("content", getContent());
        if (!model.isEmpty()) value.put("model", model);
        return value;
    }

    /**
     * Adds streamed text. Returns false when the answer reached MAX_CONTENT_CHARS; the text past
     * the limit is dropped.
     */
    boolean append(String text) {
        int room = MAX_CONTENT_CHARS - content.length();
        if (text.length() <= room) {
            content.append(text);
            return true;
        }
        content.append(text, 0, Math.max(0, room));
        return false;
    }

    /** Ends a temporary answer with the suffix, which may pass the limit, so that it is stored. */
    void finish(String suffix) {
        content.append(suffix);
        temporary = false;
    }

    public long getId() { return id; }
    public String getRole() { return role; }
    public String getContent() { return content.toString(); }
    /** The model of an answer; empty for the user's messages. */
    public String getModel() { return model; }
    public boolean isTemporary() { return temporary; }

    private static long nextId() {
        long now = System.currentTimeMillis();
        return LAST_ID.updateAndGet(last -> Math.max(last + 1L, now));
    }
}
