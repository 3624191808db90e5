/*
 * Creates the task notification channel and posts one tappable notification per finished task.
 * postTaskResult first calls notificationsAvailable, which needs createChannel to have run on API
 * 26 and later. It then builds an Intent for MainActivity whose data Uri and extras carry the
 * task's kind, id and conversation. A per-task id is derived from the task id's hash and used both
 * as the PendingIntent request code and as the notification id.
 */
package com.fenvotra.baizechat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** Builds completion notifications for background Chat/Image tasks. */
final class TaskNotificationHelper {
    /**
     * Used by createChannel, the availability check and the builder. The user's settings for the
     * channel are tied to this id.
     */
    static final String CHANNEL_ID = "task_reminders";
    static final String DATA_SCHEME = "baize-chat";
    static final String DATA_AUTHORITY = "notification";
    static final String EXTRA_TASK_ID = "taskId";
    static final String EXTRA_CONVERSATION_ID = "conversationId";
    static final String EXTRA_KIND = "kind";

    private TaskNotificationHelper() {
    }

    static void createChannel(Context context) {
        // Channels do not exist before API 26, and there the builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Task completions use default importance.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.task_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.task_notification_channel_description));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Recreating an existing channel keeps the user's importance setting, so this can run
            // before every post.
            manager.createNotificationChannel(channel);
        }
    }

    static boolean notificationsAvailable(Context context) {
        // From API 33 on, posting needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return false;
            }
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            // A channel the user switched off reports IMPORTANCE_NONE. A channel that was never
            // created also counts as unavailable.
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    static void postTaskResult(
            Context context,
            String title,
            String text,
            String conversationId,
            String taskId,
            String kind
    ) {
        // Returns silently. When called from the worker, the pending record has already been
        // removed at this point.
        if (!notificationsAvailable(context) || !TaskStore.isValidTaskId(taskId)) {
            return;
        }
        // Any kind other than "image" becomes "chat", so the Uri path and extras hold only these
        // two values.
        String safeKind = "image".equals(kind) ? "image" : "chat";
        String safeConversationId = bounded(conversationId, TaskStore.MAX_ID_LENGTH);
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already on top it is reused and receives this Intent through
        // onNewIntent instead of a new instance starting.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Put the task identifier in the Intent data so each task gets its own target.
        intent.setData(new Uri.Builder()
                .scheme(DATA_SCHEME)
                .authority(DATA_AUTHORITY)
                .appendPath(safeKind)
                .appendPath(taskId)
                .build());
        // Extras repeat what the data Uri carries. Intent equality ignores extras, so distinct
        // PendingIntents rely on the data and the request code.
        intent.putExtra(EXTRA_CONVERSATION_ID, safeConversationId);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        intent.putExtra(EXTRA_KIND, safeKind);
        // Keeps the low 30 bits of the hash and sets bit 30, so the id is always between
        // 0x40000000 and 0x7fffffff. Example: a hash of -1 gives 0x3fffffff | 0x40000000 =
        // 0x7fffffff.
        int notificationId = 0x40000000 | (taskId.hashCode() & 0x3fffffff);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same key.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same 240-character text fills both the collapsed and the expanded view. Auto-cancel
        // removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(bounded(title, 80))
                .setContentText(bounded(text, 240))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bounded(text, 240)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Posting again for the same task id replaces the earlier notification because the id
            // is the same.
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Null becomes "". Other values are trimmed and then cut to maxLength.
     */
    private static String bounded(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() > maxLength) {
            return trimmed.substring(0, maxLength);
        }
        return trimmed;
    }
}
