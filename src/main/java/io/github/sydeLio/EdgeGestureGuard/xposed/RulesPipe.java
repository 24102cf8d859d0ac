/*
 * Brings rules into the hooked host process and reports status back to the module app. init runs
 * once per process: it loads the cached rules file and registers a permission-guarded receiver for
 * push, arm, disarm and status actions. It then queries the module's provider, asks the app to
 * resend, sends status, writes diagnostics, and starts the poller and lock watch. Every rules
 * source goes through applyRules, which replaces HookRuntime.rules and config, rewrites the cache
 * and sends status, so the last source to arrive wins. Each step is wrapped so that a failure is
 * logged and the next step still runs.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleBroadcasts;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.RuleSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 规则推送管道：注入宿主后从本地缓存、广播、Provider 获取规则，并向模块 App 上报状态。
 * 各步骤的异常都被吞掉，不传播回宿主。
 */
final class RulesPipe {

    /**
     * The cache lives at filesDir/edgeguard/rules-cache.json of the host context passed in.
     */
    private static final String CACHE_DIR = "edgeguard";
    private static final String CACHE_FILE = "rules-cache.json";
    /** Signature permission of the module app; a sender must hold it for the receiver to see its broadcast. */
    private static final String SENDER_PERMISSION = "io.github.sydeLio.EdgeGestureGuard.permission.CONTROL";

    /**
     * The lock guards only the check-and-set of inited.
     */
    private static final Object LOCK = new Object();
    /**
     * inited is set before any wiring happens, so an init that failed partway is never retried.
     */
    private static volatile boolean inited;

    /** 最近一次收到可信广播的时间戳(elapsedRealtime)。 */
    static volatile long lastBroadcastAt;

