/*
 * Acts as the Xposed entry point for each loaded package, and only acts in the main process of
 * SystemUI or of a launcher package. SystemUI gets a loaded marker, a log sink, the gesture hooks
 * and a provider poller bound to the system context, while the launcher gets its bottom hooks.
 * Both then need an application context to set up the rules pipe and foreground tracking. When no
 * context exists yet they poll for it on the main looper, and SystemUI also hooks
 * Application.onCreate. The static pipeInited and stackWatchStarted flags limit that set-up to one
 * run per process.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;

/**
 * SystemUI 与 Launcher 进程入口。SystemUI 启动顺序:
 * (1) 过滤进程 -> (2) 写 loaded marker -> (3) 安装 log sink ->
 * (4) 安装手势 hook -> (5) 启动 provider poller ->
 * (6) context 就绪后初始化 pipe 与前台跟踪。
 *
 * <p>每一步都用 try/catch 隔离, 避免一个 hook 失败拖垮宿主进程。
 */
public final class XposedEntry implements IXposedHookLoadPackage {

    // pipe 只初始化一次
    private static volatile boolean pipeInited;
    // task-stack 监听只尝试注册一次
    private static volatile boolean stackWatchStarted;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            if (lpparam == null || lpparam.packageName == null) return;

            // SystemUI 分支 ---
            if (ModuleContract.SYSTEMUI_PACKAGE.equals(lpparam.packageName)) {
                Xlog.step("dispatched, pkg=" + lpparam.packageName
                        + ", process=" + lpparam.processName
                        + ", v=" + HookRuntime.status.moduleVersion);

                String processName = lpparam.processName;
                // A process whose name differs from the package name is a secondary process and
                // gets none of the hooks. A null name is treated as the main process.
                if (processName != null && !processName.equals(lpparam.packageName)) {
                    Logx.i("subprocess " + processName + " -> skip hooks");
                    return;
                }

                // The marker is written before any hook is installed, so it records that the
                // module loaded even if later steps fail.
                writeLoadedMarker();

                try {
                    HookRuntime.installLogSink();
                } catch (Throwable t) {
                    Logx.w("installLogSink failed", t);
                }

                try {
                    GestureHooks.install(lpparam.classLoader);
                } catch (Throwable t) {
                    Logx.e("GestureHooks.install failed", t);
                    Xlog.step("GestureHooks.install FAILED: " + t);
                }

                Context systemContext = Ctx.systemContext();
                // pipeContext is assigned even when null, and the poller is started only with a
                // non-null system context.
                HookRuntime.pipeContext = systemContext;
                Xlog.step("pipeContext=" + (systemContext == null ? "null" : systemContext.getPackageName()));
                if (systemContext != null) {
                    try {
                        ProviderPoller.start(systemContext);
                        Xlog.step("provider poller armed");
                    } catch (Throwable t) {
                        Xlog.step("poller start failed: " + t);
                    }
                }

                // When a context is already available the pipe is initialised right away, and the
                // Application.onCreate hook is never installed.
                Context appContext = currentContext();
                Xlog.step("appContext=" + (appContext == null ? "null" : appContext.getPackageName()));
                if (appContext != null) {
                    initPipe(appContext);
                    return;
                }

                // context 尚未就绪: 定时重试, 同时挂 Application.onCreate
                scheduleContextRetry(0);
                try {
                    XposedHelpers.findAndHookMethod(Application.class, "onCreate",
                            new XC_MethodHook() {
                                @Override
                                protected void afterHookedMethod(MethodHookParam param) {
                                    try {
                                        // The hook fires after every Application.onCreate in this
                                        // process, and only the first call gets past initPipe's
                                        // guard.
                                        if (param.thisObject instanceof Context) {
                                            initPipe((Context) param.thisObject);
                                        }
                                    } catch (Throwable t) {
                                        Logx.e("init pipe after Application.onCreate failed", t);
                                    }
                                }
                            });
                    Logx.i("context not ready yet, waiting for Application.onCreate");
                } catch (Throwable t) {
                    Logx.e("hook Application.onCreate failed", t);
                }
                return;
            }

