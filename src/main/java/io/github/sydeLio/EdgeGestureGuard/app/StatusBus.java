/*
 * Relays status JSON received by the app. publish stores the raw JSON in the rules preferences,
 * parses it, and delivers the report on the main thread to the single registered listener. last()
 * reads the stored JSON back, so a screen opened later can show the most recent status without
 * waiting for a new push.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

public final class StatusBus {
    public interface Listener {
        void onStatus(StatusReport report);
    }

    /**
     * Only one listener is held. Setting another replaces the old one, and null unregisters.
     */
    private static volatile Listener listener;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StatusBus() {}

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void publish(Context context, String json) {
        if (json == null) return;
        try {
            Context app = context.getApplicationContext();
            if (app == null) app = context;
            // apply() writes asynchronously. A failure to save is logged, and delivery to the
            // listener still goes ahead.
            app.getSharedPreferences(ModuleContract.PREFS_RULES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(ModuleContract.PREF_STATUS_JSON, json)
                    .apply();
        } catch (Throwable t) {
            Logx.w("save status failed", t);
        }
        // The JSON is parsed on the caller's thread, before the post.
        final StatusReport report = StatusReport.fromJson(json);
        MAIN.post(new Runnable() {
            @Override public void run() {
                // The listener is read when the post runs, not when publish is called. The local
                // copy makes the null check and the call use the same object.
                Listener l = listener;
                if (l != null) {
                    try {
                        l.onStatus(report);
                    } catch (Throwable t) {
                        Logx.w("status listener failed", t);
                    }
                }
            }
        });
    }

    public static StatusReport last(Context context) {
        try {
            Context app = context.getApplicationContext();
            if (app == null) app = context;
            String json = app.getSharedPreferences(ModuleContract.PREFS_RULES, Context.MODE_PRIVATE)
                    .getString(ModuleContract.PREF_STATUS_JSON, null);
            // A missing or empty value returns null, and so does any exception while reading or
            // parsing.
            if (json == null || json.length() == 0) return null;
            return StatusReport.fromJson(json);
        } catch (Throwable t) {
            Logx.w("read last status failed", t);
            return null;
        }
    }
}
