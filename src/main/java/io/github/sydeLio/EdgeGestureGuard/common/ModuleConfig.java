/*
 * Immutable holder for app-wide settings: two zone ratios and three switches. The constructor
 * passes both ratios through sane, so every instance holds ratios inside [MIN_RATIO, MAX_RATIO].
 * That includes instances from fromJson and from the with* methods, which return a changed copy
 * instead of mutating. toJson and fromJson map the fields to the keys top, bottom, launcher,
 * keepOnUnlock and hideStatusBar. writeTo nests that object under "config" in a rule-set JSON
 * root.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import org.json.JSONObject;

/**
 * App 级开关与参数。
 *
 * <ul>
 *   <li><b>top</b> / <b>bottom</b>—— 顶部 / 底部检测区占屏高比例；</li>
 *   <li><b>launcher</b>—— 是否同时作用于桌面；</li>
 *   <li><b>keepOnUnlock</b>—— 重新解锁后是否保持开启；</li>
 *   <li><b>hideStatusBar</b>—— 是否隐藏状态栏。</li>
 * </ul>
 * 序列化时嵌进规则 JSON 的 {@code config} 字段。
 */
public final class ModuleConfig {

    /** 比例下限。 */
    public static final float MIN_RATIO = 0.02f;
    /** 比例上限。 */
    public static final float MAX_RATIO = 0.30f;
    /** 默认比例。 */
    public static final float DEFAULT_TOP_RATIO    = 0.12f;
    public static final float DEFAULT_BOTTOM_RATIO = 0.12f;

    /** 顶部区占屏高比例，在 [MIN, MAX] 内，越界取默认值。 */
    public final float topZoneRatio;
    /** 底部区占屏高比例，在 [MIN, MAX] 内，越界取默认值。 */
    public final float bottomZoneRatio;
    /**
     * When true, ModuleBroadcasts.pushRules(Context, RuleSet) also sends the rules to every listed
     * launcher package.
     */
    public final boolean launcherBottom;
    public final boolean keepOnUnlock;
    /** 是否隐藏状态栏。 */
    public final boolean hideStatusBar;

    public ModuleConfig(float topZoneRatio, float bottomZoneRatio,
                        boolean launcherBottom, boolean keepOnUnlock, boolean hideStatusBar) {
        // An out-of-range value is replaced by the default, not pulled to the nearest bound. For
        // example, 0.5f becomes 0.12, not 0.30.
        this.topZoneRatio    = sane(topZoneRatio,    DEFAULT_TOP_RATIO);
        this.bottomZoneRatio = sane(bottomZoneRatio, DEFAULT_BOTTOM_RATIO);
        this.launcherBottom  = launcherBottom;
        this.keepOnUnlock    = keepOnUnlock;
        this.hideStatusBar   = hideStatusBar;
    }

    /** 对损坏 / 越界比例，用默认值兜底。 */
    private static float sane(float r, float fallback) {
        // NaN must be caught here, because every comparison with NaN is false and it would pass
        // the range test below.
        if (Float.isNaN(r) || Float.isInfinite(r)) return fallback;
        // Both bounds are inclusive, so exactly 0.02f or 0.30f is kept.
        if (r < MIN_RATIO || r > MAX_RATIO) return fallback;
        return r;
    }

    /** 默认配置。 */
    public static final ModuleConfig DEFAULT =
            new ModuleConfig(DEFAULT_TOP_RATIO, DEFAULT_BOTTOM_RATIO, /* launcherBottom= */false,
                    /* keepOnUnlock= */false, /* hideStatusBar= */true);

    public ModuleConfig withTopRatio(float r) {
        // The new ratio goes through sane again, so withTopRatio(0.01f) yields a config whose top
        // ratio is 0.12.
        return new ModuleConfig(r, bottomZoneRatio, launcherBottom, keepOnUnlock, hideStatusBar);
    }

    public ModuleConfig withBottomRatio(float r) {
        return new ModuleConfig(topZoneRatio, r, launcherBottom, keepOnUnlock, hideStatusBar);
    }

    public ModuleConfig withLauncherBottom(boolean v) {
        return new ModuleConfig(topZoneRatio, bottomZoneRatio, v, keepOnUnlock, hideStatusBar);
    }

    public ModuleConfig withKeepOnUnlock(boolean v) {
        return new ModuleConfig(topZoneRatio, bottomZoneRatio, launcherBottom, v, hideStatusBar);
    }

    public ModuleConfig withHideStatusBar(boolean v) {
        return new ModuleConfig(topZoneRatio, bottomZoneRatio, launcherBottom, keepOnUnlock, v);
    }

    /** 序列化为 JSONObject，嵌进 {@link RuleSet JSON} 的 {@code config} 字段。 */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("top",    round(topZoneRatio));
            o.put("bottom", round(bottomZoneRatio));
            o.put("launcher",   launcherBottom);
            o.put("keepOnUnlock", keepOnUnlock);
            o.put("hideStatusBar", hideStatusBar);
        } catch (Throwable ignored) {}
        return o;
    }

    /** 从 JSONObject 还原；缺失或出错时回默认值。 */
    public static ModuleConfig fromJson(JSONObject o) {
        if (o == null) return DEFAULT;
        try {
            // optDouble returns the default when a ratio is missing or not numeric. A numeric but
            // out-of-range ratio is reset later by sane in the constructor.
            return new ModuleConfig(
                    (float) o.optDouble("top",    DEFAULT_TOP_RATIO),
                    (float) o.optDouble("bottom", DEFAULT_BOTTOM_RATIO),
                    o.optBoolean("launcher", false),
                    o.optBoolean("keepOnUnlock", false),
                    o.optBoolean("hideStatusBar", true));
        } catch (Throwable t) {
            return DEFAULT;
        }
    }

    /** 写进 {@link RuleSet JSON} 里顶层 {@code config} 字段。 */
    public void writeTo(JSONObject ruleSetJson) {
        if (ruleSetJson == null) return;
        try {
            ruleSetJson.put("config", toJson());
        } catch (Throwable ignored) {}
    }

    /** 四舍五入到 3 位小数。 */
    private static double round(float r) {
        // The float is widened to a double before multiplying. 0.12f is about 0.1199999973 as a
        // double, which times 1000 rounds to 120 and is written as 0.12.
        return Math.round(r * 1000.0) / 1000.0;
    }

    /** 短描述。 */
    public String describe() {
        // Percentages are rounded, so 0.125 shows as 13%. hideStatusBar is not included in the
        // text.
        return "top=" + Math.round(topZoneRatio * 100) + "% bottom=" + Math.round(bottomZoneRatio * 100) + "%"
                + (launcherBottom ? " launcherHook=on" : "")
                + (keepOnUnlock ? " keepOnUnlock" : "");
    }

    @Override public String toString() { return "ModuleConfig(" + describe() + ")"; }
}
