/*
 * Shows or removes the ongoing game mode notification. When armed, refresh makes sure the
 * low-importance channel exists, then posts a silent notification that opens MainActivity on tap
 * and carries an exit action broadcast to ArmedReceiver. refresh and cancel share one fixed
 * notification ID, so a repost replaces the existing one.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import io.github.sydeLio.EdgeGestureGuard.R;
import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;

/**
 * 生效模式下拉通知栏提示。
 */
public final class ArmNotifier {

    private static final int NOTIFICATION_ID = ModuleContract.NOTIF_ID_GAME_MODE;

    private ArmNotifier() {}

    public static void refresh(Context ctx, boolean armed) {
        if (ctx == null) return;
        try {
            // Disarmed state goes through cancel, so one call serves both directions.
            if (!armed) { cancel(ctx); return; }

            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // On Android 8 and later a notification posted to a missing channel is not shown, so
            // the channel is ensured on every refresh.
            ensureChannel(nm);

            // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward rather than stacking
            // another copy.
            Intent mainIntent = new Intent(ctx, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request codes 1 and 2 keep the two PendingIntents apart; UPDATE_CURRENT replaces the
            // data of a matching existing one.
            PendingIntent contentPi = PendingIntent.getActivity(ctx, 1, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent exitIntent = new Intent(ModuleContract.ACTION_NOTIFY_EXIT)
                    .setClass(ctx, ArmedReceiver.class);
            PendingIntent exitPi = PendingIntent.getBroadcast(ctx, 2, exitIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel ID must match the one created in ensureChannel.
            Notification n = new Notification.Builder(ctx, ModuleContract.CHANNEL_GAME_MODE)
                    .setSmallIcon(R.drawable.ic_game_mode)
                    .setContentTitle(ctx.getString(R.string.notif_title))
                    .setContentText(ctx.getString(R.string.notif_text))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(ctx.getString(R.string.notif_text_long)))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(contentPi)
                    .addAction(new Notification.Action.Builder(
                            null, ctx.getString(R.string.notif_action_exit), exitPi).build())
                    .build();

            nm.notify(NOTIFICATION_ID, n);
        } catch (Throwable t) {
            Logx.w("ArmNotifier.refresh failed", t);
        }
    }

    /**
     * A null context throws inside the try and is only logged.
     */
    public static void cancel(Context ctx) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
        } catch (Throwable t) {
            Logx.w("ArmNotifier.cancel failed", t);
        }
    }

    /**
     * Creating a channel that already exists only updates its name and description; importance and
     * other settings the user changed are kept.
     */
    private static void ensureChannel(NotificationManager nm) {
        try {
            NotificationChannel ch = new NotificationChannel(
                    ModuleContract.CHANNEL_GAME_MODE,
                    "游戏模式",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("打音游时屏蔽顶部下拉与底部上滑");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        } catch (Throwable t) {
            Logx.w("ensureChannel failed", t);
        }
    }
}
