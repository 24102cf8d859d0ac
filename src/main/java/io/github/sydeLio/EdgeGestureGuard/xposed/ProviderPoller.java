/*
 * Schedules at most two delayed rule pulls on the main looper through RulesPipe.pullFromProvider,
 * and skips each pull once RulesPipe.lastBroadcastAt is non-zero. start is guarded by a static
 * flag, and each run decides from its attempt number whether to post the retry.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

/**
 * Mini poller: once, on the main looper, 20s after start() we pull the rule
 * snapshot from the App's provider unless the broadcast channel has already
 * delivered; if that first pull fails we retry exactly once after 60s. NEVER loops.
 */
final class ProviderPoller implements Runnable {
    private static final long FIRST_DELAY_MS = 20_000L;
    private static final long RETRY_DELAY_MS = 60_000L;

    private static Handler handler;
    private static volatile boolean started;

    private final Context context;
    private final int attempt; // 0 = first run, 1 = the single retry

    private ProviderPoller(Context context, int attempt) {
        this.context = context;
        this.attempt = attempt;
    }

    /** Idempotently schedule the first poll after FIRST_DELAY_MS. */
    static void start(Context appContext) {
        if (appContext == null || started) return;
        // The flag is set before posting, so later start calls do not try again even if the post
        // failed.
        started = true;
        try {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ProviderPoller(appContext, 0), FIRST_DELAY_MS);
        } catch (Throwable t) {
            Logx.w("poller start failed", t);
        }
    }

    @Override public void run() {
        try {
            // 广播通道已收到过数据就不再从 provider 拉取。
            if (RulesPipe.lastBroadcastAt != 0L) {
                Logx.i("provider pull skipped: broadcast channel alive");
                return;
            }
            if (RulesPipe.pullFromProvider(context)) {
                Logx.i("provider pull ok");
            } else if (attempt == 0 && handler != null) {
                handler.postDelayed(new ProviderPoller(context, 1), RETRY_DELAY_MS);
            } else {
                Logx.w("provider pull gave up (广播不通且 provider 不可用)");
            }
        } catch (Throwable t) {
            Logx.w("provider pull failed", t);
        }
    }
}
