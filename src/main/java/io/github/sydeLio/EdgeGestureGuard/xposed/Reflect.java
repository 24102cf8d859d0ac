/*
 * Reflection helpers for hook code. They load classes and find fields by trying several candidate
 * names up the superclass chain. They read int and boolean field values with a fallback, build
 * size-capped field and method summaries for diagnostic logs, collect touch-entry candidate
 * methods, and invoke a method by name after matching argument types. Every lookup except call
 * catches all Throwables and returns null or the fallback, so callers must check results. The
 * intended order is to resolve a Field once per class with field and then read it per instance
 * with intField or booleanField; fieldValue does both steps on every call.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import android.view.InputEvent;
import android.view.MotionEvent;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 纯反射工具，查找失败时降级返回默认值。
 */
final class Reflect {

    private Reflect() {
    }

    /**
     * The false argument loads the class without running its static initializers. Any failure,
     * including ClassNotFoundException or a LinkageError, returns null, and only a found class is
     * logged.
     */
    static Class<?> load(ClassLoader loader, String className) {
        try {
            Class<?> clazz = Class.forName(className, false, loader);
            Logx.i("probe: class found " + className);
            return clazz;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 按候选字段名查找（含父类），找不到返回 null。 */
    static Field field(Class<?> clazz, String... names) {
        if (clazz == null || names == null) {
            return null;
        }
        // Names are tried in order, and the first name found anywhere in the hierarchy wins. For
        // example, field(C, "a", "b") returns the superclass's a even when C itself declares b.
        for (String name : names) {
            Class<?> cur = clazz;
            while (cur != null && cur != Object.class) {
                try {
                    Field f = cur.getDeclaredField(name);
                    try {
                        // A failed setAccessible is ignored, so the returned Field may still throw
                        // on get. The readers below wrap get in try for that reason.
                        f.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    return f;
                } catch (Throwable ignored) {
                }
                // An absent name makes getDeclaredField throw, which is caught here so the search
                // moves one class up.
                cur = cur.getSuperclass();
            }
        }
        return null;
    }

    /** 取一个 int 实例字段，失败返回 fallback。 */
    static int intField(Object obj, Field field, int fallback) {
        try {
            if (obj == null || field == null) {
                return fallback;
            }
            // Reading a primitive field yields a boxed value, and any Number is accepted. A long
            // field is truncated by intValue: 4294967297L becomes 1.
            Object v = field.get(obj);
            if (v instanceof Number) {
                return ((Number) v).intValue();
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /** 取一个 boolean 实例字段，失败返回 fallback。 */
    static boolean booleanField(Object obj, Field field, boolean fallback) {
        try {
            if (obj == null || field == null) {
                return fallback;
            }
            Object v = field.get(obj);
            // Only a real Boolean counts; an Integer 1 is not coerced and gives the fallback.
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /** 取实例字段的当前值（到达即取，无需提前按类找 Field），失败返回 null。 */
    static Object fieldValue(Object obj, String... names) {
        try {
            if (obj == null) {
                return null;
            }
            // The Field is looked up again from the runtime class on every call, so each read
            // costs a full hierarchy walk.
            Field field = field(obj.getClass(), names);
            return field == null ? null : field.get(obj);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 把一个类的声明字段名摘出来，用于探针诊断。 */
    static String describe(Class<?> clazz) {
        StringBuilder sb = new StringBuilder();
        Class<?> cur = clazz;
        int depth = 0;
        // Because depth++ < 6, at most six classes are scanned: the class itself and five
        // superclasses.
        while (cur != null && cur != Object.class && depth++ < 6) {
            try {
                for (Field f : cur.getDeclaredFields()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(f.getName()).append(':').append(f.getType().getSimpleName());
                    // The cap is checked after appending, so the result can exceed 1200 characters
                    // by one entry plus " ...".
                    if (sb.length() > 1200) {
                        sb.append(" ...");
                        return sb.toString();
                    }
                }
            } catch (Throwable ignored) {
                // An error while listing one class stops the walk but keeps whatever was already
                // collected.
                break;
            }
            cur = cur.getSuperclass();
        }
        return sb.toString();
    }

    /** 方法签名摘要，仅用于日志诊断。 */
    static String signature(Method method) {
        if (method == null) {
            return "(null)";
        }
        StringBuilder sb = new StringBuilder();
        // The output looks like "Foo#bar(int, MotionEvent)". Only simple names are used, so
        // same-named types from different packages print alike.
        sb.append(method.getDeclaringClass().getSimpleName()).append('#').append(method.getName()).append('(');
        Class<?>[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(params[i].getSimpleName());
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * 列出输入链候选入口方法（非抽象实例方法 + 启发名），遍历父类避免子类 override 截断。
     */
    static List<Method> touchEntryMethods(Class<?> root) {
        // LinkedHashSet keeps discovery order, subclass first, and drops duplicate Method objects.
        Set<Method> out = new LinkedHashSet<>();
        if (root == null) {
            return new ArrayList<>();
        }
        Class<?> cur = root;
        int depth = 0;
        // At most eight classes are visited. An override and the method it overrides are different
        // Method objects, so both are kept.
        while (cur != null && cur != Object.class && depth++ < 8) {
            Method[] methods;
            try {
                methods = cur.getDeclaredMethods();
            } catch (Throwable t) {
                break;
            }
            for (Method m : methods) {
                // Only concrete instance methods are kept.
                if (Modifier.isAbstract(m.getModifiers()) || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?> declaring = m.getDeclaringClass();
                // declaring is always cur here, so methods declared by framework classes such as
                // View are skipped. Only overrides declared in other packages remain.
                if (!isRomDeclared(declaring)) {
                    continue;
                }
                // 宽松判定：参数里带 MotionEvent/InputEvent，且方法名像输入入口就接管
                Class<?>[] pt = m.getParameterTypes();
                boolean hasEvent = false;
                for (Class<?> p : pt) {
                    if (MotionEvent.class.isAssignableFrom(p) || InputEvent.class.isAssignableFrom(p)) {
                        hasEvent = true;
                        break;
                    }
                }
                boolean looksLikeEntry = isTouchEntryName(m.getName());
                // Both tests are required. For example, onTouchEvent(MotionEvent) in a class from
                // com.android.systemui is kept, while onTouchEvent(int) or doStuff(MotionEvent)
                // are not.
                if (hasEvent && looksLikeEntry) {
                    try {
                        m.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    out.add(m);
                }
            }
            cur = cur.getSuperclass();
        }
        return new ArrayList<>(out);
    }

    static boolean isRomDeclared(Class<?> declaring) {
        if (declaring == null) {
            return false;
        }
        String name = declaring.getName();
        // This is a prefix blocklist, so any other package passes. For example,
        // "com.android.systemui.X" passes because it starts with "com.", not "android.".
        return !name.startsWith("android.")
                && !name.startsWith("java.")
                && !name.startsWith("javax.")
                && !name.startsWith("androidx.")
                && !name.startsWith("kotlin.")
                && !name.startsWith("dalvik.");
    }

    static boolean isTouchEntryName(String name) {
        if (name == null) {
            return false;
        }
        // The match is exact and case-sensitive against eight fixed names.
        return "onMotionEvent".equals(name)
                || "onInputEvent".equals(name)
                || "onTouchEvent".equals(name)
                || "onInterceptTouchEvent".equals(name)
                || "handleMotionEvent".equals(name)
                || "handleTouchEvent".equals(name)
                || "dispatchTouchEvent".equals(name)
                || "interceptMotionEvent".equals(name);
    }

    static String listMethods(Class<?> clazz) {
        StringBuilder sb = new StringBuilder();
        Class<?> cur = clazz;
        int depth = 0;
        // Entries look like "onTouchEvent/1" (name and parameter count) over at most six classes.
        // The output is capped near 1500 characters, the same way describe caps its own.
        while (cur != null && cur != Object.class && depth++ < 6) {
            try {
                for (Method m : cur.getDeclaredMethods()) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(m.getName()).append('/').append(m.getParameterTypes().length);
                    if (sb.length() > 1500) {
                        sb.append(" ...");
                        return sb.toString();
                    }
                }
            } catch (Throwable ignored) {
                break;
            }
            cur = cur.getSuperclass();
        }
        return sb.toString();
    }

    /** 反射调用实例方法，按名找到第一个参数类型匹配的公开方法，找不到再查接口。 */
    static Object call(Object target, String method, Object... args) throws Exception {
        // Unlike the other helpers, call throws, and exceptions from the invoked method also
        // propagate to the caller.
        if (target == null) {
            throw new IllegalStateException("target == null, method=" + method);
        }
        if (args == null) {
            args = new Object[0];
        }

        Method found = null;
        // getMethods returns only public methods, inherited ones included, in no specified order.
        // When two overloads both accept the arguments, which one is chosen is not fixed.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && matches(m.getParameterTypes(), args)) {
                found = m;
                break;
            }
        }
        if (found == null) {
            // The fallback requires parameter types equal to the exact runtime classes of the
            // arguments, with null mapped to Object.class. It checks only interfaces the runtime
            // class declares directly, and a boxed argument never matches a primitive parameter on
            // this path.
            for (Class<?> iface : target.getClass().getInterfaces()) {
                try {
                    found = iface.getMethod(method, typesOf(args));
                    break;
                } catch (Throwable ignored) {
                }
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(method + "/" + args.length);
        }
        try {
            // This lets invoke reach a public method of a non-public class.
            found.setAccessible(true);
        } catch (Throwable ignored) {
        }
        // invoke unboxes wrapper arguments for primitive parameters. An exception thrown by the
        // target arrives wrapped in InvocationTargetException.
        return found.invoke(target, args);
    }

    private static Class<?>[] typesOf(Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? Object.class : args[i].getClass();
        }
        return types;
    }

    private static boolean matches(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            Object a = args[i];
            // A null argument matches any reference parameter but no primitive one.
            if (a == null) {
                if (p.isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (p.isPrimitive()) {
                // Only the exact wrapper matches, with no widening: an Integer argument does not
                // match a long parameter.
                Class<?> wrap = wrapperOf(p);
                if (!wrap.isInstance(a)) {
                    return false;
                }
            } else if (!p.isInstance(a)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrapperOf(Class<?> prim) {
        if (prim == int.class) return Integer.class;
        if (prim == boolean.class) return Boolean.class;
        if (prim == long.class) return Long.class;
        if (prim == float.class) return Float.class;
        if (prim == double.class) return Double.class;
        if (prim == short.class) return Short.class;
        if (prim == byte.class) return Byte.class;
        if (prim == char.class) return Character.class;
        // Only void is left among the primitives, and Void has no instances, so no argument can
        // match it.
        return Void.class;
    }
}
