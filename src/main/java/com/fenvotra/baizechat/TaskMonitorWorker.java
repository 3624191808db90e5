/*
 * Polls the server once per run for the state of one background chat or image task and turns the
 * answer into a single notification. doWork checks the input, loads the pending record from
 * TaskStore, and ends the task early when it is too old, has run too often, or no token is
 * available. Otherwise it sends a GET to the task endpoint and maps the HTTP status and the JSON
 * "status" field to one of two outcomes. Result.retry() leaves the record in place for the next
 * run. Every final outcome goes through finishWithNotification, which removes the record before it
 * posts anything.
 */
package com.fenvotra.baizechat;

import android.content.Context;
import android.net.Uri;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks one submitted server task in the background by querying its task status endpoint.
 */
public final class TaskMonitorWorker extends Worker {
    /**
     * Input data keys. doWork reads only the task id and kind from input data; KEY_MODEL is used
     * to read the model from the stored record instead.
     */
    static final String KEY_TASK_ID = "taskId";
    static final String KEY_CONVERSATION_ID = "conversationId";
    static final String KEY_KIND = "kind";
    static final String KEY_MODEL = "model";

    // Limits after which the task is given up and the user is told to open the app.
    private static final int MAX_ATTEMPTS = 80;
    /**
     * Three hours, or 10,800,000 ms, measured from the record's stored createdAt rather than from
     * when this work was first enqueued.
     */
    private static final long MAX_TASK_AGE_MS = 3L * 60L * 60L * 1000L;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * Counts decoded characters (65,536), not bytes. Going past it throws IOException, which
     * doWork treats as a retry.
     */
    private static final int MAX_RESPONSE_CHARS = 64 * 1024;

    public TaskMonitorWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Input longer than its limit becomes "", and isValidTaskId rejects "", so bad input ends
        // in failure rather than a retry.
        final String taskId = safeInput(KEY_TASK_ID, TaskStore.MAX_ID_LENGTH);
        final String kind = safeInput(KEY_KIND, 16);
        if (!TaskStore.isValidTaskId(taskId) || (!"chat".equals(kind) && !"image".equals(kind))) {
            return Result.failure();
        }

        TaskStore taskStore = new TaskStore(getApplicationContext());
        // The stored record, not the input data, supplies createdAt and the model. get returns a
        // sanitized copy, so changing it does not change storage.
        JSONObject pending = taskStore.get(taskId);
        if (pending == null) {
            // The record was already consumed; nothing is left to check.
            return Result.success();
        }
        long createdAt = pending.optLong("createdAt", 0L);
        // Example: a record created 3 h 1 min ago gives 10,860,000 ms, which is more than
        // 10,800,000, so the task is closed with an expiry notice.
        if (createdAt <= 0L || System.currentTimeMillis() - createdAt > MAX_TASK_AGE_MS) {
            finishWithNotification(taskStore, taskId, false, "\u540e\u53f0\u4efb\u52a1\u5df2\u8fc7\u671f",
                    "\u4efb\u52a1\u7b49\u5f85\u65f6\u95f4\u8fc7\u957f\uff0c\u8bf7\u6253\u5f00\u767d\u6cfd AI \u540e\u91cd\u65b0\u5c1d\u8bd5");
            return Result.success();
        }
        // getRunAttemptCount is 0 on the first run, so the run that sees 80 (the 81st) closes the
        // task instead of polling again.
        if (getRunAttemptCount() >= MAX_ATTEMPTS) {
            finishWithNotification(taskStore, taskId, false, "\u540e\u53f0\u4efb\u52a1\u672a\u80fd\u786e\u8ba4",
                    "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u4efb\u52a1\u7ed3\u679c\uff0c\u8bf7\u6253\u5f00\u767d\u6cfd AI \u67e5\u770b");
            return Result.success();
        }

