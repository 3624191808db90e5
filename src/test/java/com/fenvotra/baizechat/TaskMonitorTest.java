/*
 * Checks the background monitor that polls the server for a stored task's status, posts a
 * notification when the task ends, and drops its record. setUp puts WorkManager in test mode with
 * a synchronous executor, grants notification permission, saves a token, and opens the
 * conversation every task here points at. run() schedules one task's work and uses the test driver
 * to release it at once. It returns the final state: SUCCEEDED when the task ended, ENQUEUED when
 * the work will retry. Notifications and their intents are read from Robolectric's
 * NotificationManager shadow.
 */
package com.fenvotra.baizechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.RecordedRequest;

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

/** The background task monitor, run by WorkManager's test driver against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public final class TaskMonitorTest {
    @Rule
    public final TestServer server = new TestServer();
    private Application context;
    private TaskStore tasks;
    /**
     * Set in setUp. Every task registered here carries it, and notifications must lead back to it.
     */
    private String conversationId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs work on the calling thread, so run() sees the worker's finished
        // state.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Posting notifications needs this permission on newer Android versions.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new AuthStore(context).saveToken("token-1");
        tasks = new TaskStore(context);
        conversationId = new ChatStore(context).newConversation();
    }

    @Test
    public void completedTaskEndsInOneNotificationThatOpensItsConversation() throws Exception {
        // Chat tasks are polled at /api/chat/task/ plus the id. A completed status ends the task.
        server.answer("/api/chat/task/t1", 200, "{\"status\":\"completed\",\"result\":\"ok\"}");
        register("t1", "chat", System.currentTimeMillis());

        assertEquals(WorkInfo.State.SUCCEEDED, run("t1"));

        // The poll carries the saved token in the ApiClient.TOKEN_HEADER header.
        RecordedRequest request = server.next();
        assertEquals("token-1", request.getHeader(ApiClient.TOKEN_HEADER));
        Intent intent = onlyNotificationIntent();
        assertEquals(conversationId, intent.getStringExtra(TaskNotificationHelper.EXTRA_CONVERSATION_ID));
        // The record is removed once the task has ended.
        assertNull(tasks.get("t1"));
    }

    @Test
    public void failedImageTaskCarriesTheServersError() throws Exception {
        // Image tasks are polled with the model as a query parameter, here m1 from register(). The
        // server's error becomes the notification text.
        server.answer("/api/image/task/t2?model=m1", 200, "{\"status\":\"failed\",\"error\":\"quota exceeded\"}");
        register("t2", "image", System.currentTimeMillis());
        run("t2");
        assertEquals("quota exceeded", onlyNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownTaskEnds() throws Exception {
        // No answer is set, so the poll gets the dispatcher's 404. The work still succeeds, one
        // notification is posted, and the record is dropped.
        register("t3", "chat", System.currentTimeMillis());
        assertEquals(WorkInfo.State.SUCCEEDED, run("t3"));
        assertNotNull(onlyNotification());
        assertNull(tasks.get("t3"));
    }

    @Test
    public void refusedLoginAndServerErrorsRetryAndKeepTheRecord() throws Exception {
        // 401 and 503 both leave the work ENQUEUED for a retry, with no notification and both
        // records kept.
        server.answer("/api/chat/task/t4", 401, "");
        server.answer("/api/chat/task/t5", 503, "");
        register("t4", "chat", System.currentTimeMillis());
        register("t5", "chat", System.currentTimeMillis());
        assertEquals(WorkInfo.State.ENQUEUED, run("t4"));
        assertEquals(WorkInfo.State.ENQUEUED, run("t5"));
        assertEquals(2, tasks.count());
        assertEquals(0, notifications().size());
    }

    @Test
    public void missingTokenOrExpiredRecordEndsWithoutANetworkCall() throws Exception {
        // Created 4 hours ago, which ends the task without a poll.
        register("t6", "chat", System.currentTimeMillis() - 4L * 60L * 60L * 1000L);
        run("t6");
        // With the token cleared, t7 also ends without a request. The two ends post one
        // notification each.
        new AuthStore(context).clear();
        register("t7", "chat", System.currentTimeMillis());
        run("t7");
        assertEquals(2, notifications().size());
        assertEquals(0, tasks.count());
        // The queue is empty, so neither task reached the server.
        assertNull(server.next());
    }

    @Test
    public void startQueuesStoredTasksAndTheNotificationOpensItsConversation() throws Exception {
        // Re-auth is answered so the activity stays in the chat at start.
        server.answer("/api/re-auth", 200, "{\"success\":true}");
        // "succeeded" ends a task just as "completed" does.
        server.answer("/api/chat/task/t8", 200, "{\"status\":\"succeeded\"}");
        register("t8", "chat", System.currentTimeMillis());
        ChatStore chats = new ChatStore(context);
        // A second conversation becomes current, so the later switch back to conversationId can be
        // seen.
        chats.newConversation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the activity queues work for the stored task but does not run it; it stays
        // ENQUEUED until driven.
        assertEquals(WorkInfo.State.ENQUEUED, workInfo("t8").getState());

        drive(workInfo("t8").getId());
        // Delivering the notification's intent to the running activity switches to the task's
        // conversation and shows a hint toast.
        controller.newIntent(onlyNotificationIntent());

        assertEquals(conversationId, chats.getCurrentConversationId());
        assertEquals(context.getString(R.string.notification_chat_hint), ShadowToast.getTextOfLatestToast());
    }

    private void register(String taskId, String kind, long createdAt) throws Exception {
        // register must accept the record. createdAt is in milliseconds, like currentTimeMillis.
        assertTrue(tasks.register(new JSONObject().put("taskId", taskId).put("kind", kind)
                .put("conversationId", conversationId).put("model", "m1").put("createdAt", createdAt)));
    }

    private WorkInfo.State run(String taskId) throws Exception {
        // Enqueues unique work named "baize-task-monitor-" plus the task id, which workInfo looks
        // up by that name.
        TaskMonitorScheduler.scheduleNow(context, tasks.get(taskId));
        UUID id = workInfo(taskId).getId();
        drive(id);
        // Blocks on the future to read the state after the synchronous run.
        return WorkManager.getInstance(context).getWorkInfoById(id).get().getState();
    }

    private void drive(UUID id) {
        // Both the constraints and the initial delay must be marked met, or the test driver leaves
        // the work enqueued.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
    }

    private WorkInfo workInfo(String taskId) throws Exception {
        // Takes the first work listed under the unique name.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("baize-task-monitor-" + taskId).get().get(0);
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification was posted.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private Intent onlyNotificationIntent() {
        // Returns the intent that the notification's PendingIntent would send.
        return shadowOf(onlyNotification().contentIntent).getSavedIntent();
    }
}
