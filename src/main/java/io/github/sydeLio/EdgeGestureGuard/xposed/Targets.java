/*
 * Names and lookups of the classes that the launcher hooks attach to. The input-channel receivers
 * are the ones GestureHooks finds for SystemUI, and touch methods are picked by Reflect's
 * touch-entry rules, narrowed to the names a caller asks for.
 */
package io.github.sydeLio.EdgeGestureGuard.xposed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 桌面进程的 Hook 目标：触摸交互类、触摸方法名，以及按名加载。 */
final class Targets {

    /** 桌面（quickstep）的触摸交互类。 */
    static final String[] LAUNCHER_TOUCH_CLASSES = {
        "com.android.quickstep.TouchInteractionService",
        "com.android.quickstep.inputconsumers.OtherActivityInputConsumer",
    };

    /** 桌面触摸类上要挂的入口方法名。 */
    static final String[] LAUNCHER_TOUCH_METHODS = {
        "onInputEvent", "onMotionEvent", "onTouchEvent", "onInterceptTouchEvent",
    };

    private Targets() {}

    /** InputChannelCompat 的 receiver 类（与 SystemUI 侧同一套候选）。 */
    static List<Class<?>> loadInputChannelReceivers(ClassLoader cl) {
        return GestureHooks.inputReceiverCandidates(cl, null);
    }

    /** 按名加载，加载不到的跳过。 */
    static List<Class<?>> loadAll(ClassLoader cl, String[] names) {
        List<Class<?>> out = new ArrayList<>();
        for (String name : names) {
            Class<?> c = Reflect.load(cl, name);
            if (c != null) out.add(c);
        }
        return out;
    }

    /** cls 上名字在 names 里的触摸入口方法。 */
    static List<TouchMethod> collectTouchMethods(Class<?> cls, String[] names) {
        List<TouchMethod> out = new ArrayList<>();
        List<String> wanted = Arrays.asList(names);
        for (Method m : Reflect.touchEntryMethods(cls)) {
            if (wanted.contains(m.getName())) out.add(new TouchMethod(m));
        }
        return out;
    }

    static final class TouchMethod {
        final Method method;

        TouchMethod(Method method) {
            this.method = method;
        }

        String signature() {
            return Reflect.signature(method);
        }
    }
}
