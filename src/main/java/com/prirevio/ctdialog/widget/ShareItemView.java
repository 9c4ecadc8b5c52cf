package com.prirevio.ctdialog.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirevio.ctdialog.dimen.DensityUtil;

/**
 * One entry of the action sheet: an icon above its label.
 */
public class ShareItemView extends LinearLayout {
    private ImageView iconView;
    private TextView textView;

    public ShareItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        iconView = new ImageView(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(iconView);
        addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * The size is in sp.
     */
    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    /**
     * The icon is shown as a square of the given size in dp.
     */
    public void setIcon(Drawable icon, int size) {
        iconView.setImageDrawable(icon);
        int px = DensityUtil.dp2px(getContext(), size);
        iconView.setLayoutParams(new LayoutParams(px, px));
    }
}
