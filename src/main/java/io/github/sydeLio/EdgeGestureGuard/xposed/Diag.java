/*
 * Writes two semicolon-separated key=value strings into Settings.Global through the given Context.
 * One is a load marker with version and timestamp. The other summarizes HookRuntime's hook counts,
 * zone states, arm state, rule count, and foreground package and mask. A null context writes
 * nothing, and a rejected write such as a SecurityException is caught.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.Context;
import android.provider.Settings;

import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;

/**
 * Writes the load marker and a diagnostic summary into Settings.Global so
 * they can be read from other processes. Failures are logged via Xlog.
 */
final class Diag {
    private Diag() {}

    static void writeLoaded(Context c) {
        if (c == null) return;
        try {
            String v = "v=" + HookRuntime.status.moduleVersion
                    + ";ts=" + System.currentTimeMillis()
                    + ";ctx=late";
            // Each call overwrites the previous marker under the same key.
            Settings.Global.putString(c.getContentResolver(), ModuleContract.LOADED_GLOBAL_KEY, v);
            Xlog.step("marker(late) ok: " + v);
        } catch (Throwable t) {
            // log why the marker write failed
            Xlog.step("marker(late) failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    static void write(Context c) {
        if (c == null) return;
        try {
            String v = "v=" + HookRuntime.status.moduleVersion
                    + ";ts=" + System.currentTimeMillis()
                    + ";edge=" + (HookRuntime.status.edgeHooked ? 1 : 0)
                    + ";legacy=" + HookRuntime.legacyHooks
                    + ";modern=" + HookRuntime.modernHooks
                    + ";bottom=" + HookRuntime.status.bottomState
                    + ";shade=" + HookRuntime.status.shadeState
                    + ";armed=" + (ArmController.isArmed() ? 1 : 0)
                    + ";rules=" + (HookRuntime.rules != null ? HookRuntime.rules.size() : 0)
                    + ";fg=" + HookRuntime.fgPackage
                    + ";mask=" + HookRuntime.fgMask;
            Settings.Global.putString(c.getContentResolver(), ModuleContract.DIAG_GLOBAL_KEY, v);
            Xlog.step("diag ok: " + v);
        } catch (Throwable t) {
            Xlog.step("diag failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
