/*
 * Decides for each MotionEvent whether it should be swallowed and remembers blocked gesture
 * streams in eight fixed slots. On DOWN, the foreground mask from HookRuntime is combined with the
 * zone and side checks. Mask bit 1 means left edge, 2 right edge, 4 bottom and 8 top/shade. All
 * slot arrays are changed only under LOCK. blockedCount mirrors the number of used slots so that
 * non-DOWN events can skip the lock when nothing is open. The class also answers two side
 * questions for other hooks: whether the latest DOWN was a fresh top-zone touch, and whether a
 * back invocation should be blocked.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.os.SystemClock;
import android.view.MotionEvent;

import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;
import io.github.sydeLio.EdgeGestureGuard.common.RuleSet;

/**
 * 以手势流为 Key 的拦截账本。
 *
 * <p>ACTION_DOWN 时判定是否拦截；拦截则把整条流记入账本，同一流的后续事件一并拦截，
 * 直到 UP / CANCEL。</p>
 *
 * <p>账本 Key = downTime*8+kind，kind 区分 边缘/通知栏/底部，互不干扰。
 * 容量 8，5 秒 TTL 自动清理。</p>
 */
final class HookLogic {

    /**
     * Kind values stay below 8, so key / 8 gives the downTime back exactly. For example, downTime
     * 1000 with KIND_EDGE gives key 8001, and 8001 / 8 = 1000.
     */
    static final int KIND_EDGE = 1;
    static final int KIND_SHADE = 3;
    static final int KIND_LAUNCHER = 4;

    private static final long STREAM_TTL_MS = 5000L;
    private static final int MAX_STREAMS = 8;

    private static final Object LOCK = new Object();
    /**
     * These are parallel arrays: slot i is live only while USED[i] == 1, and KEYS and STARTED_AT
     * hold stale values otherwise.
     */
    private static final long[] KEYS = new long[MAX_STREAMS];
    private static final long[] STARTED_AT = new long[MAX_STREAMS];
    private static final int[] USED = new int[MAX_STREAMS];

    /**
     * It is volatile so that gate can read it without taking LOCK.
     */
    private static volatile int blockedCount;
    private static volatile long lastDownAt;
    private static volatile boolean lastDownTopZone;
    private static long lastBlockLogAt;
    private static final long BLOCK_LOG_INTERVAL_MS = 2000L;

    private HookLogic() {
    }

    static boolean onEdgeTouch(Object edgeHandler, MotionEvent event) {
        return gate(edgeHandler, event, KIND_EDGE, false, false);
    }

    /**
     * Same decision as onEdgeTouch, but the side comes from the screen half the event's x falls in
     * rather than from EdgeMetrics.
     */
    static boolean onEdgeTouchFromGestureMonitor(Object gestureProxy, MotionEvent event) {
        return gate(gestureProxy, event, KIND_EDGE, true, false);
    }

    static boolean onLauncherBottomTouch(Object launcherService, MotionEvent event) {
        return gate(launcherService, event, KIND_LAUNCHER, false, false);
    }

    static boolean gateShadeTouch(Object shadeView, MotionEvent event, boolean skipShade) {
        return gate(shadeView, event, KIND_SHADE, false, skipShade);
    }

    /** 最近一次 DOWN 是否落在顶区、且在 3 秒内，且当前前台开启了顶部拦截。 */
    static boolean shouldBlockCurrentDown() {
        // Bit 8 of the foreground mask enables top/shade blocking; without it, the answer is
        // always false.
        if ((HookRuntime.fgMask & RuleSet.MASK_SHADE) == 0) {
            return false;
        }
        if (!lastDownTopZone) {
            return false;
        }
        // The window is 3000 ms. For example, a DOWN at 10,000 ms checked at 12,500 ms is 2,500 ms
        // old, which is within the window, so it is fresh.
        return SystemClock.elapsedRealtime() - lastDownAt <= 3000L;
    }

