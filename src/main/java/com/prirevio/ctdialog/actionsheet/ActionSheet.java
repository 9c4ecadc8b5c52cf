/*
 * Builds a popup action menu. The Builder collects icon and text pairs and a click listener into a
 * Params object. build() creates the popup, lets Params fill it through its ActionSheetController,
 * then measures the content once so that getWidth and getHeight report real sizes before the popup
 * is shown. The Activity dim applied while building is undone in dismiss.
 */
package com.prirevio.ctdialog.actionsheet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;

import com.prirevio.ctdialog.callback.OnItemClickListener;

public class ActionSheet extends PopupWindow {

    private ActionSheetController controller;

    private ActionSheet(Context context) {
        controller = new ActionSheetController(context, this);
    }

    public static class Builder {

        private ActionSheetController.Params params;

        public Builder(Context context) {
            params = new ActionSheetController.Params(context);
        }

        public Builder addItem(Drawable icon, String text) {
            // Entries keep insertion order; adding the same Drawable instance again replaces its
            // text but keeps its first position.
            params.items.put(icon, text);
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            params.listener = listener;
            return this;
        }

        public ActionSheet build() {
            ActionSheet menu = new ActionSheet(params.context);
            params.apply(menu.controller);
            // UNSPECIFIED lets the content take its natural size without any parent bounds.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            menu.controller.contentView.measure(w, h);
            return menu;
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
        controller.setBackgroundAlpha(1.0f);
    }

    @Override
    public int getHeight() {
        // This reports the measured content size rather than the values passed to setWidth and
        // setHeight.
        return controller.contentView.getMeasuredHeight();
    }

    @Override
    public int getWidth() {
        return controller.contentView.getMeasuredWidth();
    }

}
