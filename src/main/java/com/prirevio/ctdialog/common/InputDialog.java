/*
 * Shows a dialog with one text field plus confirm and cancel buttons, and passes the typed text to
 * an optional InputCallback. The constructors only store texts; onCreate sizes the window, applies
 * the texts and wires the buttons, and both buttons dismiss before calling back. The title and
 * cancel text follow the same rules: null hides the view, an empty string keeps the layout text,
 * and any other value replaces it. After setup the window asks for the soft keyboard to be
 * visible.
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
import android.widget.EditText;
import android.widget.TextView;

import com.prirevio.ctdialog.R;
import com.prirevio.ctdialog.callback.InputCallback;

public class InputDialog extends AppCompatDialog {
    private TextView titleView;
    private EditText inputView;
    private TextView cancelButton;
    private TextView confirmButton;
    private String title;
    private String hint;
    private String cancelText;
    private String confirmText;
    private InputCallback listener;

    public InputDialog(@NonNull Context context,
                       String title,
                       String hint,
                    @Nullable InputCallback listener){
        // Both button texts stay at the layout defaults; the dialog is cancelable and closes on an
        // outside touch.
        this(context,title, hint,"","",true,true,listener);
    }

    public InputDialog(@NonNull Context context,
                       String title,
                       String hint,
                        String cancelText,
                        String confirmText,
                        boolean cancelable,
                        boolean canceledOnTouchOutside,
                        @Nullable InputCallback listener) {
        super(context);
        this.title = title;
        this.hint = hint;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.listener = listener;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public String getInputText() {
        // inputView is set in onCreate, so this works only once the dialog has been created;
        // confirm reads it at click time.
        return inputView.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_layout);
        //这里主要处理适配问题,设置dialog的大小
        DisplayMetrics mDisplay = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(mDisplay);
        int width;
        // The width is 80% of the shorter side: a 720x1280 screen gives 576 pixels in either
        // orientation.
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
        inputView = findViewById(R.id.tv_msg);
        cancelButton = findViewById(R.id.tv_cancel);
        confirmButton = findViewById(R.id.tv_confirm);
        if(title == null) {
            titleView.setVisibility(View.GONE);
        } else if(!"".equals(title)) {
            titleView.setText(title);
        }
        // Only the empty string is skipped; a null hint is still passed to setHint.
        if(!"".equals(hint)) {
            inputView.setHint(hint);
        }
        if(cancelText == null) {
            cancelButton.setVisibility(View.GONE);
            // Removing the cancel button also hides the divider and gives the confirm button the
            // bottom-half background.
            findViewById(R.id.line1).setVisibility(View.GONE);
            confirmButton.setBackgroundResource(R.drawable.selector_shape_dialog_bottom_half);
        } else if(!"".equals(cancelText)) {
            cancelButton.setText(cancelText);
        }
        // Null and empty confirm texts both keep the layout text, so this button is never hidden.
        if(!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }

        // 创建监听
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    // getInputText runs after dismiss, but the EditText still holds its content,
                    // so the callback receives what was typed.
                    listener.onConfirm(getInputText());
                }
            }
        });

        // Clearing this flag restores the window's normal input-method interaction, so the visible
        // soft-input state set below can take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	    // 弹出软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
        public void setTitle(CharSequence title) {
        // Empty titles are ignored, and titleView exists only after onCreate.
        if(TextUtils.isEmpty(title)) {
            return;
        }
        titleView.setText(title);
    }
}