    /** 放弃拦截时，从账本中移除该手势流（所有 kind）。 */
    static void abortStream(MotionEvent event) {
        if (event == null) {
            return;
        }
        try {
            // The stored keys are downTime*8+kind, so dividing by 8 matches every kind recorded
            // for this gesture. The loop has no break, which lets it clear several slots.
            long streamKey = event.getDownTime();
            synchronized (LOCK) {
                for (int i = 0; i < MAX_STREAMS; i++) {
                    if (USED[i] == 1 && KEYS[i] / 8L == streamKey) {
                        USED[i] = 0;
                        blockedCount = countUsed();
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }

    private static boolean gate(
            Object source, MotionEvent event, int kind, boolean isGestureMonitor, boolean skipShade) {
        if (event == null) return false;
        if (!ArmController.isArmed()) return false;

        int action = event.getActionMasked();
        // 非 DOWN 且账本为空：无需查找
        if (action != MotionEvent.ACTION_DOWN && blockedCount == 0) {
            return false;
        }

        long now = SystemClock.uptimeMillis();
        // The ledger's TTL is measured with uptimeMillis.
        long streamKey = event.getDownTime() * 8L + kind;

        // A non-DOWN event is blocked only if its stream is open. UP or CANCEL also closes the
        // stream, but still returns true, so the final event is swallowed as well.
        if (action != MotionEvent.ACTION_DOWN) {
            boolean continueBlock;
            synchronized (LOCK) {
                continueBlock = isOpen(streamKey, now);
            }
            if (!continueBlock) return false;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                synchronized (LOCK) {
                    closeStream(streamKey);
                }
            }
            return true;
        }

        int mask = HookRuntime.fgMask;
        // 底部子开关只影响底部这一种 kind
        if (mask == 0 || (kind == KIND_LAUNCHER && !launcherEnabled())) {
            return false;
        }
        ModuleConfig cfg = HookRuntime.config != null ? HookRuntime.config : ModuleConfig.DEFAULT;
        int screenHeight = Zones.screenHeight();
        float rawY = event.getRawY();
        boolean inTopZone = Zones.inTopZone(rawY, screenHeight, cfg.topZoneRatio);
        boolean inBottomZone = Zones.inBottomZone(rawY, screenHeight, cfg.bottomZoneRatio);
        // This is recorded for every DOWN that gets this far, whatever its kind and whatever the
        // outcome; shouldBlockCurrentDown reads it.
        lastDownAt = SystemClock.elapsedRealtime();
        lastDownTopZone = inTopZone;

        boolean block;
        if (kind == KIND_SHADE) {
            // Shade blocking needs all three conditions: the caller did not ask to skip, mask bit
            // 8 is set, and the touch is in the top zone.
            block = !skipShade && (mask & RuleSet.MASK_SHADE) != 0 && inTopZone;
            if (block) {
                try {
                    StatusBarHider.enforce();
                } catch (Throwable ignore) {
                }
            }
        } else if (kind == KIND_LAUNCHER) {
            block = inBottomZone && (mask & RuleSet.MASK_BOTTOM) != 0;
        } else {
            // side: 1 = 左, 2 = 右
            int side = isGestureMonitor
                    ? (event.getX() < Zones.screenWidth() / 2f
                            ? EdgeMetrics.SIDE_LEFT : EdgeMetrics.SIDE_RIGHT)
                    : EdgeMetrics.sideOf(source, event);
            block = (side == EdgeMetrics.SIDE_LEFT && (mask & RuleSet.MASK_LEFT) != 0)
                    || (side == EdgeMetrics.SIDE_RIGHT && (mask & RuleSet.MASK_RIGHT) != 0);
        }

        if (block) {
            // If all eight slots are still in use after expiry, openStream stores nothing. This
            // DOWN still returns true, but its later events find no open stream.
            openStream(streamKey, now);
            blockLog(kind, rawY, screenHeight, inTopZone, inBottomZone);
        }
        return block;
    }

    private static boolean launcherEnabled() {
        ModuleConfig cfg = HookRuntime.config;
        return cfg != null && cfg.launcherBottom;
    }

    private static void openStream(long key, long now) {
        synchronized (LOCK) {
            // Expired slots are freed first so they can be reused by this stream.
            expunge(now);
            for (int i = 0; i < MAX_STREAMS; i++) {
                if (USED[i] == 0) {
                    KEYS[i] = key;
                    STARTED_AT[i] = now;
                    USED[i] = 1;
                    break;
                }
            }
            blockedCount = countUsed();
        }
    }

    /**
     * Callers must already hold LOCK.
     */
    private static boolean isOpen(long key, long now) {
        expunge(now);
        for (int i = 0; i < MAX_STREAMS; i++) {
            if (USED[i] == 1 && KEYS[i] == key) {
                return true;
            }
        }
        return false;
    }

    private static void closeStream(long key) {
        for (int i = 0; i < MAX_STREAMS; i++) {
            // Only the first matching slot is freed.
            if (USED[i] == 1 && KEYS[i] == key) {
                USED[i] = 0;
                break;
            }
        }
        blockedCount = countUsed();
    }

    private static void expunge(long now) {
        for (int i = 0; i < MAX_STREAMS; i++) {
            // A slot older than 5000 ms is freed even if its UP never arrived, so a lost UP cannot
            // block forever.
            if (USED[i] == 1 && now - STARTED_AT[i] > STREAM_TTL_MS) {
                USED[i] = 0;
            }
        }
        blockedCount = countUsed();
    }

    private static int countUsed() {
        int n = 0;
        for (int i = 0; i < MAX_STREAMS; ++i) {
            if (USED[i] == 1) n++;
        }
        return n;
    }

    private static void blockLog(int kind, float rawY, int screenHeight,
                                 boolean inTopZone, boolean inBottomZone) {
        long now = SystemClock.uptimeMillis();
        // Logging is limited to at most one line every 2 s; blocks that happen in between are not
        // logged.
        if (now - lastBlockLogAt < BLOCK_LOG_INTERVAL_MS) {
            return;
        }
        lastBlockLogAt = now;
        try {
            Xlog.step("BLOCK " + kindName(kind)
                    + " rawY=" + (int) rawY + "/" + screenHeight
                    + " inTopZone=" + inTopZone
                    + " inBottomZone=" + inBottomZone
                    + " fg=" + HookRuntime.fgPackage
                    + " mask=" + HookRuntime.fgMask);
        } catch (Throwable ignore) {
        }
    }

    private static String kindName(int kind) {
        if (kind == KIND_SHADE) return "SHADE";
        if (kind == KIND_LAUNCHER) return "LAUNCHER";
        return "EDGE";
    }

    static boolean shouldBlockBackInvocation(Object callback) {
        try {
            int mask = HookRuntime.fgMask;
            if (mask == 0) {
                return false;
            }
            // The outer handler instance is read through either synthetic outer-reference field
            // name. If neither is found, the method returns false and the invocation is allowed.
            Object impl = Reflect.fieldValue(callback, "this$0", "this$0$");
            if (impl == null) {
                return false;
            }
            Class<?> implCls = impl.getClass();
            // If the left-edge field is missing, the value defaults to false and the gesture is
            // treated as right-edge. For example, with mask 1 (left only), a left gesture is
            // blocked and a right gesture is not.
            boolean isLeft = Reflect.booleanField(
                    impl, Reflect.field(implCls, "mIsOnLeftEdge", "mOnLeftEdge"), false);
            boolean block = isLeft
                    ? (mask & RuleSet.MASK_LEFT) != 0
                    : (mask & RuleSet.MASK_RIGHT) != 0;
            Xlog.debug("backInvoked: left=" + isLeft + " block=" + block
                    + " fg=" + HookRuntime.fgPackage);
            return block;
        } catch (Throwable t) {
            // Any failure is logged and the back invocation is allowed.
            Xlog.step("backInvoked check failed: " + t);
            return false;
        }
    }

}
