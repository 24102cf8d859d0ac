/*
 * Installs Xposed hooks in the launcher process on two kinds of entry points: onInputEvent
 * overloads of receiver classes supplied by Targets, and touch methods of launcher touch classes
 * and their directly nested classes. Each hook takes the first MotionEvent from the call and asks
 * HookLogic.onLauncherBottomTouch whether to block it. If so, it finishes the event as handled and
 * skips the original method, or aborts the gesture stream when finish fails. The HOOKED set keeps
 * repeated install calls from hooking a signature twice. install reports the hook count with
 * recent log lines back to the app through a content provider update.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 策略 B：在 Launcher 进程内拦截底部手势。
 *
 * <p>挂两类入口：InputChannelCompat receiver 的 onInputEvent，以及 launcher 触摸类
 * （含其内部类）的触摸方法。命中 {@link HookLogic#onLauncherBottomTouch} 时，
 * 用 finishInputEvent(ev, true) 结束事件并吞掉本次调用；拿不到 finishInputEvent 时
 * 中止当前手势流并告警一次。
 */
final class LauncherBottomHooks {
    /** listener 类名只记录一次。 */
    private static volatile boolean loggedListener;
    /**
     * Set on the first missing-finishInputEvent warning and shared by both hook kinds, so later
     * occurrences stay silent for the life of the process.
     */
    private static volatile boolean warnedNoFinish;

    /** 已挂签名去重。 */
    private static final Set<String> HOOKED = new HashSet<String>();

    private LauncherBottomHooks() {}

    /**
     * 挂 InputChannelCompat receiver 的 onInputEvent 与 launcher 触摸类的触摸入口。
     * @return 已挂入口数量（0 表示本 ROM 底部手势入口不可用）
     */
    static int install(ClassLoader cl) {
        // Each stage has its own try block, so a failure while hooking receivers still lets the
        // touch classes be hooked.
        int hooked = 0;
        try {
            List<Class<?>> receivers = Targets.loadInputChannelReceivers(cl);
            if (receivers.isEmpty()) {
                Logx.w("[LAUNCHER] 未找到 InputChannelCompat receiver：本 ROM 的底部手势入口可能不同，策略 B 大概率不可用（会退回只挂 TIS listener）");
            }
            for (Class<?> r : receivers) hooked += hookReceiverClass(r);
        } catch (Throwable t) { Logx.e("[LAUNCHER] hook receivers failed", t); }
        try {
            List<Class<?>> services = Targets.loadAll(cl, Targets.LAUNCHER_TOUCH_CLASSES);
            // Nested classes go into a separate copy so the list being iterated is not modified,
            // and the contains check skips a nested class already named in the target list. Only
            // one level of nesting is added.
            List<Class<?>> query = new ArrayList<Class<?>>(services);
            for (Class<?> service : services) {
                try {
                    for (Class<?> inner : service.getDeclaredClasses()) {
                        if (inner != null && !query.contains(inner)) query.add(inner);
                    }
                } catch (Throwable ignored) {}
            }
            for (Class<?> c : query) hooked += hookListenerClass(c);
        } catch (Throwable t) { Logx.e("[LAUNCHER] hook services failed", t); }
        if (hooked == 0) {
            Logx.w("[LAUNCHER] 未挂载任何底部手势入口（类名可能与本 ROM 不同）。此功能按设计等于关闭；请把 logcat 里 [LAUNCHER] 行贴出来补候选名。");
        } else {
            Logx.i("[LAUNCHER] 底部手势入口已挂载: " + hooked + " 个");
        }
        // Runs even when nothing was hooked, so the app also learns of a count of zero.
        reportToApp(hooked, 0);
        return hooked;
    }

