/*
 * Keeps a small JSON array of pending task records in private SharedPreferences. Each record holds
 * the task id, conversation id, message id, kind, model and creation time. Every access takes the
 * shared static LOCK and reads the array through readTasksLocked, which rebuilds each entry
 * through sanitize and drops invalid ones. register replaces any record with the same task id and
 * keeps only the newest MAX_TASKS. get leaves the record stored, while take removes it and returns
 * it only after a synchronous commit.
 */
package com.fenvotra.baizechat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores only the minimum metadata required to check a server-side task in the background.
 */
final class TaskStore {
    /**
     * Applied on write, where the newest 100 are kept, and on read, where the first 100 valid
     * entries are kept.
     */
    static final int MAX_TASKS = 100;
    static final int MAX_ID_LENGTH = 128;
    static final int MAX_MODEL_LENGTH = 80;

    private static final String PREFERENCES_NAME = "pending_tasks";
    private static final String TASKS_KEY = "tasks";
    private static final String KIND_CHAT = "chat";
    private static final String KIND_IMAGE = "image";
    // Earliest accepted creation time (2020-01-01 UTC).
    private static final long MIN_CREATED_AT = 1577836800000L;
    /**
     * A createdAt up to 86,400,000 ms (24 hours) ahead of the device clock is still accepted.
     */
    private static final long MAX_FUTURE_CREATED_AT_MS = 24L * 60L * 60L * 1000L;

