/*
 * Logging front end used across the module. Every call goes through print, which first mirrors a
 * one-line text form to the optional registered Sink and then writes to logcat under TAG. Each
 * step has its own catch-all block, so a failing sink or logcat write never reaches the caller,
 * and a sink failure does not stop the logcat write.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import android.util.Log;

/**
 * 统一日志门面。
 *
 * <p>除了写 logcat，还可通过 {@link Sink} 把 {@code (level,msg)} 镜像到别处；
 * 未注册时镜像为 no-op。
 */
public final class Logx {

    /** 可选的镜像落点；未设置时镜像为 no-op。 */
    public interface Sink {
        /**
         * line is the message plus " :: SimpleClassName: message" when a throwable was passed; the
         * full stack trace goes only to logcat.
         */
        void onLog(int level, String line);
    }

    public static final String TAG = "EdgeGestureGuard";

    /** 镜像落点：未注册时为 no-op。 */
    public static volatile Sink sink;

    private Logx() {}

    public static void i(String msg) {
        print(Log.INFO, msg, null);
    }

    public static void w(String msg) {
        print(Log.WARN, msg, null);
    }

    public static void w(String msg, Throwable t) {
        print(Log.WARN, msg, t);
    }

    public static void e(String msg) {
        print(Log.ERROR, msg, null);
    }

    public static void e(String msg, Throwable t) {
        print(Log.ERROR, msg, t);
    }

    private static void print(int level, String msg, Throwable t) {
        try {
            // The volatile field is read once, and both the check and the call go through the
            // local, so a concurrent clear cannot cause a null call.
            Sink s = sink;
            if (s != null) {
                // For example, w("push failed", ioe) mirrors "push failed :: IOException:
                // <message>", with no stack trace.
                String line =
                        msg
                                + (t == null
                                        ? ""
                                        : (" :: "
                                                + t.getClass().getSimpleName()
                                                + ": "
                                                + t.getMessage()));
                s.onLog(level, line);
            }
        } catch (Throwable ignore) {
            // 日志本身绝不能抛
        }
        try {
            if (t == null) {
                // A null msg is logged as the text "null", so println always gets a non-null
                // message.
                Log.println(level, TAG, msg == null ? "null" : msg);
            } else {
                Log.println(level, TAG, (msg == null ? "null" : msg) + " :: " + Log.getStackTraceString(t));
            }
        } catch (Throwable ignore) {
        }
    }
}
