/*
 * Constants shared by the module app and the hooked processes: package names, the provider
 * authority and URI, the SharedPreferences file and keys, columns for launcher status updates,
 * notification identifiers, and broadcast actions with their extras. Action strings are built by
 * prefixing MODULE_PACKAGE, so sender and receiver match only when both use these constants.
 * isLauncherPackage checks a name against the fixed LAUNCHER_PACKAGES list.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import android.net.Uri;

/**
 * 模块 App 与 Hook 进程之间的共享契约。
 */
public final class ModuleContract {

    /** 模块 App 的包名。 */
    public static final String MODULE_PACKAGE = "io.github.sydeLio.EdgeGestureGuard";

    /** SystemUI 包名。 */
    public static final String SYSTEMUI_PACKAGE = "com.android.systemui";

    /** 跨进程共享规则走的 {@link android.content.ContentProvider} authority。 */
    public static final String AUTHORITY = "io.github.sydeLio.EdgeGestureGuard.rules";

    /** {@link #AUTHORITY} 的完整 URI。 */
    public static final Uri RULES_URI = Uri.parse("content://" + AUTHORITY + "/rules");

    /** 规则所在的 SharedPreferences 名与 key。 */
    public static final String PREFS_RULES  = "edgeguard_rules";
    /**
     * The key under which RuleStore keeps the serialized RuleSet. RulesProvider serves its
     * contents through RuleStore.
     */
    public static final String PREF_RULES_JSON    = "rules_json";
    public static final String PREF_STATUS_JSON   = "status_json";

    /**
     * 通过 {@code ContentResolver.update} 上报 launcher 状态时 {@code values} 里的列：
     * <ul>
     *   <li>{@link #COLUMN_LAUNCHER_STATUS} —— 一行摘要</li>
     *   <li>{@link #COLUMN_LAUNCHER_DIAG}   —— 诊断信息</li>
     * </ul>
     */
    public static final String COLUMN_LAUNCHER_STATUS = "launcher_status";
    /**
     * RulesProvider.update copies each of these two columns into the prefs key of the same string
     * value, PREF_LAUNCHER_STATUS or PREF_LAUNCHER_DIAG.
     */
    public static final String COLUMN_LAUNCHER_DIAG   = "launcher_diag";

    /** 上报的 launcher 状态在 {@link #PREFS_RULES} 里保存用的 key。 */
    public static final String PREF_LAUNCHER_STATUS = "launcher_status";
    public static final String PREF_LAUNCHER_DIAG   = "launcher_diag";

    /** 仲裁总闸的持久化 key。 */
    public static final String PREF_ARMED = "armed";

    /** 记录开关来源的持久化 key。 */
    public static final String PREF_ARMED_SOURCE = "armed_source";

    public static final String DIAG_GLOBAL_KEY = "edge_gesture_guard_diag";
    public static final String LOADED_GLOBAL_KEY = "edge_gesture_guard_loaded";

    /** 游戏模式通知的 channel 与通知 id。 */
    public static final String CHANNEL_GAME_MODE = "edgeguard_game_mode";
    public static final int NOTIF_ID_GAME_MODE = 1162102529;

    /** 通知动作：退出。 */
    public static final String ACTION_NOTIFY_EXIT = MODULE_PACKAGE + ".action.NOTIFY_EXIT";
    /** 通知动作：切换。 */
    public static final String ACTION_NOTIFY_TOGGLE = MODULE_PACKAGE + ".action.NOTIFY_TOGGLE";

    // -------- App ↔ Hook broadcast 契约 ---------------------------------------
    // 每个 broadcast 都显式 setPackage 指定目标包。

    /** 推送规则 JSON。 */
    public static final String ACTION_RULES_PUSH = MODULE_PACKAGE + ".action.RULES_PUSH";
    /** 请求模块 App 推送最新规则。 */
    public static final String ACTION_RULES_REQUEST = MODULE_PACKAGE + ".action.RULES_REQUEST";
    /**
     * Carries the RuleSet JSON in RULES_PUSH. ModuleBroadcasts puts an empty string there instead
     * of null.
     */
    public static final String EXTRA_RULES_JSON  = "rules_json";

    /** 打开仲裁总闸。 */
    public static final String ACTION_ARM = MODULE_PACKAGE + ".action.ARM";
    /** 关闭仲裁总闸。 */
    public static final String ACTION_DISARM = MODULE_PACKAGE + ".action.DISARM";

    /** 把状态快照推给模块 App。 */
    public static final String ACTION_STATUS_PUSH = MODULE_PACKAGE + ".action.STATUS_PUSH";
    /** 向 SystemUI 请求状态快照。 */
    public static final String ACTION_STATUS_REQUEST = MODULE_PACKAGE + ".action.STATUS_REQUEST";
    /**
     * Carries the snapshot in STATUS_PUSH. As with rules, ModuleBroadcasts sends an empty string
     * instead of null.
     */
    public static final String EXTRA_STATUS_JSON = "status_json";

    /** 已知的桌面包名。 */
    public static final String[] LAUNCHER_PACKAGES = {"com.android.launcher3", "com.google.android.apps.nexuslauncher",
            "com.android.launcher", "com.miui.home", "com.bbk.launcher2", "com.oppo.launcher",
            "com.huawei.android.launcher"};

    public static boolean isLauncherPackage(String packageName) {
        // A null name returns false rather than throwing.
        if (packageName == null) return false;
        for (String p : LAUNCHER_PACKAGES) {
            if (p.equals(packageName)) return true;
        }
        return false;
    }

    private ModuleContract() {}
}
