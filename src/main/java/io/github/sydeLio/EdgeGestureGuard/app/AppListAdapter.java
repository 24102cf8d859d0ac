/*
 * Backs the app list. It holds the full loaded list, a filtered visible list and the set of
 * expanded rows, and binds each row to four edge-blocking check boxes. Check state is read from
 * and written to the RuleStore per package. After each write, the row summary is rebound from the
 * stored rule and the Listener is told the new flags. setData and setQuery both end in
 * applyFilter, which rebuilds the visible list and redraws.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.sydeLio.EdgeGestureGuard.R;
import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.Rule;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 应用列表适配器：每项 = 图标 + 名称 + 包名 + 4 个勾选 CheckBox + 一行摘要。
 */
public final class AppListAdapter extends BaseAdapter {

    /**
     * Fired after any check box change on a row, with all four current flags of that row rather
     * than only the one that changed.
     */
    public interface Listener {
        /** 用户在某个 App 行变更勾选后触发 */
        void onRulesChanged(String packageName, boolean left, boolean right,
                            boolean bottom, boolean topShade);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final RuleStore store;
    private final Listener listener;

    /**
     * all is the complete list from setData; visible is the subset matching query, and every
     * position in getCount, getItem and getView indexes into it.
     */
    private final List<AppEntry> all = new ArrayList<>();
    private final List<AppEntry> visible = new ArrayList<>();
    /** 用户"展开"过的行 */
    private final Set<String> expanded = new HashSet<>();

    /**
     * Kept trimmed and lowercased so it compares directly with AppEntry.searchKey(); empty means
     * show everything.
     */
    private String query = "";

    public AppListAdapter(Context c, RuleStore s, Listener l) {
        Context app = c.getApplicationContext();
        this.context = app != null ? app : c;
        this.inflater = LayoutInflater.from(this.context);
        this.store = s;
        this.listener = l;
    }

    /**
     * A null list empties the adapter. Expanded state is keyed by package name and is not cleared
     * here, so rows stay expanded across reloads.
     */
    public void setData(List<AppEntry> data) {
        all.clear();
        if (data != null) all.addAll(data);
        applyFilter();
    }

