/*
 * Finds the foreground app's package and activity by calling ActivityTaskManager through
 * reflection, and caches the result for a few seconds. get() blocks the caller: it returns a fresh
 * cached snapshot without locking, and otherwise queries under LOCK. refreshAsync() and
 * onTaskStackChanged() query instead on a lazily started HandlerThread; onTaskStackChanged() first
 * debounces. Each successful query is published into HookRuntime. A failed query records lastError
 * and delays the next ActivityTaskManager attempt.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.ComponentName;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Foreground package resolution. */
final class ForegroundTracker {
    /**
     * get() reuses a snapshot whose age is at most 3000 ms.
     */
    private static final long CACHE_TTL_MS = 3000L;
    /**
     * Serializes queries and cache publication between blocking get() calls and the background
     * REFRESH runnable.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so get() can read the cache on its fast path without holding LOCK.
     */
    private static volatile Fg cached;
    private static volatile long cachedAt;
    private static volatile Handler worker;
    private static volatile boolean tracking;
    /**
     * elapsedRealtime before which queryAtms returns null at once instead of calling into the
     * system.
     */
    private static volatile long atmsRetryAt;
    private static volatile String lastError = "";
    /**
     * Measured with uptimeMillis, unlike cachedAt and atmsRetryAt, so it must only be compared
     * with that same clock.
     */
    private static volatile long lastStackEventAt;

    private ForegroundTracker() {}

    static String lastError() {
        return lastError;
    }

    /** Turn on tracking. */
    static void enableTracking() {
        tracking = true;
    }

    static boolean isTracking() {
        return tracking;
    }

    /**
     * Returns the last published snapshot whatever its age, or null; it never starts a query.
     */
    static Fg cachedOnly() {
        return cached;
    }

    /** Task stack changed: debounce and refresh asynchronously. */
    static void onTaskStackChanged() {
        try {
            long now = SystemClock.uptimeMillis();
            Handler h = worker();
            if (h == null) return;
            // Removing the pending REFRESH before reposting it merges a burst into one query.
            h.removeCallbacks(REFRESH);
            // An event within 250 ms of the last accepted one is not accepted, but still gets a
            // refresh at the end of that window. Example: events at 0 and 200 ms give refreshes at
            // 120 and 250 ms; events at 0, 100 and 200 ms give a single refresh at 250 ms.
            if (now - lastStackEventAt < 250) {
                h.postAtTime(REFRESH, lastStackEventAt + 250);
                return;
            }
            lastStackEventAt = now;
            h.postDelayed(REFRESH, 120);
        } catch (Throwable ignored) {
        }
    }

    static void refreshAsync() {
        try {
            Handler h = worker();
            if (h != null) h.post(REFRESH);
        } catch (Throwable t) {
            Logx.w("refreshAsync failed", t);
        }
    }

    private static final Runnable REFRESH = new Runnable() {
        @Override
        public void run() {
            try {
                forceRefresh();
            } catch (Throwable t) {
                Logx.w("foreground refresh failed", t);
            }
        }
    };

    /**
     * Ignores the TTL and always queries; on failure the previous cache and HookRuntime state are
     * left unchanged.
     */
    private static void forceRefresh() {
        synchronized (LOCK) {
            Fg fg = queryAtms();
            if (fg != null) publish(fg);
        }
    }

    /** Resolve the foreground app (blocking). */
    static Fg get() {
        long now = SystemClock.elapsedRealtime();
        Fg c = cached;
        if (c != null && now - cachedAt <= CACHE_TTL_MS) return c;
        synchronized (LOCK) {
            now = SystemClock.elapsedRealtime();
            c = cached;
            // Checked again under the lock because another thread may have published while this
            // one waited.
            if (c != null && now - cachedAt <= CACHE_TTL_MS) return c;
            Fg fg = queryAtms();
            if (fg != null) {
                publish(fg);
            } else {
                // The stale cached entry is not cleared here, so cachedOnly() can still return it
                // even though this call returns null.
                HookRuntime.noteForeground(
                        "none",
                        lastError.isEmpty() ? "无法获取前台应用（默认不屏蔽）" : lastError);
            }
            return fg;
        }
    }

    private static void publish(Fg fg) {
        cached = fg;
        cachedAt = SystemClock.elapsedRealtime();
        HookRuntime.setForeground(fg.packageName, fg.activityName);
        HookRuntime.noteForeground(fg.strategy, "");
    }

