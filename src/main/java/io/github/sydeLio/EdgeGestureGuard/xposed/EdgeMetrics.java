/*
 * Works out, for a touch on the back-gesture edge handler, whether it lands on the left edge, the
 * right edge or neither. bind() looks up Field handles on the handler class and keeps them in
 * static fields. sideOf() reads edge widths and display width from a handler instance on each
 * touch, with fallbacks for any missing value, and then compares the touch x against both edges.
 * Width comes from the width field, then a Point field, then enclosing instances, then live
 * display metrics. Edge widths come from the edge fields, then the insets rect, then a
 * density-based floor.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

import java.lang.reflect.Field;

/** Reflects the edge handler fields and computes which screen edge a touch falls on. */
final class EdgeMetrics {
    /**
     * Result codes returned by sideOf; SIDE_NONE also covers a null event.
     */
    static final int SIDE_NONE = 0;
    static final int SIDE_LEFT = 1;
    static final int SIDE_RIGHT = 2;

    /**
     * Field handles set by bind and shared by every later call; they stay null until bind runs,
     * and nm reports a null one as "(none)".
     */
    private static Field fLeft;
    private static Field fRight;
    private static Field fWidth;
    private static Field fDisplaySize;
    private static Field fInsets;

    private static String summary = "(未探测)";
    /**
     * Starts at -1 so the first sideOf call always logs; after that, geometry is logged only when
     * the computed width changes.
     */
    private static int lastLoggedWidth = -1;

    private EdgeMetrics() {}

    static void bind(Class<?> h) {
        if (h == null) return;
        fLeft = Reflect.field(h, "mEdgeWidthLeft", "mLeftEdgeWidth", "mEdgeWidthLeftPx", "mLeftWidth");
        fRight = Reflect.field(h, "mEdgeWidthRight", "mRightEdgeWidth", "mEdgeWidthRightPx", "mRightWidth");
        fWidth = Reflect.field(h, "mDisplayWidth", "mScreenWidth", "mDisplayWidthPx");
        fDisplaySize = Reflect.field(h, "mDisplaySize", "mScreenSize", "displaySize");
        fInsets = Reflect.field(h, "mBackGestureInsets", "mGestureInsets", "mBackInsets");

        // Kept so summary() can report which candidate field names were found, without repeating
        // the lookup.
        summary = "width=" + nm(fWidth) + ", displaySize=" + nm(fDisplaySize)
                + ", left=" + nm(fLeft) + ", right=" + nm(fRight) + ", insets=" + nm(fInsets);
        Logx.i("edge metrics: " + summary);
        Logx.i("edge handler fields: " + Reflect.describe(h));
        Logx.i("edge handler methods: " + Reflect.listMethods(h));
    }

    static String summary() {
        return summary;
    }

    /** Display width in px using prioritized fallbacks. */
    static int displayWidth(Object handler) {
        // 1. Direct mDisplayWidth field.
        int w = Reflect.intField(handler, fWidth, 0);
        // Only a positive value is accepted, so a zero or unset field falls through to the next
        // source.
        if (w > 0) return w;
        // 2. mDisplaySize (android.graphics.Point) .x.
        w = pointWidth(handler, fDisplaySize);
        if (w > 0) return w;
        // 3. Enclosing instances (this$0) display size fields.
        Object inner = handler;
        // Follows at most three this$0 links outward from the handler, checking each enclosing
        // object for a display-size Point; a missing link, a null outer or any exception ends the
        // walk.
        for (int i = 0; i < 3 && inner != null; i++) {
            try {
                Field outer = Reflect.field(inner.getClass(), "this$0");
                if (outer == null) break;
                inner = outer.get(inner);
                if (inner == null) break;
                w = pointWidth(inner, Reflect.field(inner.getClass(), "displaySize", "mDisplaySize", "mScreenSize"));
                if (w > 0) return w;
            } catch (Throwable ignored) {
                break;
            }
        }
        // 4. Live display metrics.
        return displayWidthPx();
    }

