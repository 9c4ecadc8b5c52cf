/*
 * Tests TestActivity's buttons. The camera, gallery and file pickers each resolve their result to
 * a local file, whose path the activity stores in selectedPath. Another button opens a fixed APK
 * from the download dir for install, and the test button recreates the temp dir. The fields carry
 * the last picker intent and cursor between the helpers and the assertions.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestActivityTest extends AppTest {
    private TestActivity test;
    /**
     * The intent of the last picker started, so its type and extras can be checked after pick
     * returns.
     */
    private Intent picker;
    /**
     * The cursor of the last served item, so the test can check that the activity closed it.
     */
    private RoboCursor row;

    /** Taps the button, checks the picker it starts, answers it with uri and returns the resolved file. */
    private File pick(int button, int requestCode, String action, Uri uri) {
        // Clearing selectedPath first lets the wait below see only the path from this pick. A null
        // uri answers with no data intent, as a camera capture does.
        test.selectedPath = null;
        test.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(test).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
        picker = started.intent;
        shadowOf(test).receiveResult(started.intent, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        waitFor("the path", () -> test.selectedPath != null);
        return new File(test.selectedPath);
    }

    /** A picked item as the picker's provider serves it. */
    private Uri served(String name, byte[] bytes) {
        // The document id is the name's length, which keeps the two picks' URIs apart: 10 for
        // DCIM/p.jpg and 5 for d.txt.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + name.length());
        row = new RoboCursor();
        row.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        row.setResults(new Object[][]{{name}});
        shadowOf(app().getContentResolver()).setCursor(uri, row);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    @Test
    public void pickersResolveToLocalFilesApkOpensAndTempDirIsMade() throws Exception {
        test = Robolectric.buildActivity(TestActivity.class).setup().get();

        // The camera result carries no data, yet the path still points into the image dir under an
        // IMG_ name.
        File photo = pick(R.id.bt_camera, 970, MediaStore.ACTION_IMAGE_CAPTURE, null);
        assertEquals(FileUtil.getImageDir(), photo.getParent());
        assertTrue(photo.getName().startsWith("IMG_"));

        // The display name DCIM/p.jpg is copied to the temp dir as p.jpg, only its last segment,
        // and the name cursor is closed afterwards.
        File copy = pick(R.id.bt_gallary, 747, Intent.ACTION_GET_CONTENT, served("DCIM/p.jpg", new byte[]{1, 2}));
        assertEquals(new File(FileUtil.getTempDir(), "p.jpg"), copy);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(copy.toPath()));
        assertTrue(row.isClosed());
        copy = pick(R.id.bt_file, 514, Intent.ACTION_GET_CONTENT, served("d.txt", new byte[]{3}));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(copy.toPath()));
        assertEquals("*/*", picker.getType());
        assertEquals(Arrays.asList("image/*", "video/*", "text/*", "application/*"),
                Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        // Opens the fixed APK from the download dir through a content URI with a read grant, in
        // the same way as the update install on the splash screen.
        test.findViewById(R.id.bt_other).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(FileUtil.toUri(app(), new File(FileUtil.getDownloadDir(), "mobileqq_android.apk")), view.getData());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Once the temp dir is removed, the test button creates it again.
        FileUtil.deleteRecursively(new File(FileUtil.getTempDir()));
        test.findViewById(R.id.bt_test).performClick();
        assertTrue(new File(FileUtil.getTempDir()).isDirectory());
    }
}
