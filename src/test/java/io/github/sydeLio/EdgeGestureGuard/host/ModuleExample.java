/*
 * The module example: the Xposed host stand-in starts the module from xposed_init in SystemUI (main
 * and a secondary process) and in the launcher, touches go through the hooked stand-in classes, and
 * what passed or was consumed is printed with the status that the module reports to the app.
 * Run: mvn -q test -Dtest=ModuleExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package io.github.sydeLio.EdgeGestureGuard.host;

import android.app.Application;
import android.view.View;

import io.github.sydeLio.EdgeGestureGuard.app.ArmClient;
import io.github.sydeLio.EdgeGestureGuard.app.StatusBus;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleBroadcasts;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the task-service shadow so that the module sees the foreground app the host sets. It
 * asserts nothing and only prints results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowForegroundTasks.class)
public class ModuleExample {
    private static final String SYSTEMUI = "com.android.systemui";

    @Test
    public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        RuleStore store = new RuleStore(app);
        // The config turns on launcher-bottom handling and hiding the status bar, and the game's
        // rule sets all four flags.
        store.setConfig(ModuleConfig.DEFAULT.withLauncherBottom(true).withHideStatusBar(true));
        store.setPackageRule("com.example.game", true, true, true, true);

        // A secondary SystemUI process gets its own host. XposedModuleTest shows such a process
        // receives no hooks, so the printed count is expected to be 0.
        ModuleHost secondary = new ModuleHost();
        secondary.load(SYSTEMUI, SYSTEMUI + ":screenshot");
        System.out.println("secondary process hooks: " + secondary.hooks().size());

        ModuleHost systemUi = new ModuleHost();
        systemUi.load(SYSTEMUI, SYSTEMUI);
        System.out.println("SystemUI hooks: " + systemUi.hooks());
        // Instances come from the host's class loader, so they are the classes the module hooked.
        Object edge = systemUi.create("com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler");
        Object bar = systemUi.create("com.android.systemui.statusbar.phone.PhoneStatusBarView", app);
        // onFinishInflate goes through the hooks, as in the hide-status-bar test, before the bar's
        // visibility follows the armed state.
        systemUi.call(bar, "onFinishInflate");
        // Tries each armed state with each foreground app. x 5 and x 318 are the left and right
        // edge swipes, and y 10 lies inside the top zone; XposedModuleTest treats y 300 as below
        // it.
        for (boolean armed : new boolean[]{false, true}) {
            ArmClient.setArmed(app, armed, "example");
            // Lets the module's receivers handle the arm command before the next touches.
            ModuleHost.settle();
            for (String fg : new String[]{"com.example.game", "com.example.reader"}) {
                systemUi.foreground(fg);
                System.out.println((armed ? "armed" : "unarmed") + ", " + fg + " in front"
                        + ": left edge " + word(systemUi.swipe(edge, "onMotionEvent", 5, 200))
                        + ", right edge " + word(systemUi.swipe(edge, "onMotionEvent", 318, 200))
                        + ", top " + word(systemUi.swipe(bar, "onTouchEvent", 160, 10))
                        + ", status bar " + (((View) bar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        }
        // Asks for a report, lets the module answer, then reads the latest report that StatusBus
        // holds.
        ModuleBroadcasts.requestStatus(app);
        ModuleHost.settle();
        StatusReport r = StatusBus.last(app);
        System.out.println("SystemUI status: edge=" + r.edgeHooked + " shade=" + r.shadeState + " (" + r.shadeTarget
                + ") armed=" + r.armed + " fg=" + r.foregroundPackage + " rules=" + r.ruleCount + " zones=" + r.zoneConfig);

        // The launcher gets its own host and class loader; its bottom swipe is sent at y 465.
        ModuleHost launcher = new ModuleHost();
        launcher.load("com.android.launcher3", "com.android.launcher3");
        System.out.println("launcher hooks: " + launcher.hooks());
        Object touch = launcher.create("com.android.quickstep.TouchInteractionService");
        ArmClient.setArmed(app, true, "example");
        ModuleHost.settle();
        for (String fg : new String[]{"com.example.game", "com.example.reader"}) {
            launcher.foreground(fg);
            System.out.println("armed, " + fg + " in front: bottom " + word(launcher.swipe(touch, "onInputEvent", 160, 465)));
        }
        // Read by literal preference names; prints an empty string when nothing is stored.
        System.out.println("launcher status in the app: " + app.getSharedPreferences("edgeguard_rules", 0).getString("launcher_status", ""));
    }

    private static String word(boolean consumed) {
        return consumed ? "consumed" : "passed";
    }
}
