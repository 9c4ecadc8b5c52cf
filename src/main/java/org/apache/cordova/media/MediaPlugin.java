/*
 * Bridges Cordova JavaScript calls to Android camera, gallery, file-picker and video-recording
 * screens, then uploads whatever the user picked. execute stores the target ids in fields and
 * launches a screen under a request code. onActivityResult dispatches on that code to one of three
 * upload paths: loopUpload for multi-selections, uploadAvatar for a cropped avatar, and
 * processData for a single returned URI. All of these share instance fields (callbackContext, ids,
 * fileUri, localMediaList), so each new execute call overwrites the previous call's state.
 * onSaveInstanceState and onRestoreStateForActivityResult carry part of that state across activity
 * recreation, and showLoadingDialog and cancelLoadingDialog share one progress dialog.
 */
package org.apache.cordova.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.rx.permissions.PermissionRequest;
import com.prirevio.ctdialog.callback.DialogListener;
import com.prirevio.ctdialog.common.CommonDialog;
import com.prirevio.ctdialog.loading.LoadingDialog;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.alranix.quqibg.activity.VideoRecordActivity;
import com.alranix.quqibg.callback.FinishListener;
import com.alranix.quqibg.callback.ResultCallback;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.AvatarUploader;
import com.alranix.quqibg.util.FileUploader;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.http.res.VideoRecordParamsRes;