    /**
     * This is a single shared receiver. It is registered with a null scheduler, so onReceive runs
     * on the host's main thread.
     */
    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // 校验发送方：能识别出发送方包名时只放行本模块与 systemui。
                if (!trustedSender(this, context)) {
                    Logx.w("drop broadcast from untrusted sender: " + action);
                    return;
                }
                lastBroadcastAt = SystemClock.elapsedRealtime();
                if (ModuleContract.ACTION_RULES_PUSH.equals(action)) {
                    // A missing extra yields null, which applyRules ignores, leaving the current
                    // rules in place.
                    applyRules(intent.getStringExtra(ModuleContract.EXTRA_RULES_JSON), "broadcast");
                } else if (ModuleContract.ACTION_ARM.equals(action)) {
                    ArmController.arm("app");
                } else if (ModuleContract.ACTION_DISARM.equals(action)) {
                    ArmController.disarm("app");
                } else if (ModuleContract.ACTION_STATUS_REQUEST.equals(action)) {
                    sendStatus(context);
                }
            } catch (Throwable t) {
                // The catch keeps any failure from escaping onReceive into the host.
                Logx.w("receiver failed", t);
            }
        }
    };

    private RulesPipe() {
    }

    /**
     * 幂等初始化：只在第一个非空 Context 上真正接线，之后的调用直接返回。
     */
    static void init(Context appContext) {
        // A null context leaves inited false, so a later call with a real context can still
        // initialize.
        if (appContext == null) {
            return;
        }
        // A second caller returns at once, even while the first is still running the steps below
        // outside the lock.
        synchronized (LOCK) {
            if (inited) {
                return;
            }
            inited = true;
        }
        HookRuntime.appContext = appContext;
        Logx.i("rules pipe init in " + safePackage(appContext));

        try {
            // The cache goes first so the last saved rules take effect early; the provider or a
            // broadcast may replace them later.
            loadCache(appContext);
        } catch (Throwable t) {
            Logx.w("loadCache failed", t);
        }
        try {
            registerReceiver(appContext);
        } catch (Throwable t) {
            Logx.w("registerReceiver failed", t);
        }
        try {
            pullFromProvider(appContext);
        } catch (Throwable t) {
            Logx.w("pullFromProvider failed", t);
        }
        try {
            // The request is sent after registerReceiver, so a reply broadcast already has a
            // receiver to land on.
            ModuleBroadcasts.requestRulesFromApp(appContext);
        } catch (Throwable t) {
            Logx.w("requestRulesFromApp failed", t);
        }
        try {
            sendStatus(appContext);
        } catch (Throwable t) {
            Logx.w("sendStatus failed", t);
        }
        // 写诊断文件。
        try {
            Diag.writeLoaded(appContext);
            Diag.write(appContext);
        } catch (Throwable t) {
            Logx.w("diag write failed", t);
        }
        try {
            ProviderPoller.start(appContext);
        } catch (Throwable t) {
            Logx.w("start poller failed", t);
        }
        try {
            ArmController.startLockWatch(appContext);
        } catch (Throwable t) {
            Logx.w("startLockWatch failed", t);
        }
    }

    /** 把 JSON 应用为当前规则集，并写缓存、上报状态。供广播 / cache / Provider 调用。 */
    static void applyRules(String json, String source) {
        if (json == null) {
            return;
        }
        // refreshDerived runs after both rules and config are replaced, so derived values are
        // computed from the new pair.
        RuleSet set = RuleSet.fromJson(json);
        HookRuntime.rules = set;
        HookRuntime.config = set.config();
        HookRuntime.refreshDerived();
        Xlog.step("rules applied from " + source + ": " + set.size() + " 条, " + set.config().describe());
        // Without a context the rules still apply in memory but are neither cached nor reported.
        Context ctx = HookRuntime.anyContext();
        if (ctx != null) {
            // The cache stores set.toJson(), the re-serialized set, so even loading from the cache
            // rewrites the cache file.
            saveCache(ctx, set.toJson());
            sendStatus(ctx);
            // 规则变了：立即刷新诊断文件。
            Diag.write(Ctx.settingsContext());
        }
    }

    /** 上报当前 Hook 状态，并刷新诊断文件。 */
    static void sendStatus(Context context) {
        if (context == null) {
            return;
        }
        try {
            // The status JSON is built at send time, so it reflects the rules currently in
            // HookRuntime.
            ModuleBroadcasts.pushStatus(context, HookStatus.buildJson());
            Diag.write(Ctx.settingsContext());
        } catch (Throwable t) {
            Logx.w("sendStatus failed", t);
        }
    }

    private static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ModuleContract.ACTION_RULES_PUSH);
        filter.addAction(ModuleContract.ACTION_ARM);
        filter.addAction(ModuleContract.ACTION_DISARM);
        filter.addAction(ModuleContract.ACTION_STATUS_REQUEST);
        // From API 33, a dynamically registered receiver must state its export flag.
        // RECEIVER_EXPORTED lets broadcasts from the module app, a separate package, arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(RECEIVER, filter, SENDER_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(RECEIVER, filter, SENDER_PERMISSION, null);
        }
        Logx.i("broadcast receiver registered (exported, " + SENDER_PERMISSION + ")");
    }

    /**
     * 广播发送方校验：API34+ 能取到发送方包名时只放行本模块与 systemui；
     * 取不到包名、低版本或校验出错时放行：能送达的发送方都持有 SENDER_PERMISSION（签名级）。
     */
    private static boolean trustedSender(BroadcastReceiver receiver, Context context) {
        try {
            // getSentFromPackage and getSentFromUid exist only from API 34.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                String pkg = receiver.getSentFromPackage();
                // When the package is known, only the module or systemui is accepted.
                if (pkg != null) {
                    return ModuleContract.MODULE_PACKAGE.equals(pkg)
                            || ModuleContract.SYSTEMUI_PACKAGE.equals(pkg);
                }
                int uid = receiver.getSentFromUid();
                // If the package is unknown, the uid is mapped to packages and only the module
                // package returns true. If there is no match, control falls through to the final
                // return.
                if (uid > 0 && context != null) {
                    String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
                    if (pkgs != null) {
                        for (String p : pkgs) {
                            if (ModuleContract.MODULE_PACKAGE.equals(p)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // This is reached below API 34, when neither package nor uid identifies a match, or after
        // any exception.
        return true;
    }

    /** 主动从 Provider 拉一次（包可见性 / SELinux 拦截时可能失败，主通道是广播）。 */
    static boolean pullFromProvider(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(ModuleContract.RULES_URI, null, null, null, null);
            if (cursor == null) {
                Logx.i("provider pull: 无结果（包可见性/SELinux 拦截属正常，主通道是广播）");
                return false;
            }
            // Only column 0 of the first row is read as the rules JSON. A cursor with no rows
            // returns false after logging.
            if (cursor.moveToFirst()) {
                applyRules(cursor.getString(0), "provider");
                return true;
            }
            Logx.i("provider pull: 空结果");
        } catch (Throwable t) {
            Logx.w("provider pull failed（可接受，主通道是广播）", t);
        } finally {
            // The finally block closes the cursor on every path, including the early return true.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    private static File cacheFile(Context context) {
        return new File(new File(context.getFilesDir(), CACHE_DIR), CACHE_FILE);
    }

    private static void loadCache(Context context) {
        File file = cacheFile(context);
        // On a first run there is no cache, and init simply moves on to the receiver and provider.
        if (!file.exists()) {
            Logx.i("no rules cache yet: " + file.getAbsolutePath());
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // The loop stops at EOF, when read returns -1.
            while ((read = in.read(chunk)) > 0) {
                buf.write(chunk, 0, read);
            }
            applyRules(buf.toString("UTF-8"), "cache");
        } catch (Throwable t) {
            Logx.w("loadCache read failed", t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void saveCache(Context context, String json) {
        FileOutputStream out = null;
        try {
            File file = cacheFile(context);
            File dir = file.getParentFile();
            // If the directory cannot be created, the write is skipped and the previous cache, if
            // any, stays.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                Logx.w("cache dir create failed: " + dir.getAbsolutePath());
                return;
            }
            // The JSON is written to a .tmp file and renamed over the cache, so a reader never
            // sees a half-written cache file.
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            out = new FileOutputStream(tmp);
            out.write((json == null ? "" : json).getBytes("UTF-8"));
            out.flush();
            out.close();
            // The stream is closed before the rename and nulled so the finally block does not
            // close it a second time.
            out = null;
            // If the rename fails, the old cache stays and the .tmp file is left behind.
            if (!tmp.renameTo(file)) {
                Logx.w("cache rename failed");
            }
        } catch (Throwable t) {
            Logx.w("saveCache failed", t);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String safePackage(Context context) {
        try {
            // String.valueOf turns a null package name into "null"; a Throwable gives "?".
            return String.valueOf(context.getPackageName());
        } catch (Throwable t) {
            return "?";
        }
    }
}
