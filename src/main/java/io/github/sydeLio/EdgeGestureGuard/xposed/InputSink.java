/*
 * Two ways a hook ends an input event: finish invokes the receiver's own finishInputEvent through
 * reflection, and consumeReturn sets a result on the hook parameter so the hooked method's body is
 * skipped. The launcher hooks call consumeReturn only after finish succeeds.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.view.InputEvent;

import de.robv.android.xposed.XC_MethodHook;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

/** Shared input-event swallow + safe no-op return handling. */
final class InputSink {
    private InputSink() {}

    /**
     * SWALLOW path: reflectively call finishInputEvent(InputEvent, boolean) on the
     * receiver (searching up its class hierarchy) with the given handled flag.
     * Returns false if the method can't be found or invoked.
     */
    static boolean finish(Object receiver, InputEvent ev, boolean handled) {
        if (receiver == null || ev == null) return false;
        Method m = null;
        // getDeclaredMethod also sees private methods, but only on one class, so the loop climbs
        // superclasses until one declares the method and stops before Object.
        for (Class<?> c = receiver.getClass(); c != null && c != Object.class && m == null; c = c.getSuperclass()) {
            try { m = c.getDeclaredMethod("finishInputEvent", InputEvent.class, boolean.class); }
            catch (Throwable ignored) {}
        }
        if (m == null) return false;
        try { m.setAccessible(true); m.invoke(receiver, ev, handled); return true; }
        catch (Throwable t) { Logx.w("finishInputEvent invoke failed", t); return false; }
    }

    /** CONSUME path: short-circuit the hooked method with a "handled" result for its return type. */
    static void consumeReturn(XC_MethodHook.MethodHookParam p) {
        if (p == null) return;
        try {
            Member method = p.method;
            // A constructor is not a Method, so it is treated as void and gets a null result.
            Class<?> rt = (method instanceof Method) ? ((Method) method).getReturnType() : void.class;
            // Boolean returns get true, and numeric primitives or wrappers get 1; any other type,
            // including object types, gets null.
            if (rt == void.class || rt == Void.class) p.setResult(null);
            else if (rt == boolean.class || rt == Boolean.class) p.setResult(Boolean.TRUE);
            else if (rt == int.class || rt == Integer.class) p.setResult(Integer.valueOf(1));
            else if (rt == long.class || rt == Long.class) p.setResult(Long.valueOf(1L));
            else if (rt == float.class || rt == Float.class) p.setResult(Float.valueOf(1f));
            else if (rt == double.class || rt == Double.class) p.setResult(Double.valueOf(1d));
            else p.setResult(null);
        } catch (Throwable t) {
            Logx.w("consumeReturn failed", t);
        }
    }
}