    /**
     * 把挂载结果与最近日志写回 App 的 {@link ModuleContract#RULES_URI}
     * （launcher_status / launcher_diag 两个键）。拿不到 context 时每 600ms 重试，最多 12 次。
     * @param hooked 已挂入口数量；attempt 当前重试次数（0 起）。
     */
    private static void reportToApp(final int hooked, final int attempt) {
        try {
            Context ctx = Ctx.appContext(); // null 时延迟重试
            // Attempts 0 to 11 each schedule one more try 600 ms later on the main looper. Attempt
            // 12 returns without rescheduling, so reporting gives up after 13 tries spanning about
            // 7.2 seconds.
            if (ctx == null) {
                if (attempt < 12) {
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                public void run() { reportToApp(hooked, attempt + 1); }
                            }, 600L);
                }
                return;
            }
            ContentValues cv = new ContentValues();
            // 状态串带版本+时间戳
            cv.put(ModuleContract.COLUMN_LAUNCHER_STATUS, "hooks=" + hooked
                    + ",v=" + HookRuntime.status.moduleVersion + ",ts=" + System.currentTimeMillis());
            StringBuilder sb = new StringBuilder();
            for (String line : HookRuntime.diagSnapshot(80)) sb.append(line).append('\n');
            if (sb.length() == 0) sb.append("(桌面进程没有采集到日志)");
            cv.put(ModuleContract.COLUMN_LAUNCHER_DIAG, sb.toString());
            // Update with no selection; the returned row count is only logged.
            int rows = ctx.getContentResolver().update(ModuleContract.RULES_URI, cv, null, null);
            Xlog.step("[LAUNCHER] 已回报给 App: hooks=" + hooked + " rows=" + rows);
        } catch (Throwable t) {
            // 回报失败不影响拦截。
            Xlog.step("[LAUNCHER] 回报失败（不影响拦截）: " + t);
        }
    }

    /** 挂 receiver 类里带 InputEvent 参数的 onInputEvent。 */
    private static int hookReceiverClass(Class<?> receiverClass) {
        Method[] methods;
        try { methods = receiverClass.getDeclaredMethods(); }
        catch (Throwable t) { return 0; }
        int hooked = 0;
        for (Method m : methods) {
            // 只挂参数里有 InputEvent 的 onInputEvent 重载。
            if (!"onInputEvent".equals(m.getName())) continue;
            boolean takesInput = false;
            for (Class<?> p : m.getParameterTypes()) {
                // Any parameter of type InputEvent or a subclass such as MotionEvent qualifies the
                // overload.
                if (InputEvent.class.isAssignableFrom(p)) { takesInput = true; break; }
            }
            if (!takesInput) continue;
            String sig = Reflect.signature(m);
            // Receiver and listener keys use different prefixes, so the two sets of signatures are
            // tracked separately.
            String key = "LAUNCHER-RCVR|" + sig;
            if (HOOKED.contains(key)) continue;
            try {
                m.setAccessible(true);
                XposedBridge.hookMethod(m, new LauncherReceiverHook(sig));
                // The key is recorded only after hookMethod succeeds, so a failed hook is tried
                // again on the next install call.
                HOOKED.add(key); hooked++;
                Logx.i("hooked [LAUNCHER-RCVR] " + sig + " returns " + m.getReturnType().getSimpleName());
            } catch (Throwable t) { Logx.w("hook failed: " + sig, t); }
        }
        return hooked;
    }

    /** 挂 launcher 触摸类的触摸方法（兜底点）。 */
    private static int hookListenerClass(Class<?> gestureClass) {
        List<Targets.TouchMethod> found;
        try { found = Targets.collectTouchMethods(gestureClass, Targets.LAUNCHER_TOUCH_METHODS); }
        catch (Throwable t) { return 0; }
        int hooked = 0;
        for (Targets.TouchMethod tm : found) {
            String sig = tm.signature();
            String key = "LAUNCHER|" + sig;
            if (HOOKED.contains(key)) continue;
            try {
                XposedBridge.hookMethod(tm.method, new LauncherListenerHook(sig));
                HOOKED.add(key); hooked++;
                Logx.i("hooked [LAUNCHER] " + sig + " returns " + tm.method.getReturnType().getSimpleName());
            } catch (Throwable t) { Logx.w("hook failed: " + sig, t); }
        }
        return hooked;
    }

    // ---- 辅助 ----

    private static boolean isLauncherListener(Object listener) {
        if (listener == null) return false;
        try {
            String n = listener.getClass().getName();
            // Logs the class of the first listener seen, matching or not, and never again.
            if (!loggedListener) { loggedListener = true; Logx.i("[LAUNCHER] gesture receiver listener = " + n); }
            // A case-sensitive substring test on the fully qualified class name; a null listener
            // or any reflection failure counts as no match.
            return n.contains("quickstep") || n.contains("launcher3") || n.contains("Launcher");
        } catch (Throwable t) { return false; }
    }

    private static void warnNoFinish() {
        if (warnedNoFinish) return;
        warnedNoFinish = true;
        Logx.w("[LAUNCHER] 本次入口拿不到 finishInputEvent（多为 listener），已放弃消费事件。若上面没有 [LAUNCHER-RCVR] 挂载行，说明本 ROM 的底部手势只能靠作用域外的方案。");
    }

    /** 从参数里取出第一个 InputEvent。 */
    private static InputEvent extractInputEvent(Object[] args) {
        if (args == null) return null;
        for (Object a : args) if (a instanceof InputEvent) return (InputEvent) a;
        return null;
    }

    /**
     * receiver.onInputEvent 钩：只处理 launcher listener 的 MotionEvent；
     * finish 成功后吞掉本次调用。
     */
    private static final class LauncherReceiverHook extends XC_MethodHook {
        private final String sig;

        LauncherReceiverHook(String sig) { this.sig = sig; }

        @Override protected void beforeHookedMethod(MethodHookParam p) {
            try {
                InputEvent ev = extractInputEvent(p.args);
                if (!(ev instanceof MotionEvent)) return; // 非触摸事件：放行
                // 只认 launcher 的 listener（val$listener），其它 receiver 跳过
                Object listener = Reflect.fieldValue(p.thisObject, "val$listener");
                if (!isLauncherListener(listener)) return;

                MotionEvent mev = (MotionEvent) ev;
                if (!HookLogic.onLauncherBottomTouch(p.thisObject, mev)) return;

                // CONSUME：以 handled=true 结束事件并吞掉本次调用。
                if (InputSink.finish(p.thisObject, ev, true)) {
                    InputSink.consumeReturn(p);
                    Xlog.debug("[LAUNCHER] consumed bottom gesture via receiver (action=" + mev.getActionMasked() + ")");
                } else {
                    // finish 拿不到：中止当前手势流并告警一次。
                    HookLogic.abortStream(mev);
                    warnNoFinish();
                }
            } catch (Throwable t) {
                // The parameter is left untouched on any exception, so the original method runs
                // normally.
                Logx.w("[LAUNCHER-RCVR] callback failed: " + sig + " (放行原逻辑)", t);
            }
        }
    }

    /** 兜底钩：挂在 launcher 触摸方法上，处理方式同 receiver 钩。 */
    private static final class LauncherListenerHook extends XC_MethodHook {
        private final String sig;

        LauncherListenerHook(String sig) { this.sig = sig; }

        @Override protected void beforeHookedMethod(MethodHookParam p) {
            try {
                InputEvent ev = extractInputEvent(p.args);
                // Unlike the receiver hook there is no listener check: every MotionEvent reaching
                // these methods goes to HookLogic.
                if (!(ev instanceof MotionEvent)) return;
                MotionEvent mev = (MotionEvent) ev;
                if (!HookLogic.onLauncherBottomTouch(p.thisObject, mev)) return;

                // thisObject is the touch-class instance here, so finish succeeds only if that
                // class or a superclass declares finishInputEvent; otherwise the stream is
                // aborted.
                if (InputSink.finish(p.thisObject, ev, true)) {
                    InputSink.consumeReturn(p);
                } else {
                    HookLogic.abortStream(mev);
                    warnNoFinish();
                }
            } catch (Throwable t) {
                Logx.w("[LAUNCHER] callback failed: " + sig + " (放行原逻辑)", t);
            }
        }
    }
}
