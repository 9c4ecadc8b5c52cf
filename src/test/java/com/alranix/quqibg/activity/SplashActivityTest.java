/*
 * Tests SplashActivity. It covers the storage permission prompt and its settings detour, the
 * version check against the fake server, and the download and install of a newer APK. It also
 * covers routing to Guide, Login or Main after a 2000 ms countdown, with the launch intent's
 * extras carried along. Time is advanced with runFor, and started screens are read with
 * nextStarted.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.PreferenceHelper;
import com.prirevio.ctdialog.progress.ProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {
    /**
     * The app's package, used for the launch intent, the published version and the settings URI.
     */
    private static final String PKG = "com.alranix.quqibg";
    private static final byte[] APK = "PK-apk-2.0".getBytes();

    private ActivityController<SplashActivity> launch() {
        // The permission is granted before the build, so the prompt passes and the version check
        // and countdown start at once.
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
    }

    private static Intent launcher() {
        // The "from" extra lets the tests check that the launch intent's extras reach the next
        // screen.
        return app().getPackageManager().getLaunchIntentForPackage(PKG).putExtra("from", "launcher");
    }

    private static String next(ActivityController<SplashActivity> splash) {
        // Runs the 2000 ms countdown, waits for the splash to finish, and returns the short class
        // name of the screen it started, such as ".activity.LoginActivity".
        runFor(2000);
        waitFor("the next screen", () -> splash.get().isFinishing());
        return nextStarted().getComponent().getShortClassName();
    }

    private static Dialog updateDialog() {
        // Returns the latest dialog once one exists; the callers rely on it being the update
        // dialog.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deniedStorageGoesToSettingsAndAsksAgainThenCountsDownToGuideWithTheLaunchIntent() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        SplashActivity activity = splash.get();
        // Permission was not granted, so resuming after the prompt counts as a denial and shows
        // the explanation dialog.
        splash.pause().resume(); // the system prompt, denied
        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("提示", "需要读写SD卡权限才可以正常使用", "去设置"), visibleTexts(denied.getWindow().getDecorView()));
        denied.findViewById(R.id.tv_confirm).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        // Going to settings stops the activity. It comes back with a cancelled result, is
        // restarted, and asks again. This time access is granted.
        splash.pause().stop();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        splash.restart().start().resume();
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        splash.pause().resume(); // asked again, allowed
        // The countdown must not end early: at 1900 ms the splash is still open, and at 2000 ms it
        // moves on. Guide is chosen because the guide flag was never set.
        runFor(1900);
        assertFalse(activity.isFinishing());
        runFor(100);
        waitFor("the next screen", activity::isFinishing);
        Intent guide = nextStarted();
        assertEquals(GuidePageActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("launcher", guide.getStringExtra("from"));
    }

    @Test
    public void newerBuildAsksAndConfirmDownloadsRenamesInstallsAndDeletesOlderApks() throws Exception {
        // Version code 2 is above the installed build, so an update is offered. The next test
        // publishes code 1 and gets no dialog.
        server.publishVersion(PKG, "2.0", 2, "修复若干问题", APK);
        PreferenceHelper.getInstance().setUserCookie("quqiid=7;qsession=abc;");
        File dir = new File(FileUtil.getApkDir());
        File old = new File(dir, "quqi_app_v_1.5.apk"), other = new File(dir, "notes.txt");
        Files.write(old.toPath(), APK);
        Files.write(other.toPath(), APK);
        ActivityController<SplashActivity> splash = launch();

        Dialog dialog = updateDialog();
        assertEquals(Arrays.asList("新版本: 2.0", "修复若干问题", "取消", "确定"), visibleTexts(dialog.getWindow().getDecorView()));
        // By the time the dialog shows, the older quqi_app_v_ APK has been deleted, but the
        // unrelated notes.txt is kept.
        assertFalse(old.exists());
        assertTrue(other.exists());
        dialog.findViewById(R.id.tv_confirm).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        waitFor("the install", () -> splash.get().isFinishing());
        File apk = new File(dir, "quqi_app_v_2.0.apk");
        // The download is written to a .tmp file, which is then renamed to quqi_app_v_2.0.apk. The
        // stored cookie is sent as the Cookie header. The progress dialog reaches 100% and is
        // dismissed.
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals("quqiid=7;qsession=abc;", server.lastHeader("Cookie"));
        assertFalse(new File(dir, "quqi_app_v_2.0.tmp").exists());
        assertFalse(progress.isShowing());
        assertEquals("进度: 100%", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        // The install intent opens the APK through a content URI with read permission granted, and
        // the splash opens no other screen.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileUtil.toUri(app(), apk), install.getData());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(nextStarted());
    }

    @Test
    public void routesByGuideFlagAndCookieAndASecondStartGoesStraightOn() {
        PreferenceHelper.getInstance().setGuideShown();
        // With the guide already shown and no cookie, the route is Login.
        assertEquals(".activity.LoginActivity", next(launch()));

        PreferenceHelper.getInstance().setUserCookie("quqiid=7;qsession=abc;");
        // With a cookie stored, create() alone finishes the splash and starts Main with the launch
        // extras; no countdown is run.
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class, launcher()).create();
        assertTrue(second.get().isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("launcher", main.getStringExtra("from"));
    }

    @Test
    public void equalBuildShowsNoDialogAndGoesOn() {
        server.publishVersion(PKG, "1.0", 1, "当前版本", APK);
        ActivityController<SplashActivity> splash = launch();
        assertEquals(".activity.GuidePageActivity", next(splash));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void failedDownloadOrCheckGoesOn() {
        server.publishVersion(PKG, "2.0", 2, "修复若干问题", APK);
        ActivityController<SplashActivity> splash = launch();
        Dialog dialog = updateDialog();
        // With the server stopped, the failed download dismisses the dialog and the splash still
        // moves on to Guide. After the singletons are reset, a version check that fails also moves
        // on.
        server.stop();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(".activity.GuidePageActivity", next(splash));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        resetSingletons();
        assertEquals(".activity.GuidePageActivity", next(launch()));
    }

    @Test
    public void anApkAlreadyThereIsInstalledWithoutDownloadAndCancelExits() throws Exception {
        server.publishVersion(PKG, "2.0", 2, "修复若干问题", APK);
        File apk = new File(FileUtil.getApkPath("2.0"));
        Files.write(apk.toPath(), APK);
        ActivityController<SplashActivity> splash = launch();
        updateDialog().findViewById(R.id.tv_confirm).performClick();
        // An APK that already exists for the published version is installed straight away, and
        // nothing is requested from the download path.
        assertTrue(splash.get().isFinishing());
        assertEquals(FileUtil.toUri(app(), apk), nextStarted().getData());
        assertEquals(0, server.hits("/download/quqi_app_v_2.0.apk"));

        ShadowDialog.reset(); // the same process: the install ended the first start
        splash = launch();
        // Cancelling finishes the splash without opening any screen, even after the countdown time
        // has passed.
        updateDialog().findViewById(R.id.tv_cancel).performClick();
        runFor(2000);
        assertTrue(splash.get().isFinishing());
        assertNull(nextStarted());
    }
}
