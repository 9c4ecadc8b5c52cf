/*
 * Shows a small loading box with an optional message and no background dim, and reports
 * cancellation through a CancelListener. The constructor's message is stored and applied in
 * onCreate. setMessage only changes the visible text once the view exists, and it ignores empty
 * strings. cancel() is overridden so that the listener runs after every cancellation, including
 * the back key and outside touches, but not after a plain dismiss().
 */
package com.prirevio.ctdialog.loading;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import com.prirevio.ctdialog.R;
import com.prirevio.ctdialog.callback.CancelListener;
import com.prirevio.ctdialog.dimen.DensityUtil;

public class LoadingDialog extends AppCompatDialog {
    private Context context = null;
    private TextView messageView = null;
    private String message;
    private CancelListener cancelListener;

    public LoadingDialog(@Nullable Context context) {
        // The defaults are no message, cancelable by the back key but not by an outside touch, and
        // no listener.
        this(context, null, true, false, null);
    }

    public LoadingDialog(@Nullable Context context, String message,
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

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setMessage(String message) {
        // Before onCreate messageView is null, so such calls are dropped and not remembered; only
        // the constructor's message is replayed.
        if(messageView != null && !TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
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
        setContentView(R.layout.dialog_ios_loading_layout);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        //设置背景透明度
        params.dimAmount = 0f;
        // 设置宽度,高度
        params.width = DensityUtil.dp2px(context, 100f);
        params.height = DensityUtil.dp2px(context, 100f);

        //设置背景为透明色
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().setAttributes(params);
        messageView = findViewById(R.id.tv_msg);
        setMessage(message);
    }
}
