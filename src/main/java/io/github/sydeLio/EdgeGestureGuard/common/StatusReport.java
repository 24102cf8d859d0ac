/*
 * Keeps one snapshot of hook state: edge, bottom zone, shade, foreground app, arm state, rule
 * count, notes and diagnostics. It converts that snapshot to and from a flat JSON object. toJson
 * replaces null strings with empty text or with the state defaults. fromJson fills any absent key
 * with the same defaults the field initializers use. The usable and observed helpers read the
 * state strings and the bottom measure text to answer yes/no questions about the zones.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hook status, serialized to and from JSON with org.json. */
public final class StatusReport {
    /**
     * The bottom and shade constants hold the same texts, so a state string alone does not tell
     * which zone it came from; bottomUsable and shadeUsable compare against these exact strings.
     */
    public static final String BOTTOM_ATTACHED = "attached";
    public static final String BOTTOM_UNSUPPORTED = "unsupported";
    public static final String BOTTOM_UNKNOWN = "unknown";
    public static final String SHADE_ATTACHED = "attached";
    public static final String SHADE_UNSUPPORTED = "unsupported";
    public static final String SHADE_UNKNOWN = "unknown";

    public boolean edgeHooked;
    public String edgeTarget = "";
    public String edgeMetrics = "";
    public String bottomState = BOTTOM_UNKNOWN;
    public String bottomTarget = "";
    public String bottomMeasure = "";
    public String shadeState = SHADE_UNKNOWN;
    public String shadeTarget = "";
    public String launcherState = "";
    public String zoneConfig = "";
    public boolean armed;
    public String armedSource = "";
    public String foregroundStrategy = "none";
    public String foregroundError = "";
    public String foregroundPackage = "";
    public String foregroundActivity = "";
    public String moduleVersion = "1.9.0";
    public int ruleCount;
    public long timestamp;
    /**
     * Both lists are final and start empty; fromJson appends to them rather than replacing them.
     */
    public final List<String> notes = new ArrayList<>();
    public final List<String> diag = new ArrayList<>();

    /**
     * Builds the object key by key; the catch turns any failure into the text "{}", which fromJson
     * reads back as an all-default report.
     */
    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("edgeHooked", edgeHooked);
            o.put("edgeTarget", safe(edgeTarget));
            o.put("edgeMetrics", safe(edgeMetrics));
            // A null state is written as unknown rather than empty, so a later fromJson yields the
            // same value as a fresh report.
            o.put("bottomState", bottomState != null ? bottomState : BOTTOM_UNKNOWN);
            o.put("bottomTarget", safe(bottomTarget));
            o.put("bottomMeasure", safe(bottomMeasure));
            o.put("shadeState", shadeState != null ? shadeState : SHADE_UNKNOWN);
            o.put("shadeTarget", safe(shadeTarget));
            o.put("launcherState", safe(launcherState));
            o.put("zoneConfig", safe(zoneConfig));
            o.put("armed", armed);
            o.put("armedSource", safe(armedSource));
            o.put("foregroundStrategy", foregroundStrategy != null ? foregroundStrategy : "none");
            o.put("foregroundError", safe(foregroundError));
            o.put("foregroundPackage", safe(foregroundPackage));
            o.put("foregroundActivity", safe(foregroundActivity));
            o.put("ruleCount", ruleCount);
            o.put("timestamp", timestamp);
            o.put("moduleVersion", moduleVersion != null ? moduleVersion : "1.0.0");
            JSONArray arr = new JSONArray();
            for (String s : notes) arr.put(s);
            o.put("notes", arr);
            JSONArray arr2 = new JSONArray();
            for (String s : diag) arr2.put(s);
            o.put("diag", arr2);
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    public static StatusReport fromJson(String json) {
        StatusReport r = new StatusReport();
        // Null or empty input returns the fresh report with its initializer defaults, without
        // parsing.
        if (json == null || json.length() == 0) return r;
        try {
            // Text that is not a JSON object makes this constructor throw; the catch below
            // swallows it, and the caller gets the defaults.
            JSONObject o = new JSONObject(json);
            r.edgeHooked = o.optBoolean("edgeHooked", false);
            r.edgeTarget = o.optString("edgeTarget", "");
            r.edgeMetrics = o.optString("edgeMetrics", "");
            r.bottomState = o.optString("bottomState", BOTTOM_UNKNOWN);
            r.bottomTarget = o.optString("bottomTarget", "");
            r.bottomMeasure = o.optString("bottomMeasure", "");
            r.shadeState = o.optString("shadeState", SHADE_UNKNOWN);
            r.shadeTarget = o.optString("shadeTarget", "");
            r.launcherState = o.optString("launcherState", "");
            r.zoneConfig = o.optString("zoneConfig", "");
            r.armed = o.optBoolean("armed", false);
            r.armedSource = o.optString("armedSource", "");
            r.foregroundStrategy = o.optString("foregroundStrategy", "none");
            r.foregroundError = o.optString("foregroundError", "");
            r.foregroundPackage = o.optString("foregroundPackage", "");
            r.foregroundActivity = o.optString("foregroundActivity", "");
            r.ruleCount = o.optInt("ruleCount", 0);
            r.timestamp = o.optLong("timestamp", 0);
            r.moduleVersion = o.optString("moduleVersion", "1.9.0");
            // A missing or non-array key leaves the list empty; empty strings are dropped, so
            // empty entries written by toJson do not survive a round trip.
            JSONArray arr = o.optJSONArray("notes");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String s = arr.optString(i, "");
                    if (s != null && s.length() > 0) r.notes.add(s);
                }
            }
            JSONArray arr2 = o.optJSONArray("diag");
            if (arr2 != null) {
                for (int i = 0; i < arr2.length(); i++) {
                    String s = arr2.optString(i, "");
                    if (s != null && s.length() > 0) r.diag.add(s);
                }
            }
        } catch (Throwable ignored) { }
        return r;
    }

    private static String safe(String s) { return s != null ? s : ""; }

    /** True only when the bottom zone is attached. */
    public boolean bottomUsable() {
        return BOTTOM_ATTACHED.equals(bottomState);
    }

    public boolean shadeUsable() {
        return SHADE_ATTACHED.equals(shadeState);
    }

    /** True only when bottomMeasure reports a positive "seen=" count. */
    public boolean bottomZoneObserved() {
        try {
            String j = bottomMeasure;
            if (j == null || j.length() == 0) {
                return false;
            }
            // Example: "w=40;seen=12;h=3" finds "seen=", skips its five characters, collects the
            // digits "12" and returns true. "seen=0" returns false. "seen=" followed by a
            // non-digit leaves end equal to idx and returns false.
            int idx = j.indexOf("seen=");
            if (idx < 0) return false;
            idx += 5;
            int end = idx;
            while (end < j.length() && Character.isDigit(j.charAt(end))) end++;
            if (end == idx) return false;
            // A digit run too long for an int makes parseInt throw, and the catch below reports
            // false.
            return Integer.parseInt(j.substring(idx, end)) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
