/*
 * Keeps the game mode armed flag and who set it in private shared preferences, and spreads each
 * change to the ongoing notification, to the module through broadcasts, and to the quick settings
 * tile. Local requests push state out, status reports from SystemUI overwrite it, and boot clears
 * it.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleBroadcasts;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

/**
 * 生效模式（游戏模式开关）的本地存储与下发。
 */
public final class ArmClient {

    private static final String PREF_NAME       = ModuleContract.PREFS_RULES;
    private static final String KEY_ARMED       = ModuleContract.PREF_ARMED;
    private static final String KEY_ARM_SOURCE  = ModuleContract.PREF_ARMED_SOURCE;

    private ArmClient() {}

    private static SharedPreferences prefs(Context c) {
        Context app = c.getApplicationContext();
        Context ctx = app != null ? app : c;
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false when the key is missing or preferences cannot be read.
     */
    public static boolean isArmed(Context c) {
        try { return prefs(c).getBoolean(KEY_ARMED, false); }
        catch (Throwable t) { return false; }
    }

    /**
     * Order is: persist, update the notification, broadcast the arm command, then request a status
     * report. A null source is stored as an empty string.
     */
    public static void setArmed(Context c, boolean armed, String source) {
        try {
            prefs(c).edit()
                    .putBoolean(KEY_ARMED, armed)
                    .putString(KEY_ARM_SOURCE, source == null ? "" : source)
                    .apply();
            ArmNotifier.refresh(c, armed);
            ModuleBroadcasts.sendArmCommand(c, armed);
            ModuleBroadcasts.requestStatus(c);
            Logx.i("arm requested: " + armed + " via " + source);
        } catch (Throwable t) {
            Logx.w("setArmed failed", t);
        }
    }

    /**
     * 收到 SystemUI 状态上报时调用：本地生效状态以上报为准同步。
     *
     * @param status StatusReceiver 解析好的快照
     */
    public static void syncFromStatus(Context c, StatusReport status) {
        if (c == null || status == null) return;
        try {
            // prior feeds only the log line; the write below happens whether or not the value
            // changed.
            boolean prior = isArmed(c);
            if (prior != status.armed) {
                Logx.i("armed state synced from SystemUI: " + prior + " -> " + status.armed);
            }
            prefs(c).edit()
                    .putBoolean(KEY_ARMED, status.armed)
                    .putString(KEY_ARM_SOURCE, status.armedSource == null ? "" : status.armedSource)
                    .apply();
            ArmNotifier.refresh(c, status.armed);
            GameTileService.requestRefresh(c);
        } catch (Throwable t) {
            Logx.w("syncFromStatus failed", t);
        }
    }

    /**
     * When the flag is already off, only the notification is cancelled and no broadcast goes out.
     * Otherwise flag and source are reset and a disarm command is broadcast.
     */
    public static void clearOnBoot(Context c) {
        try {
            if (!isArmed(c)) {
                ArmNotifier.cancel(c);
                return;
            }
            prefs(c).edit()
                    .putBoolean(KEY_ARMED, false)
                    .putString(KEY_ARM_SOURCE, "")
                    .apply();
            ArmNotifier.cancel(c);
            ModuleBroadcasts.sendArmCommand(c, false);
            Logx.i("armed cleared on boot");
        } catch (Throwable t) {
            Logx.w("clearOnBoot failed", t);
        }
    }
}
