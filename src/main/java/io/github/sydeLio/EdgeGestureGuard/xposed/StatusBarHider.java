/*
 * Hides SystemUI's status bar view while game mode is armed and the config asks for it. install
 * hooks the view's attach/inflate callbacks to learn the instance; enforce sets it GONE and keeps
 * the visibility it had, and restore puts exactly that visibility back. View changes run on the
 * view's own thread.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.os.Looper;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** 游戏模式下隐藏状态栏，关闭时按原样恢复。 */
final class StatusBarHider {

    /**
     * This is the only class looked up. If it is missing, install returns 0, no view is ever
     * recorded, and enforce and restore return early.
     */
    private static final String STATUS_BAR_VIEW = "com.android.systemui.statusbar.phone.PhoneStatusBarView";

    /** 已挂钩集合：key = "SB|" + 方法签名。 */
    private static final Set<String> HOOKED = new HashSet<>();

    /**
     * Weak, so a dropped view can still be collected. Volatile because the hook callback writes it
     * while enforce and restore read it.
     */
    private static volatile WeakReference<View> statusBar = new WeakReference<>(null);
    /** enforce 隐藏前的可见性；-1 表示当前没有被隐藏。 */
    private static volatile int savedVisibility = -1;

    private StatusBarHider() {}

    static int install(ClassLoader cl) {
        Class<?> cls = Reflect.load(cl, STATUS_BAR_VIEW);
        if (cls == null) {
            Logx.i("status bar view not found, hiding unavailable");
            return 0;
        }
        int n = 0;
        // Only declared methods named onFinishInflate or onAttachedToWindow are hooked. Each
        // overload has its own signature key, and keys already in HOOKED are skipped, so a second
        // install adds nothing twice.
        for (Method m : cls.getDeclaredMethods()) {
            String nm = m.getName();
            if (!"onFinishInflate".equals(nm) && !"onAttachedToWindow".equals(nm)) continue;
            String key = "SB|" + Reflect.signature(m);
            if (HOOKED.contains(key)) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        if (!(param.thisObject instanceof View)) return;
                        // Runs after the original method. The latest instance replaces any earlier
                        // one.
                        statusBar = new WeakReference<>((View) param.thisObject);
                        // 视图晚于开启游戏模式出现时，补一次隐藏。
                        enforce();
                    }
                });
                HOOKED.add(key);
                n++;
            } catch (Throwable t) {
                Logx.w("hook failed: " + key, t);
            }
        }
        Xlog.step("status bar hooks: " + n);
        return n;
    }

    static void enforce() {
        ModuleConfig cfg = HookRuntime.config;
        // Hiding needs game mode armed, a loaded config and hideStatusBar set. restore checks none
        // of these, so it still undoes a hide after the config or the armed state changes.
        if (!ArmController.isArmed() || cfg == null || !cfg.hideStatusBar) return;
        final View v = statusBar.get();
        if (v == null) return;
        onViewThread(v, new Runnable() {
            @Override public void run() {
                // Checked again on the view thread. If a hide has already run, savedVisibility is
                // no longer -1, so GONE never replaces the stored original. If game mode was
                // disarmed between post and run, nothing is hidden.
                if (savedVisibility != -1 || !ArmController.isArmed()) return;
                savedVisibility = v.getVisibility();
                v.setVisibility(View.GONE);
                Xlog.step("status bar hidden");
            }
        });
    }

    static void restore() {
        final View v = statusBar.get();
        if (v == null) return;
        onViewThread(v, new Runnable() {
            @Override public void run() {
                // Read once and reset to -1 before the view is changed, so a second restore finds
                // -1 and does nothing.
                int saved = savedVisibility;
                if (saved == -1) return;
                savedVisibility = -1;
                v.setVisibility(saved);
                Xlog.step("status bar restored");
            }
        });
    }

    private static void onViewThread(View v, Runnable r) {
        try {
            // Runs inline when the view has no handler or its looper is the current thread's;
            // otherwise it is posted to the view. Any exception is logged and the change is
            // skipped.
            if (v.getHandler() == null || v.getHandler().getLooper() == Looper.myLooper()) r.run();
            else v.post(r);
        } catch (Throwable t) {
            Logx.w("status bar update failed", t);
        }
    }
}
