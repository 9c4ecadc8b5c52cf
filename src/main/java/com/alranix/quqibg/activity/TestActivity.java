/*
 * Debug screen whose buttons start a camera capture, an image pick, a file pick, an installer view
 * of a fixed package in the download directory, and a temp-directory call. Content uris that come
 * back, through onActivityResult or a new intent, are resolved to file paths by
 * FileUtil.getPathFromUri. The resolved path, name and size are then logged, and the last path is
 * kept in selectedPath.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.alranix.quqibg.R;
import com.alranix.quqibg.callback.FinishListener;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.LogUtil;

import java.io.File;

public class TestActivity extends BaseActivity {
    /**
     * Path last resolved from a returned or incoming uri; it is only logged.
     */
    String selectedPath;
    ImageView imageView;

    @Override
    protected void initViews() {
        imageView = findViewById(R.id.img);
        findViewById(R.id.bt_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.bt_gallary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               pickImage();
            }
        });
        findViewById(R.id.bt_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });
        findViewById(R.id.bt_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // NEW_TASK and the read grant let the viewer open the package uri built by
                // FileUtil.toUri.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setAction(Intent.ACTION_VIEW);//action是个动作，靠它来匹配多个意图。不同的intent可以通过action来匹配。
                intent.setDataAndType(FileUtil.toUri(context,
                        new File(FileUtil.getDownloadDir() + File.separator + "mobileqq_android.apk")),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            }
        });
        findViewById(R.id.bt_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only calls getTempDir, and its return value is not used.
                FileUtil.getTempDir();
            }
        });
    }

    @Override
    protected void initListeners() {

    }


    @Override
    protected void loadData() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_test_layout;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != RESULT_OK){
            return;
        }
        // typeFlag is passed to getPathFromUri: code 514 gives 3, code 747 gives 2, and every
        // other code keeps 1.
        int typeFlag = 1;
        switch (requestCode){
            case 514:
                if(data != null){
                    // The uri from the result data is stored in the shared cameraImageUri field,
                    // which is resolved below.
                    cameraImageUri = data.getData();
                    typeFlag = 3;
                }

                break;
            case 747:
                if(data != null){
                    cameraImageUri = data.getData();
                    typeFlag = 2;
                }
                break;
            default:
                break;
        }

        // For other request codes, or when data is null, cameraImageUri keeps whatever it held
        // before, and that uri is the one resolved here.
        if(cameraImageUri != null){
            showLoading("处理中....");
            FileUtil.getPathFromUri(context, cameraImageUri, typeFlag, new FinishListener() {
                @Override
                public void onFinish(String path) {
                    hideLoading();
                    LogUtil.logDebug("quqi", "path: " + path);
                    selectedPath = path;
                    File file = new File(selectedPath);
                    LogUtil.logDebug("quqi", selectedPath);
                    // File.length() returns 0 when the path names no existing file, so a zero here
                    // can mean resolution produced no real file.
                    LogUtil.logDebug("quqi", file.getAbsolutePath() + " --- " + file.getName() + "  --  " + file.length());
                }
            });
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // Incoming data is always resolved with flag 3, the same flag request code 514 uses in
        // onActivityResult.
        FileUtil.getPathFromUri(context, data, 3, new FinishListener() {
            @Override
            public void onFinish(String path) {
                LogUtil.logDebug("quqi", "path: " + path);
                selectedPath = path;
                File file = new File(selectedPath);
                LogUtil.logDebug("quqi", file.getAbsolutePath() + " --- " + file.getName() + "  --  " + file.length());
            }
        });
    }
}
