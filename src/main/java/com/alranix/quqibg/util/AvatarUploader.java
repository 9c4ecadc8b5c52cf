/*
 * Uploads one image file as either the user's personal avatar or a team icon, and hands back the
 * resulting URL. A caller builds an instance with the file path, team id, loading flag and an
 * optional ResultCallback, then calls upload. Upload shows a loading dialog and sends the request
 * through RequestController. Both the exception and reply paths dismiss that dialog first, then
 * report through the callback, or through a short Toast when no callback was given.
 */
package com.alranix.quqibg.util;

import android.content.Context;
import android.widget.Toast;

import com.prirevio.ctdialog.callback.CancelListener;
import com.prirevio.ctdialog.loading.LoadingDialog;
import com.alranix.quqibg.callback.ResultCallback;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.core.HttpTracker;
import com.alranix.quqibg.http.iterface.ApiUrl;
import com.alranix.quqibg.http.iterface.UploadCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.http.res.UploadAvatarRes;

public class AvatarUploader{
    private Context context;
    private String filePath = null;
    private String companyId;
    private ResultCallback callback;
    private LoadingDialog loadingDialog;
    private HttpTracker tracker;
    /**
     * When false, showLoading returns at once, so no dialog is created and dismissLoading has
     * nothing to close.
     */
    boolean showLoading = true;
    public AvatarUploader(Context context, String filePath, String companyId, boolean showLoading, ResultCallback callback) {
        this.context = context;
        this.filePath = filePath;
        this.companyId = companyId;
        this.showLoading = showLoading;
        this.callback = callback;
    }
    public void dismissLoading(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
            // Clearing the field makes the next showLoading build a new dialog instead of reusing
            // a dismissed one.
            loadingDialog = null;
        }
    }
    public void onUploadSuccess(String url) {
        if(callback != null){
            callback.onSuccess(url);
        }else {
            Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
        }
    }

    public void upload(final boolean isAvatar) {
        showLoading("上传中...");

        // Personal avatars go to the personal endpoint with a null team id; team icons go to the
        // team endpoint with companyId.
        tracker = RequestController.INSTANCE.uploadAvatar(isAvatar ? ApiUrl.UPDATE_PERSONAL_AVATAR : ApiUrl.UPDATE_TEAM_AVATAR, filePath, isAvatar ? null : companyId, new UploadCallback() {
            @Override
            public void onException(Throwable t) {
                dismissLoading();
                onUploadFailure("上传失败");
            }

            @Override
            public void onSuccess(ESResponse res) {
                dismissLoading();

                // A reply can still be a failure: only err equal to RESPONSE_SUCCESS counts. Then
                // data is cast to UploadAvatarRes, and avatar_url or icon_url is chosen by the
                // same flag as the endpoint; any other err forwards the server's msg.
                if (res.err == RequestController.RESPONSE_SUCCESS) {
                    UploadAvatarRes avatarRes = (UploadAvatarRes)res.data;
                    onUploadSuccess(isAvatar ? avatarRes.avatar_url : avatarRes.icon_url);
                } else {
                    onUploadFailure(res.msg);
                    LogUtil.logDebug("quqi", "onSuccess: " + res.msg);
                }
            }

            @Override
            public void progress(long current, long total, boolean downloadCompleted) {
                // Percent is current over total times 100, truncated; e.g. 512 of 2048 bytes gives
                // 25.
                LogUtil.logDebug("quqi", "current : " + current + "  --- total : " + total + " --- progress : " + (int)(((float)current)/total*100));

            }
        });
    }

    public void onUploadFailure(String reason) {
        if (callback != null) {
            this.callback.onFailure(reason);
        } else {
            Toast.makeText(this.context, reason, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLoading(String msg) {
        if(!showLoading)
            return;
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(context);
        }

        // Repeated calls reuse one dialog and only change its text, so calling again while it is
        // visible does not stack a second one.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.setMessage(msg);

        loadingDialog.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {

            }
        });
    }
}
