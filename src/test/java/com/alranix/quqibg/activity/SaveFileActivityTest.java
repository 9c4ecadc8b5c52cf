/*
 * Robolectric tests that drive SaveFileActivity against the fake server inherited from AppTest. A
 * file shared through a content URI is copied into the temp dir. A team and a folder are chosen
 * through SelectTeamActivity and SelectDirActivity, and their hand-back intents are delivered with
 * newIntent or receiveResult. Tapping 保存 then uploads the file and opens Main. The static helpers
 * here (share, openDir, chosen, find, tap, text, save) are reused by the sibling activity tests
 * through a static import.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.http.res.InitDataRes;
import com.alranix.quqibg.util.FileUtil;
import com.prirevio.ctdialog.common.CommonDialog;
import com.prirevio.ctdialog.progress.ProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveFileActivityTest extends AppTest {
    /**
     * Credentials that the tests register with server.addAccount and that share() logs in with.
     */
    static final String PHONE = "13800000001", PWD = "pw123456";

    /** Logs in, then opens the save screen for a file another app shares, as Main opens it. */
    static ActivityController<SaveFileActivity> share(final String name, String content) {
        // The login has to come before the activity is built, because the screen loads its account
        // data while it is being set up; without a session that load is refused (see the last
        // test).
        login(PHONE, PWD);
        Uri uri = Uri.parse("content://com.other.app/" + name);
        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        // This fake cursor answers every column index with 0 and every getString with the shared
        // name, so whichever column the activity asks for, it reads the display name from a single
        // row.
        resolver.setCursor(uri, new BaseCursor() {
            public int getColumnIndex(String column) { return 0; }
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return name; }
            public void close() { }
        });
        // A ByteArrayInputStream is used up once it is read, so each call to share registers a
        // fresh stream for its URI.
        resolver.registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        ActivityController<SaveFileActivity> c = Robolectric.buildActivity(SaveFileActivity.class,
                new Intent(app(), SaveFileActivity.class).setData(uri)).setup();
        // setup() runs create, start and resume. Waiting until the loading dialog is hidden makes
        // sure the copy and the screen's loading have finished before the caller asserts anything.
        waitFor("loaded", () -> !c.get().loadingDialog.isShowing());
        return c;
    }

    /**
     * Builds SelectDirActivity from the intent that the previous screen started, then waits for
     * its folder list to finish loading.
     */
    static SelectDirActivity openDir(Intent intent) {
        SelectDirActivity dir = Robolectric.buildActivity(SelectDirActivity.class, intent).setup().get();
        waitFor("folders", () -> !dir.loadingDialog.isShowing());
        return dir;
    }

    /** The folder as SelectDirActivity hands it back. */
    static Intent chosen(int node, String name) {
        // TREE_ID is fixed at 1. Delivering this intent with newIntent skips the folder screens;
        // for example, chosen(0, "根目录") selects node 0, the root.
        return new Intent(app(), SaveFileActivity.class).putExtra("TREE_ID", 1).putExtra("NODE_ID", node)
                .putExtra("SELECT_DIR_NAME", name);
    }

    static View find(View v, String text) {
        // A depth-first search that returns the first TextView, in child order, whose text matches
        // exactly, or null if there is none. The loop condition re-checks instanceof, so leaf
        // views skip the loop.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(Activity a, String text) {
        // Climbs from the matching text to its nearest clickable ancestor, because list rows take
        // their clicks on a container. If no view shows the text, find returns null and the loop
        // throws, which fails the test.
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** "Save" with storage allowed; the upload ends in Main. */
    static void save(ActivityController<SaveFileActivity> c) {
        // The permission is granted before the tap, so 保存 uploads straight away instead of asking
        // for storage access first.
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        tap(c.get(), "保存");
        waitFor("uploaded", c.get()::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sharedFileIsUploadedIntoTheFolderChosenInTheCurrentTeam() {
        server.addAccount(PHONE, PWD, "张三");
        int team = server.addTeam(PHONE, "研发部", 2);
        server.addTeam(PHONE, "市场部", 2);
        server.addFolder(team, 0, "图片"); // so the folder's node id differs from the tree id
        int docs = server.addFolder(team, 0, "文档");
        server.setLastVisit(PHONE, team);
        ActivityController<SaveFileActivity> c = share("report.pdf", "pdf bytes");
        SaveFileActivity save = c.get();
        assertEquals("report.pdf", text(save, R.id.tv_file_name));
        assertEquals(R.drawable.ic_file_type_pdf,
                shadowOf(((ImageView) save.findViewById(R.id.iv_file_icon)).getDrawable()).getCreatedFromResId());
        assertTrue(new File(FileUtil.getTempDir(), "report.pdf").exists());
        assertEquals("研发部", text(save, R.id.tv_current_team_name));
        assertEquals(View.VISIBLE, save.findViewById(R.id.iv_right2).getVisibility());

        // The first directory screen lists the team's top level. Tapping 文档 starts a second screen
        // for that folder, and its 保存 sends the folder back as an intent, which reaches
        // SaveFileActivity through newIntent.
        save.findViewById(R.id.tv_sava_directory).performClick();
        tap(openDir(nextStarted()), "文档");
        tap(openDir(nextStarted()), "保存");
        c.newIntent(nextStarted());
        assertEquals("文档", text(save, R.id.tv_sava_directory));

        // Storage access has not been granted yet, so the tap requests READ_EXTERNAL_STORAGE
        // instead of uploading. Granting it and then pausing and resuming mimics the system prompt
        // closing, after which the upload goes ahead.
        tap(save, "保存");
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(save).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        c.pause().resume();
        waitFor("uploaded", save::isFinishing);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        // The bytes land in the folder that was chosen, inside the last-visited team, and the temp
        // copy is deleted once the upload is done.
        assertArrayEquals("pdf bytes".getBytes(), server.fileBytes(team, docs, "report.pdf"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new File(FileUtil.getTempDir(), "report.pdf").exists());
    }

    private static List<String> otherTeams(SaveFileActivity save) {
        // Opens the other-team picker and returns the names in the TEAM_LIST extra of the intent
        // it starts, in list order.
        save.findViewById(R.id.relative_other_team).performClick();
        List<String> names = new ArrayList<>();
        for (Object t : (List<?>) nextStarted().getSerializableExtra("TEAM_LIST")) names.add(((InitDataRes.Team) t).name);
        return names;
    }

    @Test
    public void teamsAreFilteredByAccountType() {
        server.addAccount(PHONE, PWD, "张三");
        // The quqi types here are 1, 2 and 2.
        int a = server.addTeam(PHONE, "甲", 1), b = server.addTeam(PHONE, "乙", 2), d = server.addTeam(PHONE, "丙", 2);
        // type 2 (this build): the teams quqi_office_sort names; the last visited one is gone, so the first is current
        server.setOfficeSort(PHONE, a + "," + d);
        server.setLastVisit(PHONE, b);
        SaveFileActivity save = share("a.txt", "x").get();
        assertEquals("甲", text(save, R.id.tv_current_team_name));
        // The other-team list still includes 甲 here, even though 甲 is current. Choosing the
        // current team passes its id to the folder screen as SELECT_TEAM_ID.
        assertEquals(Arrays.asList("甲", "丙"), otherTeams(save));
        save.findViewById(R.id.relative_current_team).performClick();
        save.findViewById(R.id.tv_sava_directory).performClick();
        assertEquals(a, nextStarted().getIntExtra("SELECT_TEAM_ID", -1));

        // type 1: teams of quqi_type 1; personal notes, visited last, are preselected
        ReflectionHelpers.setField(app(), "accountType", 1);
        server.setLastVisit(PHONE, server.personalQuqiId(PHONE));
        save = share("b.txt", "x").get();
        assertEquals(View.VISIBLE, save.findViewById(R.id.iv_right1).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.relative_current_team).getVisibility());
        assertEquals(Arrays.asList("甲"), otherTeams(save));
    }

    @Test
    public void saveNeedsAFolderAndTheCopiedFile() {
        server.addAccount(PHONE, PWD, "张三");
        ActivityController<SaveFileActivity> c = share("a.txt", "x");
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        tap(c.get(), "保存");
        // Without a folder, the refusal is a toast.
        assertEquals("请选择保存位置", latestToast());
        c.newIntent(chosen(0, "根目录"));
        // Deleting the temp copy makes the second tap report a missing file. The hit count of zero
        // shows that both refusals happen before any upload request is sent.
        assertTrue(new File(FileUtil.getTempDir(), "a.txt").delete());
        tap(c.get(), "保存");
        assertEquals("文件不存在", latestToast());
        assertEquals(0, server.hits("/api/doc/checkUploadFile"));

        // Opened with no shared URI, the screen still ends its loading instead of hanging.
        SaveFileActivity none = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
        waitFor("loaded without a file", () -> !none.loadingDialog.isShowing());
    }

    private void answerNewVersion(String content, int button) {
        // Shares a.txt with the given content into the root of the personal space, taps 保存,
        // answers the same-name question with the given button, and waits for the upload to
        // finish.
        ActivityController<SaveFileActivity> c = share("a.txt", content);
        c.newIntent(chosen(0, "根目录"));
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        tap(c.get(), "保存");
        // The check includes both the type and isShowing, so an earlier loading or progress dialog
        // can't satisfy the wait.
        waitFor("question", () -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("已存在同名文件，是否作为新版本上传?", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
        d.findViewById(button).performClick();
        waitFor("uploaded", c.get()::isFinishing);
    }

    @Test
    public void sameNameAsksForANewVersionConfirmReplacesCancelKeepsBoth() {
        server.addAccount(PHONE, PWD, "张三");
        int me = server.personalQuqiId(PHONE);
        server.addFile(me, 0, "a.txt", "v1".getBytes());
        // Confirming replaces the file: its version becomes 2 and its bytes become v2. Cancelling
        // keeps both files and stores the upload under a numbered name, a(1).txt.
        answerNewVersion("v2", R.id.tv_confirm);
        assertEquals(2, server.fileVersion(me, 0, "a.txt"));
        assertEquals("v2", new String(server.fileBytes(me, 0, "a.txt")));
        answerNewVersion("v3", R.id.tv_cancel);
        assertEquals(Arrays.asList("a.txt", "a(1).txt"), server.fileNames(me, 0));
        assertEquals("v3", new String(server.fileBytes(me, 0, "a(1).txt")));
    }

    @Test
    public void initdataRefusalIsShownAndClosesTheScreen() {
        // No account exists and no one is logged in, so the account data request is refused. The
        // screen shows the server's message and closes itself.
        SaveFileActivity save = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
        waitFor("answer", save::isFinishing);
        assertEquals("请先登录", latestToast());
    }
}
