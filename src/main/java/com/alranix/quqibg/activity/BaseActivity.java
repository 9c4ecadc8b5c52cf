/*
 * Base for the app's screens: onCreate sets a shared layout that holds a CTToolbar and a content
 * frame, inflates the subclass layout into that frame, then calls initViews, initListeners and
 * loadData in that order. Toolbar taps arrive through onToolbarItemClick and go to overridable
 * left, right-icon and right-title hooks; the left hook closes the screen by default. Subclasses
 * also get one reusable loading dialog and helpers that start the camera, image picker or file
 * picker for a result.
 */
package com.alranix.quqibg.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.prirevio.ctdialog.callback.CancelListener;
import com.prirevio.ctdialog.loading.LoadingDialog;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.widget.CTToolbar;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity implements CTToolbar.ToolbarClickListener {
    protected Context context;
    protected CTToolbar toolbar;
    protected Uri cameraImageUri;

    protected LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the base layout is set and before context is assigned, so an override here
        // must not use context or toolbar.
        beforeSetContent();
        setContentView(R.layout.activity_base_layout);
        context = this;
        // A result of 0 or below skips inflation and leaves the content frame empty under the
        // toolbar.
        if (getLayoutRes() > 0) {
            FrameLayout frameLayout = findViewById(R.id.layout_content);
            LayoutInflater.from(this).inflate(getLayoutRes(), frameLayout);
        }
        // The toolbar is looked up only after the content is inflated; the subclass hooks below
        // run after this, so they can use toolbar.
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setToolbarClickListener(this);

        initViews();
        initListeners();
        loadData();
    }

    protected void beforeSetContent() {}

    /**
     * 初始化View
     */
    protected abstract void initViews();

    /**
     * 初始化监听器
     */
    protected abstract void initListeners();

    /**
     * 加载数据
     */
    protected abstract void loadData();

    /**
     * 返回ContentView的LayoutRes
     */
    protected abstract int getLayoutRes();

    /**
     * Toolbar按钮点击分发
     */
    @Override
    public void onToolbarItemClick(int toolbarType) {
        // toolbarType carries an ordinal of CTToolbar.ToolbarArea; a value that matches none of
        // the three areas is ignored.
        if (CTToolbar.ToolbarArea.LEFT_AREA.ordinal() == toolbarType) {
            onLeftClick();
        } else if (CTToolbar.ToolbarArea.RIGHT_ICON.ordinal() == toolbarType) {
            onRightIconClick();
        } else if (CTToolbar.ToolbarArea.RIGHT_TITLE.ordinal() == toolbarType) {
            onRightTitleClick();
        }
    }

    protected void onLeftClick() {
        finish();
    }

    protected void onRightTitleClick() {

    }

    protected void onRightIconClick() {

    }

    /**
     * 设置标题
     */
    protected void setTitleText(String title){
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Loading 等待对话框
     */
    public void showLoading(String message) {
        if (isFinishing()) {
            return;
        }
        // One dialog is created lazily and reused, so repeated calls only update the message
        // instead of stacking dialogs.
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(this.context);
        }
        if (!this.loadingDialog.isShowing()) {
            this.loadingDialog.show();
        }
        this.loadingDialog.setMessage(message);
        this.loadingDialog.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {

            }
        });
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 打开相机拍照
     */
    public void takePhoto() {
        // Kept in a field because with EXTRA_OUTPUT the camera writes the photo to this Uri, so
        // the result handler for request code 970 has to read it from here.
        cameraImageUri = FileUtil.newImageUri(context);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(intent, 970);
    }

    /**
     * 在设备上选取图片
     */
    public void pickImage() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        startActivityForResult(intent, 747);
    }

    /**
     * 在设备上选取文件
     */
    public void pickFile() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "text/*", "application/*"});

        startActivityForResult(intent, 514);
    }
}