    /** @return SIDE_LEFT / SIDE_RIGHT / SIDE_NONE for this touch. */
    static int sideOf(Object handler, MotionEvent event) {
        // With no event there is no x to test, so it is treated as no edge.
        if (event == null) return SIDE_NONE;
        int w = displayWidth(handler);

        int left = Reflect.intField(handler, fLeft, 0);
        int right = Reflect.intField(handler, fRight, 0);
        // Insets rect (left/right) as edge source of last resort.
        if ((left <= 0 || right <= 0) && fInsets != null) {
            int[] in = insets(handler);
            if (in != null) {
                if (left <= 0) left = in[0];
                if (right <= 0) right = in[1];
            }
        }
        // Heuristic floor: the larger of 24dp / system back gesture inset and 4% of width.
        float cfg = configBackGestureInset();
        // Example: density 3 gives dp(24) = 72; with no system inset the floor is 72, and on a
        // 1080 px screen 4% is 43.2, so an unset edge becomes 72 px.
        float floor = Math.max(dp(24), cfg);
        if (left <= 0) left = (int) Math.max(floor, w * 0.04f);
        if (right <= 0) right = (int) Math.max(floor, w * 0.04f);

        float x = event.getX();
        int side = SIDE_NONE;
        // Left is tested first, so if the two edges overlap, x in the overlap counts as left.
        // Example: w = 1080, right = 72 gives a right edge from x = 1008.
        if (x <= left) side = SIDE_LEFT;
        else if (x >= w - right) side = SIDE_RIGHT;

        if (w != lastLoggedWidth) {
            lastLoggedWidth = w;
            Logx.i("edge geom: width=" + w + " leftEdge=" + left + " rightEdge=" + right
                    + " (x=" + x + ", side=" + side + ")");
        }
        return side;
    }

    /**
     * Reads the integer x of a Point-like object; any null or reflection failure gives 0, which
     * displayWidth treats as not found.
     */
    private static int pointWidth(Object owner, Field pointField) {
        if (owner == null || pointField == null) return 0;
        try {
            Object p = pointField.get(owner);
            if (p == null) return 0;
            Field x = Reflect.field(p.getClass(), "x");
            return Reflect.intField(p, x, 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** @return {leftInset, rightInset} pixels, or null. */
    private static int[] insets(Object handler) {
        // Callers only reach this when fInsets is non-null; a missing left or right field reads as
        // 0, so sideOf then applies its floor to that side.
        try {
            Object rect = fInsets.get(handler);
            if (rect == null) return null;
            Class<?> c = rect.getClass();
            Field l = Reflect.field(c, "left");
            Field r = Reflect.field(c, "right");
            return new int[]{Reflect.intField(rect, l, 0), Reflect.intField(rect, r, 0)};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns 0 when the framework resource is absent or unreadable, so the floor falls back to
     * 24dp alone.
     */
    private static float configBackGestureInset() {
        try {
            Resources sys = Resources.getSystem();
            int id = sys.getIdentifier("config_backGestureInset", "dimen", "android");
            if (id > 0) return sys.getDimensionPixelSize(id);
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Prefers the hooked app's context, then system resources, and uses 1080 only if both throw.
     */
    private static int displayWidthPx() {
        try {
            Context ctx = HookRuntime.appContext;
            if (ctx != null) return ctx.getResources().getDisplayMetrics().widthPixels;
        } catch (Throwable ignored) {
        }
        try {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        } catch (Throwable t) {
            return 1080;
        }
    }

    private static float dp(float v) {
        try {
            float d = Resources.getSystem().getDisplayMetrics().density;
            // A density that is not positive is replaced by 3, as in the catch branch.
            return v * (!(d <= 0) ? d : 3);
        } catch (Throwable t) {
            return v * 3;
        }
    }

    private static String nm(Field f) {
        return f == null ? "(none)" : f.getName();
    }
}
