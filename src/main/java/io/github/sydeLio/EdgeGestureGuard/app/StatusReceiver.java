/*
 * Accepts status-push broadcasts that carry JSON. It hands the JSON to StatusBus, syncs the armed
 * state through ArmClient, and queues a diagnostic export tagged "status-push". Other actions and
 * empty payloads are ignored.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

public final class StatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            String action = intent.getAction();
            if (!ModuleContract.ACTION_STATUS_PUSH.equals(action)) return;
            String json = intent.getStringExtra(ModuleContract.EXTRA_STATUS_JSON);
            if (json == null || json.length() == 0) return;
            // The JSON is parsed twice, once inside publish and again on the next line for the
            // sync and the export.
            StatusBus.publish(context, json);
            StatusReport report = StatusReport.fromJson(json);
            // 同步游戏模式状态
            ArmClient.syncFromStatus(context, report);
            // Every push triggers an export, which rewrites the fixed diagnostic file and prunes
            // the old copies.
            DiagExporter.exportAsync(context, report, "status-push");
        } catch (Throwable t) {
            Logx.w("StatusReceiver failed", t);
        }
    }
}
