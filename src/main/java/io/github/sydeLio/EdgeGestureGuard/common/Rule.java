/*
 * Immutable rule naming one package, optionally one activity, and four block flags. The
 * constructors turn a null package into "" and an empty activity into null, so key() and
 * isPackageLevel agree on which rules are package-level. RuleSet stores rules by key(), drops
 * those where blocksAnything is false, and uses toJson and fromJson for its rules array.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不可变的按包 / 按 activity 规则：这一应用（或某个 activity）要拦截哪些边缘手势。
 *
 * <ul>
 *   <li>{@link #activityName} == {@code null}    —— <i>按包规则</i>，匹配该包里任意 activity。</li>
 *   <li>{@link #activityName} != {@code null}    —— <i>按 activity 规则</i>，精确匹配。</li>
 * </ul>
 *
 * <p>查找顺序见 {@link RuleSet#find}（先按 activity 精确、再按包回退）。
 */
public final class Rule {

    /** 规则 key 里表示「任意 activity」的占位符。 */
    public static final String KEY_ANY_ACTIVITY = "*";

    public final String packageName;
    /** 为 null 表示这是按包规则。 */
    public final String activityName;
    public final boolean blockLeft;
    public final boolean blockRight;
    public final boolean blockBottom;

    /** 是否拦截顶部下拉。 */
    public final boolean blockTopShade;

    public Rule(String packageName, String activityName, boolean blockLeft, boolean blockRight, boolean blockBottom) {
        // This five-argument form leaves the top-shade flag off.
        this(packageName, activityName, blockLeft, blockRight, blockBottom, false);
    }

    public Rule(String packageName, String activityName, boolean blockLeft, boolean blockRight, boolean blockBottom, boolean blockTopShade) {
        this.packageName = packageName == null ? "" : packageName;
        // "" and null both produce a package-level rule.
        this.activityName = (activityName == null || activityName.length() == 0) ? null : activityName;
        this.blockLeft = blockLeft;
        this.blockRight = blockRight;
        this.blockBottom = blockBottom;
        this.blockTopShade = blockTopShade;
    }

    public boolean isPackageLevel() { return activityName == null; }
    public boolean blocksAnything() { return blockLeft || blockRight || blockBottom || blockTopShade; }

    public String key() { return key(packageName, activityName); }

    public static String key(String packageName, String activityName) {
        // For example, key("com.a", null) and key("com.a", "") both give "com.a#*", while
        // key("com.a", ".Main") gives "com.a#.Main".
        return (packageName == null ? "" : packageName)
                + "#"
                + ((activityName == null || activityName.length() == 0) ? KEY_ANY_ACTIVITY : activityName);
    }

    /** 单条规则的 JSON 形态；{@link RuleSet#toJson} 把它放进 {@code rules} 数组。 */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("package", packageName);
        // The activity key is left out for package-level rules, and fromJson reads its absence
        // back as null.
        if (activityName != null) o.put("activity", activityName);
        o.put("left", blockLeft);
        o.put("right", blockRight);
        o.put("bottom", blockBottom);
        o.put("top", blockTopShade);
        return o;
    }

    public static Rule fromJson(JSONObject o) {
        if (o == null) return null;
        String pkg = o.optString("package", "");
        // A rule without a package yields null, and RuleSet.fromJson skips it.
        if (pkg.length() == 0) return null;
        String act = o.optString("activity", null);
        // A JSON null comes back from optString as the text "null", so that text and "" are both
        // mapped to a package-level rule.
        if (act != null && (act.length() == 0 || "null".equals(act))) act = null;
        return new Rule(pkg, act,
                o.optBoolean("left", false),
                o.optBoolean("right", false),
                o.optBoolean("bottom", false),
                o.optBoolean("top", false));
    }

    @Override public String toString() {
        return key() + "[l=" + blockLeft + ",r=" + blockRight + ",b=" + blockBottom + ",t=" + blockTopShade + "]";
    }
}
