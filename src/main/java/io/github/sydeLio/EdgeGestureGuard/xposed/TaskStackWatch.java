/*
 * Registers a framework task-stack listener with the activity task service through reflection, so
 * each stack change is forwarded to ForegroundTracker.onTaskStackChanged. start returns true once
 * registration has succeeded and skips the work on later calls. On any failure it logs and returns
 * false, leaving the caller to fall back.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.app.TaskStackListener;

import java.lang.reflect.Method;

final class TaskStackWatch {
    /**
     * Set only after the register call returns without throwing, so a failed attempt leaves it
     * false and start may try again.
     */
    private static volatile boolean registered;

    private TaskStackWatch() {}

    static boolean start() {
        if (registered) return true;
        try {
            Class<?> atm = Class.forName("android.app.ActivityTaskManager");
            Method getService = atm.getDeclaredMethod("getService");
            getService.setAccessible(true);
            Object svc = getService.invoke(null);
            if (svc == null) {
                Xlog.step("task-stack: ActivityTaskManager 不可用");
                return false;
            }

            // 按名字+参数个数找, 不依赖具体参数类型
            Method register = null;
            // getMethods lists public methods only, and the first one-argument match found is
            // used.
            for (Method m : svc.getClass().getMethods()) {
                if ("registerTaskStackListener".equals(m.getName())
                        && m.getParameterTypes().length == 1) {
                    register = m;
                    break;
                }
            }
            if (register == null) {
                Xlog.step("task-stack: 找不到 registerTaskStackListener(1 参)");
                return false;
            }
            register.setAccessible(true);
            register.invoke(svc, new Listener());
            registered = true;
            Xlog.step("task-stack listener registered (by name/arity)");
            return true;
        } catch (Throwable t) {
            Xlog.step("task-stack listener 注册失败（退回按需查询）: " + t);
            return false;
        }
    }

    /**
     * 继承 framework 的 TaskStackListener: 只关心"栈变了", 不解析事件体。
     */
    static final class Listener extends TaskStackListener {
        /**
         * Throwables from the tracker are swallowed so they do not reach the framework's callback
         * dispatch.
         */
        @Override public void onTaskStackChanged() {
            try { ForegroundTracker.onTaskStackChanged(); } catch (Throwable ignored) {}
        }
    }
}