    private static Handler worker() {
        Handler h = worker;
        if (h != null) return h;
        synchronized (ForegroundTracker.class) {
            if (worker == null) {
                HandlerThread ht = new HandlerThread("edgeguard-fg");
                ht.start();
                worker = new Handler(ht.getLooper());
            }
            return worker;
        }
    }

    private static Fg queryAtms() {
        long now = SystemClock.elapsedRealtime();
        // Inside the backoff window the system is not called at all, and lastError keeps the
        // earlier reason.
        if (now < atmsRetryAt) return null;
        try {
            Class<?> cls = Class.forName("android.app.ActivityTaskManager");
            Method getService = cls.getMethod("getService");
            Object atm = getService.invoke(null);
            if (atm == null) throw new IllegalStateException("ActivityTaskManager.getService() == null");
            try {
                // Three query strategies are tried in order; each one's failure is logged, and the
                // strategy label of the first success is stored in the snapshot.
                Fg fg = fromTaskInfo(Reflect.call(atm, "getFocusedRootTaskInfo"), "atm:focused-task");
                if (fg != null) return fg;
            } catch (Throwable t) {
                Logx.i("atm: getFocusedRootTaskInfo 不可用: " + t);
            }
            try {
                Fg fg = fromTaskList(Reflect.call(atm, "getTasks", 1, Boolean.FALSE, Boolean.FALSE, 0), "atm:getTasks4");
                if (fg != null) return fg;
            } catch (Throwable t) {
                Logx.i("atm: getTasks(4 args) 不可用: " + t);
            }
            try {
                Fg fg = fromTaskList(Reflect.call(atm, "getTasks", 1), "atm:getTasks1");
                if (fg != null) return fg;
            } catch (Throwable t) {
                Logx.i("atm: getTasks(1 arg) 不可用: " + t);
            }
            lastError = "ActivityTaskManager 可调用但未返回 topActivity";
            // A reachable service that gave no activity is retried after 10 s; a service that
            // cannot be reached or invoked at all is retried after 30 s.
            atmsRetryAt = now + 10000L;
        } catch (Throwable t) {
            lastError = "ActivityTaskManager: " + t.getClass().getSimpleName() + ": " + t.getMessage();
            atmsRetryAt = now + 30000L;
            Logx.w("ATMS 前台查询失败（默认不屏蔽）", t);
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static Fg fromTaskList(Object list, String strategy) {
        // A result that is not a List yields null; otherwise the first entry that resolves to a
        // snapshot wins.
        if (!(list instanceof List)) return null;
        for (Object info : (List) list) {
            Fg fg = fromTaskInfo(info, strategy);
            if (fg != null) return fg;
        }
        return null;
    }

    private static Fg fromTaskInfo(Object info, String strategy) {
        if (info == null) return null;
        // topActivity is preferred and baseActivity is the fallback; a null or empty package name
        // rejects the entry.
        ComponentName cn = componentField(info, "topActivity");
        if (cn == null) cn = componentField(info, "baseActivity");
        if (cn == null) return null;
        String pkg = cn.getPackageName();
        if (pkg == null || pkg.length() == 0) return null;
        return new Fg(pkg, cn.getClassName(), strategy);
    }

    /**
     * Gives null for a missing field, a value that is not a ComponentName, or any reflection
     * failure.
     */
    private static ComponentName componentField(Object info, String name) {
        try {
            Field f = Reflect.field(info.getClass(), name);
            if (f == null) return null;
            Object v = f.get(info);
            return v instanceof ComponentName ? (ComponentName) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Foreground snapshot: package, activity, and resolution strategy. */
    static final class Fg {
        final String packageName;
        final String activityName;
        final String strategy;

        Fg(String packageName, String activityName, String strategy) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.strategy = strategy;
        }

        /**
         * Example: package com.example.app with activity .Main and strategy atm:getTasks1 gives
         * "com.example.app/.Main [atm:getTasks1]"; an empty activity drops the slash part.
         */
        String describe() {
            if (packageName == null) return "unknown";
            String at = (activityName == null || activityName.length() == 0) ? "" : "/" + activityName;
            return packageName + at + " [" + strategy + "]";
        }
    }
}
