/*
 * Hooks the touch entry methods of SystemUI's status bar and notification shade views, so that a
 * pull-down from the top zone is swallowed in an app whose rule blocks the top shade. The decision
 * is HookLogic.gateShadeTouch's; the rest of a gesture whose DOWN was blocked but found no ledger
 * slot is still swallowed through shouldBlockCurrentDown. When the result can't be set, the stream
 * is aborted so the gesture goes on as usual.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** 通知栏下拉拦截：挂状态栏 / 通知栏视图的触摸入口。 */
final class ShadeHooks {

    /** 状态栏与通知栏视图候选类。 */
    private static final String[] SHADE_CLASSES = {
        "com.android.systemui.statusbar.phone.PhoneStatusBarView",
        "com.android.systemui.shade.NotificationShadeWindowView",
        "com.android.systemui.statusbar.phone.NotificationShadeWindowView",
    };

    /** 已挂钩集合：key = "SHADE|" + 方法签名。 */
    private static final Set<String> HOOKED = new HashSet<>();

    private ShadeHooks() {}

    static int install(ClassLoader cl, StatusReport status) {
        int total = 0;
        StringBuilder target = new StringBuilder();
        for (Class<?> cls : Targets.loadAll(cl, SHADE_CLASSES)) {
            int n = 0;
            for (Method m : Reflect.touchEntryMethods(cls)) {
                String sig = Reflect.signature(m);
                String key = "SHADE|" + sig;
                if (HOOKED.contains(key)) continue;
                try {
                    XposedBridge.hookMethod(m, new ShadeTouchHook(sig));
                    HOOKED.add(key);
                    n++;
                    Logx.i("hooked [SHADE] " + sig + " returns " + m.getReturnType().getSimpleName());
                } catch (Throwable t) {
                    Logx.w("hook failed: " + sig, t);
                }
            }
            total += n;
            target.append(cls.getSimpleName()).append('=').append(n).append(' ');
        }
        status.shadeState = total > 0 ? StatusReport.SHADE_ATTACHED : StatusReport.SHADE_UNSUPPORTED;
        status.shadeTarget = target.toString().trim();
        Xlog.step("shade hooks: " + total + " (" + status.shadeTarget + ")");
        return total;
    }

    /** 通知栏已展开时不拦截，用户要能把它收起来。 */
    private static boolean shadeExpanded(Object view) {
        return Reflect.booleanField(view, Reflect.field(view == null ? null : view.getClass(),
                "mPanelExpanded", "mExpanded"), false);
    }

    private static final class ShadeTouchHook extends XC_MethodHook {
        private final String signature;

        ShadeTouchHook(String signature) {
            this.signature = signature;
        }

        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            MotionEvent event = null;
            try {
                for (Object arg : param.args) {
                    if (arg instanceof MotionEvent) { event = (MotionEvent) arg; break; }
                }
                if (event == null) return;
                boolean skipShade = shadeExpanded(param.thisObject);
                boolean block = HookLogic.gateShadeTouch(param.thisObject, event, skipShade)
                        || (!skipShade && event.getActionMasked() != MotionEvent.ACTION_DOWN
                            && ArmController.isArmed() && HookLogic.shouldBlockCurrentDown());
                if (block) InputSink.consumeReturn(param);
            } catch (Throwable t) {
                HookLogic.abortStream(event);
                Logx.w("shade hook failed: " + signature + " (放行原逻辑)", t);
            }
        }
    }
}
