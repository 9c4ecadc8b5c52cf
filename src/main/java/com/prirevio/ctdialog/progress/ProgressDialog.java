/*
 * Shows a dimmed dialog 240dp wide with a progress bar and one text line, which carries either a
 * message or a percentage label. The views are found in onCreate, so setProgress and setMessage do
 * nothing before the dialog is created, and the constructor's message is replayed there. cancel()
 * is overridden so that the CancelListener runs after the back key, an outside touch or a direct
 * cancel, but not after dismiss().
 */
package com.prirevio.ctdialog.progress;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirevio.ctdialog.R;
import com.prirevio.ctdialog.callback.CancelListener;
import com.prirevio.ctdialog.dimen.DensityUtil;

public class ProgressDialog extends AppCompatDialog {
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    private String message;
    private CancelListener cancelListener;

    public ProgressDialog(@NonNull Context context) {
        // The defaults are no message, cancelable by the back key but not by an outside touch, and
        // no listener.
        this(context, null, true, false, null);
    }

    public ProgressDialog(@NonNull Context context, String message,
                          boolean cancelable,
                          boolean canceledOnTouchOutside,
                          CancelListener cancelListener) {
        super(context);
        this.context = context;
        this.message = message;
        this.cancelListener = cancelListener;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void setProgress(int progress,boolean showText) {
        if(progressText != null && showText) {
            // The percentage label replaces any message in the same TextView; for example, 42
            // shows "进度: 42%".
            progressText.setText("进度: " + progress + "%");
        }
        if(progressBar != null) {
            // The value goes straight to ProgressBar, which clamps it to its own range.
            progressBar.setProgress(progress);
        }
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setMessage(String message) {
        // A null message leaves the current text unchanged.
        if(progressText != null && message != null) {
            progressText.setText(message);
        } else if(progressText != null && "".equals(message)) {
            progressText.setVisibility(View.GONE);
        }
    }

    public void setProgress(int progress) {
        // This always shows the percentage label along with the bar.
        setProgress(progress,true);
    }

    @Override
    public void cancel() {
        super.cancel();
        if(cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_layout);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        //设置背景透明度
        params.dimAmount = 0.4f;
        // 设置宽度
        params.width = DensityUtil.dp2px(context, 240f);

        //设置背景为透明色
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().setAttributes(params);
        progressText = findViewById(R.id.tv_progress);
        progressBar = findViewById(R.id.progressBar);
        setMessage(message);
    }

    @Override
    public void show() {
        super.show();
    }
}
