/*
 * Schedules one WorkManager job per remote task so that TaskMonitorWorker runs once a network
 * connection is present, starting 15 seconds after scheduling. Each job's unique name is a fixed
 * prefix plus the task id, so a task never has two queued jobs: scheduleNow replaces an existing
 * one, restoreAll leaves it in place, and cancel uses the same name. A task JSON object is checked
 * and reduced to four strings of worker input, and tasks that fail the check are skipped without
 * error.
 */
package com.fenvotra.baizechat;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Queues remote-task polling with the network constraint and retry backoff. */
final class TaskMonitorScheduler {
    /**
     * Used both as the shared tag on every request and as the prefix of each unique work name.
     */
    private static final String WORK_PREFIX = "baize-task-monitor-";
    private static final long INITIAL_DELAY_SECONDS = 15;

    private TaskMonitorScheduler() {
    }

    static void scheduleNow(Context context, JSONObject task) {
        // REPLACE cancels any pending or running job for the same task and starts the 15-second
        // delay again.
        schedule(context, task, INITIAL_DELAY_SECONDS, ExistingWorkPolicy.REPLACE);
    }

    static void cancel(Context context, String taskId) {
        // Invalid ids are ignored, so no work name is ever built from them.
        if (!TaskStore.isValidTaskId(taskId)) return;
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(uniqueWorkName(taskId));
    }

    static void restoreAll(Context context, TaskStore store) {
        JSONArray tasks = store.list();
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            // KEEP leaves queued jobs untouched, so calling this repeatedly does not reset their
            // delays; non-object entries are skipped.
            if (task != null) schedule(context, task, INITIAL_DELAY_SECONDS, ExistingWorkPolicy.KEEP);
        }
    }

    private static void schedule(Context context, JSONObject task, long initialDelaySeconds,
            ExistingWorkPolicy policy) {
        Data input = buildInput(task);
        if (input == null) return;
        String taskId = input.getString(TaskMonitorWorker.KEY_TASK_ID);
        if (!TaskStore.isValidTaskId(taskId)) return;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TaskMonitorWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(Math.max(0, initialDelaySeconds), TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .setInputData(input)
                .addTag(WORK_PREFIX)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(uniqueWorkName(taskId), policy, request);
    }

    /**
     * optString turns missing keys into empty strings. Kind must be exactly "chat" or "image"
     * after trimming, and conversationId and model are cut to the TaskStore limits.
     */
    private static Data buildInput(JSONObject task) {
        String taskId = task.optString("taskId").trim();
        String kind = task.optString("kind").trim();
        String conversationId = task.optString("conversationId").trim();
        String model = task.optString("model").trim();
        if (!TaskStore.isValidTaskId(taskId)) return null;
        if (!"chat".equals(kind) && !"image".equals(kind)) return null;
        return new Data.Builder()
                .putString(TaskMonitorWorker.KEY_TASK_ID, taskId)
                .putString(TaskMonitorWorker.KEY_KIND, kind)
                .putString(TaskMonitorWorker.KEY_CONVERSATION_ID, bounded(conversationId, TaskStore.MAX_ID_LENGTH))
                .putString(TaskMonitorWorker.KEY_MODEL, bounded(model, TaskStore.MAX_MODEL_LENGTH))
                .build();
    }

    private static String uniqueWorkName(String taskId) {
        return WORK_PREFIX + taskId;
    }

    /**
     * Null becomes empty; the cut counts UTF-16 chars after trimming.
     */
    private static String bounded(String value, int maximumLength) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() > maximumLength ? trimmed.substring(0, maximumLength) : trimmed;
    }
}
