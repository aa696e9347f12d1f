package com.jalmera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * 录音后台处理完成时发送一条系统通知，让用户知道转写/纪要整理已经就绪。
 *
 * <p>通知点击 → 以 mnemocard://record/{id} 深链打开本应用。
 */
public final class ResultNotifier {
    private static final String TAG = "ResultNotifier";
    private static final String CHANNEL_ID = "mnemo_result";

    private ResultNotifier() {}

    private static void ensureChannel(Context context) {
        // Channels exist only from API 26; below that the builder without a channel id is used
        // later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // An existing channel is left as it is, so later calls do not reset settings the user
        // changed.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("录音转写与纪要整理完成时提醒");
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * 显示一条可点击的结果通知。context 或 recordId 不可用时静默返回。
     */
    public static void notifyResult(
            Context context,
            String recordId,
            String title,
            int decisions,
            int todos) {
        if (context == null) return;
        if (recordId == null || recordId.isEmpty()) return;
        try {
            ensureChannel(context);
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            Intent open = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mnemocard://record/" + recordId));
            // Binding the intent to this package keeps another app that handles the same scheme
            // from receiving it.
            open.setPackage(context.getPackageName());
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The record id's hash as request code gives each record its own PendingIntent, so
            // FLAG_UPDATE_CURRENT replaces only that record's intent; FLAG_IMMUTABLE is required
            // for PendingIntents from API 31.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    recordId.hashCode(),
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String text = "" + ((title == null || title.isEmpty()) ? "" : "" + title);
            StringBuilder summary = new StringBuilder();
            if (decisions >= 0) summary.append("").append(decisions);
            if (todos >= 0) {
                if (summary.length() > 0) summary.append("");
                summary.append("").append(todos);
            }
            if (summary.length() > 0) summary.append("");

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL_ID)
                    : new Notification.Builder(context);
            Notification notification = builder
                    .setContentTitle(text)
                    .setContentText(summary.append("").toString())
                    .setSmallIcon(android.R.drawable.ic_menu_agenda)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            // The same record always maps to the same id, so a second result for it replaces the
            // earlier notification instead of stacking.
            int id = ("res:" + recordId).hashCode();
            manager.notify(id, notification);
        } catch (Exception e) {
            Log.w(TAG, "notifyResult failed", e);
        }
    }
}
