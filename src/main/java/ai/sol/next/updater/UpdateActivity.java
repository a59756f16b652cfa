/*
 * Runs a one-screen helper that updates the installed target package from a patch and not a full
 * download. On start, a background check looks at the installed build. It then offers an
 * already-verified cached package, reports that the installed build can patch itself, or offers to
 * fetch a patch. Fetching passes the installed APK to SolPatchTransfer, which writes a rebuilt
 * package into the cache. That package is verified again against the installed app and this
 * helper's own signer, moved onto the ready file, and opened in the system installer. All
 * background work runs on one shared worker and reports back through result(), which clears busy
 * on the UI thread.
 */
package ai.sol.next.updater;

import ai.sol.next.os.SolPatchTransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UpdateActivity extends Activity {
    private static final String TARGET = "ai.sol.next";
    /**
     * Installed builds at or above this number are told to update in-app, and any candidate
     * archive must be at least this build.
     */
    private static final int FIRST_PATCH_BUILD = 1064;

    private static final int WHITE = 0xffffffff;
    private static final int BG = 0xfff4f7f5;
    private static final int INK = 0xff122a28;
    private static final int MUTED = 0xff536961;
    private static final int GREEN = 0xff00694e;
    private static final int ERROR = 0xffaa3820;

    /**
     * Static and single-threaded, so checks and fetches run one at a time in submission order and
     * keep running after the activity is destroyed; the closed flag keeps their late results off a
     * dead screen.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TextView version;
    private TextView status;
    private TextView detail;
    private ProgressBar indicator;
    private Button action;
    private Button cancel;
    /**
     * The file fetch renames its verified output onto, and the one handed to the installer through
     * UpdateProvider.
     */
    private File ready;
    /**
     * Set when background work starts and cleared only in result(), so onResume cannot start a
     * second check while one is pending.
     */
    private boolean busy;
    /**
     * This flag and requestingPermission record that the screen left for the installer or the
     * settings page, so onResume knows to check again on return.
     */
    private boolean installing;
    private boolean requestingPermission;
    /**
     * Volatile because the worker and the transfer listener read it while the cancel button sets
     * it on the UI thread.
     */
    private volatile boolean cancelled;
    private volatile boolean closed;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Resolved before the first check, which reads it from the worker thread.
        ready = UpdateProvider.verified(this);
        buildLayout();
        check(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Both flags are cleared before checking, so a later resume without leaving the screen
        // does not check again.
        if (!busy && (requestingPermission || installing)) {
            requestingPermission = false;
            installing = false;
            check(false);
        }
    }

    @Override protected void onDestroy() {
        // The worker keeps running after destruction, so cancelled makes the transfer listener
        // report cancellation and closed makes result() drop any pending screen update.
        cancelled = true;
        closed = true;
        super.onDestroy();
    }

    private static void require(boolean condition, String message) throws IOException {
        // Failed checks become IOExceptions that carry a short user-facing message, which
        // failure() can show as-is.
        if (!condition) throw new IOException(message);
    }

    private static Signature signer(PackageInfo p) throws IOException {
        // Missing signing info or several signers are rejected, so exactly one current certificate
        // remains to compare.
        require(p != null && p.signingInfo != null && !p.signingInfo.hasMultipleSigners(), "无法验证应用签名，已停止更新。");
        Signature[] signatures = p.signingInfo.getApkContentsSigners();
        require(signatures != null && signatures.length == 1, "未找到有效的发布签名。");
        return signatures[0];
    }

    // True if the package is signed by the given certificate now or was in its rotation history.
    private static boolean lineageIncludes(PackageInfo archive, Signature signer) throws IOException {
        if (signer(archive).equals(signer)) return true;
        Signature[] lineage = archive.signingInfo.getSigningCertificateHistory();
        return lineage != null && Arrays.asList(lineage).contains(signer);
    }

    private static void checkPackage(PackageInfo p) throws IOException {
        // Accepts only the target package name with a non-debuggable application, and is used for
        // both the installed app and candidate archives.
        require(p != null && TARGET.equals(p.packageName) && p.applicationInfo != null
                && (p.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0,
                "仅支持 codex go 公开正式版，请核对来源。");
    }

    private static void requireArm64(File apk) throws IOException {
        // Returns on the first native library under the arm64 directory; an APK with no native
        // libraries at all is rejected like a non-arm64 one.
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/arm64-v8a/") && name.endsWith(".so")) return;
            }
        }
        throw new IOException("未检测到 ARM64 组件，请使用与设备匹配的正式安装包。");
    }

    /**
     * Returns the installed target after checking, in this order: device arm64 support, that the
     * package exists and is a release build, that this helper's signing lineage contains the
     * target's current signer, the version range, and arm64 libraries in the installed APK.
     */
    private PackageInfo installed() throws IOException {
        require(Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a"),
                "此助手仅适用于支持 ARM64 的安卓手机。");
        try {
            PackageManager manager = getPackageManager();
            PackageInfo target = manager.getPackageInfo(TARGET, PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo self = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            checkPackage(target);
            require(lineageIncludes(self, signer(target)), "当前应用与更新助手的签名不匹配，已停止更新。");
            // Keeping the code within int range makes the later (int) casts lossless; a code of
            // 5000000000 is rejected here instead of wrapping.
            require(target.getLongVersionCode() > 0L && target.getLongVersionCode() <= Integer.MAX_VALUE, "无法识别当前版本。");
            requireArm64(new File(target.applicationInfo.publicSourceDir));
            return target;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package becomes an IOException, so failure() shows its message.
            throw new IOException("未找到 codex go 公开正式版。私测版和开发版请沿用原渠道更新。");
        }
    }

    private PackageInfo verify(File apk, PackageInfo installed) throws IOException {
        PackageManager manager = getPackageManager();
        // getPackageArchiveInfo returns null for an unparsable file, and checkPackage turns that
        // into an IOException.
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        checkPackage(archive);
        try {
            PackageInfo self = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // The archive must carry this helper's exact current certificate and list the
            // installed app's current signer in its own lineage.
            require(signer(archive).equals(signer(self)) && lineageIncludes(archive, signer(installed)), "更新签名不匹配，已拒绝安装。");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("无法验证助手签名。");
        }
        // With 1050 installed, an archive of 1064 passes, while 1063 fails the minimum and 1050
        // fails the strictly-newer test.
        require(archive.getLongVersionCode() >= FIRST_PATCH_BUILD
                && archive.getLongVersionCode() > installed.getLongVersionCode(), "更新包版本过旧，请重新检查。");
        requireArm64(apk);
        return archive;
    }

    /**
     * userInitiated is true only from the install button with permission granted; it turns a
     * failing cached package into an error and lets installCard open the installer directly.
     */
    private void check(boolean userInitiated) {
        busy = true;
        show("正在核对版本", "仅检查本机的 codex go 公开正式版。", false, null, null);
        WORKER.execute(() -> {
            try {
                PackageInfo installed = installed();
                int build = (int) installed.getLongVersionCode();
                runOnUiThread(() -> version.setText("已安装   " + installed.versionName + "   ·   " + build));
                PackageInfo archive = null;
                // A cached package that no longer verifies is deleted. For example, it fails once
                // the installed version has caught up with it. A silent check then falls through
                // to the normal choices, while a user-initiated one reports the error.
                if (ready.isFile()) {
                    try { archive = verify(ready, installed); }
                    catch (IOException | RuntimeException exception) {
                        ready.delete();
                        if (userInitiated) throw exception;
                    }
                }
                // Order of preference: a valid cached package, then an installed build that
                // already patches in-app, otherwise the offer to fetch.
                if (archive != null) {
                    long target = archive.getLongVersionCode();
                    result(() -> installCard(target, userInitiated));
                } else if (build >= FIRST_PATCH_BUILD) {
                    result(() -> show("已支持应用内补丁更新",
                            "后续直接在 codex go 内检查更新即可。现在可以卸载本助手。",
                            false, "完成", view -> finish()));
                } else {
                    result(() -> show("直接升级到 codex go",
                            "若旧版已在自动下载，请先暂停，避免重复消耗流量。跨版较大时可能接近完整包大小，建议先切换到 Wi-Fi。",
                            false, "检查并下载补丁", view -> fetch()));
                }
            } catch (Exception e) {
                failure(e);
            }
        });
    }

    /**
     * Must run on the UI thread; the progress bar and cancel button are shown after show(), which
     * always hides them.
     */
    private void fetch() {
        busy = true;
        cancelled = false;
        show("正在准备", "正在检查本机安装包。", false, null, null);
        indicator.setIndeterminate(true);
        indicator.setVisibility(View.VISIBLE);
        cancel.setText("取消更新");
        cancel.setEnabled(true);
        cancel.setVisibility(View.VISIBLE);
        WORKER.execute(() -> {
            File produced = null;
            try {
                PackageInfo installed = installed();
                File work = new File(getCacheDir(), "transfer");
                require(work.isDirectory() || work.mkdirs(), "无法创建缓存，请检查可用空间。");
                // The installed APK and its build go to the transfer together with a Progress
                // listener that exposes the cancel state and receives phase updates.
                produced = SolPatchTransfer.fetch(new File(installed.applicationInfo.publicSourceDir),
                        (int) installed.getLongVersionCode(), work, new Progress());
                require(!cancelled, "已取消。");
                // The output must be an existing file inside the work directory; adding the
                // separator stops a sibling such as transfer2 from passing the prefix test.
                require(produced != null && produced.isFile()
                                && produced.getCanonicalPath().startsWith(work.getCanonicalPath() + File.separator),
                        "未找到生成的更新包，请重新检查。");
                // The installed app is read again because it may have changed during the long
                // transfer, and verification then uses this fresh info.
                PackageInfo current = installed();
                require(current.getLongVersionCode() == installed.getLongVersionCode(), "手机上的版本已经变化，请重新检查。");
                PackageInfo archive = verify(produced, current);
                require(!cancelled, "已取消。");
                long target = archive.getLongVersionCode();
                // After the rename, produced is cleared so the finally block does not delete the
                // file now stored as ready.
                require(produced.renameTo(ready), "无法保存更新包，请检查可用空间。");
                produced = null;
                result(() -> {
                    // Cancel can land between the worker's last check and this UI callback, so it
                    // is tested again here and the saved package is discarded.
                    if (cancelled) {
                        ready.delete();
                        check(false);
                    } else installCard(target, false);
                });
            } catch (Exception e) {
                // After a cancel, whatever exception it caused leads back to a fresh check, not an
                // error card.
                if (cancelled) result(() -> check(false));
                else failure(e);
            } finally {
                // Removes partial or rejected output on every failure path.
                if (produced != null) produced.delete();
            }
        });
    }

    private void result(Runnable update) {
        // busy is cleared before the update runs, so a check() started by the update can set it
        // again.
        runOnUiThread(() -> {
            if (closed) return;
            busy = false;
            update.run();
        });
    }

    private void failure(Exception exception) {
        String reason = exception.getMessage();
        // Only short Chinese I/O messages without paths are shown as-is; anything else gets a generic hint.
        if (!(exception instanceof IOException) || reason == null || reason.length() > 130
                || !reason.matches(".*[\\u4e00-\\u9fff].*") || reason.contains("/")) {
            reason = "请检查网络和手机的可用空间，再试一次。也可以从官网获取完整安装包。";
        }
        String message = reason;
        // Retry always runs a silent check.
        result(() -> show("暂时无法更新", message, true, "重新检查", view -> check(false)));
    }

    private void installCard(long build, boolean autoInstall) {
        // The button handler reads the permission again at click time, because the user may grant
        // it in settings and return to this same card.
        boolean allowed = getPackageManager().canRequestPackageInstalls();
        show("版本 " + build + " 已通过校验",
                allowed ? "点击下方按钮，在 Android 安装界面确认更新。"
                        : "请在系统设置中允许此助手安装应用，返回后再确认安装。更新完成后可关闭授权或卸载助手。",
                false, allowed ? "前往系统安装" : "允许安装应用", view -> {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        // A user-initiated check verifies the cached package again and, if it
                        // still passes, opens the installer.
                        check(true);
                    } else {
                        try {
                            // Set before leaving for settings so onResume checks again on return,
                            // and reset if the settings screen cannot be opened.
                            requestingPermission = true;
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (RuntimeException exception) {
                            requestingPermission = false;
                            failure(new IOException("请打开系统设置，在“安装未知应用”中允许 codex go 更新助手。"));
                        }
                    }
                });
        // The installer opens only from a user-initiated check, so the package is always verified
        // right before it is handed over with a read grant on the provider URI.
        if (allowed && autoInstall) {
            try {
                installing = true;
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (RuntimeException e) {
                installing = false;
                failure(new IOException("未能打开系统安装器，请检查设备的安装限制。"));
            }
        }
    }

    private void show(String title, String body, boolean error, String button, View.OnClickListener listener) {
        // Each call puts the card into one full state: cancel and progress are always hidden, and
        // a null button hides the action.
        status.setText(title);
        status.setTextColor(error ? ERROR : INK);
        detail.setText(body);
        action.setVisibility(button == null ? View.GONE : View.VISIBLE);
        action.setText(button);
        action.setOnClickListener(listener);
        cancel.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
    }

    private int dp(int value) {
        // For example, 22 at density 2.75 gives 60.5, which rounds to 61 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private void add(LinearLayout parent, View child, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(child, params);
    }

    private TextView label(LinearLayout parent, String text, int sp, int color, boolean bold, int topMargin) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setLineSpacing(dp(3), 1f);
        view.setIncludeFontPadding(false);
        add(parent, view, topMargin);
        return view;
    }

    private Button button(LinearLayout parent, boolean primary) {
        Button view = new Button(this);
        view.setAllCaps(false);
        view.setTextSize(16);
        view.setTextColor(primary ? WHITE : GREEN);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x336ecfac),
                rounded(primary ? GREEN : BG, 17), null));
        view.setStateListAnimator(null);
        view.setPadding(dp(12), dp(14), dp(12), dp(14));
        view.setMinHeight(dp(54));
        add(parent, view, 20);
        return view;
    }

    private void buildLayout() {
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.setFitsSystemWindows(true);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(22), dp(36), dp(22), dp(32));
        FrameLayout center = new FrameLayout(this);
        center.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Keep the content column at most 480dp wide on large screens.
        center.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // With a 1200px-wide frame at density 2, (1200 − 960) / 2 = 120px per side; at 800px
            // the result is negative, so the 44px minimum applies.
            int side = Math.max(dp(22), (right - left - dp(480)) / 2);
            // Padding is reset only when the side value changes, so the listener settles after one
            // adjustment.
            if (page.getPaddingLeft() != side) page.setPadding(side, dp(36), side, dp(32));
        });
        scroll.addView(center);

        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        brand.addView(icon, new LinearLayout.LayoutParams(dp(37), dp(37)));
        TextView name = label(brand, "codex go", 21, INK, true, 0);
        name.setPadding(dp(11), 0, 0, 0);
        add(page, brand, 0);
        label(page, "补丁更新助手", 29, INK, true, 32);
        label(page, "复用手机里现有的安装包，只下载需要补充的内容。", 15, MUTED, false, 10);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(WHITE, 23));
        card.setPadding(dp(20), dp(22), dp(20), dp(21));
        add(page, card, 24);
        version = label(card, "codex go   ·   ARM64", 14, GREEN, true, 0);
        status = label(card, "", 20, INK, true, 12);
        indicator = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        indicator.setProgressTintList(ColorStateList.valueOf(GREEN));
        indicator.setIndeterminateTintList(ColorStateList.valueOf(GREEN));
        add(card, indicator, 14);
        detail = label(card, "", 15, MUTED, false, 10);
        action = button(card, true);
        cancel = button(card, false);
        // Only sets the flag and updates the text; the worker notices the cancel and later returns
        // to a fresh check through result().
        cancel.setOnClickListener(view -> {
            cancelled = true;
            cancel.setEnabled(false);
            cancel.setText("正在取消…");
            detail.setText("正在停止更新，不会安装。");
        });

        label(page, "下载与隐私", 15, INK, true, 24);
        label(page, "移动数据可能产生费用。请预留存放完整安装包的空间，下载后由你确认安装。\n\n"
                + "只使用应用安装包进行比对，不读取聊天、账号或个人文件。更新后可卸载此助手。", 14,
                MUTED, false, 8);
        setContentView(scroll);
    }

    private final class Progress implements SolPatchTransfer.Listener {
        /**
         * Time of the last forwarded update, compared with the elapsed-realtime clock.
         */
        private long last;
        private String lastPhase = "";

        @Override public boolean cancelled() {
            // Also reports cancellation once the activity is destroyed.
            return cancelled || closed;
        }

        @Override public void progress(String phase, long done, long total) {
            long now = SystemClock.elapsedRealtime();
            // Throttle UI updates within the same phase, but always report completion.
            if (phase.equals(lastPhase) && now - last < 120L && done != total) return;
            last = now;
            lastPhase = phase;
            runOnUiThread(() -> {
                // Updates that arrive after a cancel or after a result is shown are dropped, so a
                // late post cannot overwrite the result card.
                if (cancelled() || !busy) return;
                status.setText(phase);
                // These two named phases have no byte counts worth showing, so they get an
                // indeterminate bar and a stay-on-page hint.
                boolean indeterminate = "合成安装包".equals(phase) || "校验更新".equals(phase);
                indicator.setIndeterminate(total <= 0L || indeterminate);
                if (indeterminate) {
                    detail.setText("正在手机上处理，请保持本页打开。");
                } else if (total > 0L) {
                    // For example, 3,145,728 of 10,485,760 bytes gives 30 and shows 3.0 / 10.0 MiB
                    // · 30%; the clamp keeps the bar within 0–100 if done overshoots total.
                    int percent = (int) Math.max(0, Math.min(100, done * 100.0 / total));
                    indicator.setProgress(percent);
                    detail.setText(String.format(Locale.CHINA, "%.1f / %.1f MiB    ·    %d%%",
                            done / 1048576.0, total / 1048576.0, percent));
                } else {
                    detail.setText("请保持本页打开，完成后将由你确认安装。");
                }
            });
        }
    }
}
