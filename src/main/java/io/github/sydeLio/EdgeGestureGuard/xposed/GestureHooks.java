/*
 * Installs the System UI hooks that let the module swallow edge-back, input-channel and shade
 * touches, then writes a summary of what got attached into the shared StatusReport. install probes
 * for the edge handler class and binds EdgeMetrics to it. It then runs the legacy touch-entry
 * installer, the onInputEvent installer, and the back-invocation, status bar and shade installers
 * in turn; each one reports a hook count, and a thrown error is caught and logged. The hook
 * callbacks leave the block decision to HookLogic, and when it says block they skip the original
 * method. The HOOKED set is shared by both edge installers, so a method already hooked under the
 * same key prefix is not hooked again.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.view.InputEvent;
import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 注册 System UI 手势拦截 Hook：旧架构 onMotionEvent、新架构 InputEventReceiver#onInputEvent，
 * 以及返回触发、状态栏、通知栏下拉相关的 Hook，并汇总挂载状态。
 */
final class GestureHooks {

    private static final int ROLE_EDGE = 1;
    private static final int ROLE_BOTTOM = 2;

    /** 已挂钩集合：key = 前缀 + 方法签名，避免重复 hook。 */
    private static final Set<String> HOOKED = new HashSet<>();

    /** 新架构各候选类的挂载数量摘要（写入 edgeTarget）。 */
    private static volatile String modernDetail = "";

    private GestureHooks() {
    }

    /**
     * Each installer sits behind its own try/catch or a helper that returns 0 on failure, so one
     * missing class does not stop the later installers. edgeHandlerCls may stay null: the legacy
     * path then reports 0, and BackInvocationGuard still receives the null.
     */
    static void install(final ClassLoader classLoader) {
        StatusReport status = HookRuntime.status;
        status.moduleVersion = "1.9.0";

        Class<?> edgeHandlerCls = null;
        try {
            edgeHandlerCls = Probe.findEdgeHandler(classLoader);
        } catch (Throwable t) {
            Logx.e("probe edge handler failed", t);
        }

        // EdgeMetrics is bound only when the probe found a class, and its summary is read right
        // after binding so the report reflects that class.
        if (edgeHandlerCls != null) {
            try {
                EdgeMetrics.bind(edgeHandlerCls);
                status.edgeMetrics = EdgeMetrics.summary();
            } catch (Throwable t) {
                Logx.w("EdgeMetrics.bind failed", t);
            }
        }

        int legacyCount = installLegacyEdge(edgeHandlerCls);
        // This call must come before the target text is built below, because it is what fills
        // modernDetail.
        int modernCount = installModernBackGesture(classLoader, edgeHandlerCls);

        int backCallbackHooks = 0;
        try {
            backCallbackHooks = BackInvocationGuard.install(edgeHandlerCls);
        } catch (Throwable t) {
            Xlog.step("BackInvocationGuard.install failed: " + t);
        }

        int statusBarHooks = 0;
        try {
            statusBarHooks = StatusBarHider.install(classLoader);
        } catch (Throwable t) {
            Logx.e("StatusBarHider.install failed", t);
        }

        int shadeHooks = 0;
        try {
            shadeHooks = ShadeHooks.install(classLoader, status);
        } catch (Throwable t) {
            Logx.e("ShadeHooks.install failed", t);
            Xlog.step("ShadeHooks.install FAILED: " + t);
        }

        // Raw counts are published on HookRuntime so other code can read them without parsing the
        // status text.
        HookRuntime.legacyHooks = legacyCount;
        HookRuntime.modernHooks = modernCount;

        // Only the two edge paths decide edgeHooked; back-callback, status bar and shade counts do
        // not. For example, legacy 0 and modern 2 gives true, while legacy 0, modern 0 and shade 3
        // gives false.
        status.edgeHooked = legacyCount > 0 || modernCount > 0;
        StringBuilder target = new StringBuilder();
        target.append("旧架构 onMotionEvent: ").append(legacyCount).append(" 个入口");
        if (edgeHandlerCls != null) {
            target.append(" (").append(edgeHandlerCls.getSimpleName()).append(")");
        }
        target.append("\n新架构 InputEventReceiver: ").append(modernCount).append(" 个入口");
        target.append("\n返回触发拦截 (onBackInvoked): ").append(backCallbackHooks).append(" 个入口");
        target.append("\n通知栏下拉 (shade 触摸链): ").append(shadeHooks).append(" 个入口");
        // modernDetail stays empty when no back-gesture implementation was found, when the modern
        // path threw, or when no candidates were collected, so the candidate line is left out.
        if (modernDetail.length() > 0) {
            target.append("\n候选: ").append(modernDetail);
        }
        status.edgeTarget = target.toString();

        if (!status.edgeHooked) {
            Logx.e("左右返回 Hook 未挂载：旧/新两种入口都没找到。请把 probe: / edge handler methods 日志行贴出来，可据此补充候选名。");
        }

        // 底部上滑由桌面进程拦截，这里只根据开关汇报状态
        ModuleConfig cfg = HookRuntime.config;
        // No hook is placed here for the bottom edge; the reported state comes only from the
        // config flag, and a null config counts as off ("unsupported").
        boolean bottomEnabled = cfg != null && cfg.launcherBottom;
        status.bottomState = bottomEnabled ? StatusReport.BOTTOM_ATTACHED : StatusReport.BOTTOM_UNSUPPORTED;
        status.bottomTarget = bottomEnabled
                ? "底部上滑由桌面进程拦截（已开启，需 LSPosed 作用域含桌面）"
                : "底部上滑由桌面进程执行：在 LSPosed 作用域勾选桌面并打开此开关后生效";

        // 挂载完成后写一次诊断
        try {
            // Diagnostics are written only after every installer has run, so they see the final
            // status fields.
            Diag.write(Ctx.any());
        } catch (Throwable t) {
            Logx.w("diag after install failed", t);
        }

        Xlog.step("hooks installed: edge=" + status.edgeHooked
                + ", legacy=" + legacyCount
                + ", modern=" + modernCount
                + ", backCallback=" + backCallbackHooks
                + ", shade=" + status.shadeState + "(" + shadeHooks + ")"
                + ", statusbar=" + statusBarHooks
                + ", bottom=" + status.bottomState
                + ", zones[" + HookRuntime.config.describe() + "]");
        Logx.i("hook install finished: edge=" + status.edgeHooked
                + " (legacy=" + legacyCount + ", modern=" + modernCount + ") bottom="
                + status.bottomState);
    }