    public void setQuery(String q) {
        this.query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    private void applyFilter() {
        visible.clear();
        for (AppEntry e : all) {
            // Plain substring match: an entry labelled "Camera" has a key starting "camera ", so
            // the query "cam" keeps it.
            if (query.isEmpty() || e.searchKey().contains(query)) {
                visible.add(e);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. State is keyed by package name, so it follows the app
     * when filtering shifts positions.
     */
    public void toggle(int position) {
        if (position < 0 || position >= visible.size()) return;
        String pkg = visible.get(position).packageName;
        if (expanded.contains(pkg)) expanded.remove(pkg);
        else expanded.add(pkg);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return visible.size(); }
    @Override public Object getItem(int position) { return visible.get(position); }
    /**
     * Ids are positions in the filtered list, so they change whenever the filter does.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated and its holder stored as the tag; recycled views reuse that
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_app, parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final AppEntry e = visible.get(position);
        vh.label.setText(e.label);
        vh.packageName.setText(e.packageName);
        vh.icon.setImageDrawable(e.icon);

        // The rule may be null for an unconfigured package; every use below treats null as all
        // four flags off.
        Rule r = store.getPackageRule(e.packageName);
        bindSummary(vh, r);

        /* applyFilter/toggle 会触发 notifyDataSetChanged；ListView 会复用 itemView。
         * 必须按当前 e.packageName 每次重算展开状态，否则旧行会残留展开、新行被折叠。 */
        final boolean isExpanded = expanded.contains(e.packageName);
        vh.expand.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // 兄弟 holder：点击内层 CheckBox 时读取同卡片 4 个复选框
        final ViewHolder holder = vh;

        // 暂时移除 listener，避免 setChecked 触发回调
        vh.left.setOnCheckedChangeListener(null);
        vh.right.setOnCheckedChangeListener(null);
        vh.bottom.setOnCheckedChangeListener(null);
        vh.topShade.setOnCheckedChangeListener(null);

        // Checked state comes only from the stored rule, so a recycled view never shows the
        // previous app's boxes.
        vh.left.setChecked(r != null && r.blockLeft);
        vh.right.setChecked(r != null && r.blockRight);
        vh.bottom.setChecked(r != null && r.blockBottom);
        vh.topShade.setChecked(r != null && r.blockTopShade);

        // One listener is shared by the four boxes and captures this row's entry and holder, so
        // any click re-saves the whole row. Errors are logged rather than thrown into click
        // dispatch.
        CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                try {
                    apply(e, holder);
                } catch (Throwable t) {
                    Logx.w("apply rule failed", t);
                }
            }
        };
        holder.left.setOnCheckedChangeListener(l);
        holder.right.setOnCheckedChangeListener(l);
        holder.bottom.setOnCheckedChangeListener(l);
        holder.topShade.setOnCheckedChangeListener(l);

        return convertView;
    }

    /**
     * Saves the four box states, then rereads the rule so the summary shows what the store
     * actually holds.
     */
    private void apply(AppEntry e, ViewHolder h) {
        boolean left = h.left.isChecked();
        boolean right = h.right.isChecked();
        boolean bottom = h.bottom.isChecked();
        boolean topShade = h.topShade.isChecked();

        store.setPackageRule(e.packageName, left, right, bottom, topShade);

        Rule r = store.getPackageRule(e.packageName);
        bindSummary(h, r);

        // 四项全部取消时收起展开区
        if (!left && !right && !bottom && !topShade) {
            // Only collapses; checking a box never expands the row.
            expanded.remove(e.packageName);
            h.expand.setVisibility(View.GONE);
        }

        if (listener != null) {
            listener.onRulesChanged(e.packageName, left, right, bottom, topShade);
        }
    }

    /**
     * The on badge style is used only when a rule exists and blocksAnything() is true.
     */
    private void bindSummary(ViewHolder h, Rule r) {
        boolean has = r != null && r.blocksAnything();
        String text = summary(r);
        h.summary.setText(text);
        h.summary.setBackgroundResource(
                has ? R.drawable.bg_badge_on : R.drawable.bg_badge_off);
        h.summary.setTextColor(context.getColor(
                has ? R.color.badge_on_fg : R.color.badge_off_fg));
    }

    /**
     * Markers follow the fixed order left, right, top, bottom; left plus bottom gives "左 底" once
     * trim drops the trailing space. A rule with no flag set reads the same as no rule.
     */
    private String summary(Rule r) {
        if (r == null) return context.getString(R.string.summary_none);
        StringBuilder sb = new StringBuilder();
        if (r.blockLeft)      sb.append("左 ");
        if (r.blockRight)     sb.append("右 ");
        if (r.blockTopShade)  sb.append("顶 ");
        if (r.blockBottom)    sb.append("底 ");
        if (sb.length() == 0) return context.getString(R.string.summary_none);
        return sb.toString().trim();
    }

    private static final class ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView packageName;
        final TextView summary;
        final CheckBox left;
        final CheckBox right;
        final CheckBox bottom;
        final CheckBox topShade;
        final View expand;

        ViewHolder(View v) {
            icon = v.findViewById(R.id.app_icon);
            label = v.findViewById(R.id.app_label);
            packageName = v.findViewById(R.id.app_package);
            summary = v.findViewById(R.id.app_summary);
            expand = v.findViewById(R.id.app_expand);
            left = v.findViewById(R.id.block_left);
            right = v.findViewById(R.id.block_right);
            bottom = v.findViewById(R.id.block_bottom);
            topShade = v.findViewById(R.id.block_top_shade);
        }
    }
}
