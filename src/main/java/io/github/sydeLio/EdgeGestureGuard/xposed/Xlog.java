/*
 * Forwards log lines to the shared Logx log and to the Xposed bridge log, with the bridge copy
 * prefixed by the module tag.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import de.robv.android.xposed.XposedBridge;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

/**
 * 宿主日志适配层: 同时写到共享 {@link Logx} 和 {@link XposedBridge#log(String)}。
 */
final class Xlog {

    private Xlog() {}

    /** 写到两层日志。 */
    static void step(String msg) {
        Logx.i(msg);
        bridge(msg);
    }

    /** 调试日志当前不输出。 */
    static void debug(String msg) {
    }

    private static void bridge(String msg) {
        // Failures from the bridge are swallowed, so step never throws from this side.
        try {
            XposedBridge.log("[EdgeGestureGuard] " + msg);
        } catch (Throwable ignored) {}
    }
}