    // ===== 旧架构 onMotionEvent(MotionEvent) =====

    /** 旧架构: 把边缘处理类上的触摸入口方法全部挂上拦截。 */
    private static int installLegacyEdge(Class<?> edgeHandlerCls) {
        // Null means the probe found nothing or threw, so there is nothing to hook on the legacy
        // path.
        if (edgeHandlerCls == null) {
            return 0;
        }
        try {
            int edge = hookTouchEntries(edgeHandlerCls);
            Logx.i("legacy edge hooks on " + edgeHandlerCls.getName() + ": " + edge);
            return edge;
        } catch (Throwable t) {
            Logx.e("legacy edge hook failed", t);
            return 0;
        }
    }

    // ===== 新架构 InputChannel =====

    /**
     * 新架构: 找到返回手势实现类后，hook InputChannelCompat$InputEventReceiver
     * 的内部类（匿名子类）的 onInputEvent(InputEvent)。
     */
    private static int installModernBackGesture(ClassLoader classLoader, Class<?> edgeHandlerCls) {
        try {
            // edgeHandlerCls is passed as a hint to the probe and may be null.
            Class<?> implCls = Probe.findBackGestureImpl(classLoader, edgeHandlerCls);
            if (implCls == null) {
                Logx.i("no DisplayBackGestureHandlerImpl (旧架构或类名不同)");
                return 0;
            }
            Logx.i("modern back-gesture impl: " + implCls.getName()
                    + ", declaredClasses=" + describeDeclaredClasses(implCls));

            StringBuilder detail = new StringBuilder();
            int total = 0;
            // Each candidate class is hooked separately. The detail string collects
            // "SimpleName=count" pairs separated by spaces, and trim() removes the trailing space.
            for (Class<?> candidate : inputReceiverCandidates(classLoader, implCls)) {
                int cnt = hookInputEventReceivers(candidate);
                total += cnt;
                detail.append(candidate.getSimpleName()).append('=').append(cnt).append(' ');
            }
            modernDetail = detail.toString().trim();
            Logx.i("modern back-gesture input hooks: " + total + " (" + modernDetail + ")");
            return total;
        } catch (Throwable t) {
            Logx.e("modern back gesture hook failed", t);
            return 0;
        }
    }

