/*
 * Immutable collection of Rules keyed by Rule.key, plus one ModuleConfig, with lookup helpers and
 * a JSON form used for both storage and broadcasts. of() filters the incoming rules into an
 * insertion-ordered, unmodifiable map. find tries the exact activity key before the package-level
 * key, and maskFor turns the match into a bitmask. fromJson sends parsed rules back through of(),
 * so a parsed set is filtered the same way as one built in code.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不可变规则集合 + 查找辅助，以 JSON 字符串形式存储与传递。
 *
 * <p>格式版本 2 在 {@code rules} 数组同级携带 {@code config} 字段，把 {@link ModuleConfig}
 * 跟规则一起序列化。
 */
public final class RuleSet {

    /** JSON 格式版本（顶层带 {@code config} 字段）。 */
    public static final int FORMAT_VERSION = 2;

    /** 阻断位掩码常量。 */
    public static final int MASK_LEFT   = 1;
    /**
     * Each flag has its own bit, so masks combine with OR. For example, left plus bottom is 1 | 4
     * = 5.
     */
    public static final int MASK_RIGHT  = 1 << 1;
    public static final int MASK_BOTTOM = 1 << 2;
    public static final int MASK_SHADE  = 1 << 3;  // 顶部下拉。

    /**
     * No rules and the default config. fromJson returns this for empty or unparseable input.
     */
    public static final RuleSet EMPTY = new RuleSet(Collections.<String, Rule>emptyMap(),
            ModuleConfig.DEFAULT);

    private final Map<String, Rule> byKey;
    private final ModuleConfig config;

    private RuleSet(Map<String, Rule> byKey, ModuleConfig config) {
        this.byKey = byKey;
        // A null config is replaced here, so config() never returns null.
        this.config = config == null ? ModuleConfig.DEFAULT : config;
    }

    /** 只用规则构建 RuleSet；config 用默认。 */
    public static RuleSet of(List<Rule> source) {
        return of(source, ModuleConfig.DEFAULT);
    }

    /** 规则 + 显式配置一并构 {@link RuleSet}；空包名或不拦截任何边的规则被忽略。 */
    public static RuleSet of(List<Rule> source, ModuleConfig config) {
        Map<String, Rule> m = new LinkedHashMap<String, Rule>();
        if (source != null) {
            for (Rule r : source) {
                if (r == null) continue;
                if (r.packageName.length() == 0) continue;
                if (!r.blocksAnything()) continue;
                // On a duplicate key the later rule replaces the earlier one but keeps the earlier
                // position in iteration order.
                m.put(r.key(), r);
            }
        }
        return new RuleSet(Collections.unmodifiableMap(m), config);
    }

    /** 当前 {@link ModuleConfig}。 */
    public ModuleConfig config() { return config; }

    /** 只换 config，规则不变。 */
    public RuleSet withConfig(ModuleConfig newConfig) {
        // The new set shares the same unmodifiable map; only the config differs.
        return new RuleSet(byKey, newConfig);
    }

    public int size() { return byKey.size(); }

    /**
     * Returns a fresh list, so changing it does not change this set.
     */
    public List<Rule> all() { return new ArrayList<Rule>(byKey.values()); }

    /** 至少配置了一条规则的全部包名。 */
    public List<String> packageNames() {
        List<String> out = new ArrayList<String>();
        for (Rule r : byKey.values()) {
            // The contains check keeps first-seen order without duplicates, so a package with
            // several activity rules is listed once.
            if (!out.contains(r.packageName)) out.add(r.packageName);
        }
        return out;
    }

    /**
     * 命中规则：先 {@code (pkg, activity)}，再 {@code (pkg, *)}。
     * 没有规则返回 null。
     */
    public Rule find(String packageName, String activityName) {
        if (packageName == null || packageName.length() == 0) return null;
        // A null activity skips the exact lookup and goes straight to the package-level key.
        if (activityName != null) {
            Rule exact = byKey.get(Rule.key(packageName, activityName));
            if (exact != null) return exact;
        }
        // For example, with rules "com.a#.Game" and "com.a#*", find("com.a", ".Game") returns the
        // first and find("com.a", ".Menu") returns the second.
        return byKey.get(Rule.key(packageName, null));
    }

    /**
     * 命中规则的位掩码，未命中为 0；由 {@link #MASK_LEFT}/{@link #MASK_RIGHT}/
     * {@link #MASK_BOTTOM}/{@link #MASK_SHADE} 按位或组成。
     */
    public int maskFor(String packageName, String activityName) {
        Rule r = find(packageName, activityName);
        if (r == null) return 0;
        int m = 0;
        if (r.blockLeft)   m |= MASK_LEFT;
        if (r.blockRight)  m |= MASK_RIGHT;
        if (r.blockBottom) m |= MASK_BOTTOM;
        // For example, blockLeft plus blockTopShade gives 1 | 8 = 9.
        if (r.blockTopShade) m |= MASK_SHADE;
        return m;
    }

    /** 序列化成 JSON（存储与广播共用）。含顶层 {@code config} 字段。 */
    public String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", FORMAT_VERSION);
            // Puts config at the top level next to version and rules.
            config.writeTo(root);
            JSONArray arr = new JSONArray();
            Iterator<Rule> it = byKey.values().iterator();
            while (it.hasNext()) {
                // A rule that fails to serialize is skipped, and the others are still written.
                try { arr.put(it.next().toJson()); } catch (JSONException ignored) {}
            }
            root.put("rules", arr);
            return root.toString();
        } catch (Throwable t) {
            Logx.w("RuleSet.toJson failed", t);
            // fromJson reads "{}" back as a set with no rules and the default config.
            return "{}";
        }
    }

    /**
     * 反序列化；空串 / 非法 JSON 降到 {@link #EMPTY}。不抛错。
     *
     * <p>没有 {@code config} 字段时用默认配置。
     */
    public static RuleSet fromJson(String json) {
        if (json == null || json.length() == 0) return EMPTY;
        try {
            JSONObject root = new JSONObject(json);
            ModuleConfig cfg = ModuleConfig.fromJson(root.optJSONObject("config"));
            JSONArray arr = root.optJSONArray("rules");
            // A root with no rules array keeps its parsed config, instead of falling back to
            // EMPTY.
            if (arr == null) return new RuleSet(Collections.<String, Rule>emptyMap(), cfg);
            List<Rule> rules = new ArrayList<Rule>();
            for (int i = 0; i < arr.length(); i++) {
                // Entries that are not objects give null from optJSONObject, Rule.fromJson returns
                // null for them, and they are skipped.
                Rule r = Rule.fromJson(arr.optJSONObject(i));
                if (r != null) rules.add(r);
            }
            return of(rules, cfg);
        } catch (Throwable t) {
            Logx.w("RuleSet.fromJson failed", t);
            return EMPTY;
        }
    }

    @Override public String toString() {
        return "RuleSet(" + byKey.size() + ", " + config.describe() + ")";
    }
}
