/*
 * Refreshes the shared HookRuntime.status object from the foreground tracker, rule table, zone
 * config, arm state and log ring, then serializes it. Because the same instance is rewritten, each
 * call replaces the previous snapshot, and any failure yields "{}".
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

/** Builds the status JSON from the live {@link StatusReport}. */
final class HookStatus {
    private HookStatus() {}

    /** Serialize the current StatusReport to JSON; "{}" on failure. */
    static String buildJson() {
        try {
            StatusReport st = HookRuntime.status;

            // Refresh live foreground.
            ForegroundTracker.Fg fg = ForegroundTracker.get();
            // When the tracker returns null, the foreground fields keep whatever was last written.
            if (fg != null) {
                st.foregroundPackage = fg.packageName;
                st.foregroundActivity = fg.activityName == null ? "" : fg.activityName;
                st.foregroundStrategy = fg.strategy;
            }
            st.ruleCount = HookRuntime.rules == null ? 0 : HookRuntime.rules.size();
            st.zoneConfig = Zones.describe(HookRuntime.config, Zones.screenHeight());
            st.armed = ArmController.isArmed();
            st.armedSource = ArmController.source();
            st.launcherState = "";
            st.timestamp = System.currentTimeMillis();

            // Embed the recent Logx ring. Newest last.
            try {
                // Cleared first so the list holds only the newest 120 ring lines instead of
                // growing with each call.
                st.diag.clear();
                for (String line : HookRuntime.diagSnapshot(120)) st.diag.add(line);
            } catch (Throwable ignored) {}

            return st.toJson();
        } catch (Throwable t) {
            Logx.w("buildJson failed", t);
            return "{}";
        }
    }
}
