/*
 * Uploads one local file to a folder in two server steps, with optional loading and progress
 * dialogs. startUpload or confirmUpload asks the server to check the upload. The reply gives a
 * base URL and token for uploadFile, or it asks whether to store the file as a new version. In
 * that case the user's choice reruns the check with type 1 or 2. uploadFile reports percentage
 * progress, and the user can cancel it through the stored tracker. Results go to the
 * ResultCallback, or to a toast when no callback is set.
 */
package com.alranix.quqibg.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.prirevio.ctdialog.callback.CancelListener;
import com.prirevio.ctdialog.callback.DialogListener;
import com.prirevio.ctdialog.common.CommonDialog;
import com.prirevio.ctdialog.loading.LoadingDialog;
import com.prirevio.ctdialog.progress.ProgressDialog;
import com.alranix.quqibg.R;
import com.alranix.quqibg.callback.ResultCallback;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.core.HttpController;
import com.alranix.quqibg.http.core.HttpTracker;
import com.alranix.quqibg.http.iterface.ApiUrl;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.iterface.UploadCallback;
import com.alranix.quqibg.http.res.CheckFileRes;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.http.res.UploadFileRes;

import java.io.File;

public class FileUploader {
    private String filePath = null;
    private Context context;
    private String quqiId;
    private String treeId;
    private String parentId;
    private ResultCallback listener;
    /**
     * Set by uploadFile and read by the progress dialog's cancel listener to abort the running
     * upload.
     */
    private HttpTracker tracker;
    private ProgressDialog progressDialog;
    private LoadingDialog loadingDialog;
    /**
     * When false, showLoading and showProgress return at once, but the dismiss methods still run.
     */
    boolean showDialog = true;

    public FileUploader(Context context, String filePath, String quqiId, String treeId, String parentId, ResultCallback listener) {
        // Defaults to showing dialogs.
        this(context, filePath, quqiId, treeId, parentId, true, listener);
    }

    public FileUploader(Context context, String filePath, String quqiId, String treeId, String parentId, boolean showDialog, ResultCallback listener) {
        this.context = context;
        this.filePath = filePath;
        this.quqiId = quqiId;
        this.treeId = treeId;
        this.parentId = parentId;
        this.showDialog = showDialog;
        this.listener = listener;
    }

    public void confirmUpload() {
        LogUtil.logDebug("quqi", "confirmUpload: filePath = "+filePath);
        // An empty or null path does nothing at all: no callback, no toast.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                startUpload();
            }else {
                processError("文件不存在");
            }
        }
    }

    public void checkUploadFile(int type) {
        LogUtil.logDebug("quqi", "checkUploadFile: ............."+filePath);
        // The loading dialog opens before the existence check, so the missing-file branch has to
        // dismiss it too.
        showLoading("检测中....");
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            RequestController.INSTANCE.checkUploadFile(filePath, quqiId, treeId, parentId, type, new HttpCallback() {
                @Override
                public void onException(Throwable e) {
                    processError("上传失败");
                    dismissLoading();
                }

                @Override
                public void onSuccess(ESResponse response) {
                    dismissLoading();
                    if (response.err == RequestController.RESPONSE_SUCCESS) {
                        CheckFileRes checkRes = (CheckFileRes) response.data;
                        String baseUrl = checkRes.url;
                        String token = checkRes.token;
                        // Ask whether to upload as a new version before uploading
                        if (checkRes.check_node_name == 1) {
                            // The dialog's answer starts a fresh check, so this reply's URL and
                            // token are dropped.
                            showNewVersionDialog();
                        }else {
                            uploadFile(baseUrl, token);
                        }
                    }else {
                        processError(response.msg);
                    }
                }
            });
        }else {
            dismissLoading();
            processError("文件不存在");
        }
    }


    public void notifySuccess(String msg) {
        // The callback takes priority, and the toast appears only when no callback was supplied.
        if (listener != null) {
            listener.onSuccess(msg);
        }else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void uploadFile(String baseUrl, String token) {
        showProgress(0);
        // The upload path is appended to the base URL from the check reply, and the returned
        // tracker is kept so the progress dialog can cancel the request.
        tracker = RequestController.INSTANCE.uploadFile(baseUrl+ ApiUrl.UPLOADFILE_URL, filePath, token, quqiId, treeId, parentId, new UploadCallback() {
            @Override
            public void onException(Throwable e) {
                dismissProgress();
                processError("上传失败");
            }

            @Override
            public void onSuccess(ESResponse response) {
                dismissProgress();
                if (response.err == RequestController.RESPONSE_SUCCESS) {
                    UploadFileRes res = (UploadFileRes) response.data;
                    notifySuccess("上传成功");
                    LogUtil.logDebug("quqi", "上传成功! : "+res.node_name);
                }else {
                    processError(response.msg);
                }
            }

            @Override
            public void progress(long current, long total, boolean done) {
                // Divides as float before scaling, so 512 of 2048 gives 0.25 * 100 = 25 instead of
                // an integer quotient of 0.
                int progress = (int)(((float)current/total)*100);
                showProgress(progress);
                LogUtil.logDebug("quqi", "current : "+current+"  --- total : "+total + " --- progress : "+progress);
            }
        });
    } 

    public void showNewVersionDialog() {
        new CommonDialog(context, context.getString(R.string.prompt_upload_as_new_version), new DialogListener() {
            @Override
            public void onCancel() {
                // Declining reruns the check with type 2, and confirming (below) reruns it with
                // type 1.
                checkUploadFile(2);
            }

            @Override
            public void onConfirm() {
                checkUploadFile(1);
            }
        }).show();
    }

    public void showProgress(int progress) {
        if (!showDialog) {
            return;
        }
        // Created lazily and reused across progress updates until dismissProgress clears the
        // field.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);

        if (!progressDialog.isShowing()) 
            progressDialog.show();

        progressDialog.setProgress(progress);
        // The listener is replaced on every update, and it cancels only when uploadFile has
        // already stored a tracker.
        progressDialog.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {
                LogUtil.logDebug("quqi", "cancel: ...................................1");
                if (tracker != null) {
                    HttpController.INSTANCE.cancelRequest(tracker);
                }
            }
        });
    }

    /**
     * Routed the same way as notifySuccess, and the error is logged in either case.
     */
    public void processError(String error) {
        if (listener != null) {
            listener.onFailure(error);
        }else {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
        LogUtil.logDebug("quqi", "processError: "+error);
    }

    public void startUpload() {
        // Type -1 marks the first check, before the user has made any version choice.
        checkUploadFile(-1);
    }

    public void showLoading(String msg) {
        if (!showDialog) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.setMessage(msg);
        // Cancelling the loading dialog does nothing, so the check request keeps running.
        loadingDialog.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {

            }
        });
        
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            // Clearing the field makes the next showProgress build a new dialog instead of reusing
            // the cancelled one.
            progressDialog = null;
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared for the same reason, so a later showLoading creates a fresh dialog.
            loadingDialog = null;
        }
    }
}
