/*
 * The Xposed framework's host side, played on Robolectric. As the framework loads a module APK into
 * a hooked process, the module's code and the stand-in SystemUI and launcher classes load in their
 * own class loader over the build's output; the entry class comes from the app's assets/xposed_init.
 * Touches go through the hooked methods with XposedBridge.invokeHooked, and the module reaches the
 * app only through its broadcasts and RulesProvider, as on a device.
 */
package io.github.sydeLio.EdgeGestureGuard.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.TaskStackListener;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class ModuleHost {
    private static final String[] OWN = {"io.github.sydeLio.EdgeGestureGuard.xposed.",
            "io.github.sydeLio.EdgeGestureGuard.common.", "com.android.systemui.", "com.android.quickstep."};
    private static long nextDownTime = 1_000_000L;

    public final ClassLoader loader;
    private final IXposedHookLoadPackage entry;

    public ModuleHost() throws Exception {
        URL[] urls = {new File("target/classes").toURI().toURL(), new File("target/test-classes").toURI().toURL()};
        loader = new URLClassLoader(urls, ModuleHost.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (String prefix : OWN) {
                    if (!name.startsWith(prefix)) continue;
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : findClass(name);
                    }
                }
                return super.loadClass(name, resolve);
            }
        };
        String entryClass;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("xposed_init")) {
            entryClass = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        entry = (IXposedHookLoadPackage) loader.loadClass(entryClass).getDeclaredConstructor().newInstance();
    }

    /** Hands one loaded package to the module, as the framework does when a process starts. */
    public void load(String packageName, String processName) throws Throwable {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.processName = processName;
        param.classLoader = loader;
        entry.handleLoadPackage(param);
        settle();
    }

    /** The members that the module hooked in this host. */
    public List<Member> hooks() {
        List<Member> out = new ArrayList<>();
        for (Member m : XposedBridge.hookedMembers()) {
            if (m.getDeclaringClass().getClassLoader() == loader) out.add(m);
        }
        return out;
    }

    /** An instance of a stand-in host class. */
    public Object create(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : loader.loadClass(className).getConstructors()) {
            if (c.getParameterCount() == args.length) return c.newInstance(args);
        }
        throw new NoSuchMethodException(className);
    }

    /** Calls a method of a host object as the host does once the module hooked it. */
    public Object call(Object target, String method, Object... args) throws Throwable {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return XposedBridge.invokeHooked(m, target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Sends a swipe (DOWN, MOVE, UP at x/y) through a touch method of a host object. True when the
     * module consumed every event, so that the original method never saw the gesture.
     */
    public boolean swipe(Object target, String method, float x, float y) throws Throwable {
        long down = nextDownTime += 1000;
        int before = target.getClass().getField("passed").getInt(target);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            call(target, method, MotionEvent.obtain(down, down + action, action, x, y, 0));
        }
        return target.getClass().getField("passed").getInt(target) == before;
    }

    /** Brings an app to the front: the task service reports it and tells its stack listeners. */
    public void foreground(String packageName) throws Exception {
        ShadowForegroundTasks.top = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (TaskStackListener l : ShadowForegroundTasks.LISTENERS) l.onTaskStackChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** Runs what is due on the main looper and the module's worker threads. */
    public static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                shadowOf(looper).idle();
            } catch (RuntimeException ignored) {
                // a looper of an earlier test that has quit
            }
        }
    }
}
