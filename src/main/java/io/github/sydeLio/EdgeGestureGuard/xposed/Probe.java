/*
 * Locates SystemUI classes by first trying fixed lists of fully qualified names through
 * Reflect.load, then falling back to reflection scans. findEdgeHandler scans named owner classes
 * for a field whose type simple name contains "EdgeBack". findBackGestureImpl inspects the
 * resolved edge handler's method return types and field types for a full type name containing
 * "BackGestureHandlerImpl". Every search returns its first match, so array order sets priority,
 * and returns null when nothing matches.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * ClassLoader-based discovery of the SystemUI classes we hook.
 *
 * <p>Resolution is by hint-name first, then a reflection scan over owner classes'
 * fields for a type whose simple name contains a token. All failures are
 * swallowed and logged.
 */
final class Probe {
    private Probe() {}

    /** Candidate edge-handler class names. */
    private static final String[] EDGE_CLASS_HINTS = {
        "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler",
        "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandlerImpl",
        "com.android.systemui.navigationbar.EdgeBackGestureHandler",
        "com.android.systemui.statusbar.phone.EdgeBackGestureHandler",
        "com.android.systemui.navigationbar.gestural.BackGestureHandler",
    };

    /** Owner classes to scan for an EdgeBack* typed field. */
    private static final String[] OWNER_CLASS_HINTS = {
        "com.android.systemui.navigationbar.NavigationBar",
        "com.android.systemui.navigationbar.NavigationBarView",
        "com.android.systemui.navigationbar.views.NavigationBar",
        "com.android.systemui.navigationbar.views.NavigationBarView",
        "com.android.systemui.navigationbar.gestural.NavigationBarGestureHelper",
        "com.android.systemui.navigationbar.gestural.GestureHelper",
        "com.android.systemui.navigationbar.NavigationBarComponent",
    };

    /** Resolve the EdgeBack* handler class, or null. */
    static Class<?> findEdgeHandler(ClassLoader cl) {
        // The first name that loads wins; later names are never tried.
        for (String name : EDGE_CLASS_HINTS) {
            Class<?> c = Reflect.load(cl, name);
            if (c != null) {
                Logx.i("probe: edge handler resolved by hint name");
                return c;
            }
        }
        // Reached only when no hint name loads; returns the type of the first matching field
        // across the owners, in array order.
        Class<?> scanned = findByFieldType(cl, OWNER_CLASS_HINTS, "EdgeBack");
        if (scanned != null) {
            Logx.i("probe: edge handler resolved by field-type scan -> " + scanned.getName());
            return scanned;
        }
        Logx.e("probe: edge handler NOT found (类名提示与字段扫描都失败)");
        return null;
    }

    /**
     * Resolve the back-gesture implementation class. Tried in order:
     * <ol>
     *   <li>the hint-name candidates;</li>
     *   <li>a method on {@code edge} whose return type name contains BackGestureHandlerImpl;</li>
     *   <li>a field on {@code edge} or its superclasses whose type name contains
     *       BackGestureHandlerImpl.</li>
     * </ol>
     * {@code edge} — the resolved edge handler, or null (then only the hint names are tried).
     */
    static Class<?> findBackGestureImpl(ClassLoader cl, Class<?> edge) {
        String[] names = {
            "com.android.systemui.navigationbar.gestural.DisplayBackGestureHandlerImpl",
            "com.android.systemui.navigationbar.gestural.BackGestureHandlerImpl",
            "com.android.systemui.navigationbar.gestural.DisplayBackGestureHandler",
        };
        // Tried before edge is consulted, so a loadable hint name wins even when edge points to a
        // different class.
        for (String name : names) {
            Class<?> c = Reflect.load(cl, name);
            if (c != null) { Logx.i("probe: back-gesture impl by hint name"); return c; }
        }
        if (edge == null) return null;
        // Method return type.
        try {
            // getDeclaredMethods covers only methods declared on edge itself, not inherited ones;
            // the field search below does walk superclasses.
            for (Method m : edge.getDeclaredMethods()) {
                Class<?> ret = m.getReturnType();
                // A substring test on the full name, so a DisplayBackGestureHandlerImpl type also
                // matches.
                if (ret != null && ret.getName().contains("BackGestureHandlerImpl")) {
                    Logx.i("probe: back-gesture impl by return type of " + m.getName() + " -> " + ret.getName());
                    return ret;
                }
            }
        } catch (Throwable ignored) {}
        // Field type, walking up the class hierarchy.
        try {
            // Stops before Object; the first matching field in the lowest class that has one wins.
            for (Class<?> c = edge; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Class<?> t = f.getType();
                    if (t != null && t.getName().contains("BackGestureHandlerImpl")) {
                        Logx.i("probe: back-gesture impl by field " + f.getName() + " -> " + t.getName());
                        return t;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Scan [ownerHints] (and up to 6 levels of their class hierarchy) for a field
     * whose type simple-name contains [typeHint].
     * Returns the first matching field's type, or null.
     */
    private static Class<?> findByFieldType(ClassLoader cl, String[] ownerHints, String typeHint) {
        for (String ownerName : ownerHints) {
            Class<?> owner = Reflect.load(cl, ownerName);
            if (owner == null) continue;
            int depth = 0;
            for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
                // depth is checked before it is incremented, so depths 0 to 5 are scanned: the
                // owner plus at most five superclasses.
                if (depth++ >= 6) break;
                Field[] fields;
                try {
                    fields = c.getDeclaredFields();
                } catch (Throwable t) {
                    // If one class's fields cannot be read, the rest of this owner's hierarchy is
                    // skipped and the next owner is tried.
                    break;
                }
                for (Field f : fields) {
                    Class<?> ft = f.getType();
                    if (ft == null) continue;
                    // Uses the simple name, so the package is ignored and only the class name
                    // itself must contain the token.
                    String sn = ft.getSimpleName();
                    if (sn != null && sn.contains(typeHint)) {
                        Logx.i("probe: " + ownerName + "." + f.getName() + " : " + ft.getName());
                        return ft;
                    }
                }
            }
        }
        return null;
    }
}
