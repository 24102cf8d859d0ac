/*
 * Holds the game-mode flag and its source in static volatile fields. arm registers a screen
 * broadcast receiver once per process, starts a main-looper watchdog that ticks every WATCH_MS,
 * and reapplies status bar hiding. disarm cancels pending ticks and restores the status bar, and
 * both paths push a fresh status through RulesPipe. The receiver and the watchdog share sawLocked:
 * screen-off or a locked poll sets it, and a later unlock calls maybeExitOnUnlock. That call
 * either disarms or, with keepOnUnlock, clears the flag and stays armed.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;

/**
 * In-memory game-mode arm state (not persisted). The source of each arm is
 * recorded for diagnostics.
 *
 * Unlock tracking: once a lock or screen-off is seen while armed, the next
 * unlock disarms game mode unless keepOnUnlock is set.
 */
final class ArmController {
    private ArmController() {}

    private static final long WATCH_MS = 3000L;
    private static volatile boolean armed;
    private static volatile String source = "";
    /**
     * Cleared on each arm, so a lock that happened before arming does not end the new session.
     */
    private static volatile boolean sawLocked; // any locked/screen-off seen while armed
    private static volatile Handler watchdog;
    /**
     * Set once and never cleared, so the receiver is registered at most once per process, however
     * often arm runs.
     */
    private static volatile boolean watching;

    static boolean isArmed() { return armed; }
    static String source() { return source; }

    static void arm(String src) {
        try {
            // armed must be true before startWatchdog, because a tick that sees armed false
            // returns without posting again.
            armed = true;
            sawLocked = false;
            source = (src != null) ? src : "";
            Xlog.step("GAME MODE ON (via " + source + ")");
            Context c = HookRuntime.anyContext();
            if (c != null) startLockWatch(c);
            startWatchdog();
            try { ForegroundTracker.refreshAsync(); } catch (Throwable ignored) {}
            try { StatusBarHider.enforce(); } catch (Throwable ignored) {}
            pushStatus();
        } catch (Throwable t) { Logx.w("arm failed", t); }
    }

    static void disarm(String reason) {
        try {
            // The old value only decides whether the off step is logged; the status push runs even
            // when nothing was armed.
            boolean was = armed;
            armed = false;
            source = "";
            stopWatchdog();
            try { StatusBarHider.restore(); } catch (Throwable ignored) {}
            if (was) Xlog.step("GAME MODE OFF (" + reason + ")");
            pushStatus();
        } catch (Throwable t) { Logx.w("disarm failed", t); }
    }

    /** Sends the current status after an arm state change. */
    private static void pushStatus() {
        try {
            Context c = HookRuntime.anyContext();
            if (c != null) RulesPipe.sendStatus(c);
        } catch (Throwable t) {
            Logx.w("pushStatus after arm change failed", t);
        }
    }

    static void startLockWatch(Context c) {
        // The unsynchronized check serves the common case; the check and set repeat under the
        // class lock so two concurrent callers cannot both register.
        if (c == null || watching) return;
        synchronized (ArmController.class) {
            if (watching) return;
            watching = true;
        }
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_USER_PRESENT);
            // On API 33 and later the registerReceiver overload with an export flag is used,
            // marked RECEIVER_EXPORTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                c.registerReceiver(RECEIVER, f, Context.RECEIVER_EXPORTED);
            } else {
                c.registerReceiver(RECEIVER, f);
            }
            Xlog.step("game-mode lock watch armed (SCREEN_OFF/ON/USER_PRESENT, EXPORTED)");
        } catch (Throwable t) {
            Xlog.step("lock watch register failed: " + t);
        }
    }

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            try {
                if (intent == null || intent.getAction() == null) return;
                String a = intent.getAction();
                Xlog.step("ARM-LOCK recv " + a + " armed=" + armed + " sawLocked=" + sawLocked);
                if (Intent.ACTION_SCREEN_OFF.equals(a)) {
                    sawLocked = true;
                } else if (Intent.ACTION_SCREEN_ON.equals(a)) {
                    // Re-check the lock state shortly after the screen turns on.
                    scheduleUnlockCheck(1200L);
                } else if (Intent.ACTION_USER_PRESENT.equals(a)) {
                    // USER_PRESENT ends game mode only after a screen-off or locked poll in this
                    // session; an unlock with no prior lock is ignored.
                    if (armed && sawLocked) maybeExitOnUnlock("auto: user-present");
                }
            } catch (Throwable t) { Logx.w("lock watch receiver failed", t); }
        }
    };

    private static final Runnable WATCH = new Runnable() {
        @Override public void run() {
            try {
                // Returning here without reposting is what ends the tick chain after disarm.
                if (!armed) return; // watchdog stops when disarmed
                if (isLockedNow()) {
                    if (!sawLocked) {
                        sawLocked = true;
                        Xlog.step("ARM-LOCK locked/screen-off detected -> will exit on unlock");
                    }
                } else if (sawLocked) {
                    maybeExitOnUnlock("auto: unlocked");
                    return;
                }
                // re-assert the status bar hiding on every tick
                try { StatusBarHider.enforce(); } catch (Throwable ignored) {}
                Handler h = watchdog;
                // The handler is read fresh and the tick reposts only while still armed, so it
                // repeats every WATCH_MS until disarm.
                if (h != null && armed) h.postDelayed(this, WATCH_MS);
            } catch (Throwable t) { Logx.w("watchdog tick failed", t); }
        }
    };

    private static void scheduleUnlockCheck(long delay) {
        try {
            Handler h = watchdog;
            // Creates the main-looper handler lazily if SCREEN_ON arrives before any watchdog was
            // started.
            if (h == null) { h = new Handler(Looper.getMainLooper()); watchdog = h; }
            h.postDelayed(WATCH, delay);
        } catch (Throwable ignored) {}
    }

    private static void startWatchdog() {
        try {
            Handler h = watchdog;
            if (h == null) { h = new Handler(Looper.getMainLooper()); watchdog = h; }
            // Removing pending ticks first means repeated arm calls restart the timer instead of
            // stacking extra ticks.
            h.removeCallbacks(WATCH);
            h.postDelayed(WATCH, WATCH_MS);
            Xlog.step("game-mode watchdog started (" + WATCH_MS + "ms)");
        } catch (Throwable t) { Logx.w("startWatchdog failed", t); }
    }

    private static void stopWatchdog() {
        try {
            Handler h = watchdog;
            if (h != null) h.removeCallbacks(WATCH);
        } catch (Throwable ignored) {}
    }

    private static void maybeExitOnUnlock(String reason) {
        ModuleConfig cfg = HookRuntime.config;
        if (cfg != null && cfg.keepOnUnlock) {
            sawLocked = false;
            Xlog.step("GAME MODE kept after unlock (keepOnUnlock=true)");
            return;
        }
        disarm(reason);
    }

    private static boolean isLockedNow() {
        Context c = HookRuntime.anyContext();
        // With no context the device counts as locked, which can set sawLocked but never triggers
        // an exit.
        if (c == null) return true;
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // A non-interactive screen counts as locked even without the keyguard; otherwise the
            // keyguard decides, and a failure there also counts as locked.
            if (pm != null && !pm.isInteractive()) return true;
        } catch (Throwable ignored) {}
        try {
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) { return true; }
    }
}