            // Launcher 分支 ---
            if (ModuleContract.isLauncherPackage(lpparam.packageName)) {
                handleLauncherProcess(lpparam);
            }
        } catch (Throwable t) {
            Logx.e("handleLoadPackage failed", t);
        }
    }

    private static void handleLauncherProcess(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            Xlog.step("[LAUNCHER] dispatched, pkg=" + lpparam.packageName
                    + ", process=" + lpparam.processName
                    + ", v=" + HookRuntime.status.moduleVersion);

            String lpProcess = lpparam.processName;
            if (lpProcess != null && !lpProcess.equals(lpparam.packageName)) {
                Xlog.step("[LAUNCHER] 子进程 " + lpProcess + " 跳过 Hook");
                return;
            }

            try {
                HookRuntime.installLogSink();
            } catch (Throwable t) {
                Logx.w("[LAUNCHER] installLogSink failed", t);
            }

            // Stays 0 when install throws, so the logged count shows the failure.
            int launcherHooksInstalled = 0;
            try {
                launcherHooksInstalled = LauncherBottomHooks.install(lpparam.classLoader);
            } catch (Throwable t) {
                Logx.e("[LAUNCHER] install failed", t);
            }
            Xlog.step("[LAUNCHER] hooks=" + launcherHooksInstalled
                    + " enabled=" + (HookRuntime.config != null && HookRuntime.config.launcherBottom));

            // Unlike SystemUI, the launcher path has no Application.onCreate hook, so the timed
            // retry is its only way to obtain a late context.
            Context launcherCtx = Ctx.appContext();
            if (launcherCtx != null) {
                initPipe(launcherCtx);
            } else {
                scheduleContextRetry(0);
            }
        } catch (Throwable t) {
            Logx.e("[LAUNCHER] handleLauncherProcess failed", t);
        }
    }

    /**
     * 写 {@code global.edge_gesture_guard_loaded}, 标记模块已在 SystemUI 进程中加载。
     */
    private static void writeLoadedMarker() {
        try {
            Context ctx = Ctx.settingsContext();
            if (ctx == null) {
                Xlog.step("marker skipped: no context");
                return;
            }
            // The value has the form v=<module version>;ts=<current epoch millis>;ctx=settings,
            // with a new timestamp each time the main SystemUI process loads.
            String value = "v=" + HookRuntime.status.moduleVersion
                    + ";ts=" + System.currentTimeMillis()
                    + ";ctx=settings";
            // Writing a global setting can throw, for instance when the process lacks permission.
            // The catch below only logs such a failure.
            Settings.Global.putString(ctx.getContentResolver(), ModuleContract.LOADED_GLOBAL_KEY, value);
            Xlog.step("marker ok: " + value);
        } catch (Throwable t) {
            Xlog.step("marker failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * 每 300ms 重试获取 appContext, attempt 超过 8 或 pipe 已初始化时停止。
     */
    private static void scheduleContextRetry(final int attempt) {
        // Attempts 0 through 8 each post one check, so at most nine checks run, the last about 2.7
        // s after the first call (9 x 300 ms). A call with attempt 9 ends the chain.
        if (pipeInited || attempt > 8) return;
        try {
            // Each check runs 300 ms after it is posted and schedules the next one only if the
            // context is still missing.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        Context ctx = Ctx.appContext();
                        if (ctx != null) {
                            Xlog.step("appContext ready after " + (attempt * 300) + "ms");
                            initPipe(ctx);
                        } else {
                            scheduleContextRetry(attempt + 1);
                        }
                    } catch (Throwable t) {
                        Xlog.step("context retry failed: " + t);
                    }
                }
            }, 300);
        } catch (Throwable t) {
            Xlog.step("scheduleContextRetry failed: " + t);
        }
    }

    /**
     * 初始化 pipe 与前台跟踪(只执行一次):
     * 优先 push 模式(task-stack 监听), 注册失败则退回按需查询。
     */
    private static void initPipe(Context ctx) {
        // pipeInited is set before RulesPipe.init runs, so an init that throws is not retried by
        // later callers.
        if (ctx == null || pipeInited) return;
        pipeInited = true;
        try {
            Xlog.step("pipe init, ctx=" + ctx.getPackageName());
            RulesPipe.init(ctx);
            Xlog.step("pipe init done");
        } catch (Throwable t) {
            Logx.e("RulesPipe.init failed", t);
            Xlog.step("pipe init FAILED: " + t);
        }

        try {
            if (!stackWatchStarted) {
                // The flag is set before the attempt, so a failed registration is not repeated and
                // tracking stays in fallback mode for the life of the process.
                stackWatchStarted = true;
                if (TaskStackWatch.start()) {
                    // Tracking is switched on only after the listener is registered, followed by
                    // an asynchronous refresh.
                    ForegroundTracker.enableTracking();
                    ForegroundTracker.refreshAsync();
                    Xlog.step("foreground tracking: push mode (触摸路径零 Binder)");
                } else {
                    Xlog.step("foreground tracking: fallback (按需查询)");
                }
            }
        } catch (Throwable t) {
            Xlog.step("task-stack setup failed: " + t);
        }
    }

    /**
     * Uses the same source as the retry and launcher paths, Ctx.appContext.
     */
    private static Context currentContext() {
        return Ctx.appContext();
    }
}
