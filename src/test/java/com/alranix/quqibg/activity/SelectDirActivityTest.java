/*
 * Tests SelectDirActivity, opened either from SaveFileActivity's directory row or directly with a
 * team id. It covers listing folders, creating one through the new-folder dialog, and handing the
 * chosen folder back so the file is uploaded into it. These tests share SaveFileActivityTest's
 * helpers through a static import.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.alranix.quqibg.activity.SaveFileActivityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SelectDirActivityTest extends AppTest {

    private static void create(SelectDirActivity dir, String name) {
        // The dialog's tv_msg is the name field. The helper waits for the loading dialog to hide,
        // so the server's answer has arrived before the caller checks it.
        tap(dir, "新建文件夹");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.tv_msg)).setText(name);
        d.findViewById(R.id.tv_confirm).performClick();
        waitFor("answer", () -> !dir.loadingDialog.isShowing());
    }

    @Test
    public void folderCreatedAndOpenedIsHandedBackAndReceivesTheFile() {
        server.addAccount(PHONE, PWD, "张三");
        int me = server.personalQuqiId(PHONE);
        server.addFolder(me, 0, "照片");
        ActivityController<SaveFileActivity> c = share("notes.md", "# hi");
        c.get().findViewById(R.id.tv_sava_directory).performClick();
        SelectDirActivity dir = openDir(nextStarted());
        assertEquals(Arrays.asList("照片"), visibleTexts(dir.findViewById(R.id.recycler_view)));

        tap(dir, "照片");
        // Tapping 照片 starts a screen for that folder. Answering it with RESULT_CANCELED and no
        // data mimics going back, which leaves dir in the root, so 合同 is created at node 0.
        shadowOf(dir).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null); // back, nothing chosen
        create(dir, "合同");
        int contract = server.folderId(me, 0, "合同");
        // The new folder shows up after the existing one without the list being reopened.
        assertEquals(Arrays.asList("照片", "合同"), visibleTexts(dir.findViewById(R.id.recycler_view)));
        tap(dir, "合同");
        tap(openDir(nextStarted()), "保存");
        Intent back = nextStarted();
        // The hand-back intent carries the new folder's server id as NODE_ID.
        assertEquals(contract, back.getIntExtra("NODE_ID", -1));
        c.newIntent(back);
        assertEquals("合同", text(c.get(), R.id.tv_sava_directory));
        save(c);
        assertArrayEquals("# hi".getBytes(), server.fileBytes(me, contract, "notes.md"));
    }

    @Test
    public void emptyNameIsRefusedAndTheServersRefusalIsShown() {
        server.addAccount(PHONE, PWD, "张三");
        int me = server.personalQuqiId(PHONE);
        server.addFolder(me, 0, "照片");
        login(PHONE, PWD);
        // Opened directly for the personal space, which requires logging in first.
        SelectDirActivity dir = openDir(new Intent(app(), SelectDirActivity.class).putExtra("SELECT_TEAM_ID", me));
        create(dir, "");
        assertEquals("文件夹名不能为空!", latestToast());
        // An empty name is refused on the device, so no mkDir request reaches the server. A
        // duplicate name is refused by the server, and its message is shown as a toast.
        assertEquals(0, server.hits("/api/dir/mkDir"));
        create(dir, "照片");
        assertEquals("该文件夹下已有同名文件或文件夹", latestToast());
    }
}
