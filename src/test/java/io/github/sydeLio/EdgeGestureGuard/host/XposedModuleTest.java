package io.github.sydeLio.EdgeGestureGuard.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.github.sydeLio.EdgeGestureGuard.app.ArmClient;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The module as the Xposed framework starts it from xposed_init, joined to the real app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowForegroundTasks.class)
public class XposedModuleTest {
    private static final String SYSTEMUI = "com.android.systemui";
    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    private final RuleStore store = new RuleStore(app);

    @Test
    public void edgeSwipeIsConsumedOnlyInAnAppWithALeftEdgeRule() throws Throwable {
        store.setPackageRule(GAME, true, false, false);
        ModuleHost host = new ModuleHost();
        host.load(SYSTEMUI, SYSTEMUI);
        ArmClient.setArmed(app, true, "test");
        ModuleHost.settle();
        Object edge = host.create("com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler");

        host.foreground(GAME);
        assertTrue(host.swipe(edge, "onMotionEvent", 5, 200));
        host.foreground("com.example.reader");
        assertFalse(host.swipe(edge, "onMotionEvent", 5, 200));
    }

    @Test
    public void secondarySystemUiProcessGetsNoHooks() throws Throwable {
        ModuleHost host = new ModuleHost();
        host.load(SYSTEMUI, SYSTEMUI + ":screenshot");
        assertTrue(host.hooks().isEmpty());
        host.load(SYSTEMUI, SYSTEMUI);
        assertFalse(host.hooks().isEmpty());
    }
}
