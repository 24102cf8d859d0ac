/*
 * Builds one plain-text diagnostic from a StatusReport, launcher data kept in the rules
 * preferences, and the saved rule set. It writes that text to a fixed file and to a timestamped
 * copy in an app-specific external directory, then trims old copies. exportAsync queues the work
 * on one lazily created background HandlerThread, and exportNow does the I/O synchronously. Only a
 * successful write of the fixed file updates lastPath and lastAt, which the getters return.
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;

import io.github.sydeLio.EdgeGestureGuard.common.Logx;
import io.github.sydeLio.EdgeGestureGuard.common.ModuleContract;
import io.github.sydeLio.EdgeGestureGuard.common.RuleStore;
import io.github.sydeLio.EdgeGestureGuard.common.StatusReport;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 把完整诊断（模块状态报告 + 当前规则 + Hook 进程日志尾）写成一个可直接分享的大文本文件。
 */
public final class DiagExporter {
    /** 始终覆盖的固定文件名。 */
    private static final String LATEST = "edgeguard-diag-latest.txt";

    /**
     * These are set only by a successful exportNow and are volatile, so other threads see the
     * worker's latest values without locking. An empty path and zero time mean no export has
     * succeeded yet.
     */
    private static volatile String lastPath = "";
    private static volatile long lastAt = 0L;
    /**
     * Created on first use by worker(). The thread is never quit, so every queued export runs one
     * after another on it.
     */
    private static volatile Handler worker;

    private DiagExporter() {}

    /** 最近一次成功导出的文件绝对路径。 */
    public static String lastPath() {
        return lastPath;
    }

    /** 诊断文件所在目录。 */
    public static String dirHint(Context context) {
        File dir = targetDir(context);
        // Returns "?" when neither external directory can be obtained.
        return dir == null ? "?" : dir.getAbsolutePath();
    }

    /** 固定的文件名。 */
    public static String latestName() {
        return LATEST;
    }

    /** 最近一次成功导出的时间戳（毫秒），0 表示还没导出过。 */
    public static long lastAt() {
        return lastAt;
    }

    /** 在后台线程导出诊断文件（本地 IO，避免阻塞调用方/主线程）。 */
    public static void exportAsync(final Context context, final StatusReport report, final String reason) {
        if (context == null) return;
        try {
            // If no handler is available the export is skipped and nothing is logged.
            Handler h = worker();
            if (h == null) return;
            // The queued task keeps the application context rather than the caller's context, and
            // falls back to the given context only if that is null.
            final Context app = context.getApplicationContext();
            h.post(new Runnable() {
                @Override public void run() {
                    try {
                        exportNow(app != null ? app : context, report, reason);
                    } catch (Throwable t) {
                        // The error is caught inside the task, so the worker thread survives and
                        // keeps serving later posts.
                        Logx.w("exportNow failed", t);
                    }
                }
            });
        } catch (Throwable t) {
            Logx.w("exportAsync failed", t);
        }
    }

    private static Handler worker() {
        // This is double-checked locking. The fast path reads the volatile field without a lock,
        // and the recheck under the class lock ensures that two concurrent first callers start
        // only one thread.
        Handler h = worker;
        if (h != null) return h;
        synchronized (DiagExporter.class) {
            if (worker == null) {
                HandlerThread ht = new HandlerThread("edgeguard-diag");
                ht.start();
                worker = new Handler(ht.getLooper());
            }
            return worker;
        }
    }

    /**
     * 同步导出（调用方应放在后台线程）。
     * 覆盖固定文件 {@link #LATEST}，另写一份带时间戳的副本，再清理多余的旧文件。
     *
     * @return 固定文件的绝对路径；目录不可用或固定文件写入失败时返回 null
     */
    public static String exportNow(Context context, StatusReport report, String reason) {
        File dir = targetDir(context);
        if (dir == null) return null;
        // The exists() check comes first because mkdirs() returns false for a directory that is
        // already there, which would otherwise count as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            Logx.w("diag dir create failed: " + dir.getAbsolutePath());
            return null;
        }
        // The timestamp has second resolution, so two exports within the same second share one
        // timed file name and the later export overwrites it.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File latest = new File(dir, LATEST);
        File timed = new File(dir, "edgeguard-diag-" + ts + ".txt");

        // The body is rendered once with the fixed file's path, so the timed copy also reports the
        // fixed file as its export path.
        String body = render(context, report, reason, latest.getAbsolutePath());
        boolean okLatest = write(latest, body);
        // The result of the timed write is ignored, because only the fixed file decides the return
        // value.
        write(timed, body);
        // Pruning runs even when the fixed file failed to write.
        prune(dir);

