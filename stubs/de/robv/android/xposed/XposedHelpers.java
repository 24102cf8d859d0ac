/* Stand-in for the Xposed framework: finds a method by name and parameter types, then hooks it. */
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    /** The last argument is the callback; the ones before it are the parameter types. */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... typesAndCallback) {
        Class<?>[] types = Arrays.copyOf(typesAndCallback, typesAndCallback.length - 1, Class[].class);
        XC_MethodHook callback = (XC_MethodHook) typesAndCallback[typesAndCallback.length - 1];
        try {
            Method m = clazz.getDeclaredMethod(methodName, types);
            XposedBridge.hookMethod(m, callback);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }
}