import io.reactivex.functions.Consumer;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call and on restore, so every asynchronous result below answers
     * the most recent JavaScript call.
     */
    private CallbackContext callbackContext;
    private Context mContext;
    /**
     * Set by processData once a URI resolves to a path; kept only so it survives activity
     * recreation.
     */
    private String filePath = null;
    /**
     * Either the output target created before the camera launches, or the content URI returned by
     * a system picker; processData reads it.
     */
    private Uri fileUri = null;
    private String treeId;
    private String parentId;
    private String quqiId;
    /**
     * Selection returned by the picker library; loopUpload consumes it from the front, removing
     * one entry per finished upload.
     */
    private List<LocalMedia> localMediaList = null;
    private LoadingDialog loadingDialog;  // 上传转圈
    /**
     * Passed unchanged to AvatarUploader.upload.
     */
    private boolean isPersonalAvatar;

    /**
     * Nulling the field makes the next showLoadingDialog build a fresh dialog, and a second call
     * does nothing.
     */
    public void cancelLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    // 插件的主入口
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Refreshed on every call because the hosting activity may have been recreated since the
        // last one.
        mContext = cordova.getActivity();
        this.callbackContext = callbackContext;
        if ("openCamera".equals(action)) {
            // JSONArray.get throws JSONException when an index is missing, so fewer than three
            // arguments aborts the action before anything launches.
            quqiId = args.get(0).toString();
            treeId = args.get(1).toString();
            parentId = args.get(2).toString();
            openCamera();
        }
        else if ("openGallery".equals(action)) {
            quqiId = args.get(0).toString();
            treeId = args.get(1).toString();
            parentId = args.get(2).toString();
            openImagePicker();
        }
        else if ("uploadAvatarByCamera".equals(action)) {
            // The avatar actions take a boolean flag and an id rather than the three ids used by
            // the other actions.
            isPersonalAvatar = args.getBoolean(0);
            quqiId = args.getString(1);
            openToUploadAvatar(true);
        }
        else if ("uploadAvatarByGallery".equals(action)) {
            isPersonalAvatar = args.getBoolean(0);
            quqiId = args.getString(1);
            openToUploadAvatar(false);
        }
        else if ("uploadVideo".equals(action)) {
            quqiId = args.get(0).toString();
            treeId = args.get(1).toString();
            parentId = args.get(2).toString();
            openVideoPicker();
        }
        else if ("takeVideo".equals(action)) {
            quqiId = args.get(0).toString();
            treeId = args.get(1).toString();
            parentId = args.get(2).toString();
            // Cordova calls execute off the UI thread; the toast and the dialog need it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openRecordVideo();
                }
            });
        }
        // True is returned for any action name; an unknown name launches nothing and never invokes
        // the callback.
        return true;
    }

    /**
     * Starts the recording screen with the ids and recording parameters under request code 129.
     * The callback context is parked in the CallbackState singleton so that activity can answer
     * the JavaScript call itself.
     */
    public void gotoVideoRecord(int vod_quality, int vod_time) {
        Intent intent = new Intent(mContext, VideoRecordActivity.class);
        intent.putExtra("QUQI_ID", quqiId);
        intent.putExtra("TREE_ID", treeId);
        intent.putExtra("PARENT_ID", parentId);
        intent.putExtra("VIDEO_RECTOR_QUALITY", vod_quality);
        intent.putExtra("VIDEO_RECTOR_MAX_QUALITY", vod_time);
        CallbackState.getInstance().callbackContext = this.callbackContext;
        cordova.startActivityForResult(MediaPlugin.this, intent, 129);
    }

    /**
     * Uploads the list one file at a time by recursing from the upload callback, and answers
     * JavaScript once after the last file. The list must hold at least one entry. The label counts
     * up: with totalSize 3 and 3 entries left it shows 1/3, then 2/3, then 3/3.
     */
    public void loopUpload(final int totalSize) {
        showLoadingDialog("上传中 " + (totalSize - localMediaList.size() + 1) + "/" + totalSize);
        new FileUploader(mContext, localMediaList.get(0).getRealPath(), quqiId, treeId, parentId, false,  new ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                // Removing the head before recursing makes the next call upload the next file.
                localMediaList.remove(0);
                if (localMediaList.size() > 0) {
                    loopUpload(totalSize);
                } else {
                    callbackContext.success();
                    // The picker cache is cleared only after the whole batch, once no queued entry
                    // still needs its file.
                    PictureFileUtils.deleteAllCacheDirFile(mContext);
                    cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(String msg) {
                // A failed file is dropped and the loop continues exactly as on success, so the
                // caller still gets success at the end.
                localMediaList.remove(0);
                if (localMediaList.size() > 0) {
                    loopUpload(totalSize);
                } else {
                    callbackContext.success();
                    PictureFileUtils.deleteAllCacheDirFile(mContext);
                    cancelLoadingDialog();
                }
            }
        }).startUpload();
    }

    /**
     * Request codes match the launchers: 21 and 690 come from openToUploadAvatar, 243 from
     * openImagePicker, 948 from openVideoPicker, 970 from openCamera, 747 from openGallery, 514
     * from openFileBrowser and 129 from gotoVideoRecord. Picker-library cases test only for
     * missing data, while the system-intent cases test RESULT_OK. On cancel both return without
     * invoking the callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 21:    // 选取头像
                if (data == null) return;
                localMediaList = PictureSelector.obtainMultipleResult(data);
                uploadAvatar();
                break;
            case 690:   // 拍照修改头像
                if (data == null) return;
                localMediaList = PictureSelector.obtainMultipleResult(data);
                uploadAvatar();
                break;
            case 243:   // 选取图片
                if (data == null) return;
                localMediaList = PictureSelector.obtainMultipleResult(data);
                loopUpload(localMediaList.size());
                break;
            case 948:   // 选取视频
                if (data == null) return;
                localMediaList = PictureSelector.obtainMultipleResult(data);
                loopUpload(localMediaList.size());
                break;
            case 970:   // 拍照成功
                // The returned intent is not read, because the photo was written to the fileUri
                // chosen before launch.
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                processData(1);
                break;
            case 747:  // 打开相册
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                if (data != null) {
                    // The returned content URI replaces fileUri before processData resolves it.
                    fileUri = data.getData();
                    processData(2);
                } else {
                    callbackContext.error("失败");
                }
                break;
            case 514:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                if (data != null) {
                    fileUri = data.getData();
                    processData(3);
                } else {
                    callbackContext.error("失败");
                }
                break;
            case 129:
                // The recording screen reports to JavaScript on its own through CallbackState, so
                // here the shared slot is only cleared.
                CallbackState.getInstance().reset();
                break;
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle bundle, CallbackContext callbackContext) {
        // fileUri is parsed back only when its key was saved; otherwise the current value is kept.
        filePath = bundle.getString("filePath");
        if(bundle.containsKey("fileUri")) {
            fileUri = Uri.parse(bundle.getString("fileUri"));
        }
        treeId = bundle.getString("treeId");
        parentId = bundle.getString("parentId");
        quqiId = bundle.getString("quqiId");
        isPersonalAvatar = bundle.getBoolean("isPersonalAvatar");
        // Context and callback must point at the recreated activity and the callback Cordova hands
        // back, not the ones from before recreation.
        mContext = cordova.getActivity();
        this.callbackContext = callbackContext;
    }

    /**
     * Only filePath, fileUri, treeId, parentId, quqiId and isPersonalAvatar survive recreation.
     * fileUri is stored as a string and left out when null.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString("filePath", filePath);
        if(fileUri != null) {
            state.putString("fileUri", fileUri.toString());
        }
        state.putString("treeId", treeId);
        state.putString("parentId", parentId);
        state.putString("quqiId", quqiId);
        state.putBoolean("isPersonalAvatar", isPersonalAvatar);
        return state;
    }

    /**
     * Requests the camera permission on the UI thread. On grant it creates an output URI and
     * launches ACTION_IMAGE_CAPTURE under code 970; on denial it shows the settings dialog.
     */
    public void openCamera() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (new PermissionRequest(cordova.getActivity()))
                        .request(new String[]{Manifest.permission.CAMERA})
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) {
                                if (granted) {
                                    fileUri = FileUtil.newImageUri(mContext);
                                    LogUtil.logDebug("cloudbox", "openCamera: fileUrl: " + fileUri);
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // With EXTRA_OUTPUT set, the camera app writes the full image
                                    // to fileUri, which is why case 970 ignores the returned
                                    // intent.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                    cordova.startActivityForResult(MediaPlugin.this, intent, 970);
                                } else {
                                    showDenyDialog();
                                }
                            }
                        });
            }
        });
    }

    public void openFileBrowser() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "text/*", "application/*"});
        cordova.startActivityForResult(MediaPlugin.this, intent, 514);
    }

    /**
     * Asks for storage write permission, then opens an image picker under code 747, whose URI goes
     * to processData with type 2.
     */
    public void openGallery() {
        (new PermissionRequest(cordova.getActivity()))
                .request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) {
                        if (granted) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            cordova.startActivityForResult(MediaPlugin.this, intent, 747);
                        } else {
                            showDenyDialog();
                        }
                    }
                });
    }

    /**
     * The picker library starts its activity from the Cordova activity, so
     * setActivityResultCallback is needed to route the result back to this plugin. It allows up to
     * 50 images without compression, which is why loopUpload reads getRealPath.
     */
    public void openImagePicker() {
        cordova.setActivityResultCallback(this);
        PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(MediaImageEngine.INSTANCE)
                .maxSelectNum(50)
                .imageSpanCount(3)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)
                .isGif(false)
                .isCamera(false)
                .compress(false)
                .minimumCompressSize(100)
                .forResult(243);
    }

    /**
     * Must run on the UI thread, because it shows a toast and a dialog. Non-ARM devices are
     * refused. While the parameters load, a spinner shows; an exception or a non-success err code
     * falls back to quality 1 and time 60.
     */
    public void openRecordVideo() {
        if (!AppUtils.isArmCpu()) {
            Toast.makeText(mContext, "暂不支持该机型!", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog("初始化中...");
        RequestController.INSTANCE.getVideoParams(quqiId, new HttpCallback() {
            @Override
            public void onException(Throwable e) {
                cancelLoadingDialog();
                //goto default
                gotoVideoRecord(1, 60);
            }

            @Override
            public void onSuccess(ESResponse esResponse) {
                cancelLoadingDialog();
                if (esResponse.err == RequestController.RESPONSE_SUCCESS) {
                    // A success response is assumed to carry a VideoRecordParamsRes in data.
                    VideoRecordParamsRes videoRecordParamsRes = (VideoRecordParamsRes) esResponse.data;
                    gotoVideoRecord(videoRecordParamsRes.vod_quality, videoRecordParamsRes.vod_time);
                } else{
                    //goto default
                    gotoVideoRecord(1, 60);
                }
            }
        });
    }

    /**
     * Camera and gallery share one configuration for a single square crop with compression on, so
     * uploadAvatar reads getCompressPath. The camera result comes back under 690 and the gallery
     * result under 21, and both reach uploadAvatar.
     */
    public void openToUploadAvatar(boolean isOpenCamera) {
        cordova.setActivityResultCallback(this);
        (isOpenCamera ? PictureSelector.create(cordova.getActivity())
                .openCamera(PictureMimeType.ofImage()) : PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofImage()))
                .imageEngine(MediaImageEngine.INSTANCE)
                .maxSelectNum(1)
                .imageSpanCount(3)
                .selectionMode(PictureConfig.SINGLE)
                .previewImage(true)
                .isGif(false)
                .isCamera(false)
                .compress(true)
                .enableCrop(true)
                .withAspectRatio(1,1)
                .circleDimmedLayer(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .minimumCompressSize(100)
                .cropWH(80, 80)
                .forResult(isOpenCamera ? 690 : 21);
    }

    /**
     * Up to 9 videos, uncompressed; the result under 948 goes through loopUpload like images.
     */
    public void openVideoPicker() {
        cordova.setActivityResultCallback(this);
        PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofVideo())
                .imageEngine(MediaImageEngine.INSTANCE)
                .maxSelectNum(9)
                .imageSpanCount(3)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewVideo(true)
                .isGif(false)
                .isCamera(false)
                .compress(false)
                .forResult(948);
    }

    /**
     * The type argument comes from the caller: 1 for the camera, 2 for the image picker and 3 for
     * the file browser. It is passed through to FileUtil.getPathFromUri, and the path it resolves
     * is uploaded with confirmUpload. A null fileUri answers with an error.
     */
    public void processData(int type) {
        if (fileUri != null) {
            FileUtil.getPathFromUri(mContext, fileUri, type, new FinishListener() {
                @Override
                public void onFinish(String path) {
                    // An unresolved path only shows a toast; the JavaScript callback is left
                    // unanswered.
                    if (null == path) {
                        Toast.makeText(mContext, "打开错误, 请检查是否有SD卡读写权限", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    filePath = path;
                    LogUtil.logDebug("cloudbox", "onActivityResult: path:" + filePath);
                    new FileUploader(mContext, filePath, quqiId, treeId, parentId, new ResultCallback() {
                        @Override
                        public void onSuccess(String msg) {
                            // Unlike the picker-library paths, this path clears no cache.
                            callbackContext.success();
                        }

                        @Override
                        public void onFailure(String msg) {
                            callbackContext.error(msg);
                        }
                    }).confirmUpload();
                }
            });
        } else {
            callbackContext.error("失败");
        }
    }

    /**
     * Confirm opens this app's system settings page under request code 1, which onActivityResult
     * has no case for, so the permission is not asked again on return. Neither button invokes the
     * callback.
     */
    public void showDenyDialog() {
        String title = "提示";
        String content = "需要相机权限";
        String cancel = "取消";
        String go_setting = "去设置";
        CommonDialog commonDialog = new CommonDialog(mContext, title, content, cancel, go_setting, false, false, new DialogListener() {
            @Override
            public void onCancel() {
                Toast.makeText(mContext, "需要相应权限", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConfirm() {
                Uri packageUri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                cordova.startActivityForResult(MediaPlugin.this, intent, 1);
            }
        });
        commonDialog.show();
    }

    public void showLoadingDialog(String content) {
        // One dialog is created lazily and reused, so repeated calls from loopUpload only change
        // its text instead of stacking dialogs.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mContext);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.setMessage(content);
    }

    public void uploadAvatar() {
        // Only the first entry is read, since the avatar picker allows one selection. On success
        // the upload's message is passed to JavaScript.
        new AvatarUploader(mContext, localMediaList.get(0).getCompressPath(), quqiId, true, new ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                callbackContext.success(msg);//用来指定新的用户头像
                // The picker cache is cleared on both outcomes, so the cropped file does not stay
                // behind.
                PictureFileUtils.deleteAllCacheDirFile(mContext);
            }

            @Override
            public void onFailure(String msg) {
                callbackContext.error("失败");
                PictureFileUtils.deleteAllCacheDirFile(mContext);
            }
        }).upload(isPersonalAvatar);
    }

    /**
     * Uploads one given path with the current ids, reports the result directly and clears the
     * picker cache on both outcomes.
     */
    public void uploadVideo(String videoPath) {
        new FileUploader(mContext, videoPath, quqiId, treeId, parentId, new ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                callbackContext.success();
                PictureFileUtils.deleteAllCacheDirFile(mContext);
            }

            @Override
            public void onFailure(String msg) {
                callbackContext.error(msg);
                PictureFileUtils.deleteAllCacheDirFile(mContext);
            }
        }).confirmUpload();
    }
}
