/*
 * Builds the sorted list of apps offered for rule editing on a background thread and hands it to a
 * callback on the main thread. An installed package is kept if it has a launcher activity, if it
 * is a system app while system apps are included, or if it already has a configured rule. This
 * app's own package is always excluded.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 异步遍历已安装应用 + 解析图标/名称。
 */
public final class AppListLoader {

    public interface Callback {
        /** 主线程回调 */
        void onLoaded(List<AppEntry> apps);
    }

    private final Context context;

    public AppListLoader(Context c) {
        Context app = c.getApplicationContext();
        this.context = app != null ? app : c;
    }

    /**
     * Each call starts a new named thread. The result is posted to the main looper so the callback
     * can touch views; a null callback drops it.
     */
    public void loadAsync(final boolean includeSystem, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                final List<AppEntry> result = load(includeSystem);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (cb != null) cb.onLoaded(result);
                    }
                });
            }
        }, "edgeguard-applist").start();
    }

    /**
     * Never throws: any failure is logged and the entries gathered so far are returned, possibly
     * empty and unsorted.
     */
    private List<AppEntry> load(boolean includeSystem) {
        List<AppEntry> out = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();

            // 拿实际能启动的 package 以过滤掉纯服务型 APK
            Set<String> launchable = new HashSet<>();
            Intent query = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            // Only package names are collected here; the set is checked against the installed list
            // below.
            List<ResolveInfo> resolves = pm.queryIntentActivities(query, 0);
            if (resolves != null) {
                for (ResolveInfo ri : resolves) {
                    if (ri == null || ri.activityInfo == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    if (pkg != null) launchable.add(pkg);
                }
            }

            // 已配置规则的包即便从 launcher 查不到也要保留显示
            Set<String> configured = new HashSet<>(new RuleStore(context).configuredPackages());

            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            if (apps != null) {
                for (ApplicationInfo ai : apps) {
                    if (ai == null) continue;
                    String pkg = ai.packageName;
                    if (pkg == null || pkg.length() == 0) continue;
                    if (ModuleContract.MODULE_PACKAGE.equals(pkg)) continue;

                    // Updated system apps carry FLAG_UPDATED_SYSTEM_APP, so either flag counts as
                    // system.
                    boolean isSystem = (ai.flags
                            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                    boolean isLaunchable = launchable.contains(pkg);
                    // 没启动器入口的默认跳过，除非用户开启"包含系统应用"→ 放行系统应用
                    // 已配置规则的包同样保留（可见、可清除）
                    if (!isLaunchable && !(includeSystem && isSystem)
                            && !configured.contains(pkg)) continue;

                    // The label falls back to the package name when loading fails or gives an
                    // empty string; a failed icon load leaves the icon null.
                    String label = pkg;
                    try {
                        CharSequence l = ai.loadLabel(pm);
                        if (l != null && l.length() > 0) label = l.toString();
                    } catch (Throwable ignored) {}

                    Drawable icon = null;
                    try {
                        icon = ai.loadIcon(pm);
                    } catch (Throwable ignored) {}

                    out.add(new AppEntry(pkg, label, isSystem, icon, ai));
                }
            }

            // Sorts labels with a collator for the default locale, so ordering follows the user's
            // language. Equal labels fall back to package name order, so the order is fully
            // determined.
            final Collator collator = Collator.getInstance(Locale.getDefault());
            Collections.sort(out, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry a, AppEntry b) {
                    String la = a.label != null ? a.label : "";
                    String lb = b.label != null ? b.label : "";
                    int c = collator.compare(la, lb);
                    if (c != 0) return c;
                    return a.packageName.compareTo(b.packageName);
                }
            });
            Logx.i("app list loaded: " + out.size()
                    + " (includeSystem=" + includeSystem + ")");
        } catch (Throwable t) {
            Logx.w("load app list failed", t);
        }
        return out;
    }
}
