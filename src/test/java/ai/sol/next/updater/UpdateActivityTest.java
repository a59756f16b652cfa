/*
 * Robolectric tests of UpdateActivity's card screens on a device prepared by Phone.setUp. Each
 * launch builds the activity from the launcher intent. Phone.settle runs the main looper until the
 * action button shows, and card reads that card's title, body and button label. Two APKs from
 * SolPatchTransferTest.apk differ in one 10,000-byte region. Tests that fetch start a
 * ReleaseServer and stop it in finally. cache() puts the new APK at UpdateProvider.verified, which
 * Phone.setUp makes read as build 1065.
 */
package ai.sol.next.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sol.next.os.SolPatchTransferTest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import phone.Phone;
import release.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @ClassRule public static TemporaryFolder temp = new TemporaryFolder();

    private static File newApk;
    private static File oldApk;
    private Context context;
    private ShadowPackageManager packages;
    private File verified;

    /**
     * Seed 11 fixes the library, and newApk is written before the loop changes bytes
     * 300,000..309,999, so only oldApk carries that change.
     */
    @BeforeClass public static void apks() throws Exception {
        byte[] library = new byte[1_200_000];
        new Random(11).nextBytes(library);
        newApk = SolPatchTransferTest.apk(temp.newFile("new.apk"), library, "build 1065");
        for (int index = 300_000; index < 310_000; index++) library[index] ^= 0x33;
        oldApk = SolPatchTransferTest.apk(temp.newFile("old.apk"), library, "build 1050");
    }

    @Before public void phone() {
        context = RuntimeEnvironment.getApplication();
        // Each test starts with build 1050 "1.5.0" installed, and the packages the helper verifies
        // read as 1065.
        packages = Phone.setUp(context, oldApk, 1050, "1.5.0", 1065);
        // With the permission off, an install first goes through the settings page.
        packages.setCanRequestPackageInstalls(false);
        verified = UpdateProvider.verified(context);
    }

    /**
     * A new site folder for each server, so runs don't share feed or delta files.
     */
    private ReleaseServer serve() throws Exception {
        return new ReleaseServer(System.getProperty("update.host"), temp.newFolder(), newApk, 1065, "1.6.5",
            new File[] {oldApk}, new int[] {1050});
    }

    /**
     * setup() takes the activity through create, start and resume before any settle.
     */
    private ActivityController<UpdateActivity> launch() {
        return Robolectric.buildActivity(UpdateActivity.class,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    /** The card's title and body, then the label of its action button. */
    private static String card(Button action) {
        ViewGroup card = (ViewGroup) action.getParent();
        return ((TextView) card.getChildAt(1)).getText() + " | " + ((TextView) card.getChildAt(3)).getText()
            + " | " + action.getText();
    }

    /**
     * Files.copy without REPLACE_EXISTING throws if verified already exists, so each test may call
     * this only once.
     */
    private void cache() throws Exception {
        Files.copy(newApk.toPath(), verified.toPath());
    }

    /**
     * Four launches on one device: an x86_64-only ABI, a removed target package, build 1064 (whose
     * done button finishes the activity), and build 1050 back at the upgrade prompt.
     */
    @Test public void firstScreenFollowsTheInstalledBuild() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertEquals("暂时无法更新 | 此助手仅适用于支持 ARM64 的安卓手机。 | 重新检查", card(Phone.settle(launch().get())));

        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        packages.removePackage("ai.sol.next");
        assertTrue(card(Phone.settle(launch().get())).startsWith("暂时无法更新 | 未找到 codex go 公开正式版。"));

        // Reinstalls the target after the removal above, now as 1064 with 1065 still the release
        // code.
        Phone.setUp(context, oldApk, 1064, "1.6.4", 1065);
        UpdateActivity activity = launch().get();
        Button done = Phone.settle(activity);
        assertTrue(card(done).startsWith("已支持应用内补丁更新 | "));
        done.performClick();
        assertTrue(activity.isFinishing());

        Phone.setUp(context, oldApk, 1050, "1.5.0", 1065);
        assertTrue(card(Phone.settle(launch().get())).matches("直接升级到 codex go \\| .* \\| 检查并下载补丁"));
    }

    @Test public void fetchSavesTheVerifiedPackage() throws Exception {
        ReleaseServer server = serve();
        try {
            UpdateActivity activity = launch().get();
            Phone.settle(activity).performClick();
            // Install permission is off, so after a successful fetch the card asks for that
            // permission rather than offering the installer.
            assertEquals("版本 1065 已通过校验 | 请在系统设置中允许此助手安装应用，返回后再确认安装。更新完成后可关闭授权或卸载助手。 | 允许安装应用",
                card(Phone.settle(activity)));
            assertArrayEquals(Files.readAllBytes(newApk.toPath()), Files.readAllBytes(verified.toPath()));
        } finally {
            server.stop();
        }
    }

    @Test public void cancelDuringFetchChecksAgainWithoutPackage() throws Exception {
        ReleaseServer server = serve();
        try {
            UpdateActivity activity = launch().get();
            Button action = Phone.settle(activity);
            action.performClick();
            ((ViewGroup) action.getParent()).getChildAt(5).performClick();
            assertTrue(card(Phone.settle(activity)).startsWith("直接升级到 codex go | "));
            assertFalse(verified.exists());
            assertFalse(new File(context.getCacheDir(), "transfer/rebuilt.apk").exists());
        } finally {
            server.stop();
        }
    }

    @Test public void installWithoutPermissionOpensSettingsAndChecksOnReturn() throws Exception {
        cache();
        ActivityController<UpdateActivity> controller = launch();
        UpdateActivity activity = controller.get();
        Phone.settle(activity).performClick();
        // The click must open the unknown-sources settings page for this helper's own package URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + context.getPackageName()), settings.getData());

        packages.setCanRequestPackageInstalls(true);
        // Granting permission and then pausing and resuming makes the activity check again; the
        // card then offers the system installer.
        controller.pause().resume();
        Button action = Phone.settle(activity);
        assertEquals("版本 1065 已通过校验 | 点击下方按钮，在 Android 安装界面确认更新。 | 前往系统安装", card(action));
    }

    @Test public void installWithPermissionHandsThePackageToTheInstaller() throws Exception {
        cache();
        packages.setCanRequestPackageInstalls(true);
        UpdateActivity activity = launch().get();
        Phone.settle(activity).performClick();
        Phone.settle(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateProvider.URI, install.getData());
        // The view intent must carry a read grant, and reading its URI through the resolver must
        // return the new APK's exact bytes.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = context.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(newApk.toPath()), input.readAllBytes());
        }
    }

    @Test public void cachedPackageIsOfferedOnlyWhileItVerifies() throws Exception {
        cache();
        assertTrue(card(Phone.settle(launch().get())).startsWith("版本 1065 已通过校验 | "));

        // With newCode 1050 the cached file now reads as build 1050, so the card drops back to the
        // upgrade prompt and verified is deleted.
        Phone.setUp(context, oldApk, 1050, "1.5.0", 1050);
        assertTrue(card(Phone.settle(launch().get())).startsWith("直接升级到 codex go | "));
        assertFalse(verified.exists());
    }

    /**
     * No server is started here, so the fetch fails and shows the error card. Retry shows the
     * checking card at once, before any settle.
     */
    @Test public void serverDownShowsErrorAndRetryChecksAgain() throws Exception {
        UpdateActivity activity = launch().get();
        Phone.settle(activity).performClick();
        Button retry = Phone.settle(activity);
        assertTrue(card(retry).matches("暂时无法更新 \\| .* \\| 重新检查"));
        retry.performClick();
        assertTrue(card(retry).startsWith("正在核对版本 | "));
        assertTrue(card(Phone.settle(activity)).startsWith("直接升级到 codex go | "));
    }
}