        // On failure, lastPath and lastAt keep their earlier values.
        if (!okLatest) return null;
        lastPath = latest.getAbsolutePath();
        lastAt = System.currentTimeMillis();
        Logx.i("diag exported: " + latest.getAbsolutePath() + " (" + body.length() + " chars)");
        return latest.getAbsolutePath();
    }

    /**
     * The fixed name "edgeguard-diag-latest.txt" also starts with this prefix, so prune counts it
     * among the files it keeps.
     */
    private static final String PREFIX = "edgeguard-diag-";
    /** 只保留最近 N 份诊断。 */
    private static final int KEEP = 5;

    /** 优先应用专属外部媒体目录，其次应用专属外部文件目录。 */
    private static File targetDir(Context context) {
        try {
            // The first non-null media directory wins. Any exception here falls through to the
            // external files directory.
            File[] dirs = context.getExternalMediaDirs();
            if (dirs != null) {
                for (File d : dirs) {
                    if (d != null) return new File(d, "");
                }
            }
        } catch (Throwable ignored) {}
        try {
            // This can return null, in which case exportNow returns null and dirHint shows "?".
            return context.getExternalFilesDir(null);
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean write(File file, String body) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The encoding is fixed to UTF-8, so the Chinese headings do not depend on the
            // platform's default charset.
            out.write(body.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (Throwable t) {
            Logx.w("diag write failed: " + file.getAbsolutePath(), t);
            return false;
        } finally {
            if (out != null) {
                try {
                    // A failure to close is swallowed and does not change the returned result.
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 删掉超出 KEEP 份的旧诊断文件（只匹配自己写的文件名，绝不碰其它文件）。 */
    private static void prune(File dir) {
        try {
            File[] all = dir.listFiles();
            if (all == null) return;
            ArrayList<File> mine = new ArrayList<>();
            for (File f : all) {
                String n = f.getName();
                // Only this app's own naming pattern is matched, so other files in the directory
                // are never candidates for deletion.
                if (n.startsWith(PREFIX) && n.endsWith(".txt")) mine.add(f);
            }
            // Nothing is deleted while the count is at or under KEEP.
            if (mine.size() <= KEEP) return;
            mine.sort(new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    // The arguments are compared as (b, a), which sorts by modification time in
                    // descending order so the newest file comes first.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (int i = KEEP; i < mine.size(); i++) {
                //noinspection ResultOfMethodCallIgnored
                mine.get(i).delete();
            }
        } catch (Throwable ignored) {}
    }

    /** 生成完整诊断文本。StatusReport 自带 Hook 进程日志尾，这里补上 App 侧自有信息。 */
    private static String render(Context context, StatusReport report, String reason, String path) {
        StringBuilder sb = new StringBuilder(8 * 1024);
        sb.append("# EdgeGestureGuard 诊断导出\n");
        sb.append("时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        sb.append("原因: ").append(reason == null ? "" : reason).append('\n');
        sb.append("App 版本: ").append(versionName(context)).append('\n');
        sb.append("导出路径: ").append(path).append('\n');

        // With no report, only the header is written. The launcher, rules and log sections are
        // omitted altogether.
        if (report == null) {
            sb.append("\n(没有收到状态报告：模块可能没注入 SystemUI，或广播通道不通)\n");
            return sb.toString();
        }

        sb.append("\n## 状态\n");
        sb.append("moduleVersion : ").append(report.moduleVersion).append('\n');
        sb.append("edgeHooked    : ").append(report.edgeHooked).append('\n');
        sb.append("edgeTarget    : ").append(nz(report.edgeTarget)).append('\n');
        sb.append("shadeState    : ").append(report.shadeState).append('\n');
        sb.append("shadeTarget   : ").append(nz(report.shadeTarget)).append('\n');
        sb.append("bottomState   : ").append(report.bottomState).append('\n');
        sb.append("bottomTarget  : ").append(nz(report.bottomTarget)).append('\n');
        sb.append("zoneConfig    : ").append(nz(report.zoneConfig)).append('\n');
        sb.append("armed         : ").append(report.armed).append(" (source=").append(nz(report.armedSource)).append(")\n");
        sb.append("foreground    : ").append(nz(report.foregroundPackage)).append('/')
                .append(nz(report.foregroundActivity)).append(" [").append(nz(report.foregroundStrategy)).append("]\n");
        sb.append("foregroundErr : ").append(nz(report.foregroundError)).append('\n');
        sb.append("ruleCount     : ").append(report.ruleCount).append('\n');
        sb.append("launcherState : ").append(nz(report.launcherState)).append('\n');
        sb.append("edgeMetrics   : ").append(nz(report.edgeMetrics)).append('\n');
        sb.append("timestamp     : ").append(report.timestamp).append('\n');

        sb.append("\n## 策略 B（Launcher 进程回报）\n");
        // The launcher status and log are read from the same preference file that holds the rules.
        // A null status is shown as a hint that the launcher hook was not injected.
        SharedPreferences sp = context.getSharedPreferences(ModuleContract.PREFS_RULES, Context.MODE_PRIVATE);
        String launcherStatus = sp.getString(ModuleContract.PREF_LAUNCHER_STATUS, null);
        String launcherDiag = sp.getString(ModuleContract.PREF_LAUNCHER_DIAG, null);
        sb.append("status    : ").append(launcherStatus == null ? "(未注入：作用域没勾或没重启)" : launcherStatus).append('\n');
        // The launcher log block appears only when its text is non-empty.
        if (launcherDiag != null && launcherDiag.length() > 0) {
            sb.append("--- 桌面进程日志 ---\n").append(launcherDiag).append('\n');
        }

        sb.append("\n## 规则\n");
        try {
            // A failure to load the rules is written into the text instead of aborting the whole
            // export.
            sb.append(new RuleStore(context).load().toJson()).append('\n');
        } catch (Throwable t) {
            sb.append("(读取规则失败: ").append(String.valueOf(t)).append(")\n");
        }

        // The line count in the heading is the size of report.diag, which is the same list the
        // loop below prints.
        sb.append("\n## Hook 进程日志（尾 ").append(report.diag.size()).append(" 行）\n");
        for (String line : report.diag) sb.append(line).append('\n');

        sb.append("\n## 原始状态 JSON\n").append(report.toJson()).append('\n');
        return sb.toString();
    }

    private static String nz(String s) {
        // Maps null to an empty string, so absent report fields print as blank instead of "null".
        return s == null ? "" : s;
    }

    private static String versionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Throwable t) {
            // Any lookup failure yields "?" so that rendering can continue.
            return "?";
        }
    }
}
