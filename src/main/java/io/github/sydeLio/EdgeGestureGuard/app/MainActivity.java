/*
 * The app's one screen: the app list with per-app rules, game mode, sync, tuning, diagnostics
 * export and the module's status panel. Rule changes and tuning are saved in RuleStore and pushed
 * to the module at once; the status panel listens on StatusBus while the screen is visible.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.sydeLio.EdgeGestureGuard.R;
import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleBroadcasts;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleConfig;
import io.github.sydeLio.EdgeGestureGuard.common.RuleSet;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import java.util.List;

/** 主界面：应用列表 + 游戏模式 + 模块状态。 */
public final class MainActivity extends Activity
        implements AppListAdapter.Listener, StatusBus.Listener {

    /** 请求状态后等待模块回报的时间。 */
    private static final long STATUS_TIMEOUT_MS = 3000L;

    /**
     * Main-thread handler for the delayed noResponse check. onPause removes that check, so it
     * can't run while the screen is hidden.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private RuleStore store;
    private AppListAdapter adapter;
    private ListView list;
    private TextView emptyView;
    private CheckBox includeSystem;
    private TextView statusView;
    private Button statusToggle;
    private View statusScroll;
    /**
     * Set by onResume to whether a cached report exists, and by onStatus when a report arrives.
     * noResponse reads it to decide whether to do anything.
     */
    private boolean gotStatus;

    /**
     * Posted by onResume to run after STATUS_TIMEOUT_MS (3000 ms). If no report has been seen by
     * then, the detail text and the foreground line switch to the no-response messages. Otherwise
     * it returns at once, so a late run never overwrites a real report.
     */
    private final Runnable noResponse = new Runnable() {
        @Override public void run() {
            if (gotStatus) return;
            statusView.setText(R.string.status_no_response_title);
            text(R.id.foreground).setText(R.string.status_no_response_short);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The RuleStore is built before the adapter because the adapter is given it. The activity
        // passes itself as the adapter's listener, so rule edits come back through onRulesChanged.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        store = new RuleStore(this);
        adapter = new AppListAdapter(this, store, this);

        list = findViewById(R.id.app_list);
        emptyView = text(R.id.empty_view);
        list.setAdapter(adapter);
        // A tap only hands the row position to the adapter's toggle.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggle(position);
            }
        });
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit passes the whole query to the adapter. updateEmpty runs again because a
            // query can leave no rows.
            @Override public void afterTextChanged(Editable s) {
                adapter.setQuery(s.toString());
                updateEmpty();
            }
        });
        includeSystem = findViewById(R.id.include_system);
        // Clicking the system-apps box starts a full reload. loadApps reads isChecked to tell the
        // loader which apps to return.
        includeSystem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadApps(); }
        });

        statusView = text(R.id.status_view);
        statusToggle = findViewById(R.id.status_toggle);
        statusScroll = findViewById(R.id.status_scroll);
        // The scroll area flips between VISIBLE and GONE first, then the cached report is redrawn.
        // showStatus picks the show or hide label from the scroll's current visibility, so this
        // order keeps the button text in step.
        statusToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                statusScroll.setVisibility(statusScroll.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                showStatus(StatusBus.last(MainActivity.this));
            }
        });

        findViewById(R.id.btn_game_mode).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleGameMode(); }
        });
        findViewById(R.id.btn_sync).setOnClickListener(new View.OnClickListener() {
            // Sync pushes the complete stored rule set and asks for fresh status. The reply only
            // reaches this screen through onStatus while it is resumed.
            @Override public void onClick(View v) {
                ModuleBroadcasts.pushRules(MainActivity.this, store.load());
                ModuleBroadcasts.requestStatus(MainActivity.this);
                toast(getString(R.string.sync_toast));
            }
        });
        findViewById(R.id.btn_tuning).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showTuning(); }
        });
        findViewById(R.id.btn_export_diag).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportDiag(); }
        });

        // The count is shown from the store straight away, while the app list fills later through
        // the loader callback.
        updateRuleCount(store.load());
        loadApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered before requestStatus, so a reply that comes back quickly is
        // not missed.
        StatusBus.setListener(this);
        refreshGameMode();
        StatusReport last = StatusBus.last(this);
        // A cached report counts as an answer, so the timeout leaves it on screen. With none, the
        // loading text stays until a report arrives or the 3000 ms check fires.
        gotStatus = last != null;
        showStatus(last);
        if (last == null) statusView.setText(R.string.status_loading);
        ModuleBroadcasts.requestStatus(this);
        main.postDelayed(noResponse, STATUS_TIMEOUT_MS);
    }

    @Override
    protected void onPause() {
        // The pending timeout is cancelled before unregistering, so no callback touches the views
        // while paused.
        main.removeCallbacks(noResponse);
        StatusBus.setListener(null);
        super.onPause();
    }

    // ---- 应用列表 ----

    private void loadApps() {
        // The load runs asynchronously. Its callback replaces the adapter's data and then
        // recomputes the empty state.
        new AppListLoader(this).loadAsync(includeSystem.isChecked(), new AppListLoader.Callback() {
            @Override public void onLoaded(List<AppEntry> apps) {
                adapter.setData(apps);
                updateEmpty();
            }
        });
    }

    /**
     * Exactly one of the empty view and the list is visible. Zero rows, from no apps or from a
     * query that matches none, shows the empty view.
     */
    private void updateEmpty() {
        boolean empty = adapter.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * The per-package arguments are not used. The full rule set is reloaded from the store and
     * pushed whole, so the module receives every rule rather than one change, and the count label
     * is taken from that same set.
     */
    @Override
    public void onRulesChanged(String packageName, boolean left, boolean right,
                               boolean bottom, boolean topShade) {
        RuleSet rules = store.load();
        ModuleBroadcasts.pushRules(this, rules);
        updateRuleCount(rules);
    }

    private void updateRuleCount(RuleSet rules) {
        // The format gets rules.size(); with 3 stored rules it is filled with 3.
        text(R.id.rule_count).setText(getString(R.string.rule_count_fmt, rules.size()));
    }

    // ---- 游戏模式 ----

    private void toggleGameMode() {
        // The new state is the opposite of what ArmClient reports now.
        boolean armed = !ArmClient.isArmed(this);
        // The permission is requested only when turning on, on API 33 (TIRAMISU) or later, and
        // only if it is not yet granted. Arming does not wait for the user's answer and happens on
        // the next line either way.
        if (armed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        ArmClient.setArmed(this, armed, "app");
        refreshGameMode();
        toast(getString(armed ? R.string.game_mode_on_toast : R.string.game_mode_off_toast));
    }

    private void refreshGameMode() {
        boolean armed = ArmClient.isArmed(this);
        TextView pill = text(R.id.game_state_pill);
        pill.setText(armed ? R.string.game_state_on : R.string.game_state_off);
        pill.setBackgroundResource(armed ? R.drawable.bg_capsule_ok : R.drawable.bg_capsule_idle);
        text(R.id.game_mode_desc).setText(armed ? R.string.game_mode_desc_on : R.string.game_mode_desc_off);
        ((Button) findViewById(R.id.btn_game_mode)).setText(armed ? R.string.btn_game_mode_off : R.string.btn_game_mode_on);
        // The unlock hint shows only when game mode is armed and keepOnUnlock is false. Armed with
        // keepOnUnlock true hides it, and so does disarmed.
        boolean exitsOnUnlock = !store.load().config().keepOnUnlock;
        text(R.id.unlock_hint).setVisibility(armed && exitsOnUnlock ? View.VISIBLE : View.GONE);
    }

    // ---- 区域设置 ----

    private void showTuning() {
        // The dialog is seeded from the stored config. cfg stays final so the OK handler can use
        // its ratios as fallbacks for unreadable fields.
        final ModuleConfig cfg = store.load().config();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 16, 48, 0);
        TextView hint = new TextView(this);
        hint.setText(R.string.tuning_hint);
        box.addView(hint);
        final EditText top = ratioField(box, R.string.tuning_top, cfg.topZoneRatio);
        final EditText bottom = ratioField(box, R.string.tuning_bottom, cfg.bottomZoneRatio);
        final CheckBox launcher = switchField(box, R.string.tuning_launcher, cfg.launcherBottom);
        final CheckBox keep = switchField(box, R.string.tuning_keep_unlock, cfg.keepOnUnlock);
        final CheckBox hide = switchField(box, R.string.tuning_hide_status_bar, cfg.hideStatusBar);
        new AlertDialog.Builder(this)
                .setTitle(R.string.tuning_title)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // OK builds a whole new config from the two ratio fields and the three boxes,
                    // stores it, and pushes the rule set that setConfig returns. refreshGameMode
                    // runs again because keepOnUnlock decides the unlock hint. Cancel leaves the
                    // store untouched.
                    ModuleConfig next = new ModuleConfig(
                            ratio(top, cfg.topZoneRatio), ratio(bottom, cfg.bottomZoneRatio),
                            launcher.isChecked(), keep.isChecked(), hide.isChecked());
                    ModuleBroadcasts.pushRules(this, store.setConfig(next));
                    refreshGameMode();
                    toast(getString(R.string.tuning_saved));
                })
                .show();
    }

    private EditText ratioField(LinearLayout box, int label, float value) {
        TextView t = new TextView(this);
        t.setText(label);
        box.addView(t);
        EditText e = new EditText(this);
        // Number with the decimal flag and no signed flag, so the keyboard offers digits and a
        // point but no minus.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The current value is shown as String.valueOf prints it; 0.1f shows as "0.1".
        e.setText(String.valueOf(value));
        box.addView(e);
        return e;
    }

    private CheckBox switchField(LinearLayout box, int label, boolean value) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        c.setChecked(value);
        box.addView(c);
        return c;
    }

    /** 读不出数字时沿用原值；越界由 ModuleConfig 换成默认值。 */
    private static float ratio(EditText e, float fallback) {
        // The text is trimmed before parsing. An empty field or "abc" throws NumberFormatException
        // and gives back the fallback; for example, "" with fallback 0.1 returns 0.1.
        // Float.parseFloat also accepts forms such as "1e-1", which yields 0.1.
        try {
            return Float.parseFloat(e.getText().toString().trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    // ---- 诊断导出 ----

    private void exportDiag() {
        // The cached report, which may be null, goes into the export. When exportNow returns no
        // path, the toast shows DiagExporter.dirHint instead.
        String path = DiagExporter.exportNow(this, StatusBus.last(this), "manual");
        toast(getString(R.string.diag_exported, path != null ? path : DiagExporter.dirHint(this)));
    }

    // ---- 模块状态 ----

    @Override
    public void onStatus(StatusReport report) {
        // Setting gotStatus makes a still-pending noResponse do nothing. The game-mode card is
        // redrawn from ArmClient on every report.
        gotStatus = true;
        refreshGameMode();
        showStatus(report);
    }

    private void showStatus(StatusReport r) {
        // Every update runs inside try/catch. Any exception is logged and leaves the views as far
        // as they got, rather than ending the activity.
        try {
            // With no report, all three pills show wait on the idle background, and foreground and
            // version show placeholders. statusView is not touched, so the loading or no-response
            // text stays.
            if (r == null) {
                pill(R.id.pill_edge, R.string.status_pill_edge_label, R.string.pill_state_wait, R.drawable.bg_capsule_idle);
                pill(R.id.pill_bottom, R.string.status_pill_bottom_label, R.string.pill_state_wait, R.drawable.bg_capsule_idle);
                pill(R.id.pill_shade, R.string.status_pill_shade_label, R.string.pill_state_wait, R.drawable.bg_capsule_idle);
                text(R.id.foreground).setText(R.string.foreground_waiting);
                text(R.id.version).setText(R.string.version_unknown);
                statusToggle.setText(statusScroll.getVisibility() == View.VISIBLE
                        ? R.string.status_hide_detail : R.string.status_show_detail);
                return;
            }
            // Edge pill: hooked shows on with the ok background, and not hooked shows none with
            // the warn background.
            pill(R.id.pill_edge, R.string.status_pill_edge_label,
                    r.edgeHooked ? R.string.pill_state_on : R.string.pill_state_none,
                    r.edgeHooked ? R.drawable.bg_capsule_ok : R.drawable.bg_capsule_warn);
            zonePill(R.id.pill_bottom, R.string.status_pill_bottom_label, r.bottomState);
            zonePill(R.id.pill_shade, R.string.status_pill_shade_label, r.shadeState);
            String fg = r.foregroundPackage;
            if (fg == null || fg.isEmpty()) {
                text(R.id.foreground).setText(R.string.foreground_unknown);
            } else {
                // The foreground line is shown as package/activity, such as
                // "com.example.game/.Main". A null or empty activity leaves just the package.
                String act = r.foregroundActivity == null || r.foregroundActivity.isEmpty() ? "" : "/" + r.foregroundActivity;
                text(R.id.foreground).setText(getString(R.string.foreground_fmt, fg + act));
            }
            String v = r.moduleVersion;
            text(R.id.version).setText(v == null || v.isEmpty()
                    ? getString(R.string.version_unknown) : getString(R.string.app_version_fmt, v));
            statusView.setText(detail(r));
            // warn is true if the edge is not hooked, the shade is not usable, or there is a
            // foreground error. It only changes the label while the details are collapsed;
            // expanded always shows the hide label.
            boolean warn = !r.edgeHooked || !r.shadeUsable() || !r.foregroundError.isEmpty();
            statusToggle.setText(statusScroll.getVisibility() == View.VISIBLE ? R.string.status_hide_detail
                    : warn ? R.string.status_show_detail_warn : R.string.status_show_detail);
        } catch (Throwable t) {
            Logx.w("show status failed", t);
        }
    }

    /**
     * A state equal to BOTTOM_ATTACHED shows on, and BOTTOM_UNSUPPORTED shows off. Any other
     * value, null included, shows wait, since equals is called on the constant.
     */
    private void zonePill(int id, int label, String state) {
        if (StatusReport.BOTTOM_ATTACHED.equals(state)) {
            pill(id, label, R.string.pill_state_on, R.drawable.bg_capsule_ok);
        } else if (StatusReport.BOTTOM_UNSUPPORTED.equals(state)) {
            pill(id, label, R.string.pill_state_off, R.drawable.bg_capsule_warn);
        } else {
            pill(id, label, R.string.pill_state_wait, R.drawable.bg_capsule_idle);
        }
    }

    private void pill(int id, int label, int state, int background) {
        TextView t = text(id);
        // The label and the state are joined by one space into a single text.
        t.setText(getString(label) + " " + getString(state));
        t.setBackgroundResource(background);
    }

    /**
     * One line per item. The foreground error appears only when non-empty, and each note gets its
     * own line. trim drops the final newline.
     */
    private static String detail(StatusReport r) {
        StringBuilder sb = new StringBuilder();
        sb.append(r.edgeTarget).append('\n');
        sb.append("shade: ").append(r.shadeState).append(' ').append(r.shadeTarget).append('\n');
        sb.append("bottom: ").append(r.bottomState).append(' ').append(r.bottomTarget).append('\n');
        sb.append("zones: ").append(r.zoneConfig).append('\n');
        sb.append("armed: ").append(r.armed).append(" (").append(r.armedSource).append(")\n");
        sb.append("rules: ").append(r.ruleCount).append('\n');
        if (!r.foregroundError.isEmpty()) sb.append("foreground: ").append(r.foregroundError).append('\n');
        for (String n : r.notes) sb.append(n).append('\n');
        return sb.toString().trim();
    }

    /**
     * findViewById infers its type from the return, so any view with the id is returned as a
     * TextView.
     */
    private TextView text(int id) {
        return findViewById(id);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
