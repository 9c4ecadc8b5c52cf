/*
 * Shows a message dialog with confirm and cancel buttons. The constructors store the texts, and
 * onCreate applies them after the layout is inflated. Title, message and cancel text follow three
 * rules: null hides the view, an empty string keeps the layout's own text, and any other value
 * replaces it. Both buttons dismiss the dialog first and then notify the optional DialogListener.
 */
package com.prirevio.ctdialog.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prirevio.ctdialog.R;
import com.prirevio.ctdialog.callback.DialogListener;

public class CommonDialog extends AppCompatDialog {
    private TextView titleView;
    private TextView messageView;
    private TextView cancelButton;
    private TextView confirmButton;
    private String title;
    private String message;
    private String cancelText;
    private String confirmText;
    private DialogListener listener;

    public CommonDialog(@NonNull Context context,
                        String message,
                        @Nullable DialogListener listener){
        // Empty strings for the title and both buttons keep the layout's default texts; the dialog
        // is cancelable and closes on an outside touch.
        this(context,"", message,"","",true,true,listener);
    }

    public CommonDialog(@NonNull Context context,
                        String title,
                        String message,
                        boolean cancelable,
                        boolean canceledOnTouchOutside,
                        @Nullable DialogListener listener) {
       // Both button texts stay at the layout defaults.
       this(context,title,message,"","",cancelable,canceledOnTouchOutside,listener);
    }

    public CommonDialog(@NonNull Context context,
                        String title,
                        String message,
                        String cancelText,
                        String confirmText,
                        boolean cancelable,
                        boolean canceledOnTouchOutside,
                        @Nullable DialogListener listener) {
        super(context);
        this.title = title;
        this.message = message;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.listener = listener;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_layout);
        //这里主要处理适配问题,设置dialog的大小
        DisplayMetrics mDisplay = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(mDisplay);
        int width;
        // Taking the shorter side keeps the width the same in both orientations: 1080x1920 and
        // 1920x1080 both give 864 pixels.
        if(mDisplay.widthPixels > mDisplay.heightPixels){
            width = mDisplay.heightPixels;
        }else{
            width = mDisplay.widthPixels;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        //设置背景透明度
        params.dimAmount = 0.4f;
        //设置对话框宽度为屏幕短边的80%
        params.width = (int) (width * 0.8);
        getWindow().setAttributes(params);
        //设置背景为透明色
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_msg);
        cancelButton = findViewById(R.id.tv_cancel);
        confirmButton = findViewById(R.id.tv_confirm);
        if(title == null) {
            titleView.setVisibility(View.GONE);
        } else if(!"".equals(title)) {
            titleView.setText(title);
        }
        if(message == null) {
            messageView.setVisibility(View.GONE);
        } else if(!"".equals(message)) {
            messageView.setText(message);
        }
        if(cancelText == null) {
            // Without a cancel button the divider is hidden as well, and the confirm button
            // switches to the bottom-half background drawable.
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            confirmButton.setBackgroundResource(R.drawable.selector_shape_dialog_bottom_half);
        } else if(!"".equals(cancelText)) {
            cancelButton.setText(cancelText);
        }
        // Unlike the other texts, a null confirm text does not hide the button; null and empty
        // both keep the layout text.
        if(!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }

        // 创建监听
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss runs before the callback, so the dialog is already closing when the
                // listener is called.
                dismiss();
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // An empty title is ignored. titleView is assigned only in onCreate, so this override
        // relies on the dialog having been created; the constructor's title is applied separately
        // there.
        if(TextUtils.isEmpty(title)) {
            return;
        }
        titleView.setText(title);
    }
}
