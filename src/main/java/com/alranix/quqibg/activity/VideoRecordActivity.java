/*
 * Records a video with the system camera, uploads it to the folder named by the launching intent,
 * and reports the outcome to the page. onCreate creates the output file and starts the camera.
 * onActivityResult either reports a cancel or hands the file to FileUploader. Every path ends in
 * answer, which reports to the stored Cordova callback (if there is one) and closes the activity.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.alranix.quqibg.callback.ResultCallback;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.FileUploader;
import com.alranix.quqibg.util.FileUtil;

import java.io.File;

/**
 * Records a video with the system camera at the quality and length that the server gave, uploads
 * it to the page's folder and answers the page through CallbackState.callbackContext.
 */
public class VideoRecordActivity extends AppCompatActivity {
    /**
     * Set in onCreate before the camera starts, and read again in onActivityResult for the upload
     * path.
     */
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoFile = FileUtil.createMediaFile(1);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The camera writes straight into this file through the uri from FileUtil.toUri, so the
        // result intent's data is not needed.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.toUri(this, videoFile));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra("VIDEO_RECTOR_QUALITY", 1));
        // The value of the "VIDEO_RECTOR_MAX_QUALITY" extra is the camera's length limit, in
        // seconds, with 60 as the default.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getIntent().getIntExtra("VIDEO_RECTOR_MAX_QUALITY", 60));
        // Lets the camera app write to the uri it was given.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a back press in the camera, is reported to the page
        // as a failure with the cancel message.
        if (resultCode != Activity.RESULT_OK) {
            answer(false, "取消录制");
            return;
        }
        new FileUploader(this, videoFile.getPath(), getIntent().getStringExtra("QUQI_ID"),
                getIntent().getStringExtra("TREE_ID"), getIntent().getStringExtra("PARENT_ID"), new ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                answer(true, msg);
            }

            @Override
            public void onFailure(String msg) {
                answer(false, msg);
            }
        }).confirmUpload();
    }

    private void answer(boolean success, String msg) {
        // With no stored callback the outcome is dropped, but the activity still closes.
        if (CallbackState.getInstance().callbackContext != null) {
            if (success) {
                CallbackState.getInstance().callbackContext.success();
            } else {
                CallbackState.getInstance().callbackContext.error(msg);
            }
        }
        finish();
    }
}