    // Guards every read-modify-write of the stored index within this process.
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    /**
     * Uses the application context, so a store created from an Activity does not keep that
     * Activity alive.
     */
    TaskStore(Context context) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns false, writing nothing, when any field fails validation or the commit fails.
     * Too-long ids reject the record; a too-long model is cut to 80 characters.
     */
    boolean register(JSONObject payload) {
        synchronized (LOCK) {
            String taskId = boundedRequired(payload.optString("taskId"), MAX_ID_LENGTH);
            String kind = payload.optString("kind").trim();
            String conversationId = boundedOptional(payload.optString("conversationId"), MAX_ID_LENGTH);
            String messageId = boundedOptional(payload.optString("messageId"), MAX_ID_LENGTH);
            if (taskId == null || conversationId == null || messageId == null
                || (!KIND_CHAT.equals(kind) && !KIND_IMAGE.equals(kind))) {
                return false;
            }

            long currentTime = System.currentTimeMillis();
            long createdAt = currentTime;
            // With no createdAt the current time is used. A value that is present but not numeric
            // becomes -1 and fails the range check.
            if (payload.has("createdAt")) {
                createdAt = payload.optLong("createdAt", -1L);
            }
            if (!isReasonableCreatedAt(createdAt, currentTime)) {
                return false;
            }

            JSONObject record = new JSONObject();
            try {
                record.put("taskId", taskId);
                record.put("conversationId", conversationId);
                record.put("messageId", messageId);
                record.put("kind", kind);
                record.put("model", bounded(payload.optString("model"), MAX_MODEL_LENGTH));
                record.put("createdAt", createdAt);
            } catch (JSONException exception) {
                return false;
            }

            JSONArray source = readTasksLocked();
            JSONArray updated = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                JSONObject candidate = source.optJSONObject(index);
                // Drops any earlier record with the same id, so re-registering moves the task to
                // the end as the newest.
                if (candidate == null || taskId.equals(candidate.optString("taskId"))) {
                    continue;
                }
                updated.put(candidate);
            }
            updated.put(record);

            JSONArray trimmed = new JSONArray();
            // Example: 100 stored records plus the new one make 101, so copying starts at index 1
            // and the oldest record is dropped.
            for (int index = Math.max(0, updated.length() - MAX_TASKS); index < updated.length(); index++) {
                JSONObject candidate = updated.optJSONObject(index);
                if (candidate != null) {
                    trimmed.put(candidate);
                }
            }
            return preferences.edit().putString(TASKS_KEY, trimmed.toString()).commit();
        }
    }

    /**
     * Returns a sanitized copy, or null when the id is invalid or not found. The record stays
     * stored.
     */
    JSONObject get(String taskId) {
        synchronized (LOCK) {
            String safeTaskId = boundedRequired(taskId, MAX_ID_LENGTH);
            if (safeTaskId == null) {
                return null;
            }
            JSONArray tasks = readTasksLocked();
            for (int index = 0; index < tasks.length(); index++) {
                JSONObject candidate = tasks.optJSONObject(index);
                if (candidate != null && safeTaskId.equals(candidate.optString("taskId"))) {
                    return candidate;
                }
            }
            return null;
        }
    }

    JSONObject take(String taskId) {
        synchronized (LOCK) {
            String safeTaskId = boundedRequired(taskId, MAX_ID_LENGTH);
            if (safeTaskId == null) {
                return null;
            }
            JSONArray source = readTasksLocked();
            JSONArray remaining = new JSONArray();
            JSONObject removed = null;
            for (int index = 0; index < source.length(); index++) {
                JSONObject candidate = source.optJSONObject(index);
                if (candidate == null) {
                    continue;
                }
                // Only the first match is removed. Any later entry with the same id is kept.
                if (removed == null && safeTaskId.equals(candidate.optString("taskId"))) {
                    removed = candidate;
                } else {
                    remaining.put(candidate);
                }
            }
            if (removed == null) {
                return null;
            }
            // Commit synchronously so the record is only returned once it has been removed.
            if (preferences.edit().putString(TASKS_KEY, remaining.toString()).commit()) {
                return removed;
            }
            return null;
        }
    }

    /**
     * Returns a freshly sanitized copy, so changing it does not change storage.
     */
    JSONArray list() {
        synchronized (LOCK) {
            return readTasksLocked();
        }
    }

    int count() {
        synchronized (LOCK) {
            return readTasksLocked().length();
        }
    }

    /**
     * The caller must hold LOCK. Sanitized results are not written back, so invalid entries stay
     * in storage until the next register or take rewrites the array.
     */
    private JSONArray readTasksLocked() {
        String stored = preferences.getString(TASKS_KEY, "[]");
        try {
            JSONArray source = new JSONArray(stored == null ? "[]" : stored);
            JSONArray sanitized = new JSONArray();
            for (int index = 0; index < source.length() && sanitized.length() < MAX_TASKS; index++) {
                JSONObject task = sanitize(source.optJSONObject(index));
                if (task != null) {
                    sanitized.put(task);
                }
            }
            return sanitized;
        } catch (JSONException exception) {
            // Drop an unreadable index instead of failing.
            preferences.edit().remove(TASKS_KEY).apply();
            return new JSONArray();
        }
    }

    /**
     * Copies only the known fields into a new object. Returns null for a missing source, an
     * invalid id or kind, an over-long conversation or message id, or an out-of-range createdAt.
     */
    private JSONObject sanitize(JSONObject source) {
        if (source == null) {
            return null;
        }
        String taskId = boundedRequired(source.optString("taskId"), MAX_ID_LENGTH);
        String kind = source.optString("kind").trim();
        String conversationId = boundedOptional(source.optString("conversationId"), MAX_ID_LENGTH);
        String messageId = boundedOptional(source.optString("messageId"), MAX_ID_LENGTH);
        long currentTime = System.currentTimeMillis();
        // A record without createdAt receives the current time and therefore passes the range
        // check.
        long createdAt = source.optLong("createdAt", currentTime);
        if (taskId == null || conversationId == null || messageId == null
            || (!KIND_CHAT.equals(kind) && !KIND_IMAGE.equals(kind))
            || !isReasonableCreatedAt(createdAt, currentTime)) {
            return null;
        }
        JSONObject clean = new JSONObject();
        try {
            clean.put("taskId", taskId);
            clean.put("conversationId", conversationId);
            clean.put("messageId", messageId);
            clean.put("kind", kind);
            clean.put("model", bounded(source.optString("model"), MAX_MODEL_LENGTH));
            clean.put("createdAt", createdAt);
            return clean;
        } catch (JSONException exception) {
            return null;
        }
    }

    static boolean isValidTaskId(String taskId) {
        return boundedRequired(taskId, MAX_ID_LENGTH) != null;
    }

    /**
     * Returns null for null, empty or over-long input. Example: a 129-character id gives null, and
     * a 128-character id is accepted after trimming.
     */
    private static String boundedRequired(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() || trimmed.length() > maxLength ? null : trimmed;
    }

    /**
     * Unlike boundedRequired, an empty value is allowed. An over-long value gives null, which
     * makes callers reject the whole record instead of truncating it.
     */
    private static String boundedOptional(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() > maxLength ? null : trimmed;
    }

    /**
     * Never rejects: an over-long value is cut to maxLength characters, as is done for the model.
     */
    private static String bounded(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }

    /**
     * Accepts values from MIN_CREATED_AT up to the current time plus 24 hours, with both ends
     * included.
     */
    private static boolean isReasonableCreatedAt(long createdAt, long currentTime) {
        return createdAt >= MIN_CREATED_AT && createdAt <= currentTime + MAX_FUTURE_CREATED_AT_MS;
    }
}
