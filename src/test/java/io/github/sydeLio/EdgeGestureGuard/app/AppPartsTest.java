/*
 * Drives the app parts that the system or the module starts (broadcast receivers, the
 * quick-settings tile and the diagnostics exporter) on Robolectric, and checks what they change:
 * the armed state, the game-mode notification and the broadcasts the app sends. broadcast delivers
 * an action to the module package and idles the main looper, so its receivers have run before the
 * test asserts. sent filters Robolectric's record of outgoing broadcasts by action. Each test
 * reads results through the same public entry points the app uses: ArmClient, the notification
 * manager, StatusBus and RuleStore.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app parts that Android or the module starts, each reached as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private void broadcast(String action) {
        // setPackage limits delivery to receivers in the module package, and idling the main
        // looper runs them before the caller checks anything.
        app.sendBroadcast(new Intent(action).setPackage(ModuleContract.MODULE_PACKAGE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        // The record holds every broadcast sent through the application, including the test's own,
        // so filtering by action separates the app's replies from the actions the test sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    @Test
    public void notificationActionsDisarmAndToggle() throws Exception {
        // From the fresh state of the test, one toggle broadcast must arm game mode and post the
        // notification under NOTIF_ID_GAME_MODE.
        broadcast(ModuleContract.ACTION_NOTIFY_TOGGLE);
        assertTrue(ArmClient.isArmed(app));
        Notification n = shadowOf(nm).getNotification(ModuleContract.NOTIF_ID_GAME_MODE);
        assertNotNull(n);

        // The notification's first action is sent as a PendingIntent. It must disarm, cancel the
        // notification and broadcast ACTION_DISARM to the module.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ArmClient.isArmed(app));
        assertNull(shadowOf(nm).getNotification(ModuleContract.NOTIF_ID_GAME_MODE));
        assertFalse(sent(ModuleContract.ACTION_DISARM).isEmpty());
    }

    @Test
    public void tileShowsStateAndClickToggles() {
        GameTileService tile = Robolectric.setupService(GameTileService.class);
        tile.onStartListening();
        // A freshly listening tile starts inactive. One click must arm, turn the tile active and
        // post the game-mode notification.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertTrue(ArmClient.isArmed(app));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertNotNull(shadowOf(nm).getNotification(ModuleContract.NOTIF_ID_GAME_MODE));
    }

    @Test
    public void rulesRequestAndBootPushRulesAndBootClearsArmedState() {
        // With one stored rule, a rules request must produce exactly one push, and its JSON must
        // name the rule's package.
        new RuleStore(app).setPackageRule("com.example.game", true, false, false);
        broadcast(ModuleContract.ACTION_RULES_REQUEST);
        List<Intent> pushes = sent(ModuleContract.ACTION_RULES_PUSH);
        assertEquals(1, pushes.size());
        assertTrue(pushes.get(0).getStringExtra(ModuleContract.EXTRA_RULES_JSON).contains("com.example.game"));

        ArmClient.setArmed(app, true, "test");
        // Clearing the record keeps the earlier push out of the count. Boot must then push the
        // rules exactly once, clear the armed state set just before, remove the notification and
        // broadcast a disarm.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent(ModuleContract.ACTION_RULES_PUSH).size());
        assertFalse(ArmClient.isArmed(app));
        assertNull(shadowOf(nm).getNotification(ModuleContract.NOTIF_ID_GAME_MODE));
        assertFalse(sent(ModuleContract.ACTION_DISARM).isEmpty());
    }

    @Test
    public void statusBroadcastReachesBusAndListener() {
        StatusReport[] got = new StatusReport[1];
        // The listener is cleared before the asserts run, so it doesn't outlive this test. The
        // report travels as JSON, and both the listener and StatusBus.last must see the same
        // foreground package afterwards.
        StatusBus.setListener(r -> got[0] = r);
        StatusReport r = new StatusReport();
        r.foregroundPackage = "com.example.game";
        app.sendBroadcast(new Intent(ModuleContract.ACTION_STATUS_PUSH).setPackage(ModuleContract.MODULE_PACKAGE)
                .putExtra(ModuleContract.EXTRA_STATUS_JSON, r.toJson()));
        shadowOf(Looper.getMainLooper()).idle();
        StatusBus.setListener(null);
        assertEquals("com.example.game", got[0].foregroundPackage);
        assertEquals("com.example.game", StatusBus.last(app).foregroundPackage);
    }

    @Test
    public void diagExportWritesReportRulesAndLogTail() throws Exception {
        new RuleStore(app).setPackageRule("com.example.game", false, true, false);
        StatusReport r = new StatusReport();
        // The exported file must contain three things: the moduleVersion line, the stored rule's
        // package and the report's diag line.
        r.diag.add("hook log line 42");
        String path = DiagExporter.exportNow(app, r, "test");
        String body = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(body.contains("moduleVersion : " + r.moduleVersion));
        assertTrue(body.contains("com.example.game"));
        assertTrue(body.contains("hook log line 42"));
    }
}
