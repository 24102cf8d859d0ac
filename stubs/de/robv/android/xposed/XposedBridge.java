/*
 * Stand-in for the Xposed framework: hooks are recorded per Member, and invokeHooked plays the
 * host's part of a call: before-hooks, then the original unless a result was set, then after-hooks.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println("XposedBridge: " + text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** The members hooked so far. */
    public static List<Member> hookedMembers() {
        return new ArrayList<>(HOOKS.keySet());
    }

    /** Calls a method as the host does once it is hooked. */
    public static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, new ArrayList<>());
        for (XC_MethodHook h : hooks) h.beforeHookedMethod(param);
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.setResult(method.invoke(thisObject, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        for (XC_MethodHook h : hooks) h.afterHookedMethod(param);
        return param.getResult();
    }
}
