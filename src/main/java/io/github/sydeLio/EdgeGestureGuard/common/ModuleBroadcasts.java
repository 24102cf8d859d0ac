/*
 * Sends the module's explicit broadcasts. Rule JSON and arm/disarm commands go to SystemUI and the
 * listed launcher packages, status requests go to SystemUI, and rule requests and status snapshots
 * go to the module app. Each intent is bound to one package with setPackage and sent on its own.
 * Every public method catches Throwable and logs a warning instead of throwing, so callers need no
 * error handling.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import android.content.Context;
import android.content.Intent;

/**
 * App 与各进程之间推拉规则、仲裁开关与自检状态用的显式广播辅助方法。
 *
 * <p>这里每个方法都用显式 {@code setPackage} 锁定目标包。
 */
public final class ModuleBroadcasts {

    private ModuleBroadcasts() {}

    /**
     * 推送规则到 SystemUI；配置里开启了 launcher 时同时推给已知的 launcher 包。永不抛错。
     */
    public static void pushRules(Context c, RuleSet ruleSet) {
        // Launcher packages get rules only when the set's config has launcherBottom on. A null set
        // sends an empty string to SystemUI alone.
        boolean launcherBottom = ruleSet != null && ruleSet.config().launcherBottom;
        pushRules(c, ruleSet == null ? "" : ruleSet.toJson(), launcherBottom);
    }

    /**
     * This overload never sends to the launcher packages.
     */
    public static void pushRules(Context c, String json) {
        pushRules(c, json, false);
    }

    private static void pushRules(Context c, String json, boolean includeLauncher) {
        try {
            // SystemUI is sent to first and outside the per-launcher catch. If that send throws,
            // the launcher loop is skipped and only a warning is logged.
            sendRules(c, ModuleContract.SYSTEMUI_PACKAGE, json);
            Logx.i("rules pushed to SystemUI, " + (json == null ? 0 : json.length()) + " chars");
            if (includeLauncher) {
                for (String pkg : ModuleContract.LAUNCHER_PACKAGES) {
                    // A failure for one launcher package is dropped silently, so the remaining
                    // packages still get the rules.
                    try { sendRules(c, pkg, json); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            Logx.w("pushRules failed", t);
        }
    }

    private static void sendRules(Context c, String pkg, String json) {
        Intent i = new Intent(ModuleContract.ACTION_RULES_PUSH);
        i.setPackage(pkg);
        // Receivers always find the extra present; a null json is sent as an empty string.
        i.putExtra(ModuleContract.EXTRA_RULES_JSON, json == null ? "" : json);
        i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        c.sendBroadcast(i);
    }

    /**
     * 向 SystemUI 与所有已知 launcher 包发出启停广播。永不抛错。
     */
    public static void sendArmCommand(Context c, boolean arm) {
        try {
            send(c, ModuleContract.SYSTEMUI_PACKAGE, arm);
            for (String pkg : ModuleContract.LAUNCHER_PACKAGES) {
                // send swallows its own errors, so the loop reaches every launcher package and the
                // log line below still runs.
                send(c, pkg, arm);
            }
            // The logged count is the size of the package list, not a count of confirmed
            // deliveries.
            Logx.i("arm command sent to SystemUI + " + ModuleContract.LAUNCHER_PACKAGES.length + " launcher packages: " + (arm ? "ARM" : "DISARM"));
        } catch (Throwable t) {
            Logx.w("sendArmCommand failed", t);
        }
    }

    private static void send(Context c, String pkg, boolean arm) {
        try {
            Intent i = new Intent(arm ? ModuleContract.ACTION_ARM : ModuleContract.ACTION_DISARM);
            i.setPackage(pkg);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            c.sendBroadcast(i);
        } catch (Throwable ignored) {
            // 单个目标发送失败不影响其他目标。
        }
    }

    /** 向 SystemUI 要一份自检状态快照。永不抛错。 */
    public static void requestStatus(Context c) {
        try {
            Intent i = new Intent(ModuleContract.ACTION_STATUS_REQUEST);
            i.setPackage(ModuleContract.SYSTEMUI_PACKAGE);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            c.sendBroadcast(i);
        } catch (Throwable t) {
            Logx.w("requestStatus failed", t);
        }
    }

    /** 请模块 App 推送一份最新规则。永不抛错。 */
    public static void requestRulesFromApp(Context c) {
        try {
            Intent i = new Intent(ModuleContract.ACTION_RULES_REQUEST);
            i.setPackage(ModuleContract.MODULE_PACKAGE);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            c.sendBroadcast(i);
            Logx.i("asked module app to push rules");
        } catch (Throwable t) {
            Logx.w("requestRulesFromApp failed", t);
        }
    }

    /**
     * 把状态快照推回模块 App（FLAG_INCLUDE_STOPPED_PACKAGES
     * 让处于停止状态的 App 也能收到）。永不抛错。
     */
    public static void pushStatus(Context c, String json) {
        try {
            Intent i = new Intent(ModuleContract.ACTION_STATUS_PUSH);
            i.setPackage(ModuleContract.MODULE_PACKAGE);
            i.putExtra(ModuleContract.EXTRA_STATUS_JSON, json == null ? "" : json);
            // Unlike the other sends here, this one sets only the stopped-packages flag and not
            // the foreground-receiver flag.
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            c.sendBroadcast(i);
        } catch (Throwable t) {
            Logx.w("pushStatus failed", t);
        }
    }
}
