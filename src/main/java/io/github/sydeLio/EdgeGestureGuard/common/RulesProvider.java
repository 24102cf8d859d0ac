/*
 * ContentProvider that shows the stored rule set to other processes and accepts launcher status
 * reports. query and update first pass the calling uid to isTrustedCaller, and return null or 0
 * when it is refused. On each call, query loads the current set through RuleStore and returns it
 * as one row in column json. update writes the launcher status and diagnostic columns into the
 * same SharedPreferences file. insert and delete do nothing, and any exception is logged and
 * turned into null or 0.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

/**
 * 跨进程提供规则 JSON 的最小 {@link ContentProvider}。
 *
 * <p>authority = {@link ModuleContract#AUTHORITY}；{@code ContentResolver.query(uri, projection, …)}
 * 返回单行单列 {@code json}。
 */
public final class RulesProvider extends ContentProvider {

    public static final String COLUMN_JSON = "json";
    /**
     * isTrustedCaller compares the caller's uid against this value directly.
     */
    private static final int SHELL_UID = 2000;

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            Context ctx = getContext();
            if (ctx == null) return null;
            // 只接受受信任的调用方 uid。
            int callerUid = Binder.getCallingUid();
            if (!isTrustedCaller(ctx, callerUid)) {
                Logx.w("provider: rejected caller uid=" + callerUid);
                return null;
            }
            // A new RuleStore on each query reads the latest saved value, so callers see rules
            // saved since their previous query.
            RuleStore rs = new RuleStore(ctx);
            RuleSet live = rs.load();
            String json = live.toJson();
            // Returns one row and one column; uri, projection, selection and sortOrder are not
            // consulted.
            MatrixCursor cur = new MatrixCursor(new String[]{COLUMN_JSON}, 1);
            cur.addRow(new Object[]{ json });
            return cur;
        } catch (Throwable t) {
            Logx.w("provider query failed", t);
            return null;
        }
    }

    /** 放行自身 uid、system、shell，以及模块 App / SystemUI / 已知 launcher 包；其他 uid 一律拒。 */
    private static boolean isTrustedCaller(Context ctx, int uid) {
        try {
            if (uid == android.os.Process.myUid()) return true;
            if (uid == android.os.Process.SYSTEM_UID) return true;
            if (uid == SHELL_UID) return true;
            // A uid can map to several packages, and one matching name is enough for the caller to
            // be accepted.
            String[] pkgs = ctx.getPackageManager().getPackagesForUid(uid);
            // A uid with no packages is refused.
            if (pkgs == null) return false;
            for (String p : pkgs) {
                if (ModuleContract.MODULE_PACKAGE.equals(p)
                        || ModuleContract.SYSTEMUI_PACKAGE.equals(p)
                        || ModuleContract.isLauncherPackage(p)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            // An exception during the check falls through to the refusal below.
            Logx.w("provider: caller check failed", t);
        }
        return false;
    }

    @Override public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + ModuleContract.AUTHORITY;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    /**
     * 接收 launcher 状态上报：把 {@link ContentValues} 里的
     * {@link ModuleContract#COLUMN_LAUNCHER_STATUS} / {@link ModuleContract#COLUMN_LAUNCHER_DIAG}
     * 存进模块 App 的 prefs。
     *
     * <p>两列都为 null 直接 no-op。所有异常吞掉。
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            Context ctx = getContext();
            if (ctx == null || values == null) return 0;
            // 只接受受信任的调用方。
            int callerUid = android.os.Binder.getCallingUid();
            if (!isTrustedCaller(ctx, callerUid)) {
                Logx.w("provider update: rejected caller uid=" + callerUid);
                return 0;
            }
            String status = values.getAsString(ModuleContract.COLUMN_LAUNCHER_STATUS);
            String diag   = values.getAsString(ModuleContract.COLUMN_LAUNCHER_DIAG);
            // When neither column is present, nothing is written and 0 is returned.
            if (status == null && diag == null) return 0;
            SharedPreferences.Editor e = ctx.getSharedPreferences(
                    ModuleContract.PREFS_RULES, Context.MODE_PRIVATE).edit();
            if (status != null) e.putString(ModuleContract.PREF_LAUNCHER_STATUS, status);
            if (diag != null)   e.putString(ModuleContract.PREF_LAUNCHER_DIAG, diag);
            // apply writes in the background, so the return value of 1 means the values were
            // queued, not that they are on disk.
            e.apply();
            // Only the status is logged; diag is not.
            Logx.i("launcher status reported: " + status);
            return 1;
        } catch (Throwable t) {
            Logx.w("provider update failed", t);
            return 0;
        }
    }
}
