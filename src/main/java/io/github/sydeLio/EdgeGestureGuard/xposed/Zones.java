/*
 * Supplies the screen size in pixels and tests whether a raw Y coordinate lies in the top or
 * bottom edge band. Height and width are cached together in volatile fields. A reading stays valid
 * for ten seconds while the orientation matches the one seen at refresh, and invalidate forces the
 * next read to recompute. Refresh happens under LOCK inside screenHeight, which screenWidth also
 * calls.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowMetrics;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;

/** 屏幕尺寸 + 顶/底区带判定。尺寸带缓存, 超时或方向变化时重新读取。 */
final class Zones {

    private static final long CACHE_TTL_MS = 10000L;
    private static final Object LOCK = new Object();
    private static volatile int cachedHeight;
    private static volatile int cachedWidth;
    private static volatile long cachedAt;
    private static volatile int cachedOrientation = -1;
    /**
     * Starts at -1 so the first measurement is always logged, and after that only height changes
     * are logged.
     */
    private static volatile int lastLoggedHeight = -1;

    private Zones() {}

    static int screenHeight() {
        int height = cachedHeight;
        // Lock-free fast path, where a zero height means nothing has been measured yet.
        if (height > 0 && isValid()) return height;
        synchronized (LOCK) {
            // Checked again under the lock so threads that waited do not measure the screen a
            // second time.
            if (cachedHeight > 0 && isValid()) return cachedHeight;
            int orientation = currentOrientation();
            int[] size = computeSize();
            cachedHeight = size[1];
            cachedWidth = size[0];
            cachedOrientation = orientation;
            cachedAt = SystemClock.elapsedRealtime();
            if (size[1] != lastLoggedHeight) {
                lastLoggedHeight = size[1];
                Logx.i("screen metrics: " + size[0] + "x" + size[1] + "px");
            }
            return cachedHeight;
        }
    }

    static int screenWidth() {
        int width = cachedWidth;
        if (width > 0 && isValid()) return width;
        // 失效时一并刷新高度缓存
        screenHeight();
        // 1080 is a last-resort value, used when no positive width is cached even after the
        // refresh.
        return cachedWidth > 0 ? cachedWidth : 1080;
    }

    private static boolean isValid() {
        if (SystemClock.elapsedRealtime() - cachedAt >= CACHE_TTL_MS) return false;
        // With no context, the orientation reads as ORIENTATION_UNDEFINED on both sides, so only
        // the ten-second TTL expires the cache.
        return currentOrientation() == cachedOrientation;
    }

    static void invalidate() {
        synchronized (LOCK) {
            cachedAt = 0L;
            // -1 matches no orientation value the configuration reports, so the next isValid fails
            // regardless of the clock.
            cachedOrientation = -1;
        }
    }

    private static int currentOrientation() {
        try {
            Context ctx = HookRuntime.anyContext();
            if (ctx != null) return ctx.getResources().getConfiguration().orientation;
        } catch (Throwable ignored) {}
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /** 返回 {width, height} 像素。优先 WindowMetrics,
     *  退化到 Resources DisplayMetrics; 全失败兜 1080x2400。 */
    private static int[] computeSize() {
        Context context = HookRuntime.anyContext();
        if (context != null) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    // Bounds follow the current rotation, which is why orientation is part of the
                    // cache check.
                    WindowMetrics metrics = wm.getCurrentWindowMetrics();
                    if (metrics != null && metrics.getBounds() != null) {
                        int w = metrics.getBounds().width();
                        int h = metrics.getBounds().height();
                        if (w > 0 && h > 0) return new int[]{w, h};
                    }
                }
            } catch (Throwable t) {
                Logx.w("getCurrentWindowMetrics failed（回退到 Resources）", t);
            }
        }
        try {
            // Used when there is no context, when the window service fails, or when it reports an
            // empty size.
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            if (dm != null && dm.widthPixels > 0 && dm.heightPixels > 0) {
                return new int[]{dm.widthPixels, dm.heightPixels};
            }
        } catch (Throwable ignored) {}
        return new int[]{1080, 2400};
    }

    static boolean inTopZone(float rawY, int screenHeight, float ratio) {
        if (screenHeight <= 0 || ratio <= 0f) return false;
        // The +0.5 allows half a pixel of rounding. With height 2400 and ratio 0.05 the limit is
        // 120.5, so Y=120 is inside and Y=121 is not.
        return rawY <= screenHeight * ratio + 0.5f;
    }

    static boolean inBottomZone(float rawY, int screenHeight, float ratio) {
        if (screenHeight <= 0 || ratio <= 0f) return false;
        // Mirrors inTopZone from the bottom edge. With height 2400 and ratio 0.05 the limit is
        // about 2279.5, so Y=2280 and above counts. A ratio of 0 or less disables either band.
        return rawY >= screenHeight * (1f - ratio) - 0.5f;
    }

    static String describe(ModuleConfig cfg, int screenHeight) {
        // A null config falls back to ModuleConfig.DEFAULT. For example, a top ratio of 0.05 at
        // height 2400 renders as top=5%(120px).
        if (cfg == null) cfg = ModuleConfig.DEFAULT;
        return "top=" + Math.round(cfg.topZoneRatio * 100f) + "%("
                + Math.round(cfg.topZoneRatio * screenHeight) + "px) bottom="
                + Math.round(cfg.bottomZoneRatio * 100f) + "%("
                + Math.round(cfg.bottomZoneRatio * screenHeight) + "px) height="
                + screenHeight + "px";
    }
}
