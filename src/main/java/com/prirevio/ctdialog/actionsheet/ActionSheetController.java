/*
 * Does the work behind ActionSheet: it inflates the layout, adds one clickable ShareItemView per
 * entry, and sets size, focus, dim and animation on the popup it was given. Params.apply makes
 * these calls in a fixed order and starts with createContentView, because every later step looks
 * up views in contentView. Click positions come from itemCount, which grows across every addItems
 * call, so items are numbered from 1 while the cancel row reports 0. A click dismisses the popup
 * before the listener is called.
 */
package com.prirevio.ctdialog.actionsheet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirevio.ctdialog.R;
import com.prirevio.ctdialog.callback.OnItemClickListener;
import com.prirevio.ctdialog.dimen.DensityUtil;
import com.prirevio.ctdialog.widget.ShareItemView;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionSheetController {

    private Context context;
    private PopupWindow popupWindow;
    public View contentView;
    private Window window;
    /**
     * This is a running count over all addItems calls; with three items and two share items the
     * positions are 1 to 3, then 4 and 5.
     */
    private int itemCount = 0;
    private OnItemClickListener itemClickListener;

    public ActionSheetController(Context context, PopupWindow popupWindow) {
        this.context = context;
        this.popupWindow = popupWindow;
    }

    private void applyFocusable(boolean focus) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancelable false the popup neither takes focus nor reacts to outside touches, so
        // only an item or the cancel row closes it.
        popupWindow.setOutsideTouchable(focus);
        popupWindow.setFocusable(focus);
    }

    public void createContentView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_share_layout, null);
        View cancelText = contentView.findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow is the ActionSheet, so this dismiss also sets the Activity window
                // alpha back to 1.
                popupWindow.dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onClick(0);
                }
            }
        });
        popupWindow.setContentView(contentView);
    }

    public void setBackgroundAlpha(float alpha) {
        // The context must be an Activity, or the cast fails. Params.apply calls this with
        // dimAmount while building, so the Activity dims before the popup is shown.
        this.window = ((Activity) context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    public void addItems(LinkedHashMap<Drawable, String> items, int itemHeight, int textSize, int textColor, String title, boolean isShare, boolean isTop) {
        boolean hasTitle = !TextUtils.isEmpty(title);
        LinearLayout linearLayout;
        // isShare picks which row is filled. isTop is true when share items exist, and the other
        // row's background depends on isTop and on whether a title is set.
        if (isShare) {
            HorizontalScrollView horizontalScrollView = contentView.findViewById(R.id.control_scrollview);
            linearLayout = contentView.findViewById(R.id.linear_contorl);
            horizontalScrollView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.line).setVisibility(View.VISIBLE);
        } else {
            HorizontalScrollView horizontalScrollView = contentView.findViewById(R.id.share_scrollview);
            linearLayout = contentView.findViewById(R.id.linear_share);
            // There are four cases: share items and a title give the middle shape, share items
            // alone give the top half, a title alone gives the bottom half, and neither gives the
            // cancel-style shape.
            horizontalScrollView.setBackgroundResource(isTop ? hasTitle ? R.drawable.selector_shape_dialog_middle : R.drawable.selector_shape_dialog_top_half : hasTitle ? R.drawable.selector_shape_dialog_bottom_half : R.drawable.selector_shape_dialog_selector_cancel);
        }
        int margin10 = DensityUtil.dp2px(context, 10f);
        int currentIndex = 0;
        for (Map.Entry<Drawable, String> entry : items.entrySet()) {
            itemCount++;
            currentIndex++;
            ShareItemView shareItemView = new ShareItemView(context);
            LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lo.leftMargin = margin10;
            // Every item gets a 10dp left margin, and only the last item also gets one on the
            // right; with three entries only the third matches items.size().
            if (currentIndex == items.size()) {
                lo.rightMargin = margin10;
            }
            shareItemView.setText(entry.getValue());
            shareItemView.setTextColor(textColor);
            shareItemView.setTextSize(textSize);
            shareItemView.setIcon(entry.getKey(), itemHeight);
            // The value is copied into a final local so that each listener keeps its own number
            // instead of reading the field at click time.
            final int position = itemCount;
            shareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            });
            linearLayout.addView(shareItemView, lo);
        }
        // The title view is only made visible here, and without a title it keeps its layout state.
        // When share items exist, the same title is set twice.
        TextView shareTitle = contentView.findViewById(R.id.share_title);
        if (hasTitle) {
            shareTitle.setText(title);
            shareTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setFullWidth() {
        popupWindow.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void applyAnimation() {
        popupWindow.setAnimationStyle(R.style.ActionSheetStyle);
    }

    public static class Params {
        public float dimAmount = 0.6f;
        public Context context;
        public boolean cancelable = true;
        public LinkedHashMap<Drawable, String> items = new LinkedHashMap<>();
        public LinkedHashMap<Drawable, String> shareItems = new LinkedHashMap<>();
        public String title;
        public OnItemClickListener listener;
        /**
         * These defaults are passed unchanged to ShareItemView.setIcon and setTextSize.
         */
        public int itemHeight = 50;
        public int textSize = 12;
        public int textColor;

        public Params(Context context) {
            this.context = context;
            textColor = context.getResources().getColor(R.color.ct_gray_1);
        }

        public void apply(ActionSheetController controller) {
            controller.createContentView();
            controller.setOnItemClickListener(listener);
            // Plain items are added first, so their positions start at 1; the last argument is
            // true only when share items follow.
            controller.addItems(items, itemHeight, textSize, textColor, title, false, shareItems.size() > 0);
            if (shareItems.size() > 0) {
                controller.addItems(shareItems, itemHeight, textSize, textColor, title, true, true);
            }
            controller.setFullWidth();
            controller.applyFocusable(cancelable);
            controller.setBackgroundAlpha(dimAmount);
            controller.applyAnimation();
        }
    }

}
