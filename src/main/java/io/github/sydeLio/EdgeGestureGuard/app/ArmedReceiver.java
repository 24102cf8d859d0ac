/*
 * Handles taps on the notification's exit and toggle actions by calling ArmClient with the source
 * tag "notification": exit always asks for the disarmed state, and toggle asks for the inverse of
 * what ArmClient.isArmed reports at that moment.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;

/** 处理通知上的「退出 / 开关」点击。 */
public final class ArmedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing context, intent or action leaves nothing to dispatch, so the broadcast is
            // dropped silently.
            if (context == null || intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            if (ModuleContract.ACTION_NOTIFY_EXIT.equals(action)) {
                ArmClient.setArmed(context, false, "notification");
            } else if (ModuleContract.ACTION_NOTIFY_TOGGLE.equals(action)) {
                // The toggle reads the state and then writes it, so two quick taps flip the state
                // twice.
                ArmClient.setArmed(context, !ArmClient.isArmed(context), "notification");
            }
        } catch (Throwable t) {
            // Every failure is logged instead of rethrown, so a bad broadcast does not surface as
            // an exception from onReceive.
            Logx.w("ArmedReceiver failed", t);
        }
    }
}
