/*
 * Process-wide static state that the hooks read: the rule table, the zone config, the last
 * foreground package and activity with a bitmask derived from them, two Context references, the
 * shared status report, hook counters and an in-memory ring of recent log lines. setForeground and
 * refreshDerived both compute fgMask through computeMask. The mask therefore follows a new
 * foreground observation, or a new rule table when refreshDerived is called after rules is
 * replaced. installLogSink routes Logx output into the ring, and diagSnapshot reads the newest
 * lines back under the same lock.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.Context;
import android.os.SystemClock;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;
import io.github.sydeLio.EdgeGestureGuard.common.RuleSet;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Cross-module runtime state shared by hook code.
 *
 * <p>All fields here are <b>volatile and initialized to inert safe defaults</b>:
 * {@link #fgMask} = 0 (matches nothing), {@link #rules} = {@link RuleSet#EMPTY}
 * and {@link #appContext} = null. That way every hook that runs before real
 * state has been delivered degrades to a no-op rather than blocking anything.
 */
final class HookRuntime {
    private HookRuntime() {}

    static final boolean DEBUG = false;

    /** Live rule table; default matches nothing. */
    static volatile RuleSet rules = RuleSet.EMPTY;

    /** Active zone/scope config. */
    static volatile ModuleConfig config = ModuleConfig.DEFAULT;

    /**
     * Foreground bitmask derived from the last foreground observation plus the
     * current rule table. Default 0 means nothing blocked.
     */
    static volatile int fgMask = 0;

    /**
     * Raw foreground observation backing {@link #fgMask}. Kept so we can recompute
     * the mask whenever the rule table changes without waiting for the next event.
     */
    static volatile String fgPackage = "";
    /**
     * Never null after setForeground, which maps a null class name to an empty string.
     */
    static volatile String fgActivity = "";

    /** SystemUI application Context (set once available), or null. */
    static volatile Context appContext;

    /**
     * First-available Context. Prefers {@link #appContext}; falls back to
     * {@link #pipeContext}. May be null if neither has been set.
     */
    static Context anyContext() {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same Context.
        Context a = appContext;
        return a != null ? a : pipeContext;
    }

    /** Fallback Context used by {@link #anyContext()} when {@link #appContext} is not set. */
    static volatile Context pipeContext;

    /** Live status snapshot. */
    static final StatusReport status = new StatusReport();

    // ---- diagnostics ----
    /** Count of legacy-path hooks installed. */
    static volatile int legacyHooks;
    /** Count of modern-path hooks installed. */
    static volatile int modernHooks;

    // In-memory ring of the most recent Logx lines, filled via the Logx.sink
    // installed by installLogSink() and read back through diagSnapshot().
    // In-process only: cleared on a process restart.
    private static final int DIAG_MAX = 200;
    /**
     * Capacity is DIAG_MAX + 1 because a line is added before the oldest is trimmed, so the deque
     * briefly holds 201 entries.
     */
    private static final ArrayDeque<String> DIAG =
            new ArrayDeque<String>(DIAG_MAX + 1);

    static void installLogSink() {
        try {
            Logx.sink = new Logx.Sink() {
                public void onLog(int level, String msg) {
                    // Any failure inside the sink is swallowed, so a logging call never throws
                    // back into the code that logged.
                    try {
                        if (msg == null) return;
                        String line = SystemClock.elapsedRealtime() + " " + msg;
                        // A line longer than 300 characters keeps its first 300 plus an ellipsis,
                        // so a stored line is at most 301 characters.
                        if (line.length() > 300) line = line.substring(0, 300) + "\u2026";
                        // ArrayDeque is not thread-safe, so appends and trimming happen under the
                        // DIAG lock that diagSnapshot also takes; trimming from the front drops
                        // the oldest lines.
                        synchronized (DIAG) {
                            DIAG.addLast(line);
                            while (DIAG.size() > DIAG_MAX) DIAG.removeFirst();
                        }
                    } catch (Throwable ignored) {}
                }
            };
            Xlog.step("diag ring installed (max=" + DIAG_MAX + ")");
        } catch (Throwable t) {
            Logx.w("installLogSink failed", t);
        }
    }

    static String[] diagSnapshot(int max) {
        try {
            synchronized (DIAG) {
                ArrayList<String> all = new ArrayList<String>(DIAG);
                int n = all.size();
                int from = Math.max(0, n - Math.max(0, max));
                return all.subList(from, n).toArray(new String[0]);
            }
        } catch (Throwable t) {
            return new String[0];
        }
    }

    /** Recompute {@link #fgMask} from the latest foreground observation + rule table. Safe default on error. */
    static void refreshDerived() {
        fgMask = computeMask(fgPackage, fgActivity);
    }

    static void setForeground(String pkg, String cls) {
        fgPackage = pkg == null ? "" : pkg;
        fgActivity = cls == null ? "" : cls;
        fgMask = computeMask(fgPackage, fgActivity);
    }

    /**
     * fail-safe: any exception → return 0, which means "no rule matches" and therefore
     * nothing is blocked.
     */
    private static int computeMask(String pkg, String cls) {
        try {
            // Reads the volatile table once, so a concurrent swap cannot change it between the
            // size check and maskFor.
            RuleSet rs = rules;
            if (rs == null || rs.size() == 0) return 0;
            // With no foreground package yet, for example before the first setForeground, the
            // result is 0 without consulting the rules.
            if (pkg == null || pkg.length() == 0) return 0;
            return rs.maskFor(pkg, cls);
        } catch (Throwable t) {
            Logx.w("computeMask failed (default: no block)", t);
            return 0;
        }
    }

    /**
     * Record a foreground observation's source on the live status: the strategy
     * that resolved the top app and any read-side error. Empty or null values
     * leave the previous entry untouched.
     */
    static void noteForeground(String strategy, String error) {
        try {
            if (strategy != null && strategy.length() > 0) status.foregroundStrategy = strategy;
            if (error != null && error.length() > 0) status.foregroundError = error;
        } catch (Throwable ignored) {}
    }
}
