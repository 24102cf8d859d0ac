/*
 * Keeps the app's RuleSet as one JSON string in SharedPreferences. Every change follows the same
 * order: load the current set, build a new immutable RuleSet, save it, and return it, so callers
 * hold exactly what was written. Writes use apply, so the returned set is usable at once while the
 * disk write finishes later. Read failures fall back to RuleSet.EMPTY, and save failures are only
 * logged.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * App 侧持久化 {@link RuleSet}：在 {@link SharedPreferences}
 * {@code "edgeguard_rules" / "rules_json"} 里读写规则集 JSON。
 */
public final class RuleStore {

    private final SharedPreferences sp;

    public RuleStore(Context app) {
        // Uses the application context when there is one, and otherwise the context passed in.
        Context a = app.getApplicationContext();
        if (a == null) a = app;
        sp = a.getSharedPreferences(ModuleContract.PREFS_RULES, Context.MODE_PRIVATE);
    }

    public RuleSet load() {
        try {
            // A missing key reads as "", which RuleSet.fromJson turns into EMPTY.
            return RuleSet.fromJson(sp.getString(ModuleContract.PREF_RULES_JSON, ""));
        } catch (Throwable t) {
            Logx.w("RuleStore.load failed", t);
            return RuleSet.EMPTY;
        }
    }

    public void save(RuleSet ruleSet) {
        try {
            sp.edit().putString(ModuleContract.PREF_RULES_JSON,
                    ruleSet == null ? "" : ruleSet.toJson()).apply();
        } catch (Throwable t) { Logx.w("RuleStore.save failed", t); }
    }

    /** 取某个包的按包规则；没配返回 null。 */
    public Rule getPackageRule(String packageName) {
        try {
            RuleSet rs = load();
            return rs.find(packageName, null);
        } catch (Throwable t) { return null; }
    }

    /**
     * 设 / 清某个包的按包规则；都关就把这条从规则集里删掉。
     * 同包的按 activity 规则保留不动。
     *
     * <p>顶部下拉开关沿用现有规则里的值。
     */
    public RuleSet setPackageRule(String packageName, boolean blockLeft, boolean blockRight, boolean blockBottom) {
        // 沿用现有规则的 blockTopShade。
        Rule existing = getPackageRule(packageName);
        // With no existing package rule, the top-shade flag starts off.
        boolean top = existing != null && existing.blockTopShade;
        return setPackageRule(packageName, blockLeft, blockRight, blockBottom, top);
    }

    /** 带显式顶部下拉位的完整写入。 */
    public RuleSet setPackageRule(String packageName,
                                  boolean blockLeft, boolean blockRight, boolean blockBottom,
                                  boolean blockTopShade) {
        RuleSet rs = load();
        List<Rule> kept = new ArrayList<Rule>();
        for (Rule r : rs.all()) {
            // 去掉现有按包规则。保留其他包、以及同包的按 activity 规则。
            if (r.packageName.equals(packageName) && r.isPackageLevel()) continue;
            kept.add(r);
        }
        // When all four flags are off, no new rule is added, so the call removes the package rule.
        if (blockLeft || blockRight || blockBottom || blockTopShade) {
            kept.add(new Rule(packageName, null, blockLeft, blockRight, blockBottom, blockTopShade));
        }
        // The stored config carries over unchanged.
        RuleSet next = RuleSet.of(kept, rs.config());
        save(next);
        return next;
    }

    /** 整块替换 {@link ModuleConfig}；规则保持不动。 */
    public RuleSet setConfig(ModuleConfig cfg) {
        RuleSet next = load().withConfig(cfg == null ? ModuleConfig.DEFAULT : cfg);
        save(next);
        return next;
    }

    public List<String> configuredPackages() {
        try { return load().packageNames(); } catch (Throwable t) { return new ArrayList<String>(); }
    }
}
