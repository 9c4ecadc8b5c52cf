/*
 * Exercises MediaPlugin's camera, gallery, avatar and video actions from the page through to the
 * fake server. Each test calls an action and takes the intent the plugin started for a result with
 * started(). record() or pick() then plays the other app's part, and the result is fed back to
 * Main or the recorder. The test waits for the page's answer and checks the server's files. Camera
 * permission is handled by granting it and cycling Main through pause and resume.
 * progressUntilAnswered collects the progress dialog's texts while uploads run.
 */
package com.alranix.quqibg.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.alranix.quqibg.R;
import com.alranix.quqibg.activity.VideoRecordActivity;
import com.alranix.quqibg.common.CallbackState;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaPluginTest extends PluginPage {

    /** The activity started for a result; an explicit one must be declared, or Android would not start it. */
    private Intent started(Activity a) {
        // getNextStartedActivityForResult pops the oldest pending request, so each call consumes
        // one started activity.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // Implicit intents pass unchecked; an explicit component has to resolve through the
        // package manager, which needs a manifest entry.
        assertTrue(i.getComponent() == null || app().getPackageManager().resolveActivity(i, 0) != null);
        return i;
    }

    /** The camera app writes into the file that the EXTRA_OUTPUT uri (our FileProvider's "external" root) names. */
    private static void record(Intent capture, String bytes) throws Exception {
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // substring(10) drops the leading ten-character "/external/" segment, so a path such as
        // /external/a/b.jpg is written to a/b.jpg under external storage.
        Files.write(new File(Environment.getExternalStorageDirectory(), out.getPath().substring(10)).toPath(), bytes.getBytes());
    }

    /**
     * PictureSelector's answer as it gives it from Android 10 on: a media store uri as the path, the file as
     * the real path (and as the compressed one, for the avatar); missing files are skipped on disk.
     */
    private void pick(Intent picker, String... names) throws Exception {
        List<LocalMedia> items = new ArrayList<>();
        for (String name : names) {
            File f = new File(app().getCacheDir(), name);
            // Names starting with "gone" get no file, so the plugin meets a missing file for them.
            if (!name.startsWith("gone")) Files.write(f.toPath(), name.getBytes());
            LocalMedia m = new LocalMedia();
            // Ids follow the item's position from 1. The mime type comes from the .mp4 suffix, so
            // v1.mp4 gets video/mp4 and a.jpg gets image/jpeg.
            m.setPath(PictureMimeType.getRealPathUri(items.size() + 1, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg"));
            m.setRealPath(f.getPath());
            // The compressed path points at the same file, so the avatar upload reads the same
            // bytes as the real path.
            m.setCompressPath(f.getPath());
            items.add(m);
        }
        // The result goes to Main, the activity that started the picker.
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, PictureSelector.putIntentResult(items));
    }

    /** Every text that the progress dialog shows until the page is answered. */
    private List<String> progressUntilAnswered() {
        // Texts already showing are copied first, because the listener below sees only later
        // changes to tv_msg.
        List<String> shown = new ArrayList<>(dialogTexts());
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int start, int count, int after) { }
            public void onTextChanged(CharSequence t, int start, int before, int count) { }
            public void afterTextChanged(Editable t) {
                shown.add(t.toString());
            }
        });
        answered("the uploads");
        return shown;
    }

    /** Each picked file that exists reaches the server, with its bytes. */
    private void uploaded(String... names) {
        // The list is compared in order, so uploads must reach folder 0 in picked order, with
        // missing files left out.
        assertEquals(Arrays.asList(names), server.fileNames(quqi, 0));
        for (String name : names) {
            assertArrayEquals(name.getBytes(), server.fileBytes(quqi, 0, name));
        }
    }

    @Test
    public void cameraPhotoIsUploadedOnceThePermissionIsGranted() throws Exception {
        open();
        // The first argument is the user's space; 0 matches folder 0, where the checks look. The
        // permission is not yet granted here.
        call("MediaPlugin", "openCamera", "[" + quqi + ",1,0]");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The plugin rechecks the permission when Main resumes: granted, it starts the camera; not
        // granted, it shows the settings dialog, as the denied test shows.
        main.pause().resume();
        Intent capture = started(main.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        record(capture, "photo");
        // The camera returns no data, so the plugin must read the photo from the file it named in
        // EXTRA_OUTPUT.
        shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, null);
        answered("the upload");
        assertEquals(Collections.singletonList("OK:\"OK\""), answers);
        String name = server.fileNames(quqi, 0).get(0);
        // The server keeps the generated name, which must start with IMG_ and end in .jpg.
        assertTrue(name.matches("IMG_.*\\.jpg"));
        assertArrayEquals("photo".getBytes(), server.fileBytes(quqi, 0, name));
    }

    @Test
    public void cameraPhotoReachesTheSpaceWhenMainIsRecreatedMeanwhile() throws Exception {
        open();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted before the call, so the camera starts at once with no pause
        // and resume.
        call("MediaPlugin", "openCamera", "[" + quqi + ",1,0]");
        Intent capture = started(main.get());
        record(capture, "photo");
        main.recreate(); // Android ended Main while the camera app was in front
        // The result reaches the recreated Main instance, so this passes only if the upload runs
        // from the new activity.
        shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor("the upload", () -> !server.fileNames(quqi, 0).isEmpty());
        assertArrayEquals("photo".getBytes(), server.fileBytes(quqi, 0, server.fileNames(quqi, 0).get(0)));
    }

    @Test
    public void deniedCameraOffersTheSettingsAndCancelledResultsUploadNothing() throws Exception {
        open();
        call("MediaPlugin", "openCamera", "[" + quqi + ",1,0]");
        main.pause().resume();
        // Without the permission, the resume shows a dialog with a title, a message and two
        // buttons; cancel then only toasts.
        assertEquals(Arrays.asList("提示", "需要相机权限", "取消", "去设置"), dialogTexts());
        tapInDialog(R.id.tv_cancel);
        assertEquals("需要相应权限", latestToast());
        call("MediaPlugin", "openCamera", "[" + quqi + ",1,0]");
        main.pause().resume();
        tapInDialog(R.id.tv_confirm);
        Intent settings = started(main.get());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app, as a package: uri of its package name.
        assertEquals("package:com.alranix.quqibg", settings.getDataString());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        call("MediaPlugin", "openCamera", "[" + quqi + ",1,0]");
        Intent capture = started(main.get());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Cancelled camera and gallery results must neither answer the page nor upload anything.
        shadowOf(main.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        call("MediaPlugin", "openGallery", "[" + quqi + ",1,0]");
        shadowOf(main.get()).receiveResult(started(main.get()), Activity.RESULT_CANCELED, null);
        // One second gives any wrongly started upload time to reach the server before the empty
        // checks.
        runFor(1000);
        assertTrue(answers.isEmpty());
        assertTrue(server.fileNames(quqi, 0).isEmpty());
    }

    @Test
    public void galleryUploadsOneByOnePassingOverAFailure() throws Exception {
        open();
        call("MediaPlugin", "openGallery", "[" + quqi + ",1,0]");
        Intent picker = started(main.get());
        // PictureSelector keeps its config in a singleton, so the image mode and the limit of 50
        // are read back after the start.
        assertEquals(PictureMimeType.ofImage(), PictureSelectionConfig.getInstance().chooseMode);
        assertEquals(50, PictureSelectionConfig.getInstance().maxSelectNum);
        // Three items with one missing give three progress steps but only two uploads.
        pick(picker, "a.jpg", "gone.jpg", "c.jpg");
        assertEquals(Arrays.asList("上传中 1/3", "上传中 2/3", "上传中 3/3"), progressUntilAnswered());
        assertEquals(Collections.singletonList("OK:\"OK\""), answers);
        uploaded("a.jpg", "c.jpg");
        // The progress dialog must be gone once the page is answered.
        assertTrue(dialogTexts().isEmpty());
    }

    @Test
    public void avatarOrTeamIconUrlGoesBackToThePage() throws Exception {
        open();
        int team = server.addTeam(PHONE, "研发部", 1);
        // true asks for the user's avatar for that account; false asks for a team icon for the
        // given id.
        call("MediaPlugin", "uploadAvatarByGallery", "[true," + quqi + "]");
        // Crop must be switched on for avatar picks.
        assertTrue(PictureSelectionConfig.getInstance().enableCrop);
        pick(started(main.get()), "face.png");
        answered("the avatar");
        call("MediaPlugin", "uploadAvatarByCamera", "[false," + team + "]");
        pick(started(main.get()), "logo.png");
        // Answers accumulate over the three calls, so each wait is by count.
        waitFor("the icon", () -> answers.size() == 2);
        // A false call with the user's own id, which is no team, must give an error answer.
        call("MediaPlugin", "uploadAvatarByGallery", "[false," + quqi + "]"); // not a team: refused
        pick(started(main.get()), "x.png");
        waitFor("the refusal", () -> answers.size() == 3);
        // Answers are JSON, which may escape / as \/, so the replace undoes that before the urls
        // are compared.
        assertEquals(Arrays.asList("OK:\"" + server.base() + "/avatar/" + quqi + ".png\"",
                "OK:\"" + server.base() + "/icon/" + team + ".png\"", "ERROR:\"失败\""), answers.stream()
                .map(a -> a.replace("\\/", "/")).collect(java.util.stream.Collectors.toList()));
        assertArrayEquals("face.png".getBytes(), server.avatar(PHONE));
        assertArrayEquals("logo.png".getBytes(), server.teamIcon(team));
    }

    @Test
    public void videoPickerUploadsTheVideos() throws Exception {
        open();
        call("MediaPlugin", "uploadVideo", "[" + quqi + ",1,0]");
        Intent picker = started(main.get());
        assertEquals(PictureMimeType.ofVideo(), PictureSelectionConfig.getInstance().chooseMode);
        // Video mode allows up to 9 picks, against 50 for images.
        assertEquals(9, PictureSelectionConfig.getInstance().maxSelectNum);
        pick(picker, "v1.mp4", "v2.mp4");
        assertEquals(Arrays.asList("上传中 1/2", "上传中 2/2"), progressUntilAnswered());
        uploaded("v1.mp4", "v2.mp4");
    }

    private Intent takeVideo(int space) throws Exception {
        call("MediaPlugin", "takeVideo", "[" + space + ",1,0]");
        // The plugin starts the recorder only after the server's video settings come back, so the
        // test waits for a pending start instead of reading it at once.
        waitFor("the video settings", () -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        return started(main.get());
    }

    @Test
    public void takeVideoRecordsAtTheServersQualityUploadsAndAnswers() throws Exception {
        // CPU_ABI is set by reflection; arm64-v8a and armeabi-v7a are accepted, and x86_64 is
        // refused below.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        open();
        // The quality 1 and the 30 set here come back as the capture's EXTRA_VIDEO_QUALITY and
        // EXTRA_DURATION_LIMIT.
        server.setVodSettings(quqi, 1, 50, 30);
        Intent rec = takeVideo(quqi);
        // The recorder is built from the intent Main started, so it sees the extras the plugin put
        // there.
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class, rec).setup().get();
        Intent capture = started(recorder);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(1, capture.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
        record(capture, "movie");
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, null);
        answered("the recording");
        assertEquals(Collections.singletonList("OK:\"OK\""), answers);
        assertArrayEquals("movie".getBytes(), server.fileBytes(quqi, 0, server.fileNames(quqi, 0).get(0)));
        assertTrue(recorder.isFinishing());
        // Once the recorder has answered the page, Main's own result for it must leave the shared
        // callbackContext null.
        shadowOf(main.get()).receiveResult(rec, Activity.RESULT_CANCELED, null);
        assertNull(CallbackState.getInstance().callbackContext);
    }

    @Test
    public void takeVideoDefaultsOnAServerErrorAndNonArmGetsAToast() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        open();
        // The server refuses a space that is not the user's, and the plugin still starts the
        // recorder with quality 1 and max 60.
        Intent rec = takeVideo(quqi + 100); // not the user's space: refused
        assertEquals(1, rec.getIntExtra("VIDEO_RECTOR_QUALITY", -1));
        assertEquals(60, rec.getIntExtra("VIDEO_RECTOR_MAX_QUALITY", -1));

        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        call("MediaPlugin", "takeVideo", "[" + quqi + ",1,0]");
        // On x86_64 only the toast appears; after a second, still no activity has been started.
        assertEquals("暂不支持该机型!", latestToast());
        runFor(1000);
        assertNull(shadowOf(main.get()).peekNextStartedActivityForResult());
    }
}
