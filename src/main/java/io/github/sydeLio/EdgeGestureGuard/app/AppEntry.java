/*
 * Immutable row model for one installed app: package name, label, system flag, icon and
 * ApplicationInfo, with a lowercase key used for list filtering.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public final class AppEntry {
    public final String packageName;
    public final String label;
    public final boolean systemApp;
    public final Drawable icon;
    public final ApplicationInfo info;

    public AppEntry(String packageName, String label, boolean systemApp,
                    Drawable icon, ApplicationInfo info) {
        this.packageName = packageName;
        this.label = label;
        this.systemApp = systemApp;
        this.icon = icon;
        this.info = info;
    }

    /** 用于过滤的小写搜索键 */
    public String searchKey() {
        // A null label becomes empty, so matching falls back to the package name; Locale.ROOT
        // keeps lowercasing independent of device language.
        return ((label == null ? "" : label) + " " + packageName)
                .toLowerCase(Locale.ROOT);
    }
}
