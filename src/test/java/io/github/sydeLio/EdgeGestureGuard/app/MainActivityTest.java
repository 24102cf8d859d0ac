/*
 * Drives MainActivity under Robolectric with one launchable package installed, and checks what the
 * user sees and what the activity stores and sends. setUp installs the package, builds the
 * activity through its whole lifecycle and waits until the app list has rows. Each test then reads
 * the first row through the adapter and clicks views by id. It inspects RuleStore, ArmClient,
 * recorded broadcasts, toasts, dialogs and notifications. Broadcasts come from the application's
 * shadow, so they include any sent while the activity started unless a test clears them first.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.github.sydeLio.EdgeGestureGuard.R;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The only launchable package in these tests, so the list has one row and every rule and
     * foreground assertion refers to it.
     */
    private static final String GAME = "com.example.game";
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The package is installed before the activity is built, so it is already present when the
        // activity loads its list of launchable apps.
        installLaunchable(GAME, "Game");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForList();
    }

    /**
     * Installs the package with a plain label and gives it an activity with a MAIN/LAUNCHER
     * filter. Without the filter the package would be installed but would not match a
     * launcher-intent query.
     */
    private void installLaunchable(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void waitForList() throws InterruptedException {
        ListView list = activity.findViewById(R.id.app_list);
        // Polls up to 200 times at 10 ms each, about two seconds. The sleep gives background
        // loading time to finish, and idling the main looper runs what it posted back. The loop
        // stops as soon as a row exists; if none arrives it returns quietly and the later
        // assertions fail.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ListView list() {
        return activity.findViewById(R.id.app_list);
    }

    private View row() {
        // Builds a new view for position 0 with no view to reuse, so each call shows the adapter's
        // current state. The row is never attached to the list.
        return list().getAdapter().getView(0, null, list());
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new java.util.ArrayList<>();
        // Keeps the recorded broadcasts with the given action in send order, so the last element
        // is the most recent one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    @Test
    public void listLoadsFiltersAndExpands() {
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Game", ((TextView) row().findViewById(R.id.app_label)).getText().toString());

        ((EditText) activity.findViewById(R.id.search)).setText("nothing-like-this");
        // A query that matches nothing shows the empty view with the empty_list text.
        assertEquals(View.VISIBLE, text(R.id.empty_view).getVisibility());
        assertEquals(app.getString(R.string.empty_list), text(R.id.empty_view).getText().toString());
        ((EditText) activity.findViewById(R.id.search)).setText("gam");
        // "gam" occurs both in the label "Game" and in the package name, so this check does not
        // show which of the two the filter matches.
        assertEquals(View.GONE, text(R.id.empty_view).getVisibility());

        // Rows start collapsed. A row built again after the item click shows the expanded part, so
        // the expanded state is kept outside the row view.
        assertEquals(View.GONE, row().findViewById(R.id.app_expand).getVisibility());
        list().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, row().findViewById(R.id.app_expand).getVisibility());
    }

    @Test
    public void checkingARuleSavesAndPushesIt() {
        ((CheckBox) row().findViewById(R.id.block_left)).setChecked(true);
        // One checkbox change is enough to persist the rule, push the rules and update the count
        // text to 1.
        assertTrue(new RuleStore(app).getPackageRule(GAME).blockLeft);
        List<Intent> pushes = sent(ModuleContract.ACTION_RULES_PUSH);
        assertFalse(pushes.isEmpty());
        // Only the last push is checked, because earlier pushes, such as ones from startup, may
        // also be recorded.
        assertTrue(pushes.get(pushes.size() - 1).getStringExtra(ModuleContract.EXTRA_RULES_JSON).contains(GAME));
        assertEquals(app.getString(R.string.rule_count_fmt, 1), text(R.id.rule_count).getText().toString());
    }

    @Test
    public void gameModeButtonArmsAndDisarms() {
        // The button toggles: the first click arms game mode and the second click below disarms
        // it.
        activity.findViewById(R.id.btn_game_mode).performClick();
        assertTrue(ArmClient.isArmed(app));
        assertEquals(app.getString(R.string.game_state_on), text(R.id.game_state_pill).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.unlock_hint).getVisibility());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // While armed, a notification exists under NOTIF_ID_GAME_MODE. After disarming, a size of
        // 0 shows that no notification is left at all.
        assertNotNull(shadowOf(nm).getNotification(ModuleContract.NOTIF_ID_GAME_MODE));
        assertFalse(sent(ModuleContract.ACTION_ARM).isEmpty());
        assertEquals(app.getString(R.string.game_mode_on_toast), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_game_mode).performClick();
        assertFalse(ArmClient.isArmed(app));
        // After disarming, the button shows its "turn on" label again.
        assertEquals(app.getString(R.string.btn_game_mode_on),
                ((TextView) activity.findViewById(R.id.btn_game_mode)).getText().toString());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void syncPushesRulesAndAsksForStatus() {
        // Clears the broadcasts from startup, so the ones asserted below can only come from the
        // sync click.
        shadowOf(app).clearBroadcastIntents();
        activity.findViewById(R.id.btn_sync).performClick();
        assertFalse(sent(ModuleContract.ACTION_RULES_PUSH).isEmpty());
        assertFalse(sent(ModuleContract.ACTION_STATUS_REQUEST).isEmpty());
        assertEquals(app.getString(R.string.sync_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tuningDialogSavesConfig() {
        activity.findViewById(R.id.btn_tuning).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds one container, and its fields are found by type. The
        // first EditText is taken as the top-zone ratio and the last CheckBox as hide-status-bar,
        // so reordering the dialog's fields changes what this test sets.
        ViewGroup box = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        EditText top = null;
        CheckBox hide = null;
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof EditText && top == null) top = (EditText) v;
            if (v instanceof CheckBox) hide = (CheckBox) v;
        }
        // "0.2" ends up as topZoneRatio 0.2f, which is compared below within 1e-6.
        top.setText("0.2");
        hide.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the positive button posted, before the stored config is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.2f, new RuleStore(app).load().config().topZoneRatio, 1e-6);
        assertTrue(new RuleStore(app).load().config().hideStatusBar);
        assertEquals(app.getString(R.string.tuning_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportDiagWritesFileAndTellsWhere() {
        activity.findViewById(R.id.btn_export_diag).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        File newest = null;
        // Splits the toast on whitespace and on ASCII or full-width colons. It keeps any part that
        // starts with "/" and names an existing file, and the last such part wins. The toast is
        // the assertion message, so a failure shows its text.
        for (String part : toast.split("[\\s：:]+")) if (part.startsWith("/") && new File(part).isFile()) newest = new File(part);
        assertNotNull(toast, newest);
    }

    @Test
    public void statusPanelShowsModuleReport() {
        // Before any report arrives, the edge pill shows its label followed by the wait state.
        assertEquals(app.getString(R.string.status_pill_edge_label) + " " + app.getString(R.string.pill_state_wait),
                text(R.id.pill_edge).getText().toString());
        StatusReport r = new StatusReport();
        r.edgeHooked = true;
        // An unsupported shade is shown with the "off" state below, not as its own state.
        r.shadeState = StatusReport.SHADE_UNSUPPORTED;
        r.foregroundPackage = GAME;
        r.armed = true;
        // The report is sent as JSON to MODULE_PACKAGE, and idling the main looper delivers it to
        // the activity's receiver.
        app.sendBroadcast(new Intent(ModuleContract.ACTION_STATUS_PUSH).setPackage(ModuleContract.MODULE_PACKAGE)
                .putExtra(ModuleContract.EXTRA_STATUS_JSON, r.toJson()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.status_pill_edge_label) + " " + app.getString(R.string.pill_state_on),
                text(R.id.pill_edge).getText().toString());
        assertEquals(app.getString(R.string.status_pill_shade_label) + " " + app.getString(R.string.pill_state_off),
                text(R.id.pill_shade).getText().toString());
        assertEquals(app.getString(R.string.foreground_fmt, GAME), text(R.id.foreground).getText().toString());
        // moduleVersion is left at its default, and the expected text is formatted from that same
        // value.
        assertEquals(app.getString(R.string.app_version_fmt, r.moduleVersion), text(R.id.version).getText().toString());
        // armed = true in the report makes ArmClient report armed, so the activity takes over the
        // armed state that the module reports.
        assertTrue(ArmClient.isArmed(app));
        // The toggle reveals the scroll view, and the raw status text contains the report's
        // fields, such as "armed: true".
        activity.findViewById(R.id.status_toggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_scroll).getVisibility());
        assertTrue(text(R.id.status_view).getText().toString().contains("armed: true"));
    }
}