    /**
     * 收集所有可能承载 onInputEvent 的类：
     * 1) 匿名类 InputEventReceiver$1；
     * 2) InputEventReceiver 的其它声明内部类中带 val$listener 字段的。
     */
    static List<Class<?>> inputReceiverCandidates(ClassLoader cl, Class<?> backGestureImpl) {
        // Candidates are ordered with the directly loaded $1 class first. getDeclaredClasses does
        // not list anonymous classes, so that class is reachable only by loading it by name.
        List<Class<?>> out = new ArrayList<>();
        // 1) 直接按已知命名加载
        Class<?> anon = Reflect.load(cl, "com.android.systemui.shared.system.InputChannelCompat$InputEventReceiver$1");
        if (anon != null) {
            out.add(anon);
        }
        // 2) 扫描 InputEventReceiver 所有声明内部类
        Class<?> receiver = Reflect.load(cl, "com.android.systemui.shared.system.InputChannelCompat$InputEventReceiver");
        if (receiver != null) {
            try {
                for (Class<?> inner : receiver.getDeclaredClasses()) {
                    // The contains check keeps a class that is already in the list from being
                    // added twice.
                    if (inner == null || out.contains(inner)) {
                        continue;
                    }
                    // 需要有外层 listener 字段（val$listener）
                    if (Reflect.field(inner, "val$listener") != null) {
                        out.add(inner);
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return out;
    }

    private static int hookInputEventReceivers(Class<?> inputReceiverCls) {
        int total = 0;
        Method[] methods;
        try {
            // getDeclaredMethods covers only methods declared on this class, not inherited ones,
            // so the hook lands on the subclass override.
            methods = inputReceiverCls.getDeclaredMethods();
        } catch (Throwable t) {
            return 0;
        }
        // Every overload named onInputEvent is hooked as long as at least one parameter is an
        // InputEvent or a subtype of it.
        for (Method method : methods) {
            if (!"onInputEvent".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            boolean hasInputEventParam = false;
            for (Class<?> p : params) {
                if (InputEvent.class.isAssignableFrom(p)) {
                    hasInputEventParam = true;
                    break;
                }
            }
            if (!hasInputEventParam) {
                continue;
            }
            String sig = Reflect.signature(method);
            // The "IN|" prefix keeps these keys apart from the legacy "1|" keys in the shared
            // HOOKED set.
            String key = "IN|" + sig;
            if (HOOKED.contains(key)) {
                continue;
            }
            try {
                method.setAccessible(true);
                XposedBridge.hookMethod(method, new InputEventHook(sig));
                // The key is recorded only after hookMethod succeeds, so a method whose hook threw
                // is not marked and can be tried again on a later call.
                HOOKED.add(key);
                total++;
                Logx.i("hooked [EDGE-INPUT] " + sig + " returns " + method.getReturnType().getSimpleName());
            } catch (Throwable t) {
                Logx.w("hook failed: " + sig, t);
            }
        }
        return total;
    }

    // ===== 通用工具 =====

    private static String describeDeclaredClasses(Class<?> cls) {
        // Builds a log-only list such as "[A, B]" of declared class simple names; any reflection
        // failure yields "?".
        try {
            StringBuilder sb = new StringBuilder("[");
            Class<?>[] declared = cls.getDeclaredClasses();
            for (int i = 0; i < declared.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(declared[i].getSimpleName());
            }
            sb.append(']');
            return sb.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 旧架构: hook 边缘处理类上的全部触摸入口方法。 */
    private static int hookTouchEntries(Class<?> cls) {
        // Reflect.touchEntryMethods picks which methods count as touch entries. Each selected
        // method gets its own TouchHook, keyed with the "1|" prefix.
        List<Method> methods = Reflect.touchEntryMethods(cls);
        Logx.i("edge candidates on " + cls.getSimpleName() + ": " + methods.size());
        int total = 0;
        for (Method method : methods) {
            String sig = Reflect.signature(method);
            String key = "1|" + sig;
            if (HOOKED.contains(key)) {
                continue;
            }
            try {
                method.setAccessible(true);
                XposedBridge.hookMethod(method, new TouchHook(sig));
                HOOKED.add(key);
                total++;
                Logx.i("hooked [EDGE] " + sig + " returns " + method.getReturnType().getSimpleName());
            } catch (Throwable t) {
                Logx.w("hook failed: " + sig, t);
            }
        }
        return total;
    }

    /** 旧架构 onMotionEvent(MotionEvent) 的 Hook 回调。 */
    private static final class TouchHook extends XC_MethodHook {
        /**
         * The signature is kept only to identify the method in the failure log.
         */
        private final String signature;

        TouchHook(String signature) {
            this.signature = signature;
        }

        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            try {
                MotionEvent event = extractMotionEvent(param.args);
                if (event == null) {
                    return;
                }
                // When HookLogic says block, consumeEvent sets a result so the original method is
                // skipped. Otherwise no result is set and the original runs untouched.
                if (HookLogic.onEdgeTouch(param.thisObject, event)) {
                    consumeEvent(param);
                }
            } catch (Throwable t) {
                // Any exception here leaves the result unset, so the original method runs
                // normally.
                Logx.w("hook callback failed: " + signature + " (放行原逻辑)", t);
            }
        }
    }

    /**
     * 新架构：Hook InputEventReceiver 内部类的 onInputEvent。
     * 拦截时必须通过 finishInputEvent 把事件交还输入通道，否则输入通道会阻塞；
     * 无法 finish 时放弃本次拦截。
     */
    private static final class InputEventHook extends XC_MethodHook {
        private final String signature;

        InputEventHook(String signature) {
            this.signature = signature;
        }

        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            try {
                InputEvent ev = extractInputEvent(param.args);
                // Null and non-motion events, such as key events, pass straight through.
                if (!(ev instanceof MotionEvent)) {
                    return;
                }
                // 只处理返回手势监听器自己的事件，其它输入监听器直接放行
                Object listener = Reflect.fieldValue(param.thisObject, "val$listener");
                if (!isBackGestureListener(listener)) {
                    return;
                }
                MotionEvent me = (MotionEvent) ev;
                // The gesture-monitor variant works out the left or right side from the event's x
                // coordinate instead of EdgeMetrics.
                if (!HookLogic.onEdgeTouchFromGestureMonitor(param.thisObject, me)) {
                    return;
                }
                // The original method is skipped only when InputSink.finish reports success,
                // because an event that is neither delivered nor finished would block the input
                // channel.
                boolean handled = InputSink.finish(param.thisObject, ev, true);
                if (handled) {
                    param.setResult(null);
                    Xlog.debug("consumed input event (action=" + me.getActionMasked() + ")");
                } else {
                    // 无法 finish → 放弃本次屏蔽，不让事件卡在输入通道
                    HookLogic.abortStream(me);
                    Xlog.step("finishInputEvent UNAVAILABLE -> allow gesture");
                    Logx.w("finishInputEvent 不可用，已放弃本次屏蔽（避免输入通道阻塞）");
                }
            } catch (Throwable t) {
                Logx.w("input hook callback failed: " + signature + " (放行原逻辑)", t);
            }
        }
    }

    /** 以监听器对象的类名判定是否为系统返回手势监听器。 */
    private static boolean isBackGestureListener(Object listener) {
        if (listener == null) {
            return false;
        }
        try {
            String name = listener.getClass().getName();
            // All four names contain "BackGestureHandler", so any listener class whose name
            // contains that substring matches.
            return name.contains("DisplayBackGestureHandlerImpl")
                    || name.contains("EdgeBackGestureHandler")
                    || name.contains("BackGestureHandlerImpl")
                    || name.contains("BackGestureHandler");
        } catch (Throwable t) {
            return false;
        }
    }

    /** 从 hook 参数里取出 MotionEvent（不依赖参数下标，按类型找）。 */
    private static MotionEvent extractMotionEvent(Object[] args) {
        if (args == null) {
            return null;
        }
        // Matching is by type, not by position; if several arguments are MotionEvents, the first
        // one wins.
        for (Object arg : args) {
            if (arg instanceof MotionEvent) {
                return (MotionEvent) arg;
            }
        }
        return null;
    }

    /**
     * Same type-based search as extractMotionEvent, but any InputEvent subtype is accepted; the
     * caller filters for MotionEvent afterwards.
     */
    private static InputEvent extractInputEvent(Object[] args) {
        if (args == null) {
            return null;
        }
        for (Object arg : args) {
            if (arg instanceof InputEvent) {
                return (InputEvent) arg;
            }
        }
        return null;
    }

    /**
     * 消费事件：跳过原方法。void / 引用类型返回 null，boolean 返回 true，数值类型返回 1。
     */
    private static void consumeEvent(XC_MethodHook.MethodHookParam param) {
        try {
            // param.method can be a constructor, which is not a Method; that case is treated as
            // void and gets a null result.
            Class<?> returnType = (param.method instanceof Method)
                    ? ((Method) param.method).getReturnType()
                    : void.class;
            // The result is picked from the declared return type. A boolean method gets TRUE, an
            // int method gets 1, a long method gets 1L, and a method returning any other reference
            // type gets null.
            if (returnType == void.class || returnType == Void.class) {
                param.setResult(null);
            } else if (returnType == boolean.class || returnType == Boolean.class) {
                param.setResult(Boolean.TRUE);
            } else if (returnType == int.class || returnType == Integer.class) {
                param.setResult(1);
            } else if (returnType == long.class || returnType == Long.class) {
                param.setResult(1L);
            } else if (returnType == float.class || returnType == Float.class) {
                param.setResult(1F);
            } else if (returnType == double.class || returnType == Double.class) {
                param.setResult(1D);
            } else {
                param.setResult(null);
            }
        } catch (Throwable t) {
            // A failure is only logged, not rethrown.
            Logx.w("setResult failed", t);
        }
    }
}