        // A missing token ends the task with a re-login notice instead of retrying.
        String token = new AuthStore(getApplicationContext()).getToken();
        if (token == null) {
            finishWithNotification(taskStore, taskId, false, "\u8bf7\u91cd\u65b0\u767b\u5f55\u767d\u6cfd AI",
                    "\u767b\u5f55\u72b6\u6001\u4e0d\u53ef\u7528\uff0c\u6253\u5f00 App \u767b\u5f55\u540e\u53ef\u7ee7\u7eed\u67e5\u770b\u4efb\u52a1");
            return Result.success();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildEndpoint(kind, taskId, pending.optString(KEY_MODEL)));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are not followed, so any 3xx reply falls into the non-2xx branch below and
            // closes the task.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("User-Agent", "BaizeChatAndroid/0.2.5-native-alpha TaskMonitor");
            connection.setRequestProperty(ApiClient.TOKEN_HEADER, token);

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                // Keep the pending record so the same task is checked again on retry.
                return Result.retry();
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                finishWithNotification(taskStore, taskId, false, "\u540e\u53f0\u4efb\u52a1\u5df2\u7ed3\u675f",
                        "\u4efb\u52a1\u4e0d\u5b58\u5728\u6216\u5df2\u8fc7\u671f\uff0c\u8bf7\u6253\u5f00\u767d\u6cfd AI \u540e\u91cd\u8bd5");
                return Result.success();
            }
            // Server errors, request timeouts (408) and rate limiting (429) keep the record and
            // let WorkManager schedule the next attempt.
            if (status >= 500 || status == 408 || status == 429) {
                return Result.retry();
            }
            // Every other non-2xx code, including 3xx and the remaining 4xx codes, closes the task
            // with a failure notice.
            if (status < 200 || status >= 300) {
                finishWithNotification(taskStore, taskId, false, "\u540e\u53f0\u4efb\u52a1\u68c0\u67e5\u5931\u8d25",
                        "\u670d\u52a1\u5668\u62d2\u7edd\u4e86\u4efb\u52a1\u67e5\u8be2\uff0c\u8bf7\u6253\u5f00\u767d\u6cfd AI \u67e5\u770b");
                return Result.success();
            }

            JSONObject response = readJson(connection.getInputStream());
            // Trimmed and lower-cased, so " Completed " becomes "completed". A missing field
            // becomes "", which isPending treats as pending.
            String taskStatus = response.optString("status", "").trim().toLowerCase(Locale.ROOT);
            // Completion is checked before failure, so a status found in both lists would count as
            // done.
            if (isCompleted(taskStatus, response)) {
                finishWithNotification(taskStore, taskId, true,
                        "image".equals(kind) ? "\u56fe\u7247\u751f\u6210\u5b8c\u6210" : "\u56de\u7b54\u751f\u6210\u5b8c\u6210",
                        "\u70b9\u51fb\u67e5\u770b\u672c\u6b21\u7ed3\u679c");
                return Result.success();
            }
            if (isFailed(taskStatus)) {
                finishWithNotification(taskStore, taskId, false,
                        "image".equals(kind) ? "\u56fe\u7247\u751f\u6210\u5931\u8d25" : "\u56de\u7b54\u751f\u6210\u5931\u8d25",
                        safeFailureMessage(response.optString("error")));
                return Result.success();
            }
            if (isPending(taskStatus)) {
                return Result.retry();
            }
            // Unknown statuses are retried like pending ones.
            return Result.retry();
        } catch (JSONException exception) {
            // A 2xx body that is not a JSON object closes the task rather than retrying.
            finishWithNotification(taskStore, taskId, false, "\u540e\u53f0\u4efb\u52a1\u68c0\u67e5\u5f02\u5e38",
                    "\u670d\u52a1\u5668\u8fd4\u56de\u4e86\u65e0\u6cd5\u8bc6\u522b\u7684\u4efb\u52a1\u72b6\u6001\uff0c\u8bf7\u6253\u5f00\u767d\u6cfd AI \u67e5\u770b");
            return Result.success();
        } catch (IOException | RuntimeException exception) {
            // Network failures keep the pending record and retry later.
            return Result.retry();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns inside the try, so each attempt
                // releases its connection.
                connection.disconnect();
            }
        }
    }

    /**
     * Builds <server>/api/image/task/<taskId>?model=<model> for images and
     * <server>/api/chat/task/<taskId> for any other kind. appendPath encodes each segment, so an
     * id that contains "/" stays a single segment.
     */
    private String buildEndpoint(String kind, String taskId, String model) {
        Uri.Builder builder = Uri.parse(ApiClient.serverUrl()).buildUpon().appendPath("api");
        if ("image".equals(kind)) {
            builder.appendPath("image").appendPath("task").appendPath(taskId);
            if (model != null && !model.trim().isEmpty()) {
                builder.appendQueryParameter("model", model.trim());
            }
        } else {
            builder.appendPath("chat").appendPath("task").appendPath(taskId);
        }
        return builder.build().toString();
    }

    private JSONObject readJson(InputStream stream) throws IOException, JSONException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                // Checked before appending. Example: 63,000 characters already held plus a
                // 4,096-character read makes 67,096, which is over 65,536 and throws.
                if (builder.length() + read > MAX_RESPONSE_CHARS) {
                    throw new IOException("Task status response is too large");
                }
                builder.append(buffer, 0, read);
            }
        }
        return new JSONObject(builder.toString());
    }

    /**
     * "done" counts only when the body carries result, image_url or images. A bare "done" matches
     * neither the failure nor the pending list and is retried.
     */
    private boolean isCompleted(String status, JSONObject response) {
        return "completed".equals(status) || "succeeded".equals(status)
            || "success".equals(status)
            || ("done".equals(status) && (response.has("result") || response.has("image_url") || response.has("images")));
    }

    private boolean isFailed(String status) {
        return "failed".equals(status) || "error".equals(status) || "missing".equals(status)
            || "cancelled".equals(status) || "canceled".equals(status)
            || "expired".equals(status);
    }

    /**
     * The empty string counts as pending, so a reply with no status keeps polling.
     */
    private boolean isPending(String status) {
        return status.isEmpty() || "queued".equals(status) || "pending".equals(status)
            || "running".equals(status) || "processing".equals(status)
            || "submitted".equals(status) || "in_progress".equals(status);
    }

    /**
     * An empty or missing error gives a generic prompt. Otherwise the text is cut to 160
     * characters, which is within the 240-character limit the notification applies later.
     */
    private String safeFailureMessage(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "\u70b9\u51fb\u6253\u5f00\u767d\u6cfd AI \u67e5\u770b\u8be6\u60c5\u5e76\u91cd\u8bd5";
        }
        String safe = value.trim();
        return safe.length() > 160 ? safe.substring(0, 160) : safe;
    }

    private void finishWithNotification(TaskStore taskStore, String taskId, boolean success, String title, String text) {
        // take removes the record under TaskStore's lock, so when two runs race only the one that
        // removes it posts. A null result means the record is already gone or the commit failed,
        // and nothing is posted.
        JSONObject task = taskStore.take(taskId);
        if (task == null) {
            return;
        }
        // The conversation id and kind come from the stored record, not from the worker's input
        // data.
        String conversationId = task.optString("conversationId");
        String kind = task.optString("kind");
        // The channel is created first because notificationsAvailable treats a missing channel as
        // unavailable on API 26 and later.
        TaskNotificationHelper.createChannel(getApplicationContext());
        TaskNotificationHelper.postTaskResult(getApplicationContext(), title, text, conversationId, taskId, kind);
    }

    /**
     * Trims the value and returns "" when it is absent or longer than maxLength; it never
     * truncates.
     */
    private String safeInput(String key, int maxLength) {
        String value = getInputData().getString(key);
        if (value == null) {
            return "";
        }
        value = value.trim();
        return value.length() <= maxLength ? value : "";
    }
}
