/*
 * Stand-in for the phone, for tries on this machine while the release server stand-in runs. It runs
 * under Robolectric through surefire (mvn -B test -Dtest=Phone ...), whose default patterns skip it
 * in a plain mvn -B test. It does the phone's part and no more: an arm64 device with the target
 * ai.sol.next installed from phone.apk as phone.code and phone.name, signed by one signer that this
 * helper shares, whose package manager reads the packages the helper verifies (the rebuilt one in
 * cache/transfer and UpdateProvider.verified) as the phone.newCode release. It launches the helper
 * as the manifest declares it, and screen after screen prints the card, presses its button and
 * waits for the worker. At the settings page it grants install permission and returns; at the
 * installer it reads the handed-over Uri and prints the size and SHA-256 of what it read.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import ai.sol.next.updater.UpdateProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import release.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** How long one screen may wait for the worker. */
    private static final long DEADLINE_MILLIS = 300_000;

    @Test public void walk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = setUp(context, new File(property("phone.apk")).getAbsoluteFile(),
            Long.parseLong(property("phone.code")), property("phone.name"), Long.parseLong(property("phone.newCode")));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        for (int screen = 0; screen < 12; screen++) {
            Button button = settle(activity);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                System.out.println("Phone: settings for " + started.getData() + ", install permission granted");
                packages.setCanRequestPackageInstalls(true);
                controller.pause().resume();
                continue;
            }
            print(button);
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                install(context, started);
                return;
            }
            if (activity.isFinishing()) {
                System.out.println("Phone: the helper finished");
                return;
            }
            button.performClick();
        }
        throw new AssertionError("Phone: no installer after 12 screens");
    }

    /**
     * Makes the Robolectric device this phone: arm64, with the target installed from apk as code and
     * name, sharing its signer with the helper, and reading the packages the helper verifies as newCode.
     */
    public static ShadowPackageManager setUp(Context context, File apk, long code, String name, long newCode) {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        SigningInfo signer = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signer).setSignatures(new Signature[] {new Signature("30820122300d06092a864886f70d0101")});
        packages.installPackage(target(code, name, apk, signer));
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signer;
        PackageInfo release = target(newCode, null, null, signer);
        packages.setPackageArchiveInfo(new File(context.getCacheDir(), "transfer/rebuilt.apk").getPath(), release);
        packages.setPackageArchiveInfo(UpdateProvider.verified(context).getPath(), release);
        return packages;
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        if (value == null) throw new IllegalArgumentException("Phone needs -D" + name);
        return value;
    }

    private static PackageInfo target(long code, String name, File apk, SigningInfo signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = "ai.sol.next";
        info.versionName = name;
        info.setLongVersionCode(code);
        info.signingInfo = signer;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        if (apk != null) info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        return info;
    }

    /** Runs the main looper until the card shows its action button, which it hides while the worker runs. */
    public static Button settle(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Button button = firstButton(activity.getWindow().getDecorView());
            if (button.getVisibility() == View.VISIBLE || activity.isFinishing()) return button;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Phone: the worker did not finish in time");
            Thread.sleep(20);
        }
    }

    private static Button firstButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            Button button = firstButton(((ViewGroup) view).getChildAt(index));
            if (button != null) return button;
        }
        return null;
    }

    /** The card holding the button: its visible lines of text, then the button. */
    private static void print(Button button) {
        ViewGroup card = (ViewGroup) button.getParent();
        System.out.println("Phone: ----");
        for (int index = 0; index < card.getChildCount(); index++) {
            View child = card.getChildAt(index);
            if (child instanceof TextView && !(child instanceof Button) && child.getVisibility() == View.VISIBLE) {
                System.out.println("Phone: " + ((TextView) child).getText());
            }
        }
        System.out.println("Phone: [" + button.getText() + "]");
    }

    private static void install(Context context, Intent intent) throws Exception {
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(intent.getData())) {
            bytes = input.readAllBytes();
        }
        System.out.println("Phone: installer opens " + intent.getData() + " (" + intent.getType() + ")");
        System.out.println("Phone: read " + bytes.length + " bytes, SHA-256 " + ReleaseServer.sha256(bytes));
    }
}
