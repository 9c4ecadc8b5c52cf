/*
 * A toolbar whose children are built in code rather than from a layout: a left area with a back
 * icon and text, a centred title, and a right icon and text. The right icon and text start hidden.
 * Each tappable area gets a click listener that reports its ToolbarArea ordinal to the one
 * registered ToolbarClickListener. The CharSequence setTitle does nothing, so only the String
 * overload changes the shown title.
 */
package com.alranix.quqibg.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alranix.quqibg.R;

/**
 * Toolbar with a left area (back icon and title), a centred title and a right icon and title.
 * Taps report the area's ToolbarArea ordinal to the listener.
 */
public class CTToolbar extends Toolbar {

    /**
     * The listener receives ordinal(), so these are 0, 1 and 2 in this order; reordering them
     * changes the numbers that callers switch on.
     */
    public enum ToolbarArea {
        LEFT_AREA, RIGHT_ICON, RIGHT_TITLE
    }

    public interface ToolbarClickListener {
        void onToolbarItemClick(int toolbarType);
    }

    private ImageView leftIcon;
    private TextView leftTitle;
    private TextView titleView;
    private ImageView rightIcon;
    private TextView rightTitle;
    private ToolbarClickListener listener;

    public CTToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears Toolbar's default start and end insets so the left and right areas reach the
        // edges.
        setContentInsetsAbsolute(0, 0);

        LinearLayout leftArea = new LinearLayout(context);
        leftArea.setGravity(Gravity.CENTER_VERTICAL);
        leftIcon = new ImageView(context);
        leftIcon.setImageResource(R.drawable.abc_ic_ab_back_material);
        leftTitle = newText(context);
        leftArea.addView(leftIcon);
        leftArea.addView(leftTitle);
        // Toolbar.LayoutParams with a gravity pins each child: this one to the start, the title to
        // the centre and the right area to the end.
        addView(leftArea, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));

        titleView = newText(context);
        titleView.setTextSize(18);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout rightArea = new LinearLayout(context);
        rightArea.setGravity(Gravity.CENTER_VERTICAL);
        rightIcon = new ImageView(context);
        // The icon stays GONE until a caller makes it visible; the text is shown by setRightTitle.
        rightIcon.setVisibility(GONE);
        rightTitle = newText(context);
        rightTitle.setVisibility(GONE);
        rightArea.addView(rightIcon);
        rightArea.addView(rightTitle);
        addView(rightArea, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));

        // The listener is on the whole left LinearLayout, so a tap on the icon or the text reports
        // LEFT_AREA. The two right views report separately.
        leftArea.setOnClickListener(areaClick(ToolbarArea.LEFT_AREA));
        rightIcon.setOnClickListener(areaClick(ToolbarArea.RIGHT_ICON));
        rightTitle.setOnClickListener(areaClick(ToolbarArea.RIGHT_TITLE));
    }

    private TextView newText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        // Ten dp converted to px and truncated; for example, at density 3 this gives 30 px on each
        // side.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, 0, padding, 0);
        return text;
    }

    /**
     * The listener is read at tap time, so one set after construction still works; taps before any
     * is set are ignored.
     */
    private OnClickListener areaClick(final ToolbarArea area) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onToolbarItemClick(area.ordinal());
                }
            }
        };
    }

    public void setToolbarClickListener(ToolbarClickListener listener) {
        this.listener = listener;
    }

    /**
     * The screen's title, centred.
     */
    public void setTitle(String title) {
        // A String argument picks this overload. A CharSequence that is not a String goes to the
        // empty override below and is not shown.
        titleView.setText(title);
    }

    /**
     * The window title that the action bar hands on is not shown: each screen sets its own, and
     * the action bar's would replace it after onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; with GONE the left text moves up to the edge.
     */
    public void setLeftIconVisible(int visibility) {
        leftIcon.setVisibility(visibility);
    }

    public void setLeftTitle(String title) {
        leftTitle.setText(title);
    }

    public void setLeftTitleVisible(int visibility) {
        leftTitle.setVisibility(visibility);
    }

    public void setRightTitle(String title) {
        rightTitle.setText(title);
        // Setting the text also shows it, so callers need no separate visibility call.
        rightTitle.setVisibility(VISIBLE);
    }
}
