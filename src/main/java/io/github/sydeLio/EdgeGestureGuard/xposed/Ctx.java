/*
 * Finds an Android Context in the hooked process by reflecting on AndroidAppHelper and
 * ActivityThread, so no host-supplied Context is needed. settingsContext chains the individual
 * lookups and stops at the first non-null result. any simply returns that chain's result.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.content.Context;

import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;

import java.lang.reflect.Method;

/**
 * Context lookup through reflection only; every step returns null on failure
 * so callers can degrade gracefully.
 */
final class Ctx {
    private Ctx() {}

    /** The current Application context. */
    static Context appContext() {
        try {
            // Xposed's AndroidAppHelper is tried first; ActivityThread.currentApplication below is
            // the framework fallback when that class or call fails.
            Object app = Class.forName("android.app.AndroidAppHelper")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) return (Context) app;
        } catch (Throwable ignored) {}
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) return (Context) app;
        } catch (Throwable ignored) {}
        return null;
    }

    /** The UI context from ActivityThread.getSystemUiContext. */
    static Context systemUiContext() {
        try {
            Object thread = Class.forName("android.app.ActivityThread")
                    .getMethod("currentActivityThread").invoke(null);
            if (thread == null) return null;
            // hidden method, searched up the class hierarchy
            Method m = null;
            Class<?> c = thread.getClass();
            // getDeclaredMethod sees only methods declared on that exact class, so on a miss the
            // loop moves to the superclass until a method is found or the chain ends at null.
            while (c != null && m == null) {
                try { m = c.getDeclaredMethod("getSystemUiContext"); } catch (Throwable t) { c = c.getSuperclass(); }
            }
            if (m == null) return null;
            m.setAccessible(true);
            Object ctx = m.invoke(thread);
            return (ctx instanceof Context) ? (Context) ctx : null;
        } catch (Throwable ignored) {}
        return null;
    }

    /** The system context from ActivityThread.getSystemContext. */
    static Context systemContext() {
        try {
            Object thread = Class.forName("android.app.ActivityThread")
                    .getMethod("currentActivityThread").invoke(null);
            if (thread == null) return null;
            // getMethod finds public methods only, inherited ones included, so no hierarchy walk
            // is needed here.
            Object ctx = thread.getClass().getMethod("getSystemContext").invoke(thread);
            return (ctx instanceof Context) ? (Context) ctx : null;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * A context for writing Settings.* in the current process: the
     * Application context first, then the SystemUI context, then a SystemUI
     * package context built from the system context, then the system context.
     */
    static Context settingsContext() {
        Context app = appContext();
        if (app != null) return app;
        Context ui = systemUiContext();
        if (ui != null) return ui;
        try {
            Context sys = systemContext();
            // The flags load SystemUI's code and skip the security check when building the package
            // context; if this throws, the plain system context below is returned.
            if (sys != null) return sys.createPackageContext(ModuleContract.SYSTEMUI_PACKAGE,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (Throwable ignored) {}
        return systemContext();
    }

    /** Any usable context, in priority order. */
    static Context any() {
        return settingsContext();
    }
}
