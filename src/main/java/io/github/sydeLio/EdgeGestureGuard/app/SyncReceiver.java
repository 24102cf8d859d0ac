/*
 * Loads the stored rule set and resends it through ModuleBroadcasts.pushRules when a rules
 * request, boot completion or package replacement arrives. Any other action is ignored. On boot
 * only, ArmClient.clearOnBoot is called after the push.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleBroadcasts;
import io.github.sydeLio.EdgeGestureGuard.common.RuleSet;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;

/** 接收规则请求 / 开机 / 升级事件，并把当前规则重新广播给模块。 */
public final class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            String action = intent.getAction();
            if (action == null) return;

            // Only these three actions trigger a push.
            boolean shouldPush = ModuleContract.ACTION_RULES_REQUEST.equals(action)
                    || Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
            if (!shouldPush) return;

            RuleSet rules = new RuleStore(context).load();
            ModuleBroadcasts.pushRules(context, rules);
            Logx.i("SyncReceiver pushed " + rules.size() + " rules after " + action);
            // clearOnBoot runs only on boot, not on upgrade or request, and only after the push
            // itself did not throw.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                ArmClient.clearOnBoot(context);
            }
        } catch (Throwable t) {
            // A failure while loading or pushing is logged, and any remaining steps are skipped.
            Logx.w("SyncReceiver failed", t);
        }
    }
}
