/*
 * Loads the module's entry class into a ModuleHost and feeds it package loads, arm commands, rule
 * pushes, foreground changes and swipes. The tests check what it consumes, hides and reports. Each
 * test either writes rules or config to RuleStore before the module loads, or pushes them later
 * with ModuleBroadcasts. ModuleHost.settle after each broadcast lets the module's receivers run
 * before the next touch. Status is read back by asking the module for a report and taking the
 * latest one from StatusBus.
 */
package io.github.sydeLio.EdgeGestureGuard.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
        // A left-edge-only rule is stored before the host loads, so the module finds it when it
        // starts.
        store.setPackageRule(GAME, true, false, false);
        ModuleHost host = new ModuleHost();
        host.load(SYSTEMUI, SYSTEMUI);
        ArmClient.setArmed(app, true, "test");
        ModuleHost.settle();
        Object edge = host.create("com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler");

        // The same swipe is consumed with the game in front and passed with another app in front,
        // so the rule applies only to the foreground package.
        host.foreground(GAME);
        assertTrue(host.swipe(edge, "onMotionEvent", 5, 200));
        host.foreground("com.example.reader");
        assertFalse(host.swipe(edge, "onMotionEvent", 5, 200));
    }

    @Test
    public void secondarySystemUiProcessGetsNoHooks() throws Throwable {
        ModuleHost host = new ModuleHost();
        // The same host is reused, so hooks() first shows that the secondary process added
        // nothing, then that the main process did.
        host.load(SYSTEMUI, SYSTEMUI + ":screenshot");
        assertTrue(host.hooks().isEmpty());
        host.load(SYSTEMUI, SYSTEMUI);
        assertFalse(host.hooks().isEmpty());
    }

    /**
     * Arms after loading and then settles, so the module has received the command before the
     * caller swipes.
     */
    private ModuleHost armedHost(String packageName) throws Throwable {
        ModuleHost host = new ModuleHost();
        host.load(packageName, packageName);
        ArmClient.setArmed(app, true, "test");
        ModuleHost.settle();
        return host;
    }

    /**
     * Settling between the request and the read lets the module's reply reach StatusBus.
     */
    private StatusReport status() {
        ModuleBroadcasts.requestStatus(app);
        ModuleHost.settle();
        return StatusBus.last(app);
    }

    @Test
    public void topShadePullIsConsumedOnlyWithATopShadeRule() throws Throwable {
        // Only the fourth flag, the top-shade rule, is set.
        store.setPackageRule(GAME, false, false, false, true);
        ModuleHost host = armedHost(SYSTEMUI);
        Object bar = host.create("com.android.systemui.statusbar.phone.PhoneStatusBarView", app);

        host.foreground(GAME);
        assertTrue(host.swipe(bar, "onTouchEvent", 160, 10));
        // A pull that starts at y 300 is passed even with the game in front.
        assertFalse("below the top zone", host.swipe(bar, "onTouchEvent", 160, 300));
        // After the hooked bar has seen touches, the module reports the shade as attached.
        assertEquals(StatusReport.SHADE_ATTACHED, status().shadeState);
        host.foreground("com.example.reader");
        assertFalse(host.swipe(bar, "onTouchEvent", 160, 10));
    }

    @Test
    public void statusBarIsHiddenWhileArmedWithHideStatusBar() throws Throwable {
        // hideStatusBar is stored before the load. Visibility then follows arming: GONE while
        // armed, VISIBLE again once disarmed.
        store.setConfig(ModuleConfig.DEFAULT.withHideStatusBar(true));
        ModuleHost host = new ModuleHost();
        host.load(SYSTEMUI, SYSTEMUI);
        View bar = (View) host.create("com.android.systemui.statusbar.phone.PhoneStatusBarView", app);
        // Inflation must go through the hooks, or the module has no hold on this bar.
        host.call(bar, "onFinishInflate");
        assertEquals(View.VISIBLE, bar.getVisibility());

        ArmClient.setArmed(app, true, "test");
        ModuleHost.settle();
        assertEquals(View.GONE, bar.getVisibility());
        ArmClient.setArmed(app, false, "test");
        ModuleHost.settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void launcherBottomSwipeIsConsumedOnlyWithABottomRule() throws Throwable {
        // Bottom blocking needs both launcherBottom in the config and the third rule flag.
        store.setConfig(ModuleConfig.DEFAULT.withLauncherBottom(true));
        store.setPackageRule(GAME, false, false, true);
        ModuleHost host = armedHost("com.android.launcher3");
        Object touch = host.create("com.android.quickstep.TouchInteractionService");

        host.foreground(GAME);
        assertTrue(host.swipe(touch, "onInputEvent", 160, 465));
        // finishedHandled reaches 3, one for each of the DOWN, MOVE and UP events the swipe sends.
        assertEquals(3, touch.getClass().getField("finishedHandled").getInt(touch));
        host.foreground("com.example.reader");
        assertFalse(host.swipe(touch, "onInputEvent", 160, 465));
    }

    @Test
    public void rulesPushedAfterStartReachTheModule() throws Throwable {
        // No rule exists at load, so the right-edge swipe first passes.
        ModuleHost host = armedHost(SYSTEMUI);
        Object edge = host.create("com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler");
        host.foreground(GAME);
        assertFalse(host.swipe(edge, "onMotionEvent", 318, 200));

        // setPackageRule's return value is what gets pushed. After settling, the right-edge rule
        // applies without a reload, and the status counts one rule.
        ModuleBroadcasts.pushRules(app, store.setPackageRule(GAME, false, true, false));
        ModuleHost.settle();
        assertTrue(host.swipe(edge, "onMotionEvent", 318, 200));
        assertEquals(1, status().ruleCount);
    }

    @Test
    public void commandsFromAnotherAppAreDropped() throws Throwable {
        // The app's own push and arm set a known state: armed, with one rule.
        ModuleBroadcasts.pushRules(app, store.setPackageRule(GAME, true, false, false));
        armedHost(SYSTEMUI);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Context sender = app.createPackageContext(other.packageName, 0);

        // An empty rule set and a disarm sent from another package's context leave the module
        // armed with one rule.
        ModuleBroadcasts.pushRules(sender, "{}");
        ModuleBroadcasts.sendArmCommand(sender, false);
        ModuleHost.settle();
        StatusReport status = status();
        assertTrue(status.armed);
        assertEquals(1, status.ruleCount);
    }

    @Test
    public void unlockEndsGameModeUnlessKeepOnUnlock() throws Throwable {
        // Screen off followed by user present ends game mode, both in the module's report and in
        // ArmClient.
        armedHost(SYSTEMUI);
        lockAndUnlock();
        assertFalse(status().armed);
        assertFalse(ArmClient.isArmed(app));

        // With keepOnUnlock pushed and game mode armed again, the same lock and unlock leaves it
        // armed.
        ModuleBroadcasts.pushRules(app, store.setConfig(ModuleConfig.DEFAULT.withKeepOnUnlock(true)));
        ArmClient.setArmed(app, true, "test");
        ModuleHost.settle();
        lockAndUnlock();
        assertTrue(status().armed);
    }

    /**
     * Sends the screen-off broadcast, then user-present, and settles so the module handles both
     * before any status request.
     */
    private void lockAndUnlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ModuleHost.settle();
    }
}
