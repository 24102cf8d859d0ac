/*
 * Shadow of the system's activity task service for the module's host: it reports the activity that
 * the host moves to the front and keeps the task-stack listeners that register, so that a change of
 * the foreground app reaches them as on a device.
 */
package io.github.sydeLio.EdgeGestureGuard.host;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.TaskStackListener;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class ShadowForegroundTasks {
    /** The home screen is in front until the host brings an app forward. */
    private static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    static volatile ComponentName top = HOME;
    static final List<TaskStackListener> LISTENERS = new CopyOnWriteArrayList<>();

    @Implementation
    protected static IActivityTaskManager getService() {
        return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("registerTaskStackListener")) {
                        LISTENERS.add((TaskStackListener) args[0]);
                    } else if (method.getName().equals("getFocusedRootTaskInfo")) {
                        ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
                        info.topActivity = top;
                        return info;
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
    }

    @Resetter
    public static void reset() {
        top = HOME;
        LISTENERS.clear();
    }
}
